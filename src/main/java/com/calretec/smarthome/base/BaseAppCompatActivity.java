/*
 * Shows, hides and enables title-bar views of the screen that extends it. Each call looks its view
 * up by id, so the view must be present in the screen's content.
 */
package com.calretec.smarthome.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretec.smart.R;

/**
 * Title-bar helpers for the fragment screens. Views are looked up by id on each call, so the layout
 * holding the title bar (activity_main) must be set before any of them.
 */
public class BaseAppCompatActivity extends FragmentActivity {

	public void setLeftTitle(String title) {
		((TextView) findViewById(R.id.actionbar_tv_title)).setText(title);
	}

	public void setLeftIcon(int resId, View.OnClickListener listener) {
		ImageView iv = (ImageView) findViewById(R.id.actionbar_tv_back);
		iv.setImageResource(resId);
		iv.setOnClickListener(listener);
		iv.setVisibility(View.VISIBLE);
	}

	public void hideLeftIcon() {
		findViewById(R.id.actionbar_tv_back).setVisibility(View.GONE);
	}

	public void setPageIcon(int resId) {
		ImageView iv = (ImageView) findViewById(R.id.actionbar_iv_page);
		iv.setImageResource(resId);
		iv.setVisibility(View.VISIBLE);
	}

	public void hidePageIcon() {
		findViewById(R.id.actionbar_iv_page).setVisibility(View.GONE);
	}

	/**
	 * Re-enables the button as well, so a button that enableAddIconBtn disabled becomes clickable
	 * again.
	 */
	public void setAddIcon(View.OnClickListener listener, int resId) {
		ImageView iv = (ImageView) findViewById(R.id.actionbar_tv_add);
		iv.setImageResource(resId);
		iv.setEnabled(true);
		iv.setOnClickListener(listener);
		iv.setVisibility(View.VISIBLE);
	}

	/**
	 * Changes only the image and the enabled state; listener and visibility stay as setAddIcon
	 * left them.
	 */
	public void enableAddIconBtn(boolean enable, int resId) {
		ImageView iv = (ImageView) findViewById(R.id.actionbar_tv_add);
		iv.setImageResource(resId);
		iv.setEnabled(enable);
	}

	public void showAddTv(View.OnClickListener listener) {
		setAddIcon(listener, R.drawable.add_icon);
	}

	public void hideAddTv() {
		findViewById(R.id.actionbar_tv_add).setVisibility(View.GONE);
	}
}
