package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Streams the body of a successful response into a file, reporting progress as it is written,
 * and reports the outcome with that file. The file is replaced by the body (left empty when
 * there is none); the body of a failed response is not written to it.
 */
public abstract class FileAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
    private final File mFile;

    /**
     * @param file the file the response body is written to
     */
    public FileAsyncHttpResponseHandler(File file) {
        super();
        mFile = file;
    }

    /**
     * Called when the body has been written to the file.
     */
    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    /**
     * Called when the request failed; status is 0 when no response was received.
     */
    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, mFile);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error, mFile);
    }

    @Override
    protected byte[] getResponseData(HttpEntity entity) throws IOException {
        OutputStream out = new FileOutputStream(mFile);
        try {
            InputStream in = entity == null ? null : entity.getContent();
            if (in != null) {
                try {
                    copyWithProgress(in, out, entity.getContentLength());
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
        return null;
    }
}
