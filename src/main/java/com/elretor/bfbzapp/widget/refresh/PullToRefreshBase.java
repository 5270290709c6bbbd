/*
 * Takes vertical drags away from the wrapped view and turns them into a pull. tryStartDrag decides
 * when a drag starts and in which direction, and updatePull grows the header or footer hint at
 * half the finger distance. A release at or past the threshold calls startRefreshing, which shows
 * a fixed-height hint and calls the listener. The state goes from RESET to PULLING to REFRESHING;
 * only onRefreshComplete, which the owner calls when its load ends, returns it to RESET and hides
 * both hints, and until then canPull blocks new pulls. Subclasses supply the wrapped view and
 * report when it sits at its top or its end.
 */
package com.elretor.bfbzapp.widget.refresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical layout that wraps a refreshable view and turns a pull at its top or end into a refresh.
 *
 * Children, top to bottom: a header text, a FrameLayout holding the refreshable view, a footer
 * text. The refreshable view's parent's parent is therefore this layout.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls are allowed. */
	public enum Mode {
		DISABLED, PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH, BOTH;

		boolean canPullDown() {
			return this == PULL_DOWN_TO_REFRESH || this == BOTH;
		}

		boolean canPullUp() {
			return this == PULL_UP_TO_REFRESH || this == BOTH;
		}
	}

	/** RESET: idle; PULLING: a finger is pulling; REFRESHING: waiting for onRefreshComplete. */
	public enum State {
		RESET, PULLING, REFRESHING
	}

	/** Called when a pull is released past the threshold, or by setRefreshing for the pull-down. */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_THRESHOLD_DP = 60;	// 手指移动超过此距离松开即刷新
	private static final int REFRESHING_HEIGHT_DP = 40;	// 刷新中提示条的高度
	private static final int MAX_PULL_HEIGHT_DP = 100;	// 拉动时提示条的最大高度

	/**
	 * Direction of the current pull: set by tryStartDrag or startRefreshing, and cleared at each
	 * new gesture and on completion.
	 */
	private static final int DIRECTION_NONE = 0;
	private static final int DIRECTION_DOWN = 1;
	private static final int DIRECTION_UP = 2;

	private T refreshableView;
	private FrameLayout refreshableViewWrapper;
	private TextView headerText;
	private TextView footerText;

	/**
	 * Only pull-down is allowed until setMode changes it.
	 */
	private Mode mode = Mode.PULL_DOWN_TO_REFRESH;
	private State state = State.RESET;
	private OnRefreshListener2<T> refreshListener;

	/**
	 * The system's minimum move before a touch counts as a drag; the three sizes below are dp
	 * constants converted to pixels once, in the constructor.
	 */
	private final int touchSlop;
	private final int pullThreshold;
	private final int refreshingHeight;
	private final int maxPullHeight;

	/**
	 * Where the finger went down; every distance is measured from this point, not from the
	 * previous move.
	 */
	private float initialX, initialY;
	/**
	 * True from the move that starts a pull until up or cancel; while it is true, interception
	 * takes the rest of the gesture from the child.
	 */
	private boolean isBeingDragged = false;
	private int pullDirection = DIRECTION_NONE;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = dp(PULL_THRESHOLD_DP);
		refreshingHeight = dp(REFRESHING_HEIGHT_DP);
		maxPullHeight = dp(MAX_PULL_HEIGHT_DP);

		headerText = createHintView(context);
		footerText = createHintView(context);

		refreshableView = createRefreshableView(context, attrs);
		// XML 属性属于外层布局：内层不能有相同的 id，也不重复可见性、内边距和背景
		refreshableView.setId(View.NO_ID);
		refreshableView.setVisibility(View.VISIBLE);
		refreshableView.setPadding(0, 0, 0, 0);
		refreshableView.setBackground(null);

		refreshableViewWrapper = new FrameLayout(context);
		refreshableViewWrapper.addView(refreshableView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// super 的三参数 addView，子类重写的 addView 不会在这里被调用
		super.addView(headerText, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Weight 1 with a height of 0 gives the wrapper all the height the hints leave, so a
		// growing hint shrinks the content instead of pushing it off screen.
		super.addView(refreshableViewWrapper, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		super.addView(footerText, -1, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	/**
	 * Creates the view that is wrapped. Called from the constructor, before the subclass's own
	 * fields are initialised, so it must rely only on its arguments.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content is scrolled to its top, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** True when the content is scrolled to its end, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	/** Subclasses return false to block every pull for the moment. */
	protected boolean isPullAllowed() {
		return true;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		// A null mode is stored as DISABLED, so getMode never returns null.
		this.mode = mode == null ? Mode.DISABLED : mode;
	}

	public Mode getMode() {
		return mode;
	}

	public State getState() {
		return state;
	}

	public boolean isRefreshing() {
		return state == State.REFRESHING;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.refreshListener = listener;
	}

	/** Shows the refreshing header and runs the pull-down listener; does nothing if already refreshing. */
	public void setRefreshing() {
		// During a refresh this does nothing, so the listener is not called a second time.
		if (state == State.REFRESHING) {
			return;
		}
		startRefreshing(DIRECTION_DOWN);
	}

	/** Ends a refresh: hides the header and footer and goes back to RESET. */
	public void onRefreshComplete() {
		// Also ends short or cancelled pulls, so it resets the drag fields as well as the state;
		// when idle it only hides hints that are already hidden.
		isBeingDragged = false;
		pullDirection = DIRECTION_NONE;
		state = State.RESET;
		setHintHeight(headerText, 0);
		setHintHeight(footerText, 0);
	}

	private void startGesture(MotionEvent ev) {
		// Both handlers call this on ACTION_DOWN, so the start point is set whichever of them
		// receives the down.
		initialX = ev.getX();
		initialY = ev.getY();
		isBeingDragged = false;
		pullDirection = DIRECTION_NONE;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startGesture(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isBeingDragged) {
					tryStartDrag(ev);
				}
				// Returning true once a pull has started makes this layout take the gesture: the
				// child receives ACTION_CANCEL and later events go to onTouchEvent.
				return isBeingDragged;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Clears a leftover drag so the next gesture starts fresh; interception still
				// returns false.
				isBeingDragged = false;
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// 子 View 没有消费按下事件时，只在可能开始拉动时接收后续事件
				startGesture(ev);
				// The down is claimed only if a pull could start from here: at the top in
				// pull-down mode it is taken, while in the middle of the content it is passed back
				// up.
				return canPull() && ((mode.canPullDown() && isReadyForPullStart())
						|| (mode.canPullUp() && isReadyForPullEnd()));
			case MotionEvent.ACTION_MOVE:
				if (!isBeingDragged) {
					tryStartDrag(ev);
				}
				if (isBeingDragged) {
					updatePull(pullDistance(ev));
					return true;
				}
				return false;
			case MotionEvent.ACTION_UP:
				if (isBeingDragged) {
					isBeingDragged = false;
					// Uses the up event's own position, so at density 1 a finger pulled to 150
					// pixels and drifted back to 50 before lifting stays under the 60 pixel
					// threshold and does not refresh.
					if (pullDistance(ev) >= pullThreshold) {
						startRefreshing(pullDirection);
					} else {
						// A short release goes back to RESET and hides the hint.
						onRefreshComplete();
					}
					return true;
				}
				return false;
			case MotionEvent.ACTION_CANCEL:
				if (isBeingDragged) {
					onRefreshComplete();
					return true;
				}
				return false;
		}
		return false;
	}

	private boolean canPull() {
		// isPullAllowed is asked at every check, so a subclass can block pulls at any moment.
		return mode != Mode.DISABLED && state != State.REFRESHING && isPullAllowed();
	}

	// 竖直方向移动超过 touchSlop 且方向与模式、内容位置相符时开始拉动
	private void tryStartDrag(MotionEvent ev) {
		if (!canPull()) {
			return;
		}
		float dy = ev.getY() - initialY;
		float dx = ev.getX() - initialX;
		// The move must exceed the slop and be more vertical than horizontal; dy 20 with dx 25
		// counts as sideways, and the next move is checked again from the same start point.
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		if (dy > 0 && mode.canPullDown() && isReadyForPullStart()) {
			pullDirection = DIRECTION_DOWN;
		} else if (dy < 0 && mode.canPullUp() && isReadyForPullEnd()) {
			pullDirection = DIRECTION_UP;
		} else {
			// A move in a direction the mode or content does not allow, such as up while only
			// pull-down is on, leaves the drag unstarted; a later move the other way can still
			// start it.
			return;
		}
		isBeingDragged = true;
		state = State.PULLING;
	}

	// 沿拉动方向的手指移动距离，反向时为 0
	private int pullDistance(MotionEvent ev) {
		float dy = ev.getY() - initialY;
		float distance = pullDirection == DIRECTION_UP ? -dy : dy;
		// A distance of 12.6 pixels rounds to 13; moving back past the start point gives 0, which
		// hides the hint.
		return distance > 0 ? Math.round(distance) : 0;
	}

	private void updatePull(int distance) {
		TextView hint = pullDirection == DIRECTION_UP ? footerText : headerText;
		// The same threshold as the release check, so the text says release exactly when a release
		// would refresh.
		boolean release = distance >= pullThreshold;
		if (pullDirection == DIRECTION_UP) {
			hint.setText(release ? "松开加载" : "上拉加载");
		} else {
			hint.setText(release ? "松开刷新" : "下拉刷新");
		}
		// Half the finger distance, capped: at density 1 a 150 pixel pull shows a 75 pixel hint,
		// and a 300 pixel pull stops at the 100 pixel cap.
		setHintHeight(hint, Math.min(distance / 2, maxPullHeight));
	}

	private void startRefreshing(int direction) {
		// The state is set before the listener runs, so the listener sees isRefreshing true and
		// can end the refresh at once by calling onRefreshComplete.
		state = State.REFRESHING;
		pullDirection = direction;
		if (direction == DIRECTION_UP) {
			// Hides the other hint so only one shows, even when setRefreshing starts a pull-down
			// while a pull-up hint is on screen.
			setHintHeight(headerText, 0);
			footerText.setText("正在加载…");
			setHintHeight(footerText, refreshingHeight);
		} else {
			setHintHeight(footerText, 0);
			headerText.setText("正在刷新…");
			setHintHeight(headerText, refreshingHeight);
		}
		if (refreshListener != null) {
			if (direction == DIRECTION_UP) {
				refreshListener.onPullUpToRefresh(this);
			} else {
				refreshListener.onPullDownToRefresh(this);
			}
		}
	}

	private TextView createHintView(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(Color.GRAY);
		// Stays hidden until a pull gives it height; the constructor adds it with a height of 0.
		tv.setVisibility(View.GONE);
		return tv;
	}

	private void setHintHeight(TextView hint, int height) {
		ViewGroup.LayoutParams lp = hint.getLayoutParams();
		// Skips setLayoutParams when the height has not changed, so repeated moves at the same
		// distance cause no new layout pass.
		if (lp != null && lp.height != height) {
			lp.height = height;
			hint.setLayoutParams(lp);
		}
		// A height of 0 also sets GONE, so the hint takes no space at all.
		hint.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	private int dp(int value) {
		// Converts dp to pixels, rounded to the nearest pixel: 60 dp at density 2 is 120 pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics()));
	}
}
