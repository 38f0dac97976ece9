/*
 * Holds the progress and totals of one data source in a backup run, built from its list of
 * per-file states. Setting the file list makes the first file current, resets the current
 * counters, and computes the total size as the sum of the files' sizes and the total count as the
 * number of files. clone builds a new instance field by field and clones each file entry.
 */
package com.obtazo.android.biu.core.backupcore.listeners;

import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.util.ArrayList;

public class SourceStateInfo extends StateInfoBase {
    private static final long serialVersionUID = 1L;
    public SourceType mType;
    public long mCurrentNum;
    public long mTotalNum;
    public FileStateInfo mCurrentFileInfo;
    public ArrayList<FileStateInfo> mFileInfos;
    public SourceStateInfo(){}
    public SourceStateInfo(SourceType sourceType, ArrayList<FileStateInfo> fileStateInfos)
    {
        setSourceStateInfo(sourceType, fileStateInfos);
    }
    /**
     * Example: three files of 10, 20 and 30 bytes give mTotalSize 60 and mTotalNum 3, with
     * mCurrentFileInfo the 10-byte file; with a null or empty list both totals are 0 and
     * mCurrentFileInfo keeps its earlier value.
     */
    public void setSourceStateInfo(SourceType sourceType, ArrayList<FileStateInfo> fileStateInfos)
    {
        mType = sourceType;
        mFileInfos = fileStateInfos;
        if(mFileInfos != null && mFileInfos.size() > 0)
        {
            mCurrentFileInfo = mFileInfos.get(0);
        }
        mCurrentSize = 0;
        // Must run after mFileInfos is assigned, because getTotalSize sums over that field.
        mTotalSize = getTotalSize();
        mCurrentNum = 0;
        mTotalNum = (mFileInfos != null) ? mFileInfos.size() : 0;

    }
    public FileStateInfo getFileInfo(int fileIndex)
    {
        return mFileInfos.get(fileIndex);
    }
    @Override
    public SourceStateInfo clone()
    {
        SourceStateInfo cloneSourceStateInfo = new SourceStateInfo();
        cloneSourceStateInfo.mCurrentSize = mCurrentSize;
        cloneSourceStateInfo.mTotalSize = mTotalSize;
        cloneSourceStateInfo.mState = mState;
        cloneSourceStateInfo.mErrorCode = mErrorCode;
        cloneSourceStateInfo.mDetailedErrorCode = mDetailedErrorCode;
        cloneSourceStateInfo.mDate = mDate;
        cloneSourceStateInfo.mType = mType;
        cloneSourceStateInfo.mCurrentNum = mCurrentNum;
        cloneSourceStateInfo.mTotalNum = mTotalNum;
        cloneSourceStateInfo.mCurrentFileInfo = (mCurrentFileInfo == null) ? null : mCurrentFileInfo.clone();
        // An empty file list leaves the clone's mFileInfos null rather than an empty list.
        if(mFileInfos != null && mFileInfos.size() > 0)
        {
            ArrayList<FileStateInfo> cloneFileInfos = new ArrayList<>();
            for(FileStateInfo fileStateInfo : mFileInfos)
            {
                cloneFileInfos.add(fileStateInfo.clone());
            }
            cloneSourceStateInfo.mFileInfos = cloneFileInfos;
        }
        return cloneSourceStateInfo;
    }

    private long getTotalSize()
    {
        long totalSize = 0L;
        if(mFileInfos == null || mFileInfos.size() == 0)
            return totalSize;
        for(FileStateInfo fileStateInfo : mFileInfos)
        {
            totalSize += fileStateInfo.mTotalSize;
        }
        return totalSize;
    }
}
