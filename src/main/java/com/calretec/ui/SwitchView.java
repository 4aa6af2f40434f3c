/*
 * Draws a pill-shaped track, green when on and grey when off, with a white circle at the right or
 * left end; a disabled view draws at half alpha. mOn changes only through toggleSwitch. A tap
 * therefore asks the listener for the opposite of the current state, and the owner must call
 * toggleSwitch to show the new state.
 */
package com.calretec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a track and a thumb. A tap only reports to the listener; the state
 * changes only through toggleSwitch.
 */
public class SwitchView extends View {

	public interface OnStateChangedListener {
		void toggleToOn();

		void toggleToOff();
	}

	private static final int COLOR_ON = Color.rgb(0x4C, 0xD9, 0x64);
	private static final int COLOR_OFF = Color.rgb(0xCC, 0xCC, 0xCC);

	private boolean mOn = false;
	private OnStateChangedListener mListener = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public SwitchView(Context context) {
		this(context, null);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clickable, so taps reach performClick, where the listener is called.
		setClickable(true);
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mListener = listener;
	}

	public void toggleSwitch(boolean on) {
		mOn = on;
		invalidate();
	}

	@Override
	public boolean performClick() {
		// super runs any OnClickListener first; the state listener is called after that, with the
		// state still unchanged.
		boolean handled = super.performClick();
		if (mListener != null) {
			if (mOn) {
				mListener.toggleToOff();
			} else {
				mListener.toggleToOn();
			}
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The default size is 50 x 28 dp, which resolveSize keeps unless the parent gives an exact
		// size or a smaller limit.
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// A corner radius of half the height gives round ends. The thumb uses the same radius less
		// 2 px, so a margin of track shows around it.
		float r = h / 2;
		int alpha = isEnabled() ? 255 : 128;
		// track
		mPaint.setColor(mOn ? COLOR_ON : COLOR_OFF);
		mPaint.setAlpha(alpha);
		mRect.set(0, 0, w, h);
		canvas.drawRoundRect(mRect, r, r, mPaint);
		// thumb
		mPaint.setColor(Color.WHITE);
		mPaint.setAlpha(alpha);
		// The thumb's centre is r from the left when off and r from the right when on: with w 100
		// and h 56, the centre x is 28 when off and 72 when on.
		float cx = mOn ? w - r : r;
		canvas.drawCircle(cx, r, r - 2, mPaint);
	}
}
