/*
 * Base for activities with an action bar. onCreate sets the subclass layout, then calls initTitle
 * and initContent in that order, then sets the bar background. initTitle stores the support action
 * bar in mActionBar and turns on the up arrow, and onOptionsItemSelected answers that arrow by
 * finishing the activity. A subclass that overrides initTitle should call super first so that
 * mActionBar is set.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.obtazo.android.biu.R;

public abstract class ActivityWithTitleBar extends ActivityBase  implements View.OnClickListener{
	protected ActionBar mActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentView());
		initTitle();
		initContent();
		getSupportActionBar().setBackgroundDrawable((getResources().getDrawable(R.drawable.actionbar_background)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the window title and the support action bar title the same.
	 */
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		getSupportActionBar().setTitle(title);
	}

	public void setTitle(int titleId) {
		super.setTitle(titleId);
		getSupportActionBar().setTitle(titleId);
	}
	
	protected void initTitle(){
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	protected abstract int getContentView();
	
	
	protected void initContent(){
		
	}
}
