package com.obtazo.android.biu.core.browser.cache;

import androidx.collection.LruCache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LRU memory cache whose size is measured by getValueSize. Loads run on a fixed thread pool that
 * is rebuilt after each cancel.
 */
public abstract class AbsAsyncLruCache<K, V> {

    protected LruCache<K, V> mMemoryLruCache = null;
    protected AtomicBoolean mIsBusy = null;

    /**
     * async task to load cache item
     */
    public class ItemLoadAsyncTask{

        private K mKey = null;
        private Runnable mItemLoadAsyncTask = null;

        public ItemLoadAsyncTask(K key, Runnable itemLoadAsyncTask)
        {
            mKey = key;
            mItemLoadAsyncTask = itemLoadAsyncTask;
        }

        public K getKey()
        {
            return mKey;
        }

        public Runnable getItemLoadAsyncTask()
        {
            return mItemLoadAsyncTask;
        }
    }

    /**
     * list of all running async task
     * @see ItemLoadAsyncTask
     */
    protected List<ItemLoadAsyncTask> mItemLoadAsyncTaskList = null;

    /**
     * the thread pool to execute async task
     */
    private ExecutorService mItemLoadThreadPool = null;

    /**
     * the thread pool size
     */
    private int mTreadPoolSize = 1;

    /**
     * the lock to touch mItemLoadThreadPool
     */
    private Object mThreadPoolLock = null;

    /**
     * call back to show item loading progress and result
     */
    public interface onCachedItemLoadListener<K, V> {
        void onCachedItemLoadProgress(K key, long currentProgress, long totalProgress);
        void onCachedItemLoadFinished(K key, V value, int resultCode);
    }

    /**
     * construction function
     * @param maxCacheSize maximum size of the memory cache
     * @param treadPoolSize number of threads in the load thread pool
     */
    protected AbsAsyncLruCache(int maxCacheSize, int treadPoolSize)
    {
        mMemoryLruCache = new LruCache<K, V>(maxCacheSize)
        {
            @Override
            protected int sizeOf(K key, V value) {
                // maxCacheSize is in the same unit as getValueSize. LruCache expects a value's
                // size to stay the same while it is cached.
                return getValueSize(value);
            }
        };

        mIsBusy = new AtomicBoolean(false);
        mTreadPoolSize = treadPoolSize;
        mThreadPoolLock = new Object();
        // Copy-on-write lets checkTaskExist and removeExistTask iterate while other threads add or
        // remove tasks.
        mItemLoadAsyncTaskList = new CopyOnWriteArrayList<>();
    }

    /**
     * @param key task key
     * @return check if the specific key task is running
     */
    protected boolean checkTaskExist(K key)
    {
        for (ItemLoadAsyncTask itemLoadAsyncTask : mItemLoadAsyncTaskList)
        {
            // Keys are compared with equals, so a task stored with a null key throws here.
            if(itemLoadAsyncTask.getKey().equals(key))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * @param key remove exist task for specific key
     */
    protected void removeExistTask(K key)
    {
        for (ItemLoadAsyncTask itemLoadAsyncTask : mItemLoadAsyncTaskList)
        {
            if(itemLoadAsyncTask.getKey().equals(key))
            {
                // Only the first task with this key is removed.
                mItemLoadAsyncTaskList.remove(itemLoadAsyncTask);
                break;
            }
        }
    }

    /**
     * @param isBusy set current status to be busy
     * mItemLoadThreadPool will be shutdown when setIsBusy to be true
     */
    public void setIsBusy(boolean isBusy)
    {
        mIsBusy.set(isBusy);
        // Clearing busy does not restart anything. The next executeTaskInThreadPool call creates a
        // new pool.
        if(isBusy) {
            cancelAllRunningTask();
        }
    }

    /**
     * more mItemLoadThreadPool related, please refer to {@link ExecutorService}
     * @param runnable task to be executed in thread pool
     */
    protected void executeTaskInThreadPool(Runnable runnable) {
        synchronized (mThreadPoolLock) {
            // A null runnable is ignored and does not create a pool.
            if (runnable != null) {
                // Rebuilt on demand after cancelAllRunningTask has shut down the pool and set it
                // to null.
                if (mItemLoadThreadPool == null || mItemLoadThreadPool.isShutdown()) {
                    mItemLoadThreadPool = Executors.newFixedThreadPool(mTreadPoolSize);
                }
                mItemLoadThreadPool.execute(runnable);
            }
        }
    }

    /**
     * cancel all running task
     */
    public void cancelAllRunningTask()
    {
        synchronized (mThreadPoolLock) {
            if (mItemLoadThreadPool != null) {
                // shutdownNow drops queued tasks and interrupts the ones already running.
                mItemLoadThreadPool.shutdownNow();
                mItemLoadThreadPool = null;
            }
        }

        // Cleared outside the lock, after the pool has been detached.
        mItemLoadAsyncTaskList.clear();
    }

    /**
     * implement this function to provide value size for different type of cache item
     * @param value cached item
     * @return value size
     */
    protected abstract int getValueSize(V value);
}
