package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client, which no registry serves and whose push service cannot be
 * reached here: register issues a registration id and keeps it, as the service would.
 */
public final class GCMRegistrar
{
	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context)
	{
	}

	public static void checkManifest(Context context)
	{
	}

	public static String getRegistrationId(Context context)
	{
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds)
	{
		// Stored at once; GCM's register answers later, by intent.
		prefs(context).edit().putString("regId", "APA91" + UUID.randomUUID().toString().replace("-", "")).commit();
	}
}
