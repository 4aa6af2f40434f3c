package com.calretec.ui;

/**
 * Fills the menu of one row of a SwipeMenuListView.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
