/*
 * Base activity that implements IActionBar using action-bar views found by id in the subclass's
 * content view. The subclass must set a layout that holds those ids before it calls any show
 * method. Each show method looks up its view on first use, caches it, makes it visible and sets
 * its text or click listener. Each hide method acts only on a view already cached, so hiding an
 * item that was never shown does nothing. Tapping the back text finishes the activity.
 */
package com.calretec.smarthome.base;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smart.R;

public class BaseActivity extends Activity implements IActionBar {

	private ImageButton mBtnMore;
	private TextView mTvBack;
	private TextView mTvTitle;
	private TextView mTvAdd;
	private ImageView mIvDetail;

	@Override
	public void showBackTv() {
		// The view is looked up once and then reused from the field.
		if (mTvBack == null) {
			mTvBack = (TextView) findViewById(R.id.actionbar_tv_back);
		}
		if (mTvBack.getVisibility() == View.GONE) {
			mTvBack.setVisibility(View.VISIBLE);
		}
		// Each call sets a new listener in place of the old one.
		mTvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void showTitleTv(int msgId) {
		// Turns the resource id into its string and uses the String overload.
		showTitleTv(getString(msgId));
	}

	@Override
	public void showTitleTv(String msg) {
		if (mTvTitle == null) {
			mTvTitle = (TextView) findViewById(R.id.actionbar_tv_title);
		}
		if (mTvTitle.getVisibility() == View.GONE) {
			mTvTitle.setVisibility(View.VISIBLE);
		}
		mTvTitle.setText(msg);
	}

	@Override
	public void showDetailIv(View.OnClickListener listener) {
		if (mIvDetail == null) {
			mIvDetail = (ImageView) findViewById(R.id.actionbar_iv_detail);
		}
		if (mIvDetail.getVisibility() == View.GONE) {
			mIvDetail.setVisibility(View.VISIBLE);
		}
		mIvDetail.setOnClickListener(listener);
	}

	@Override
	public void showAddTv(View.OnClickListener listener) {

	}

	@Override
	public void showMoreBtn(View.OnClickListener listener) {

	}

	@Override
	public void hideAddTv() {
		// Stays null until a show method assigns it, so this check stops a NullPointerException.
		if (mTvAdd != null) {
			if (mTvAdd.getVisibility() == View.VISIBLE) {
				mTvAdd.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void hideBackTv() {
		// Only set by showBackTv, so calling this before showBackTv leaves the view as the layout
		// defines it.
		if (mTvBack != null) {
			if (mTvBack.getVisibility() == View.VISIBLE) {
				mTvBack.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void hideTitleTv() {
		if (mTvTitle != null) {
			if (mTvTitle.getVisibility() == View.VISIBLE) {
				mTvTitle.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void hideDetailIv() {
		if (mIvDetail != null) {
			if (mIvDetail.getVisibility() == View.VISIBLE) {
				mIvDetail.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void hideMoreBtn() {
		if (mBtnMore != null) {
			if (mBtnMore.getVisibility() == View.VISIBLE) {
				mBtnMore.setVisibility(View.GONE);
			}
		}
	}

}
