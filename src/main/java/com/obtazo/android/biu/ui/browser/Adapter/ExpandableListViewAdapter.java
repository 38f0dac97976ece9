/*
 * Shows each file of the current folder as one group of an ExpandableListView, and each group has
 * exactly one child row holding share and delete actions. The groups read from the inherited
 * mAllFiles list. setExpandableListView must run before updateContent, because updateContent
 * collapses groups through mExpandableListView. The expand listener keeps at most one group open
 * at a time. Subclasses draw the group rows and handle group clicks.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

import java.util.ArrayList;

public abstract class ExpandableListViewAdapter extends AbsListViewAdapter implements ExpandableListView.OnGroupClickListener {
    protected ExpandableListView mExpandableListView;
    protected MyBaseExpandableListAdapter mExpandableListAdapter = new MyBaseExpandableListAdapter();

    protected ExpandableListViewAdapter(BrowserFolder rootFolder,
                                        AbsListViewFragment fragment) {
        super(rootFolder, fragment);
    }

    /**
     * Wires the list to the inner adapter. It clears the default group indicator and routes group
     * clicks to this object.
     */
    public void setExpandableListView(ExpandableListView view) {
        mExpandableListView = view;
        mExpandableListView.setAdapter(mExpandableListAdapter);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOnGroupClickListener(this);
        // Whenever a group expands, every other expanded group is collapsed, so at most one file's
        // action row is open.
        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
                    if (groupPosition != i
                            && mExpandableListView.isGroupExpanded(i)) {
                        mExpandableListView.collapseGroup(i);
                    }
                }

            }
        });
    }

    @Override
    protected String updateContent(ArrayList<BrowserFile> browserFiles, int intent) {
        if (0 == intent && null != browserFiles) {
            mContentCount = browserFiles.size();
            mAllFiles = browserFiles;
            sortList(mAllFiles,mSorCriteria);
            mExpandableListAdapter.notifyDataSetChanged();
            // Expanded state is tracked by position, so after re-sorting an open group would now
            // belong to a different file; everything is collapsed to avoid that.
            for (int i = 0; i < mExpandableListAdapter.getGroupCount(); i++) {
                if (mExpandableListView.isGroupExpanded(i)) {
                    mExpandableListView.collapseGroup(i);
                }
            }

            return getFooterViewString();
        } else {
            return null;
        }
    }

    /**
     * Final and empty: rows come from the group and child views of the expandable adapter, not
     * from this flat-list hook.
     */
    @Override
    protected final View getItemView(BrowserFile browserFile, int position,
                                     View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view,
                                  int position, long id) {
    }

    /**
     * The group position picks the file, and the one child row acts on it.
     */
    protected View getChildItemView(int groupPosition, int childPosition,
                                    boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder viewHolder;
        final BrowserFile fileItem = mAllFiles.get(groupPosition);
        if (null != convertView) {
            viewHolder = (ChildViewHolder) convertView.getTag();
        } else {
            viewHolder = new ChildViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.file_row_child,
                    parent, false);
            convertView.setTag(viewHolder);
            viewHolder.mShare = (TextView) convertView
                    .findViewById(R.id.share);
            viewHolder.mDelete = (TextView) convertView
                    .findViewById(R.id.delete);
        }
        // Listeners are set again on every bind because a recycled row may have served another
        // file; each one captures this call's fileItem.
        viewHolder.mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(fileItem);
            }
        });
        viewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(fileItem);
            }
        });

        return convertView;
    }

    protected abstract View getGroupItemView(int groupPosition,
                                             boolean isExpanded, View convertView, ViewGroup parent);

    /**
     * Bridges the widget to the outer adapter. There is one group per entry of mAllFiles, and
     * groups and children carry no ids.
     */
    protected class MyBaseExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            return getChildItemView(groupPosition, childPosition, isLastChild,
                    convertView, parent);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each file has a single child: its share/delete row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mAllFiles.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mAllFiles.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            return getGroupItemView(groupPosition, isExpanded, convertView,
                    parent);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

    }

    /**
     * Caches the child row's two action views in the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ChildViewHolder {
        private TextView mShare;
        private TextView mDelete;
    }
}
