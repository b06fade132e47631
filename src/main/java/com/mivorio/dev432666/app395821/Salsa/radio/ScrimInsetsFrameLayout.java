/*
 * Frame layout that paints a scrim drawable over the edge bands taken by system windows, on top of
 * its children. The constructors read the drawable from styled attributes and switch drawing off.
 * fitSystemWindows stores the insets, turns drawing back on when a scrim exists, and asks for a
 * redraw. draw then fills the top, bottom, left and right bands.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{

    /**
     * Read from index 0 of the styled attributes; when it is null, no bands are drawn.
     */
    private Drawable scrim;

    /**
     * Null until fitSystemWindows runs, and draw skips every band until then.
     */
    private Rect insets;

    /**
     * Reused for each band, so draw allocates no Rect per frame.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;



    public interface OnInsetsCallback
    {
    }



    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }



    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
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
                // Shifting by the scroll offset keeps the bands at the visible edges when content
                // scrolls; restoreToCount undoes the shift.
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
                // The side bands span only the space between the top and bottom bands, so corners
                // are not painted twice; with h 1920, top 63 and bottom 126, they run from 63 to
                // 1794.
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
        // Copied, so later changes to the passed Rect don't reach draw.
        this.insets = new Rect(insets);
        // Draw only when a scrim has been provided.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they are not applied further down to children.
        return true;
    }



    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if ( scrim != null )
        {
            // The callback lets the drawable invalidate this view, for example while animating;
            // detaching clears it again.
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
     * Only stores the callback; the interface declares no methods.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
