/*
 * Paints a filled disc in strokeColor, then a smaller disc in solidColor over it so that a ring of
 * strokeWidth pixels stays visible, and then draws the normal text on top. Each setter stores its
 * value and calls invalidate so the next draw uses it.
 */
package zendalor.com.sexsearch.instruction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A TextView drawn on a filled circle with an outline, for counters.
 */
public class CircularTextView extends AppCompatTextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeWidth;
    /**
     * Colours default to 0, which is fully transparent, so nothing is painted until they are set.
     */
    private int strokeColor;
    private int solidColor;

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The value is in pixels and is taken from the radius of the inner disc.
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setSolidColor(int solidColor) {
        this.solidColor = solidColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half of the shorter side, so the circle fits in a view that is not square. A view 100
        // wide and 60 high gets radius 30.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(strokeColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(solidColor);
        // With radius 30 and strokeWidth 4, the inner disc has radius 26, leaving a ring 4 pixels
        // wide in strokeColor.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - strokeWidth, paint);
        // Called last, so the text is drawn over both discs.
        super.onDraw(canvas);
    }
}
