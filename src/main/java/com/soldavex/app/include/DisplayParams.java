/*
 * Takes the display metrics from the first context passed to getInstance and returns that same
 * snapshot afterwards, so the values never follow a later configuration change.
 */
package com.soldavex.app.include;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen density, font scale and width, read once from the display.
 */
public class DisplayParams
{
	private static DisplayParams instance;

	public float scale;
	public float fontScale;
	public int screenWidth;

	private DisplayParams(Context context)
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		scale = dm.density;
		fontScale = dm.scaledDensity;
		screenWidth = dm.widthPixels;
	}

	/**
	 * Synchronized so that two threads cannot each build an instance; the context is ignored after
	 * the first call.
	 */
	public static synchronized DisplayParams getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DisplayParams(context);
		}
		return instance;
	}
}
