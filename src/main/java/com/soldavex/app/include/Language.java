package com.soldavex.app.include;

import android.content.Context;
import android.content.res.Resources;

/**
 * The display language: lang 0 is English, any other value Chinese.
 */
public class Language
{
	public static int lang = 0;

	/**
	 * Application resources, so that getString also works off the UI thread.
	 */
	private static Resources resources;

	/**
	 * An empty language takes the device locale's; the country does not change the choice.
	 */
	public static void init(Context context, String language, String country)
	{
		resources = context.getApplicationContext().getResources();
		// Only the language part counts: "en" from any country is English, and every other code is
		// Chinese.
		String code = "".equals(language) ? resources.getConfiguration().locale.getLanguage() : language;
		lang = "en".equals(code) ? 0 : 1;
	}

	public static int getLang()
	{
		return lang;
	}

	public static String getString(int resId)
	{
		// This throws until init has run, since resources is set only there.
		return resources.getString(resId);
	}
}
