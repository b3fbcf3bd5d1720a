package com.tencent.android.tpush.a;

import android.util.Log;

/**
 * Stand-in for the Tencent push SDK's logger, which no registry serves.
 */
public class a
{
	public static void h(String tag, String msg)
	{
		Log.i(tag, msg);
	}
}
