package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose marquee never stops. It always reports focus and passes on only focus gains,
 * never losses.
 */
public class ScrollingTextView extends TextView
{

	public ScrollingTextView(Context context)
	{
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Always reports focus, so that the marquee keeps scrolling.
	 */
	@Override
	public boolean isFocused()
	{
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect); // avoids that the marquee gets stopped if
																				// the window loses/gains focus
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		if (hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus); // avoids that the marquee gets stopped if the window
														// loses/gains focus
	}

}
