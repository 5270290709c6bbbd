/*
 * Lays out two full-size holders, a menu behind and content above, and opens the menu only by
 * setting the content holder's translationX, so no child is laid out again on open or close.
 * menuShowing drives the state: showMenu, showContent and onLayout all go through
 * updateContentOffset, which derives the translation from it, the width and behindOffset. Touch
 * handling spans onInterceptTouchEvent and onTouchEvent. They share downX, downY and isDragging
 * for one gesture, and use the menu's side and the touch mode to decide whether a swipe may open
 * or close the menu.
 */
package com.elretor.bfbzapp.widget.slidingmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Side menu layout: a menu holder behind a content holder; opening the menu shifts the content
 * aside so that only behindOffset of it stays visible.
 */
public class SlidingMenu extends FrameLayout {

	/** Menu on the left, content moves right. */
	public static final int LEFT = 0;
	/** Menu on the right, content moves left. */
	public static final int RIGHT = 1;

	/** A swipe on the content opens the menu only when it starts near the menu's edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Swipes on the content never open or close the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int MARGIN_TOUCH_DP = 48;	// TOUCHMODE_MARGIN 的边缘宽度
	private static final int SWIPE_DISTANCE_DP = 50;	// 滑动超过此距离才开合

	private final FrameLayout menuHolder;
	private final FrameLayout contentHolder;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset = 0;
	private Drawable shadowDrawable;
	private int shadowWidth = 0;
	private boolean menuShowing = false;

	private final int touchSlop;
	/**
	 * Gesture state shared by both touch methods. The down point is recorded in both because
	 * either may see the first event, and isDragging is reset on each down, up and cancel.
	 */
	private float downX, downY;
	private boolean isDragging = false;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 菜单在前、内容在后：深度优先查找先找到菜单里的 id，内容绘制在菜单之上
		menuHolder = new FrameLayout(context);
		// INVISIBLE rather than GONE keeps the menu measured and laid out, so opening it only
		// needs a visibility change.
		menuHolder.setVisibility(View.INVISIBLE);
		contentHolder = new FrameLayout(context);
		addView(menuHolder, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentHolder, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** Replaces the menu (behind) view. */
	public void setMenu(View view) {
		menuHolder.removeAllViews();
		menuHolder.addView(view);
	}

	/** The menu view, or null if none is set. */
	public View getMenu() {
		return menuHolder.getChildAt(0);
	}

	/** Replaces the content (above) view. */
	public void setContent(View view) {
		contentHolder.removeAllViews();
		contentHolder.addView(view);
	}

	/** The content view, or null if none is set. */
	public View getContent() {
		return contentHolder.getChildAt(0);
	}

	/** Sets which side the menu is on: LEFT (0) or RIGHT (1). */
	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT) {
			throw new IllegalArgumentException("SlidingMenu mode must be LEFT or RIGHT");
		}
		this.mode = mode;
		updateMenuMargins();
		updateContentOffset();
	}

	public int getMode() {
		return mode;
	}

	/** Sets where swipes on the content may open the menu: TOUCHMODE_MARGIN, _FULLSCREEN or _NONE. */
	public void setTouchModeAbove(int touchMode) {
		if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN
				&& touchMode != TOUCHMODE_NONE) {
			throw new IllegalArgumentException("unknown touch mode " + touchMode);
		}
		this.touchModeAbove = touchMode;
	}

	/** Width of the content that stays visible while the menu is open, in pixels. */
	public void setBehindOffset(int offset) {
		// A negative offset is clamped to 0, which lets the open menu span the full width.
		this.behindOffset = Math.max(offset, 0);
		updateMenuMargins();
		updateContentOffset();
	}

	/** Same as setBehindOffset, read from a dimension resource. */
	public void setBehindOffsetRes(int dimenRes) {
		setBehindOffset(getResources().getDimensionPixelSize(dimenRes));
	}

	/** Drawable drawn beside the content's edge that faces the menu. */
	public void setShadowDrawable(Drawable drawable) {
		this.shadowDrawable = drawable;
		invalidate();
	}

	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int resId) {
		setShadowDrawable(getResources().getDrawable(resId));
	}

	public void setShadowWidth(int width) {
		this.shadowWidth = Math.max(width, 0);
		invalidate();
	}

	public void setShadowWidthRes(int dimenRes) {
		setShadowWidth(getResources().getDimensionPixelSize(dimenRes));
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/** Shows the menu if hidden, hides it if shown. */
	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** Shows the menu and moves the content aside. */
	public void showMenu() {
		menuShowing = true;
		menuHolder.setVisibility(View.VISIBLE);
		updateContentOffset();
	}

	/** Hides the menu and puts the content back. */
	public void showContent() {
		menuShowing = false;
		menuHolder.setVisibility(View.INVISIBLE);
		updateContentOffset();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 宽度确定后再计算内容的偏移
		updateContentOffset();
	}

	// 菜单宽度 = 总宽度 - behindOffset
	private void updateMenuMargins() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menuHolder.getLayoutParams();
		// Only the margin on the content's side is set. Example: width 1080, behindOffset 200,
		// LEFT: a rightMargin of 200 leaves an 880 px menu on the left.
		lp.leftMargin = mode == RIGHT ? behindOffset : 0;
		lp.rightMargin = mode == LEFT ? behindOffset : 0;
		menuHolder.setLayoutParams(lp);
	}

	private void updateContentOffset() {
		float offset = 0;
		if (menuShowing) {
			// Before the first layout the width is 0, so the distance is 0; onLayout recomputes
			// it. Example: width 1080, behindOffset 200: LEFT translates by 880 and RIGHT by -880,
			// leaving 200 px of content in view. An offset wider than the view gives a distance of
			// 0.
			int distance = Math.max(getWidth() - behindOffset, 0);
			offset = mode == LEFT ? distance : -distance;
		}
		// Skipping an unchanged translation avoids an invalidate on every layout pass.
		if (contentHolder.getTranslationX() != offset) {
			contentHolder.setTranslationX(offset);
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadowDrawable == null || shadowWidth <= 0) {
			return;
		}
		// 阴影画在内容朝向菜单的一侧
		int contentLeft = Math.round(contentHolder.getLeft() + contentHolder.getTranslationX());
		int contentRight = Math.round(contentHolder.getRight() + contentHolder.getTranslationX());
		if (mode == LEFT) {
			shadowDrawable.setBounds(contentLeft - shadowWidth, 0, contentLeft, getHeight());
		} else {
			shadowDrawable.setBounds(contentRight, 0, contentRight + shadowWidth, getHeight());
		}
		shadowDrawable.draw(canvas);
	}

	/**
	 * Returning true hands the rest of the gesture to onTouchEvent. The content child keeps the
	 * down and the early moves until a drag is recognised, and then receives a cancel.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				isDragging = false;
				// 菜单打开时，点在露出的内容上由这里处理（关闭菜单），不传给内容
				return menuShowing && isOnContent(downX);
			case MotionEvent.ACTION_MOVE:
				if (!isDragging) {
					isDragging = canStartDrag(ev);
				}
				return isDragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				break;
		}
		return false;
	}

	/**
	 * Reached when the down was intercepted or no child consumed it, and for the rest of any
	 * intercepted gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				isDragging = false;
				// Claiming the down keeps the later moves and the up coming here. With the menu
				// closed, a down outside the allowed area is declined.
				return menuShowing || touchAllowedAt(downX);
			case MotionEvent.ACTION_MOVE:
				if (!isDragging) {
					isDragging = canStartDrag(ev);
				}
				return true;
			case MotionEvent.ACTION_UP:
				// dx is negated for RIGHT, so a positive value always means toward opening.
				// Example at density 3 (threshold 150 px): LEFT, down at 20 and up at 200 gives
				// 180 and opens; RIGHT, down at 1060 and up at 880 also gives 180.
				float dx = (ev.getX() - downX) * (mode == LEFT ? 1 : -1);
				int swipeDistance = dp(SWIPE_DISTANCE_DP);
				if (menuShowing) {
					boolean tap = !isDragging && isOnContent(downX);
					// A tap on the exposed content closes the menu at once. A drag must cover the
					// full threshold back toward closing; otherwise the state stays as it was.
					if (tap || (isDragging && dx <= -swipeDistance)) {
						showContent();
					}
				} else if (isDragging && dx >= swipeDistance) {
					showMenu();
				}
				isDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				isDragging = false;
				return true;
		}
		return false;
	}

	// 横向移动超过 touchSlop：关闭时朝打开方向、打开时朝关闭方向
	private boolean canStartDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// A move must pass touchSlop and be more horizontal than vertical, so vertical scrolling
		// in the content is left alone.
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		float towardsOpen = mode == LEFT ? dx : -dx;
		if (menuShowing) {
			// A closing drag may start anywhere unless the touch mode is NONE. An opening drag
			// must also start where touchAllowedAt permits.
			return towardsOpen < 0 && touchModeAbove != TOUCHMODE_NONE;
		}
		return towardsOpen > 0 && touchAllowedAt(downX);
	}

	// 菜单关闭时，按下位置是否允许开始滑动
	private boolean touchAllowedAt(float x) {
		switch (touchModeAbove) {
			case TOUCHMODE_FULLSCREEN:
				return true;
			case TOUCHMODE_MARGIN:
				int margin = dp(MARGIN_TOUCH_DP);
				// Example at density 2: the margin is 96 px, so LEFT accepts x <= 96 and RIGHT
				// accepts x >= width - 96.
				return mode == LEFT ? x <= margin : x >= getWidth() - margin;
			default:
				return false;
		}
	}

	// 按下位置是否落在露出的内容上
	private boolean isOnContent(float x) {
		float translation = contentHolder.getTranslationX();
		if (mode == LEFT) {
			// The content's visible edge is its laid-out edge plus the translation. Example for
			// LEFT with translation 880: a down at x 900 is on the content, and a down at 500 is
			// on the menu.
			return x >= contentHolder.getLeft() + translation;
		}
		return x <= contentHolder.getRight() + translation;
	}

	private int dp(int value) {
		// Converts dp to whole pixels for the current display density.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}
}
