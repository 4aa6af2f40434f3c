/*
 * Holds the look of one menu button. SwipeMenuListView reads each value when it builds a row's
 * menu and turns the item into a TextView.
 */
package com.calretec.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu.
 */
public class SwipeMenuItem {

	private Drawable mBackground;
	/**
	 * Button width in pixels, used as it is for the layout width; left at 0, the button gets no
	 * width.
	 */
	private int mWidth;
	private String mTitle;
	/**
	 * In sp; a value of 0 or less keeps the TextView's default size.
	 */
	private int mTitleSize;
	/**
	 * An ARGB int, passed straight to setTextColor.
	 */
	private int mTitleColor;

	public SwipeMenuItem(Context context) {
	}

	public Drawable getBackground() {
		return mBackground;
	}

	public void setBackground(Drawable background) {
		mBackground = background;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public int getTitleSize() {
		return mTitleSize;
	}

	public void setTitleSize(int size) {
		mTitleSize = size;
	}

	public int getTitleColor() {
		return mTitleColor;
	}

	public void setTitleColor(int color) {
		mTitleColor = color;
	}
}
