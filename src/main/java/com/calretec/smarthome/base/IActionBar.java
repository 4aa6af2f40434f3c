package com.calretec.smarthome.base;

import android.view.View;

/**
 * Title-bar controls of an activity: each show call makes its view visible, each hide call hides it.
 */
public interface IActionBar {

	void showBackTv();

	void showTitleTv(int msgId);

	void showTitleTv(String msg);

	void showDetailIv(View.OnClickListener listener);

	void showAddTv(View.OnClickListener listener);

	void showMoreBtn(View.OnClickListener listener);

	void hideAddTv();

	void hideBackTv();

	void hideTitleTv();

	void hideDetailIv();

	void hideMoreBtn();
}
