/*
 * Serves file thumbnails, previews and downloaded content for the browser through three caches:
 * the library's shared ImageLoader for thumbnails, a second ImageLoader instance for previews, and
 * DiskLruCache for full downloaded files. setContext must run before any image method, because
 * both loaders are created and configured there. A preview reuses a cached thumbnail as its
 * placeholder. A content download runs on a new thread that creates a cache file, fills it through
 * FileCloudDownloader, registers it in DiskLruCache and reports an error code to the listener.
 * getErrorCode turns library fail types into integer codes, and deleteLocalFileContent clears a
 * file from all three caches.
 */
package com.obtazo.android.biu.core.browser.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.database.FileMetadata;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileContentCache {

    /**
     * Receives thumbnail results that are not bound to a view; errorCode is 0 with a bitmap on
     * success and non-zero with a null bitmap otherwise.
     */
    public interface ImageLoadListener {
        void onImageLoaded( String uri, int errorCode, Bitmap image);
    }

    /**
     * Callbacks for preview loads; the uri argument carries the file's CloudId rather than the
     * preview URI.
     */
    public interface PreviewLoadingListener {
        void onLoadingStarted(String uri, ImageView view);
        void onLoadingFailed(String uri, ImageView view, int errorCode, String errorClass);
        void onLoadingComplete(String uri, ImageView view, Bitmap loadedBitmap);
        void onLoadingCancelled(String uri, ImageView view);
    }

    private static FileContentCache mInstance;
    private DiskLruCache mDiskLruCache;
    private FileCloudDownloader mFileCloudDownloader;
    private Context mContext;

    private ImageLoader mThumbnailImageLoader;
    private ImageLoader mPreviewImageLoader;

    public static FileContentCache getInstance() {

        if (mInstance == null) {
            mInstance = new FileContentCache();
        }
        return mInstance;
    }

    public void setContext(Context context)
    {
        mContext = context;

        //在配置文件里设定加载图片的属性
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .memoryCacheSizePercentage(15)
                .build();

        // Thumbnails use the library's process-wide singleton, with 15 percent of memory for its
        // cache.
        mThumbnailImageLoader = ImageLoader.getInstance();
        mThumbnailImageLoader.init(config);

        //在配置文件里设定加载图片的属性
        config = new ImageLoaderConfiguration.Builder(mContext)
                .memoryCacheSizePercentage(8)
                .build();

        // The empty anonymous subclass reaches ImageLoader's protected constructor. This gives
        // previews a loader separate from the singleton, with its own 8 percent memory cache and
        // its own task queue, so stopping one loader leaves the other running.
        mPreviewImageLoader = new ImageLoader() { };
        mPreviewImageLoader.init(config);
    }

    /**
     * Only the other singletons are fetched here; the image loaders stay null until setContext
     * runs.
     */
    private FileContentCache() {
        mDiskLruCache = DiskLruCache.getInstance();
        mFileCloudDownloader = FileCloudDownloader.getInstance();
    }

    public ImageLoader getPreviewImageLoader() {
        return mPreviewImageLoader;
    }

    /**
     * Displays the thumbnail in the view through the memory and disk caches; loadingImage is both
     * the placeholder and the image shown for a null or empty URI.
     */
    public void getThumbnailContent(FileMetadata fileMetadata, int loadingImage, ImageView imageView) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(loadingImage) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(loadingImage)
                .build();

        mThumbnailImageLoader.displayImage(fileMetadata.FileThumbnailUri, imageView, options);
    }
    public void getThumbnailContent(int loadingImage, int resId, ImageView imageView) {

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(resId) // resource or drawable
                .build();

        mThumbnailImageLoader.displayImage("drawable://" + loadingImage, imageView, options);
    }

    /**
     * Loads without a view and reports through the listener, keyed by the thumbnail URI: 0 and the
     * bitmap on success, the getErrorCode value on failure, and 107 on cancel. A null metadata or
     * listener starts nothing.
     */
    public void getThumbnailContent(FileMetadata fileMetadata, ImageLoadListener imageLoadListener) {

        if(fileMetadata == null || imageLoadListener == null)
        {
            return;
        }

        mThumbnailImageLoader.loadImage(fileMetadata.FileThumbnailUri, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if(imageLoadListener != null) {
                    imageLoadListener.onImageLoaded(fileMetadata.FileThumbnailUri,
                            getErrorCode(failReason.getType()), null);
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                if(imageLoadListener != null) {
                    imageLoadListener.onImageLoaded(fileMetadata.FileThumbnailUri,
                            0, bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                if(imageLoadListener != null) {
                    imageLoadListener.onImageLoaded(fileMetadata.FileThumbnailUri,
                            107, null);
                }
            }
        });
    }

    /**
     * Looks for a thumbnail without any network load: first the memory cache's first bitmap that
     * is not recycled, then the disk cache file decoded on the calling thread, else null. An empty
     * URI returns null at once.
     */
    public Bitmap getCachedThumbnailContent(FileMetadata fileMetadata) {

        if(!TextUtils.isEmpty(fileMetadata.FileThumbnailUri)) {
            List<Bitmap> lbmps = MemoryCacheUtils.findCachedBitmapsForImageUri(fileMetadata.FileThumbnailUri, mThumbnailImageLoader.getMemoryCache());

            Bitmap cachedBitmap = null;
            if(lbmps != null && lbmps.size() > 0)
            {
                for( Bitmap bmp : lbmps)
                {
                    if(!bmp.isRecycled())
                    {
                        cachedBitmap = bmp;
                        break;
                    }
                }
            }

            // Recycled memory entries count as misses, so the disk copy is tried next.
            if(cachedBitmap == null)
            {
                File cachedFile = DiskCacheUtils.findInCache(fileMetadata.FileThumbnailUri, mThumbnailImageLoader.getDiskCache());
                if(cachedFile != null)
                {
                    return BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                }
            }

            return cachedBitmap;
        }

        return null;
    }

    public void getPreviewContent(FileMetadata fileMetadata, int loadingImage, ImageView imageView, PreviewLoadingListener previewLoadingListener) {

        DisplayImageOptions.Builder optionBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true);

        // A thumbnail that is already cached stands in while the larger preview loads; the
        // loadingImage resource is shown only when none is found.
        Bitmap bitmap = getCachedThumbnailContent(fileMetadata);
        if(bitmap != null)
        {
            optionBuilder.showImageOnLoading(new BitmapDrawable(bitmap));
        }
        else{
            optionBuilder.showImageOnLoading(loadingImage);
        }

        DisplayImageOptions options = optionBuilder.build();

        // Every callback reports the file's CloudId and the ImageView passed in, not the library's
        // URI and view arguments.
        mPreviewImageLoader.displayImage(fileMetadata.FilePreviewUri, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

                if (previewLoadingListener != null) {
                    previewLoadingListener.onLoadingStarted(fileMetadata.CloudId, imageView);
                }
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

                if (previewLoadingListener != null) {
                    // The failure reports the simple class name of the cause, or null when the
                    // library gives no cause.
                    previewLoadingListener.onLoadingFailed(fileMetadata.CloudId, imageView, getErrorCode(failReason.getType()), failReason.getCause() ==null? null:failReason.getCause().getClass().getSimpleName());
                }
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                if (previewLoadingListener != null) {
                    previewLoadingListener.onLoadingComplete(fileMetadata.CloudId, imageView, bitmap);
                }

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

                if (previewLoadingListener != null) {
                    previewLoadingListener.onLoadingCancelled(fileMetadata.CloudId, imageView);
                }
            }
        });
    }

    /**
     * Only looks up content already in DiskLruCache; a null or empty id, or a missing disk cache,
     * returns null without a lookup.
     */
    public File getStreamContent(String cloudId) {


        if (cloudId != null && cloudId.length() > 0 && mDiskLruCache != null) {
            return mDiskLruCache.getStreamContent(cloudId);
        }

        return null;
    }

    /**
     * Both argument checks throw on the calling thread before any thread starts; only download and
     * caching failures come back through the listener's errorCode.
     */
    public void getStreamContentFromCloudAsync(final FileMetadata fileMetadata, final Context context, final AbsAsyncLruCache.onCachedItemLoadListener<String, File> cachedItemLoadListener) throws BIUException {

        // FileDownloadUri is the key for the download, the cache insert and the listener callback.
        final String cloudId = fileMetadata.FileDownloadUri;
        if (cloudId == null || cloudId.length() <= 0) {
            throw new BIUException(305);
        }

        if (mDiskLruCache == null) {

            throw new BIUException(102);
        } else {

            // Each call starts a new thread, so the listener's callbacks run on that thread rather
            // than on the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // check and prepare looper for set up handler
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }

                    int errorCode = 0;

                    // When createStreamContentFile returns null, nothing is downloaded and 303 is
                    // reported.
                    File file = mDiskLruCache.createStreamContentFile(fileMetadata);

                    if(file != null) {
                        try {
                            mFileCloudDownloader.downloadStreamContent(cloudId, file, context, cachedItemLoadListener);

                            // The file is registered in the cache only after the download returns
                            // without an exception; on failure, the file is still handed to the
                            // listener, together with the exception's code.
                            mDiskLruCache.insertStreamContentAsync(file, cloudId);
                        } catch (BIUException e) {

                            errorCode = e.getErrorCode();
                        }
                    }
                    else {
                        errorCode = 303;
                    }

                    // callback to listener
                    if (cachedItemLoadListener != null) {
                        cachedItemLoadListener.onCachedItemLoadFinished(cloudId, file, errorCode);
                    }
                }
            }).start();
        }
    }


    /**
     * The context is forwarded, though FileCloudDownloader does not use it.
     */
    public void cancelStreamContentDownload(Context context) {
        mFileCloudDownloader.cancelStreamContentDownload(context);
    }

    /**
     * For each metadata, drops the thumbnail and preview entries from both loaders' memory and
     * disk caches by URI, and collects the referred original cloud id. The ids are then deleted
     * from DiskLruCache in one async call. A null or empty list does nothing.
     */
    public void deleteLocalFileContent(ArrayList<FileMetadata> fileMetadataArrayList) {

        ArrayList<String> cloudIds = null;
        if(fileMetadataArrayList == null)
        {
            return;
        }

        if(fileMetadataArrayList.size() > 0){

            cloudIds = new ArrayList<>();

            for(FileMetadata fm : fileMetadataArrayList){
                mThumbnailImageLoader.getMemoryCache().remove(fm.FileThumbnailUri);
                mThumbnailImageLoader.getDiskCache().remove(fm.FileThumbnailUri);

                mPreviewImageLoader.getMemoryCache().remove(fm.FilePreviewUri);
                mPreviewImageLoader.getDiskCache().remove(fm.FilePreviewUri);

                cloudIds.add(fm.getReferredOriginalCloudId());
            }

            if(mDiskLruCache != null)
            {
                mDiskLruCache.deleteStreamContentAsync(cloudIds);
            }
        }

        return;
    }

    /**
     * stop cancels thumbnail tasks outright, whereas pauseThumbnailTask and resumeThumbnailTask
     * only hold them back and release them.
     */
    public void cancelThumbnailTask() {
        mThumbnailImageLoader.stop();
    }

    public void pauseThumbnailTask() {
        mThumbnailImageLoader.pause();
    }

    public void resumeThumbnailTask() {
        mThumbnailImageLoader.resume();
    }


    public void cancelPreviewTask() {
        mPreviewImageLoader.stop();
    }

    /**
     * Cancels only the preview display bound to this view; other previews keep loading.
     */
    public void cancelPreviewTask(ImageView imageView) {
        mPreviewImageLoader.cancelDisplayTask(imageView);
    }

    /**
     * Maps IO_ERROR to 602, DECODING_ERROR to 603, NETWORK_DENIED to 604 and OUT_OF_MEMORY to 605;
     * UNKNOWN and any unmatched type keep the 606 default.
     */
    private int getErrorCode(FailReason.FailType failType)
    {
        int errorcode = 606;
        switch (failType)
        {
            case IO_ERROR:
                errorcode = 602;
                break;

            case DECODING_ERROR:
                errorcode = 603;
                break;

            case NETWORK_DENIED:
                errorcode = 604;
                break;

            case OUT_OF_MEMORY:
                errorcode = 605;
                break;

            case UNKNOWN:
                errorcode = 606;
                break;
        }

        return errorcode;
    }
}
