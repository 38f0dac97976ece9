package com.obtazo.android.biu.ui.backup.dialog.placeholder;

import android.widget.ImageView;
import android.widget.TextView;

public class PermissionGroupItemViewHolder {

	// the dest text of group
	public TextView TxtSummary;
	// the main text of group
	public TextView TxtDescription;
	// the status of group
	public ImageView ImgStatus;
}
