package com.obtazo.android.biu.ui.backup.activity;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.obtazo.android.biu.R;

public class AboutActivity extends ActivityWithTitleBar {


    @Override
    protected void initContent() {
        TextView view = (TextView) findViewById(R.id.version);
        String versionFormat = getString(R.string.version);
        PackageManager packageManager = getPackageManager();
        // If the package lookup fails, the stack trace is printed and the version view keeps its
        // layout text.
        try {
            view.setText(String.format(versionFormat, packageManager.getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView copyright = (TextView) findViewById(R.id.copyright);
        copyright.setText(String.format(getString(R.string.copyright),getString(R.string.expiration)));
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_about;
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if (mActionBar != null) {
            String title = String.format(getResources().getString(R.string.about_title),getResources().getString(R.string.app_name));
            mActionBar.setTitle(title);
        }
    }

    @Override
    public void onClick(View v) {

    }
}
