/*
 * Adds no behaviour to HorizontalScrollView; its one constructor is the one that layout inflation
 * calls.
 */
package com.soldavex.app.include;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView
{
	public MyHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
