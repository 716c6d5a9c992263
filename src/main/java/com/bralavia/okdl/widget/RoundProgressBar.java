/*
 * Draws a circular progress indicator. onDraw paints a light-grey ring sized to the view, then a
 * blue arc whose sweep comes from the progress and max that the two setters store.
 */
package com.bralavia.okdl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形下载进度条：灰色圆环上画出 360 * progress / max 度的进度弧
 * It is driven from LoadCallBack.onLonding on the download thread, so it redraws with postInvalidate.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Subtracting the whole 6-pixel stroke keeps the centred stroke inside the view: in a
        // 100×100 view the centre is at 50, the radius is 44, and the ring spans about 41 to 47
        // pixels out.
        float radius = Math.min(cx, cy) - paint.getStrokeWidth();
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius, paint);
        // An unknown content length (-1) draws no arc.
        if (max > 0) {
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setColor(Color.BLUE);
            // The arc starts at -90°, the top, and runs clockwise; progress 750 of max 3000 sweeps
            // 90°, the upper-right quarter. The max check also keeps a zero max out of this
            // division.
            canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
        }
    }
}
