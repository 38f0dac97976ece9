/*
 * Builds the root folders of the cloud browser, one for each content category. Each public getter
 * first gets that category's root FileMetadata from the shared FileMetadataCache, keyed by the
 * FileType index as its CloudId, and inserts a default root the first time. It then wraps that
 * root in a BrowserFolder together with a downloader that fetches its children and, for some
 * categories, a creator for subfolders. The downloaders and creators hold only a criteria string
 * and are Serializable.
 */
package com.obtazo.android.biu.core.browser;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.core.browser.cache.FileMetadataCache;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class BrowserRootFolderFactory {

    /**
     * singleton instance for this class
     */
    private static BrowserRootFolderFactory mInstance = null;

    /**
     * FileMetadata cache for BIU
     */
    private FileMetadataCache mMetadataCache = null;

    /**
     * basic criteria to filter normal file type
     */
    private final String mNormalFileFilterCrit = "type=\"" + FileType.Normal.getIndex() + "\"";

    /**
     * sub file downloader that lists files
     */
    private static class SubFileMetadataListDownloader implements FileMetadataCache.SubFileMetadataDownloader, Serializable
    {
        /**
         * Filter passed to the list call for every page of children; null for the plain files
         * tree.
         */
        private String mFilterCrit;

        public SubFileMetadataListDownloader(String filterCrit)
        {
            mFilterCrit = filterCrit;
        }

        @Override
        public ArrayList<FileMetadata> getSubFileMetadataFromCloud(FileMetadata parent, int offset, SortCriteria sortCriteria) throws BIUException {
            // Offset and sort order come straight from the caller, so paging is left to
            // FileMetadataCache and the downloader keeps no position of its own.
            return FileCloudDownloader.getInstance().listSubFileMetadatas(parent, offset, sortCriteria, mFilterCrit);
        }
    }

    /**
     * sub file downloader that searches files
     */
    private static class SubFileMetadataSearchDownloader implements FileMetadataCache.SubFileMetadataDownloader, Serializable
    {
        private String mSearchCrit;

        public SubFileMetadataSearchDownloader(String searchCrit)
        {
            mSearchCrit = searchCrit;
        }

        @Override
        public ArrayList<FileMetadata> getSubFileMetadataFromCloud(FileMetadata parent, int offset, SortCriteria sortCriteria) throws BIUException {
            // The parent's own FileType_2 goes in as the search type, so a category root such as
            // MusicAlbum searches within its own category.
            return FileCloudDownloader.getInstance().searchSubFileMetadatas(parent, parent.FileType_2, mSearchCrit, offset, sortCriteria);
        }
    }

    /**
     * implementation of SubFolderCreator for list folders
     */
    private static class ListFolderCreator implements BrowserFolder.SubFolderCreator, Serializable
    {
        /**
         * This filter is handed down unchanged to every folder this creator makes.
         */
        private String mFilterCrit;

        public ListFolderCreator(String filterCrit)
        {
            mFilterCrit = filterCrit;
        }

        @Override
        public BrowserFolder createSubFolderFromFileMetadata(FileMetadata subFileMetadata) {
            // Passing this same creator means every level below inherits the same filter. For
            // example, under the artists root an artist folder lists only normal files, and any
            // folder inside it does the same.
            return new BrowserFolder(subFileMetadata, new SubFileMetadataListDownloader(mFilterCrit), this);
        }
    }

    /**
     * static function to get instance
     */
    public static BrowserRootFolderFactory getInstance()
    {
        // On the first call, the constructor runs and binds the cache; later calls return the same
        // instance.
        if(mInstance == null)
        {
            mInstance = new BrowserRootFolderFactory();
        }

        return mInstance;
    }

    /**
     * construction function
     */
    private BrowserRootFolderFactory()
    {
        // Every root lookup and insert goes through this one cache.
        mMetadataCache = FileMetadataCache.getInstance();
    }

    /**
     * @param fileType cloud file type code
     * @return cloud root fileMetadata
     */
    private FileMetadata getRoot(FileType fileType)
    {
        // get cloud file root folder from cache
        FileMetadata rootFileMetadata = mMetadataCache.getFileMetadataByCloudId(String.valueOf(fileType.getIndex()));
        // A miss means this category has no cached root yet. The inserted copy is then found by
        // the same CloudId on later calls.
        if(rootFileMetadata == null)
        {
            // if root folder not in cache then insert one
            rootFileMetadata = createRootFileMetadata(fileType);
            mMetadataCache.insertFileMetadata(rootFileMetadata);
        }

        return rootFileMetadata;
    }

    /**
     * @param fileType cloud file type code
     * @return create a cloud root fileMetadata default
     */
    private FileMetadata createRootFileMetadata(FileType fileType)
    {
        FileMetadata fileMetadata = new FileMetadata();
        fileMetadata.CloudId = String.valueOf(fileType.getIndex());
        // -1 is set instead of 0, a value no real child count can have.
        fileMetadata.ChildCount = -1;
        // The path and the name are both "/", so every category root looks like a top-level
        // folder.
        fileMetadata.FilePath = "/";
        fileMetadata.FileType_2 = fileType;
        fileMetadata.FileName = "/";
        fileMetadata.FileMediaType = MediaType.Normal;
        // Epoch zero is earlier than any real refresh time.
        fileMetadata.LastRefreshTime = new Date(0);
        // The three timestamps come from separate clock reads and may differ by a millisecond.
        fileMetadata.FileCreationTime = new Date(System.currentTimeMillis());
        fileMetadata.FileModificationTime = new Date(System.currentTimeMillis());
        fileMetadata.FileOriginationTime = new Date(System.currentTimeMillis());

        return fileMetadata;
    }

    public BrowserFolder getFilesRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.Directory);
        // Null filter lists every child of each directory. Subfolders are built the same way, so
        // the whole tree is unfiltered.
        return new BrowserFolder(fileMetadata, new SubFileMetadataListDownloader(null), new ListFolderCreator(null));
    }

    public BrowserFolder getDocumentsRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.Documents);
        // This keeps only normal-type entries whose names end in one of eleven document suffixes,
        // joined with or and grouped in brackets after the type test.
        String filterCrit = "type = \"" + FileType.Normal.getIndex() + "\" and (" + "name containsSuffix \".txt\" or " +
                "name containsSuffix \".pdf\" or " +
                "name containsSuffix \".xml\" or " +
                "name containsSuffix \".htm\" or " +
                "name containsSuffix \".html\" or " +
                "name containsSuffix \".doc\" or " +
                "name containsSuffix \".docx\" or " +
                "name containsSuffix \".xls\" or " +
                "name containsSuffix \".xlsx\" or " +
                "name containsSuffix \".ppt\" or " +
                "name containsSuffix \".pptx\")";
        // Null creator: this root gets no subfolder creator, unlike the browsable categories.
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), null);
    }

    public BrowserFolder getPhotoTimelineRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.PhotoTimeline);
        // Search is limited to entries of the timeline type itself. Their subfolders are then
        // listed with no filter.
        String filterCrit = "type = \"" + FileType.PhotoTimeline.getIndex() + "\"";
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(null));
    }

    public BrowserFolder getVideoTimelineRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.VideoTimeline);
        String filterCrit = "type = \"" + FileType.VideoTimeline.getIndex() + "\"";
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(null));
    }

    public BrowserFolder getPhotoVideoAlbumRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.PhotoAlbum);
        // The search matches only album entries, and each album is opened as an unfiltered list.
        String filterCrit = "type = \"" + FileType.PhotoAlbum.getIndex() + "\"";
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(null));
    }

    public BrowserFolder getMusicSongsRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.MusicSongs);
        // Songs are matched by media type rather than file type, using the lower-cased description
        // of MediaType.Audio as the value.
        String searchCrit = "mediatype = \"" + MediaType.Audio.getDescription().toLowerCase()+ "\"";
        // Null creator, as with documents, since the songs are searched as a flat set.
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(searchCrit), null);
    }

    public BrowserFolder getMusicArtistsRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.MusicArtist);
        String filterCrit = "type = \"" + FileType.MusicArtist.getIndex() + "\"";
        // The search finds the artist entries. Opening one lists only normal files, through
        // mNormalFileFilterCrit.
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(mNormalFileFilterCrit));
    }

    public BrowserFolder getMusicAlbumsRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.MusicAlbum);
        String filterCrit = "type = \"" + FileType.MusicAlbum.getIndex() + "\"";
        // Same pattern as artists: album entries are found by search and their contents are
        // limited to normal files.
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(mNormalFileFilterCrit));
    }

    public BrowserFolder getMusicGenresRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.MusicGenre);
        String filterCrit = "type = \"" + FileType.MusicGenre.getIndex() + "\"";
        // Genres follow the artist pattern, so a genre folder shows only normal files.
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(mNormalFileFilterCrit));
    }

    public BrowserFolder getMusicPlaylistsRoot()
    {
        FileMetadata fileMetadata = getRoot(FileType.MusicPlaylist);
        String filterCrit = "type = \"" + FileType.MusicPlaylist.getIndex() + "\"";
        // Playlists differ from the other music roots because their subfolders get a null filter
        // and show every child type.
        return new BrowserFolder(fileMetadata, new SubFileMetadataSearchDownloader(filterCrit), new ListFolderCreator(null));
    }
}
