/*
 * onDraw rebuilds a circle path on each draw from the current size, clips the image to it, and
 * then draws the border stroke on top without the clip. The setters only change the shared Paint
 * and the width, then ask for a redraw.
 */
package tech.cytetro.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view clipped to a circle, with a circular border of a given colour and width.
 */
public class CircularImageView extends AppCompatImageView {

	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path clipPath = new Path();

	private int borderWidth;

	public CircularImageView(Context context) {
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The border starts white, but with borderWidth 0 it is not drawn until setBorderWidth
		// gives a positive width.
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The circle fits the shorter side: a 200 x 120 view gets centre (100, 60) and radius 60.
		float radius = Math.min(cx, cy);

		clipPath.reset();
		clipPath.addCircle(cx, cy, radius, Path.Direction.CW);

		// Restoring to the saved count removes the clip again before the border is drawn.
		int saved = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);

		if (borderWidth > 0) {
			// A stroke is centred on its path, so the radius is inset by half the width. With
			// radius 60 and width 4 the circle is drawn at 58 and covers 56 to 60, inside the
			// view.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
