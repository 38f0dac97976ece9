package com.obtazo.android.biu.ui.browser.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

/**
 * Drop-down menus opened from buttons: each button shows the menu's title and, when tapped, pops
 * up its menu. A tap on any item of any menu goes to the one listener set on this object.
 */
public class CustomMenu {

    private final AppCompatActivity mActivity;
    private PopupMenu.OnMenuItemClickListener mOnMenuItemClickListener;

    public CustomMenu(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * Inflates menuRes into a pop-up menu anchored at the button, which opens it.
     */
    public DropDownMenu addDropDownMenu(Button anchor, int menuRes) {
        return new DropDownMenu(anchor, menuRes);
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    /**
     * One button and the pop-up menu it opens. The items exist from the start, so they can be
     * looked up and changed before the menu is first shown.
     */
    public class DropDownMenu {

        private final Button mAnchor;
        private final PopupMenu mPopupMenu;

        private DropDownMenu(Button anchor, int menuRes) {
            mAnchor = anchor;
            mPopupMenu = new PopupMenu(mActivity, anchor);
            mPopupMenu.getMenuInflater().inflate(menuRes, mPopupMenu.getMenu());
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return mOnMenuItemClickListener != null && mOnMenuItemClickListener.onMenuItemClick(item);
                }
            });
            mAnchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupMenu.show();
                }
            });
        }

        public void setTitle(String title) {
            mAnchor.setText(title);
        }

        public MenuItem findItem(int id) {
            return mPopupMenu.getMenu().findItem(id);
        }
    }
}
