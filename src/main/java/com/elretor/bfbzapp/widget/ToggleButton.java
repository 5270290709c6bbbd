/*
 * Draws its own switch on a Canvas and handles taps through the standard click path. A click flips
 * curState, redraws and tells the listener; setCurState changes the state silently, for code that
 * restores a known value. The size defaults to 50 by 30 dp plus padding unless the parent fixes
 * it. The track fills the content area and the knob sits at one end.
 */
package com.elretor.bfbzapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * On/off switch drawn on a Canvas: a rounded track (blue when on, grey when off) with a white knob.
 */
public class ToggleButton extends View {

	/**
	 * Track colours for the on and off states.
	 */
	private static final int COLOR_ON = Color.parseColor("#1995ff");
	private static final int COLOR_OFF = Color.parseColor("#cccccc");
	private static final int DEFAULT_WIDTH_DP = 50;
	private static final int DEFAULT_HEIGHT_DP = 30;
	/**
	 * Gap between the knob's edge and the track's edge.
	 */
	private static final int KNOB_MARGIN_DP = 2;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF trackRect = new RectF();
	private boolean curState = false;
	private OnSwitchListener onSwitchListener;

	/** Told the new state after a click flips the switch. */
	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being clickable lets the default View touch handling turn a tap into performClick.
		setClickable(true);
	}

	/** Sets the state without telling the listener. */
	public void setCurState(boolean curState) {
		if (this.curState != curState) {
			this.curState = curState;
			invalidate();
		}
	}

	public boolean isCurState() {
		return curState;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.onSwitchListener = listener;
	}

	/**
	 * The state flips before super runs, so an OnClickListener set on this view also sees the new
	 * state.
	 */
	@Override
	public boolean performClick() {
		// 点击切换状态、重绘并通知
		curState = !curState;
		invalidate();
		if (onSwitchListener != null) {
			onSwitchListener.onSwitched(curState);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the default under UNSPECIFIED, caps it at the limit under AT_MOST and
		// takes the given size under EXACTLY; at density 2 with no padding, wrap_content gives 100
		// by 60 pixels.
		int width = resolveSize(dp(DEFAULT_WIDTH_DP) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(dp(DEFAULT_HEIGHT_DP) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		float height = bottom - top;
		// A corner radius of half the height makes both track ends full semicircles.
		float radius = height / 2f;

		// 轨道
		trackRect.set(left, top, right, bottom);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(curState ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(trackRect, radius, radius, paint);

		// 圆形滑块：关在左，开在右
		float knobRadius = Math.max(radius - dp(KNOB_MARGIN_DP), 1f);
		// The centre sits one track radius in from the end, so the knob is concentric with the
		// rounded end.
		float cx = curState ? right - radius : left + radius;
		paint.setColor(Color.WHITE);
		canvas.drawCircle(cx, top + radius, knobRadius, paint);
	}

	private int dp(int value) {
		// Converts dp to pixels, rounded to the nearest pixel: 2 dp at density 1.5 is 3 pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}
}
