/*
 * TextView that always reports itself focused and ignores every loss of focus, so behaviour that
 * TextView ties to focus keeps running as if the view held focus.
 */
package com.mivorio.dev432666.app395821.Salsa.radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context)
	{
		super(context);
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#isFocused()
	 */
	@Override
	public boolean isFocused()
	{
		// Always true, whatever the real focus.
		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Only focus gains reach TextView; a loss is dropped, so focus-driven state is not
		// stopped.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		// Likewise, only window focus gains are passed on.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
