/*
 * Lays the adapter's views side by side in one horizontal LinearLayout inside the scroll view; the
 * row is built once per setAdapter call.
 */
package com.calretec.smarthome.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal row of the adapter's views in a scroll view.
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout mRow;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow);
	}

	public void setAdapter(ListAdapter adapter) {
		// The row is rebuilt from scratch: no views are recycled, and later adapter changes show
		// only after setAdapter is called again.
		mRow.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			mRow.addView(adapter.getView(i, null, mRow));
		}
	}
}
