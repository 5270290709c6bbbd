/*
 * Clips the normal ImageView drawing to a circle centred in the padded content area, with the
 * shorter side as diameter. A 100 by 60 content box at padding 10, 10 gives centre 60, 40 and
 * radius 30.
 */
package com.elretor.bfbzapp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its drawable clipped to the largest circle inside its padding.
 */
public class CircleImageView extends ImageView {

	/**
	 * Reused on every draw so onDraw allocates nothing.
	 */
	private final Path clipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - left - getPaddingRight();
		float height = getHeight() - top - getPaddingBottom();
		// A view with no content area draws nothing at all, not even the unclipped image.
		if (width <= 0 || height <= 0) {
			return;
		}
		// 以内容区域中心为圆心，短边为直径裁剪
		clipPath.reset();
		clipPath.addCircle(left + width / 2f, top + height / 2f, Math.min(width, height) / 2f,
				Path.Direction.CW);
		// Restoring to this save count removes the clip again, so later drawing on the same canvas
		// is not clipped.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
