/*
 * Builds a row of clickable dot images inside a RelativeLayout, one per page, and keeps a single
 * dot showing the focused drawable. A click turns the dot's view id back into its index, reports
 * it through the ResultReceiver under "indicator", and then refocuses that dot with
 * changeIndicator, which callers can also call directly.
 */
package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtazo.android.biu.R;

/**
 * page indicate
 *
 */
public class PageIndicator {

	private ImageView[] mImageViewList;
	private int mSize = 0;	
	private ImageView mImageView;
	private ResultReceiver mReceiver;
	private RelativeLayout mIndecatorRelativelayout;
	/**
	 * One Bundle is reused for every click, so each send overwrites the same key.
	 */
	private Bundle resultData = new Bundle();
	
	/**
	 * Any index outside 0 to mSize-1 leaves every dot unfocused.
	 */
	public void changeIndicator(int index) {
		
		for(int i = 0; i < mSize; i++)
		{
			if(i == index)
			{
				mImageViewList[i].setImageResource(R.drawable.page_indicator_focused);	
			}
			else
			{
				mImageViewList[i].setImageResource(R.drawable.page_indicator);
			}
		}
				
	}
	
	private View.OnClickListener mIndicatorListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {

			// Ids were assigned as index plus 100, so a view id of 103 gives index 3.
			int index = v.getId() - 100;
			resultData.putInt("indicator", index);
			
			if (mReceiver != null)
				mReceiver.send(0, resultData);
			
            changeIndicator(index);			
		}				
	};

	public PageIndicator(Context context, int size, ViewGroup pageIndicator, ResultReceiver mReceiver){

        // create indicator view
		this.mReceiver = mReceiver;
		this.mSize = size;		
		int indicatorSize = (int)context.getResources().getDimension(R.dimen.activity_horizontal_margin);
		mImageViewList = new ImageView[mSize] ;				
		mIndecatorRelativelayout = (RelativeLayout)pageIndicator;					
		for(int i = 0; i < mSize; i++){
			mImageView = new ImageView(context);
			mImageView.setId(i + 100);
			mImageView.setOnClickListener(mIndicatorListener);
			
			// With a dimension of 8px, each dot is a 40px square with 16px padding on every side,
			// leaving 8px for the image.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(5 * indicatorSize, 5 * indicatorSize);					
			if(i >= 1){
				params.addRule(RelativeLayout.RIGHT_OF, mImageViewList[i-1].getId());
			}
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			mImageView.setImageResource(R.drawable.page_indicator);
			mImageView.setLayoutParams(params);
			mImageView.setPadding(2 * indicatorSize, 2 * indicatorSize, 2 * indicatorSize, 2 * indicatorSize);
			
			mImageViewList[i] = mImageView;
			mIndecatorRelativelayout.addView(mImageViewList[i]);
			mImageViewList[0].setImageResource(R.drawable.page_indicator_focused);
		}        
    }
}
