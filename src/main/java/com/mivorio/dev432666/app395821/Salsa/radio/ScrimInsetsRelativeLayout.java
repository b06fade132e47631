/*
 * Relative layout that overlays a scrim drawable on the inset bands that system windows cover,
 * after its children are drawn. The constructors load the drawable, via the frame layout's
 * styleable, and turn drawing off. fitSystemWindows saves the insets, turns drawing on only if a
 * scrim exists, and posts a redraw. draw then paints the four bands.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{

    /**
     * Obtained from styled attribute index 0; null disables every band.
     */
    private Drawable scrim;

    /**
     * Remains null until fitSystemWindows supplies insets, and draw paints nothing until then.
     */
    private Rect insets;

    /**
     * Reset for each band and reused across draws, avoiding a new Rect each time.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;



    public interface OnInsetsCallback
    {
    }



    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }



    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }



    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if ( a == null ) return;

        scrim = a.getDrawable(0);
        a.recycle();

        // Disable the scrim flag unless we are actually set to draw it.
        setWillNotDraw(true);
    }



    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        if ( insets != null )
        {
            if ( scrim != null )
            {
                int saveCount = canvas.save();
                // Offsetting by the scroll amount keeps the bands fixed to the view's visible
                // edges; restoreToCount drops the offset.
                canvas.translate(getScrollX(), getScrollY());

                // Top
                scrimBounds.set(0, 0, w, insets.top);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);

                // Bottom
                scrimBounds.set(0, h - insets.bottom, w, h);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);

                // Left
                scrimBounds.set(0, insets.top, insets.left, h - insets.bottom);
                // Side bands are clipped to lie between the top and bottom bands so the corners
                // are not drawn twice; with a top of 63 and a bottom of 126 in h 1920, they span
                // 63 to 1794.
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);

                // Right
                scrimBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
                scrim.setBounds(scrimBounds);
                scrim.draw(canvas);

                canvas.restoreToCount(saveCount);
            }
        }
    }



    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Held as a copy, independent of the caller's Rect.
        this.insets = new Rect(insets);
        // Draw only when a scrim has been provided.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so no child receives them.
        return true;
    }



    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if ( scrim != null )
        {
            // With this view as callback, the drawable can trigger redraws; detaching clears the
            // link.
            scrim.setCallback(this);
        }
    }



    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if ( scrim != null )
        {
            scrim.setCallback(null);
        }
    }



    /**
     * Only kept in a field; the interface declares nothing to call.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
