/*
 * Draws a light grey 2-pixel outline along the canvas clip bounds in onDraw, so children, which
 * are drawn afterwards, can cover it. The paint is set up again on every draw.
 */
package it.pelnovex.common.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutOutlined extends LinearLayout
{
    Paint outlinePaint;
    Rect clipBounds;
    Rect insetRect;
    
    public LinearLayoutOutlined(final Context context) {
        super(context);
        this.outlinePaint = new Paint();
        // A LinearLayout skips onDraw unless this flag is cleared, so without it no outline
        // appears.
        this.setWillNotDraw(false);
    }
    
    public LinearLayoutOutlined(final Context context, final AttributeSet set) {
        super(context, set);
        this.outlinePaint = new Paint();
        this.setWillNotDraw(false);
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        this.outlinePaint.setARGB(255, 200, 200, 200);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(2.0f);
        this.clipBounds = canvas.getClipBounds();
        // Inset by 1 px because the 2 px stroke is centred on the rectangle's edge; this keeps the
        // whole stroke inside the clip.
        this.insetRect = new Rect(this.clipBounds.left + 1, this.clipBounds.top + 1, this.clipBounds.right - 1, this.clipBounds.bottom - 1);
        canvas.drawRect(this.insetRect, this.outlinePaint);
    }
}
