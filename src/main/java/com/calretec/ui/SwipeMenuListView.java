/*
 * Wraps the caller's adapter so that every row becomes a Row holding the adapter's view, followed
 * by a menu strip that each Row builds once from the SwipeMenuCreator. dispatchTouchEvent sees
 * each gesture before the list does. A mostly horizontal move past the touch slop is taken over as
 * a swipe. On release, a leftward swipe opens the menu of the row under the down point, and a
 * rightward one closes it. Only one position is open at a time, kept in mOpenPos. updateRows
 * applies it to the visible Rows, and MenuAdapter applies it to rows as they are bound.
 */
package com.calretec.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView whose rows show their menu buttons at the right after a left swipe. A right swipe,
 * or a touch outside the open menu, hides it. Each adapter row is wrapped in a Row.
 */
public class SwipeMenuListView extends ListView {

	/**
	 * Receives the adapter position, the row's menu and the button index; returning true keeps the
	 * menu open, and false closes it.
	 */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * Gesture modes, reset to MODE_NONE on each down. In MODE_NONE and MODE_SCROLL events pass on
	 * to the list; in MODE_SWIPE and MODE_IGNORE this view consumes them.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_SCROLL = 1;
	private static final int MODE_SWIPE = 2;
	private static final int MODE_IGNORE = 3;

	private SwipeMenuCreator mMenuCreator = null;
	private OnMenuItemClickListener mOnMenuItemClickListener = null;
	/**
	 * Adapter position whose menu is shown, or INVALID_POSITION when no menu is open.
	 */
	private int mOpenPos = INVALID_POSITION;
	private int mMode = MODE_NONE;
	private float mDownX;
	private float mDownY;
	/**
	 * Platform touch slop in pixels; a move must exceed it before it counts as a swipe or a
	 * scroll.
	 */
	private final int mSlop;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Positions from an old data set mean nothing for the new one, so any open menu is
		// forgotten.
		mOpenPos = INVALID_POSITION;
		// The list sees only the wrapper; a null adapter is passed through as null.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMode = MODE_NONE;
			// A down anywhere except on the open menu's buttons only closes the menu. MODE_IGNORE
			// then swallows the rest of the gesture, so the list gets no click or scroll from it.
			if (mOpenPos != INVALID_POSITION && !onOpenMenu(ev)) {
				// a touch outside the open menu only closes it
				closeMenu();
				mMode = MODE_IGNORE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The mode is decided once per gesture, on the first move that passes the slop, and
			// later moves keep it.
			if (mMode == MODE_NONE) {
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// Horizontal wins only when it both passes the slop and exceeds the vertical
				// distance. With a slop of 16, dx 20 and dy 5 is a swipe, while dx 20 and dy 25 is
				// a scroll.
				if (dx > mSlop && dx > dy) {
					mMode = MODE_SWIPE;
					// the list and the row no longer see this gesture
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// Sent through super rather than this method, so the cancel does not run
					// through the mode logic again.
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				} else if (dy > mSlop) {
					mMode = MODE_SCROLL;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMode == MODE_SWIPE) {
				// Direction is judged from the down point only: ending left of it opens a menu,
				// and ending at it or to its right closes any open menu.
				if (ev.getX() < mDownX) {
					// The row is found at the down point, not the release point, so a swipe that
					// drifts vertically still opens the row it began on. A point between rows
					// gives INVALID_POSITION, and nothing opens.
					openMenu(pointToPosition((int) mDownX, (int) mDownY));
				} else {
					closeMenu();
				}
			}
			break;
		}
		// MODE_NONE and MODE_SCROLL fall through to the list, so taps and vertical scrolls work as
		// usual.
		if (mMode == MODE_SWIPE || mMode == MODE_IGNORE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean onOpenMenu(MotionEvent ev) {
		// Child views are indexed from the first visible position. If the open row has scrolled
		// off screen, getChildAt gives null and the touch counts as outside the menu.
		View child = getChildAt(mOpenPos - getFirstVisiblePosition());
		if (!(child instanceof Row) || ((Row) child).menuView == null) {
			return false;
		}
		View menu = ((Row) child).menuView;
		// Touch coordinates are in the list's space; subtracting the row's offset puts them in the
		// row's space, where the menu's bounds are measured.
		float x = ev.getX() - child.getLeft();
		float y = ev.getY() - child.getTop();
		return x >= menu.getLeft() && x < menu.getRight() && y >= menu.getTop() && y < menu.getBottom();
	}

	private void openMenu(int position) {
		// Without a creator no row has a menu, so nothing is recorded as open.
		if (position == INVALID_POSITION || mMenuCreator == null) {
			return;
		}
		mOpenPos = position;
		updateRows();
	}

	private void closeMenu() {
		mOpenPos = INVALID_POSITION;
		updateRows();
	}

	private void updateRows() {
		// Only attached children are updated; rows bound later get the state from
		// MenuAdapter.getView.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof Row) {
				((Row) child).showMenu(((Row) child).position == mOpenPos);
			}
		}
	}

	/** A row: the adapter's view, then the menu buttons (hidden until swiped). */
	private class Row extends LinearLayout {
		View content = null;
		View menuView = null;
		SwipeMenu menu = null;
		/**
		 * Adapter position of the bound item, set on each bind; a menu click reports this value.
		 */
		int position = INVALID_POSITION;

		Row(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}

		void setContent(View v) {
			// If the adapter returned the same view (it reused the Row's content), no relayout is
			// needed.
			if (v == content) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			int h = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
			// Index 0 keeps the content before the menu. Width 0 with weight 1 lets the content
			// take the space the menu strip leaves, while it keeps the adapter view's own height.
			addView(v, 0, new LayoutParams(0, h, 1f));
			content = v;
		}

		void buildMenu() {
			// The menu is built once per Row and kept through recycling, so the creator is called
			// once per Row, not once per position.
			if (menuView != null || mMenuCreator == null) {
				return;
			}
			menu = new SwipeMenu();
			mMenuCreator.create(menu);
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView tv = new TextView(getContext());
				tv.setGravity(Gravity.CENTER);
				tv.setText(item.getTitle());
				if (item.getTitleSize() > 0) {
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				}
				tv.setTextColor(item.getTitleColor());
				tv.setBackground(item.getBackground());
				// Captured per button so the click reports which item was pressed. position is
				// read at click time, so it follows the Row's latest bind.
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean keep = false;
						if (mOnMenuItemClickListener != null) {
							keep = mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
						}
						if (!keep) {
							closeMenu();
						}
					}
				});
				layout.addView(tv, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
			}
			// Added after the content, so the visible strip sits at the row's right edge.
			addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			menuView = layout;
		}

		void showMenu(boolean show) {
			if (menuView != null) {
				// GONE rather than INVISIBLE, so a hidden strip takes no width and the content
				// fills the row.
				menuView.setVisibility(show ? VISIBLE : GONE);
			}
		}
	}

	/** Wraps each view of the caller's adapter in a Row. */
	private class MenuAdapter extends BaseAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the wrapped adapter, so its notifyDataSetChanged reaches
			// the list directly.
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row(getContext());
			// The Row's previous content is offered to the caller's adapter as its convertView, so
			// that adapter's own recycling keeps working inside the wrapper.
			row.setContent(mAdapter.getView(position, row.content, row));
			row.buildMenu();
			row.position = position;
			// Rows are reused across positions, so visibility is reset on every bind from the
			// single open position.
			row.showMenu(position == mOpenPos);
			return row;
		}
	}
}
