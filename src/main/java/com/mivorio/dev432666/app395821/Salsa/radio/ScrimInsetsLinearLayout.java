/*
 * Linear layout that draws a scrim drawable across the system-window inset bands, over its
 * children. Construction reads the drawable, through the same styleable as the frame version, and
 * disables drawing. fitSystemWindows keeps the insets, enables drawing only when a scrim exists,
 * and schedules a redraw. draw then fills the four edge bands.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{

    /**
     * Taken from attribute index 0; when it is null, draw paints nothing.
     */
    private Drawable scrim;

    /**
     * Stays null until the first fitSystemWindows call; draw does nothing before then.
     */
    private Rect insets;

    /**
     * A single Rect is reused for all four bands, so drawing allocates none.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;



    public interface OnInsetsCallback
    {
    }



    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }



    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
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
                // Translating by the scroll position pins the bands to the visible edges while
                // content scrolls; restoreToCount removes the translation.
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
        // A copy, so the stored insets keep their values if the passed Rect changes.
        this.insets = new Rect(insets);
        // Draw only when a scrim has been provided.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets consumed, so children do not get them.
        return true;
    }



    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if ( scrim != null )
        {
            // Registering this view as callback lets the drawable request redraws;
            // onDetachedFromWindow removes it.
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
     * Just stored; the interface has no methods to call.
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }
}
