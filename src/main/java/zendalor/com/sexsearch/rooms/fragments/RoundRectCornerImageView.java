/*
 * Clips an image view's drawing to a rectangle with rounded corners, using a fixed radius scaled
 * to the screen density.
 */
package zendalor.com.sexsearch.rooms.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView with rounded corners.
 */
public class RoundRectCornerImageView extends AppCompatImageView {
    private final Path path = new Path();
    /**
     * 12 dp in pixels: at a density of 2 the radius is 24 px.
     */
    private final float radius = 12 * getResources().getDisplayMetrics().density;

    public RoundRectCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw from the current size, and the clip is set before the
        // image draws, so the image's corners are cut.
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
