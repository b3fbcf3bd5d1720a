package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Tencent push SDK, which no registry serves and whose service cannot be
 * reached here: registering issues a device token, keeps it, and answers on a worker thread.
 */
public class XGPushManager
{
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("xgpush", Context.MODE_PRIVATE);
	}

	public static void registerPush(final Context context, final XGIOperateCallback callback)
	{
		new Thread()
		{
			public void run()
			{
				String token = prefs(context).getString("token", "");
				if (token.equals(""))
				{
					token = UUID.randomUUID().toString().replace("-", "");
					prefs(context).edit().putString("token", token).commit();
				}
				callback.onSuccess(token, 0);
			}
		}.start();
	}

	public static void unregisterPush(Context context)
	{
		prefs(context).edit().remove("token").commit();
	}
}
