/*
 * Builds the fixed navigation drawer list once in the constructor and hands it out through
 * getItems. Entries are added in DrawerItemType index order from Account to Document, so each
 * entry's list position equals its type's getIndex value.
 */
package com.obtazo.android.biu.ui.backup.model;

import com.obtazo.android.biu.R;

import java.util.ArrayList;

public class DrawerModel {

    private ArrayList<DrawerItem> mItems;

    public DrawerModel() {
        mItems = new ArrayList<DrawerItem>();

        // Account sets no icons and no title, so all three of its resource IDs stay 0.
        DrawerItem item = new DrawerItem(DrawerItemType.Account);
        mItems.add(item);

        // TextBackup and TextBrowserOnline carry only a title and no icons. The entries after them
        // each set a default icon, a selected icon and a title.
        item = new DrawerItem(DrawerItemType.TextBackup);
        item.setTitle(R.string.backup_your_mobile);
        mItems.add(item);

        item = new DrawerItem(DrawerItemType.Backup);
        item.setDefaultIcon(R.drawable.menu_backup_default);
        item.setSelectedIcon(R.drawable.menu_backup_selected);
        item.setTitle(R.string.backup);
        mItems.add(item);

        item = new DrawerItem(DrawerItemType.TextBrowserOnline);
        item.setTitle(R.string.browse_online);
        mItems.add(item);

        item = new DrawerItem(DrawerItemType.Photo);
        item.setDefaultIcon(R.drawable.menu_photo_default);
        item.setSelectedIcon(R.drawable.menu_photo_selected);
        item.setTitle(R.string.photos);
        mItems.add(item);

        item = new DrawerItem(DrawerItemType.Music);
        item.setDefaultIcon(R.drawable.menu_music_default);
        item.setSelectedIcon(R.drawable.menu_music_selected);
        item.setTitle(R.string.music);
        mItems.add(item);

        item = new DrawerItem(DrawerItemType.File);
        item.setDefaultIcon(R.drawable.menu_file_default);
        item.setSelectedIcon(R.drawable.menu_file_selected);
        item.setTitle(R.string.files);
        mItems.add(item);

        item = new DrawerItem(DrawerItemType.Document);
        item.setDefaultIcon(R.drawable.menu_document_default);
        item.setSelectedIcon(R.drawable.menu_document_selected);
        item.setTitle(R.string.documents);
        mItems.add(item);
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller show up in this model.
     */
    public ArrayList<DrawerItem> getItems() {
        return mItems;
    }

}
