/*
 * Concrete browser adapter, sorted case-insensitively by name with special names first. Each group
 * row shows a thumbnail, the name and an arrow that opens the action row, and a letter header
 * marks the first item of each index group. A tap on a row opens the entry by its kind: a
 * subfolder replaces the current fragment, while a file goes to the app's image pager, audio
 * player, an external viewer, or a download-then-open flow. The footer counts folders and files.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.cache.AbsAsyncLruCache;
import com.obtazo.android.biu.ui.backup.view.Dialog;
import com.obtazo.android.biu.ui.browser.activity.ViewPagerActivity;
import com.obtazo.android.biu.ui.browser.activity.audioplayer.AudioPlayerActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;
import com.obtazo.android.biu.ui.browser.fragment.FilesFragment;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends GroupedExpandableListViewAdapter {
    public FileAdapter(BrowserFolder rootFolder, AbsListViewFragment fragment) {
        super(rootFolder, fragment);
        // This sort order matches the first-letter headers that getGroupItemView shows.
        setSorCriteria(SortCriteria.AscendByNameIgnoreCaseSpecialFirst);
    }

    @Override
    protected View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final BrowserFile fileItem = mAllFiles.get(groupPosition);
        if (null != convertView) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.file_row, parent, false);
            convertView.setTag(viewHolder);


            viewHolder.mCatalog = (TextView) convertView
                    .findViewById(R.id.catalog);
            viewHolder.mThumbnail = (ImageView) convertView
                    .findViewById(R.id.thumbnail);
            viewHolder.mFileName = (TextView) convertView
                    .findViewById(R.id.file_name);
            viewHolder.mDropDown = (ImageView) convertView
                    .findViewById(R.id.dropdown);
        }
        loadThumbnail(viewHolder.mThumbnail, fileItem);
        viewHolder.mFileName.setText(fileItem.getFileName());
        // The arrow's tag stores the current group position, so its shared listener toggles the
        // group this row now shows, even after the row is recycled.
        viewHolder.mDropDown.setTag(groupPosition);
        // The arrow drawable reflects the expanded state passed in by the list.
        if (isExpanded) {
            viewHolder.mDropDown
                    .setImageResource(R.drawable.dropdown_ic_arrow_pressed_holo_light);
        } else {
            viewHolder.mDropDown
                    .setImageResource(R.drawable.dropdown_ic_arrow_normal_holo_light);
        }
        viewHolder.mDropDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                if (mExpandableListView.isGroupExpanded(position)) {
                    mExpandableListView.collapseGroup(position);
                } else {
                    mExpandableListView.expandGroup(position);
                }
            }
        });
        // The header letter is the upper-cased first character of the name. For example,
        // "apple.txt" gives "A", while "3d.obj" fails [A-Z] and gives "#".
        if (isFirstItemOfGroup(groupPosition)) {
            viewHolder.mCatalog.setVisibility(View.VISIBLE);
            String catalog = fileItem.getFileName().substring(0, 1)
                    .toUpperCase();
            if (!catalog.matches("[A-Z]")) {
                catalog = "#";
            }
            viewHolder.mCatalog.setText(catalog);
        } else {
            viewHolder.mCatalog.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    protected String getFooterViewString() {
        if(mBrowserFragment.isDetached()){
            return null;
        }
        StringBuilder numberOfChildBuilder = new StringBuilder();
        StringBuilder numberOfFileBuilder = new StringBuilder();
        int numberOfChild = 0;
        int numberOfFile = 0;
        // Any BrowserFolder counts as a folder and everything else counts as a file.
        for (BrowserFile file : mAllFiles) {
            if (file instanceof BrowserFolder) {
                numberOfChild++;
            } else {
                numberOfFile++;
            }
        }
        // Only counts above one take the plural label, so 0 and 1 both use the singular. For
        // example, 1 folder and 3 files give "1 " + foot_folder + " " + foot_files, preceded by 3.
        if (numberOfChild > 1) {
            numberOfChildBuilder.append(numberOfChild).append(" ").
                    append(mBrowserFragment.getStringSafely(R.string.foot_folders));
        } else {
            numberOfChildBuilder.append(numberOfChild).append(" ").
                    append(mBrowserFragment.getStringSafely(R.string.foot_folder));
        }
        if (numberOfFile > 1) {
            numberOfFileBuilder.append(numberOfFile).append(" ").
                    append(mBrowserFragment.getStringSafely(R.string.foot_files));
        } else {
            numberOfFileBuilder.append(numberOfFile).append(" ").
                    append(mBrowserFragment.getStringSafely(R.string.foot_file));
        }
        return numberOfChildBuilder.append(" ")
                .append(numberOfFileBuilder).toString();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {

        final BrowserFile item = mAllFiles.get(groupPosition);
        FileType fileType = item.getFileType();
        switch (fileType) {
            case Directory:
                BrowserFolder subFolder = (BrowserFolder) item;
                // A subfolder opens by replacing the container with a new FilesFragment, added to
                // the back stack so Back returns to this folder.
                mBrowserFragment.getActionBarActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_container, FilesFragment.newInstance(subFolder))
                        .addToBackStack(null).commit();
                break;
            case Normal:
                String mimeType = item.getFileMimeType();
                MediaType mediaType = item.getFileMediaType();
                switch (mediaType) {
                    case Image:
                        // Images open in the pager, which gets the tapped file and the current
                        // folder. The activity starts from the parent fragment when there is one,
                        // else from this fragment, so that fragment receives the result for
                        // request code 8931.
                        Intent intent = new Intent(mBrowserFragment.getActivity(),
                                ViewPagerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("FileOrFolder", item);
                        bundle.putSerializable("ParentFolder", mCurrentBrowserFolder);
                        intent.putExtras(bundle);
                        ((mBrowserFragment.getParentFragment() == null) ?
                                mBrowserFragment : mBrowserFragment.getParentFragment())
                                .startActivityForResult(intent, 8931);
                        break;
                    case Audio:
                        // The audio player gets a one-item list through a static setter, starts at
                        // index 0, and is told not to repeat.
                        ArrayList<BrowserFile> browserFiles = new ArrayList<>();
                        browserFiles.add(item);
                        intent = new Intent(mBrowserFragment.getActionBarActivity(),
                                AudioPlayerActivity.class);
                        AudioPlayerActivity.setBrowserFiles(browserFiles);
                        intent.putExtra("Browser_File_List_Index", 0);
                        intent.putExtra("Force_No_Repeat", true);
                        mBrowserFragment.getActionBarActivity().startActivity(intent);

                        break;
                    case Video:
                        // Video is handed to any viewer for the stream URI with a generic video
                        // type. If no app can take it, error code 601 is reported.
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(item.getFileStreamUri()),
                                "video/*");
                        try {
                            mBrowserFragment.getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException anf) {
                            mBrowserFragment.handleErrorCode(601);
                        }
                        break;
                    case Text:
                        intent = new Intent(Intent.ACTION_VIEW);
                        Uri fileUri = Uri.parse(item.getFileUri());
                        intent.setDataAndType(fileUri, mimeType);
                        try {
                            mBrowserFragment.getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException anf) {
                            intent.setDataAndType(fileUri, "text/*");
                            try {
                                mBrowserFragment.getActivity().startActivity(intent);
                            } catch (ActivityNotFoundException anf1) {
                                mBrowserFragment.handleErrorCode(601);
                            }
                        }
                        break;
                    case Application:
                        // With no local content, the user confirms a download first; otherwise the
                        // cached file opens at once.
                        final File fileContent = item.getStreamContent();
                        if (null == fileContent) {
                            final Dialog downLoadDialog = new Dialog(mBrowserFragment.getActivity());
                            View view = LayoutInflater.from(mBrowserFragment.getActivity())
                                    .inflate(R.layout.dialog_file_download, null);
                            downLoadDialog.setView(view);
                            downLoadDialog.setCancelable(false);
                            downLoadDialog.setOkButton(mBrowserFragment.getStringSafely(R.string.download), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downLoadDialog.dismiss();
                                    downloadFile(item);
                                }
                            });
                            downLoadDialog.setCancelButton(mBrowserFragment.getStringSafely(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    downLoadDialog.dismiss();
                                }
                            });
                            downLoadDialog.show();
                        } else {
                            openFile(mimeType, item.getFileName(), fileContent);
                        }
                        break;
                    // Media types not listed here, and file types other than Directory and Normal,
                    // report error code 601.
                    default:
                        mBrowserFragment.handleErrorCode(601);
                        break;
                }
                break;
            default:
                mBrowserFragment.handleErrorCode(601);
                break;
        }
        return true;
    }

    /**
     * Shows a non-cancelable progress dialog whose Cancel button dismisses it and cancels the
     * async download. The dialog's visibility doubles as the cancel flag for the callbacks below.
     */
    private void downloadFile(final BrowserFile file) {
        final String fileMimeType = file.getFileMimeType();
        final String fileName = file.getFileName();
        View dialogProgressView = mLayoutInflater
                .inflate(R.layout.dialog_file_download_progress, null);
        final ProgressBar progressbar = (ProgressBar) dialogProgressView.findViewById(R.id.progress);
        final Dialog downLoadProgressDialog = new Dialog(mBrowserFragment.getActivity());
        downLoadProgressDialog.setCancelable(false);
        final TextView titleView = (TextView) dialogProgressView.findViewById(R.id.title);
        titleView.setText(file.getFileName());
        downLoadProgressDialog.setView(dialogProgressView);
        downLoadProgressDialog.setCancelButton(mBrowserFragment.getStringSafely(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downLoadProgressDialog.dismiss();
                file.cancelStreamContentDownloadAsync(mBrowserFragment.getActivity());
            }
        });
        downLoadProgressDialog.show();
        try {
            file.getStreamContentFromCloudAsync(mBrowserFragment.getActivity(),
                    new AbsAsyncLruCache.onCachedItemLoadListener<String, File>() {

                        @Override
                        public void onCachedItemLoadFinished(String key,
                                                             final File resultFile, final int errorCode) {
                            // If the user cancelled, the dialog is no longer showing, so a late
                            // result is dropped.
                            if (null == downLoadProgressDialog
                                    || !downLoadProgressDialog.isShowing()) {
                                return;
                            }
                            downLoadProgressDialog.dismiss();
                            // Opening the file or showing the error is posted to the UI thread,
                            // since the callback thread is not given here.
                            mBrowserFragment.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (errorCode == 0) {
                                        openFile(fileMimeType, fileName, resultFile);
                                    } else {
                                        mBrowserFragment.handleErrorCode(errorCode);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCachedItemLoadProgress(String key, long currentSize, long totalSize) {
                            if (null == downLoadProgressDialog
                                    || !downLoadProgressDialog.isShowing()) {
                                return;
                            }
                            // Percent of the file's size. For example, 512 of 2048 bytes gives 25.
                            int transProgress = (int) (currentSize * 100f / file.getFileSize());
                            progressbar.setProgress(transProgress);

                        }
                    });
        } catch (BIUException e) {
            downLoadProgressDialog.dismiss();
            mBrowserFragment.handleErrorCode(e.getErrorCode());
        }
    }

    /**
     * Views a local file through this app's FileProvider, with authority package name +
     * ".fileprovider", and grants the viewer read access to the URI.
     */
    private void openFile(String fileMimeType, String fileName, File fileContent) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = null;
        // A generic binary whose extension is ".apk" (any case) is retyped as an Android package.
        // For example, "tool.APK" with application/octet-stream opens with
        // application/vnd.android.package-archive.
        if(fileMimeType.equals("application/octet-stream") && fileName.lastIndexOf(".") != -1 &&
                fileName.substring(fileName.lastIndexOf("."), fileName.length()).equalsIgnoreCase(".apk")){
            mimeType = "application/vnd.android.package-archive";
        }else{
            mimeType = fileMimeType;
        }
        intent.setDataAndType(FileProvider.getUriForFile(mBrowserFragment.getActivity(),
                mBrowserFragment.getActivity().getPackageName() + ".fileprovider", fileContent), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mBrowserFragment.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            mBrowserFragment.handleErrorCode(601);
        }
    }

    @Override
    public void loadThumbnail(ImageView thumbnail, BrowserFile browserFile) {
        int defaultThumbnailId = R.drawable.folder;
        int thumbnailResId = -1;
        FileType fileType = browserFile.getFileType();
        if(FileType.Directory == fileType){
            defaultThumbnailId = R.drawable.folder;
            thumbnailResId = R.drawable.folder;
        }else{
            MediaType mediaType = browserFile.getFileMediaType();
            String mimeType = browserFile.getFileMimeType();
            switch (mediaType){
                case Image:
                    defaultThumbnailId = R.drawable.photo_placeholder;
                    break;
                case Video:
                    defaultThumbnailId = R.drawable.video_placeholder;
                    break;
                case Audio:
                    defaultThumbnailId = R.drawable.music_placeholder;
                    break;
                case Text:
                    // The part from the last "/" on is matched. For example, "text/plain" gives
                    // "/plain" and the text icon, while any other text subtype gets the generic
                    // file icon.
                    String str = mimeType.substring(mimeType.lastIndexOf("/"), mimeType.length());
                    if(str.equalsIgnoreCase("/plain")){
                        defaultThumbnailId = R.drawable.txt_placeholder;
                        thumbnailResId = R.drawable.txt_placeholder;
                    }else{
                        defaultThumbnailId = R.drawable.file_placeholder;
                        thumbnailResId = R.drawable.file_placeholder;
                    }
                    break;
                case Application:
                    // The same subtype split selects the icon. For example, "application/pdf"
                    // gives "/pdf"; PowerPoint, Excel and Word subtypes get their own icons.
                    String str1 = mimeType.substring(mimeType.lastIndexOf("/"), mimeType.length());
                    if(str1.equalsIgnoreCase("/pdf")){
                        defaultThumbnailId = R.drawable.pdf_placeholder;
                        thumbnailResId = R.drawable.pdf_placeholder;
                    }else if(str1.equalsIgnoreCase("/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                            str1.equals("/vnd.ms-powerpoint")){
                        defaultThumbnailId = R.drawable.ppt_placeholder;
                        thumbnailResId = R.drawable.ppt_placeholder;
                    }else if(str1.equalsIgnoreCase("/vnd.openxmlformats-officedocument.spreadsheetml.sheet")||
                            str1.equalsIgnoreCase("/vnd.ms-excel")){
                        defaultThumbnailId = R.drawable.xml_placeholder;
                        thumbnailResId = R.drawable.xml_placeholder;
                    }else if(str1.equalsIgnoreCase("/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                            str1.equalsIgnoreCase("/msword")){
                        defaultThumbnailId = R.drawable.doc_placeholder;
                        thumbnailResId = R.drawable.doc_placeholder;
                    }else if(str1.equalsIgnoreCase("/x-zip-compressed") || str1.equalsIgnoreCase("/octet-stream")){
                        // Zip and generic binaries look at the extension. A name without a dot is
                        // compared whole, so it never equals ".apk" unless the name is exactly
                        // that. An APK gets the file icon and anything else gets the zip icon.
                        String fileName = browserFile.getFileName();
                        String suffix = "";
                        int index = fileName.lastIndexOf(".");
                        if(index != -1){
                            suffix = fileName.substring(fileName.lastIndexOf("."), fileName.length());
                        }else{
                            suffix = fileName;
                        }
                        if(suffix.equalsIgnoreCase(".apk")){
                            defaultThumbnailId = R.drawable.file_placeholder;
                        }else {
                            defaultThumbnailId = R.drawable.zip_placeholder;
                        }
                        thumbnailResId = defaultThumbnailId;
                    }else{
                        defaultThumbnailId = R.drawable.file_placeholder;
                        thumbnailResId = R.drawable.file_placeholder;
                    }
                    break;
                default:
                    defaultThumbnailId = R.drawable.file_placeholder;
                    thumbnailResId = R.drawable.file_placeholder;
                    break;
            }
        }
        loadThumbnail(defaultThumbnailId, thumbnailResId, thumbnail, browserFile);
    }

    /**
     * Caches the group row's four views in its tag for reuse across recycled rows.
     */
    private static class ViewHolder {
        private TextView mCatalog;
        private ImageView mThumbnail;
        private TextView mFileName;
        private ImageView mDropDown;
    }

}
