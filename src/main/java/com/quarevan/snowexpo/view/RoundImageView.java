/*
 * Draws the image through a clip path rebuilt on every onDraw from the current view size, so the
 * clip follows resizes. The path is a circle or a rounded rectangle, chosen by type. The canvas is
 * restored after super.onDraw, so the clip does not affect later drawing.
 */
package com.quarevan.snowexpo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a circle (type 0) or to corners of the given radius in pixels (type 1,
 * the default from XML, with an 8 dp radius).
 */
public class RoundImageView extends ImageView {
    public static final int TYPE_CIRCLE = 0;
    public static final int TYPE_ROUND = 1;
    private final Path path = new Path();
    private final RectF rect = new RectF();
    private int type = TYPE_ROUND;
    private float radius;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels; e.g. density 2.0 gives a 16 px corner radius.
        radius = 8 * getResources().getDisplayMetrics().density;
    }

    public RoundImageView(Context context, int type, int radius) {
        super(context);
        // Any type other than TYPE_CIRCLE is drawn as a rounded rectangle.
        this.type = type;
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        if (type == TYPE_CIRCLE) {
            // The diameter is the shorter side, e.g. a 200 by 100 px view gets radius 50 centred
            // at (100, 50).
            path.addCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, Path.Direction.CW);
        } else {
            path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}
