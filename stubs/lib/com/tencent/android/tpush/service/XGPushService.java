package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Tencent push service, which no registry serves; it does nothing.
 */
public class XGPushService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
