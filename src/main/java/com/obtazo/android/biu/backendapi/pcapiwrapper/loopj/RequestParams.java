package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;

/**
 * Named streams sent as the body of a POST: a multipart/form-data body with one
 * application/octet-stream part per stream, in the order they were put.<br/>
 * <br/>
 * With setHttpEntityIsRepeatable(true) the body can be written again (as a retry needs) as long
 * as every stream supports mark/reset: each stream is marked before it is written and reset
 * after. The streams are not closed.
 */
public class RequestParams {
    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] DASHES = {'-', '-'};

    private final Map<String, InputStream> mStreamParams = new LinkedHashMap<String, InputStream>();
    private boolean mIsRepeatable = false;

    public RequestParams() {
    }

    /**
     * Whether the body built from these params may be sent more than once.
     */
    public void setHttpEntityIsRepeatable(boolean isRepeatable) {
        mIsRepeatable = isRepeatable;
    }

    /**
     * Adds a stream part; a later put with the same key replaces it. A null key or stream adds
     * nothing.
     */
    public void put(String key, InputStream stream) {
        if (key != null && stream != null) {
            synchronized (mStreamParams) {
                mStreamParams.put(key, stream);
            }
        }
    }

    /**
     * @return true when no part has been put
     */
    public boolean isEmpty() {
        synchronized (mStreamParams) {
            return mStreamParams.isEmpty();
        }
    }

    /**
     * @return the multipart body, or null when there is no part
     */
    public HttpEntity getEntity() {
        Map<String, InputStream> parts;
        synchronized (mStreamParams) {
            if (mStreamParams.isEmpty()) {
                return null;
            }
            parts = new LinkedHashMap<String, InputStream>(mStreamParams);
        }
        return new MultipartEntity(parts, mIsRepeatable);
    }

    /**
     * multipart/form-data body over the streams, of unknown length, so it is sent chunked.
     */
    private static class MultipartEntity extends AbstractHttpEntity {
        private final Map<String, InputStream> mParts;
        private final boolean mIsRepeatable;
        private final byte[] mBoundary;

        MultipartEntity(Map<String, InputStream> parts, boolean isRepeatable) {
            mParts = parts;
            String boundary = UUID.randomUUID().toString().replace("-", "");
            mBoundary = utf8(boundary);
            boolean repeatable = isRepeatable;
            for (InputStream stream : parts.values()) {
                repeatable &= stream.markSupported();
            }
            mIsRepeatable = repeatable;
            setContentType("multipart/form-data; boundary=" + boundary);
            setChunked(true);
        }

        @Override
        public boolean isRepeatable() {
            return mIsRepeatable;
        }

        @Override
        public long getContentLength() {
            return -1;
        }

        @Override
        public boolean isStreaming() {
            return !mIsRepeatable;
        }

        @Override
        public InputStream getContent() throws IOException, UnsupportedOperationException {
            throw new UnsupportedOperationException("getContent() is not supported. Use writeTo() instead.");
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            byte[] buffer = new byte[AsyncHttpResponseHandler.BUFFER_SIZE];
            for (Map.Entry<String, InputStream> part : mParts.entrySet()) {
                out.write(DASHES);
                out.write(mBoundary);
                out.write(CRLF);
                out.write(utf8("Content-Disposition: form-data; name=\""
                        + part.getKey().replace("\"", "%22") + "\""));
                out.write(CRLF);
                out.write(utf8("Content-Type: application/octet-stream"));
                out.write(CRLF);
                out.write(utf8("Content-Transfer-Encoding: binary"));
                out.write(CRLF);
                out.write(CRLF);

                InputStream in = part.getValue();
                if (mIsRepeatable) {
                    in.mark(Integer.MAX_VALUE);
                }
                int l;
                try {
                    while ((l = in.read(buffer)) != -1) {
                        out.write(buffer, 0, l);
                    }
                } finally {
                    if (mIsRepeatable) {
                        in.reset();
                    }
                }
                out.write(CRLF);
            }
            out.write(DASHES);
            out.write(mBoundary);
            out.write(DASHES);
            out.write(CRLF);
            out.flush();
        }

        private static byte[] utf8(String s) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
    }
}
