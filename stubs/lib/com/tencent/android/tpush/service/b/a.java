package com.tencent.android.tpush.service.b;

import android.content.Context;

/**
 * Stand-in for the Tencent push SDK's message manager, which no registry serves: with no push
 * server to report to, its two reports are only logged.
 */
public class a
{
	static void access$2500(a manager, Context context, Object report)
	{
		com.tencent.android.tpush.a.a.h("MessageManager", "report " + report);
	}

	static void access$2600(a manager, Context context, long id)
	{
		com.tencent.android.tpush.a.a.h("MessageManager", "report " + id);
	}
}
