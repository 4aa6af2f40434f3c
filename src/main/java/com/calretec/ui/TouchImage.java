/*
 * Reports each press and its end to one callback, and shows the pressed state in between. mDown
 * pairs the calls, so each onClickDown gets at most one onClickUp. The press ends by an up, a
 * cancel, or the view being hidden.
 */
package com.calretec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An image that reports the press (onClickDown) and the release or cancel (onClickUp).
 */
public class TouchImage extends ImageView {

	public interface ITouchCallback {
		void onClickDown(TouchImage v);

		void onClickUp(TouchImage v);
	}

	private ITouchCallback mCallback = null;
	private boolean mDown = false;

	public TouchImage(Context context) {
		super(context);
	}

	public TouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(ITouchCallback cb) {
		mCallback = cb;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// A disabled view gets the default handling and no callbacks.
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDown = true;
			setPressed(true);
			if (mCallback != null) {
				mCallback.onClickDown(this);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			up();
			break;
		}
		// Consumes every event, moves included, so the view keeps receiving the gesture until the
		// up or cancel.
		return true;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// hidden while held (the minus button hides at 1): count it as a release
		if (visibility != VISIBLE) {
			up();
		}
	}

	private void up() {
		// Without a held press nothing is sent, so an up after a hide, or a hide with no press,
		// triggers no second onClickUp.
		if (!mDown) {
			return;
		}
		mDown = false;
		setPressed(false);
		if (mCallback != null) {
			mCallback.onClickUp(this);
		}
	}
}
