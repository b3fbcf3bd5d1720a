package com.soldavex.app.include;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates are stored and sent as yyyy-MM-dd, with HH:mm:ss after it for messages; query bounds
 * use the same form so that they compare with them as text.
 */
public class Formatter
{
	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static Date parse(String pattern, String text)
	{
		try
		{
			// A new SimpleDateFormat for each call, as one instance is not thread-safe; Locale.US
			// keeps the digits ASCII, so stored dates compare as text.
			return new SimpleDateFormat(pattern, Locale.US).parse(text);
		} catch (ParseException e)
		{
			e.printStackTrace();
			// Callers get null for text that does not match the pattern.
			return null;
		}
	}

	private static String format(String pattern, Date date)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	/**
	 * Reads the date at the start of text; a time after it is ignored.
	 */
	public static Date formatDateWithString(String text)
	{
		return parse(DATE, text);
	}

	public static Date formatDateTimeWithString(String text)
	{
		return parse(DATE_TIME, text);
	}

	public static String formatUpdateToString(Date date)
	{
		return format(DATE, date);
	}

	public static String formatDateToString(Date date)
	{
		return format(DATE, date);
	}

	public static String formatDateTimeToString(Date date)
	{
		// Minutes only, so formatDateTimeWithString cannot read this back, as it needs seconds.
		return format("yyyy-MM-dd HH:mm", date);
	}

	public static String formatAPNRToString(Date date)
	{
		return format(DATE_TIME, date);
	}

	public static String formatHDayToString(Date date)
	{
		return format("dd", date);
	}

	public static String formatDayOfWeekToString(Date date)
	{
		// This uses the default locale, so the weekday name follows the device language.
		return new SimpleDateFormat("EEE").format(date);
	}

	public static String formatTodayToString(Date date)
	{
		return format(DATE, date) + " " + formatDayOfWeekToString(date);
	}

	public static String formatFutureToString(Date from, Date to)
	{
		// For example, 3 March to 9 March gives "03/03 - 03/09".
		return format("MM/dd", from) + " - " + format("MM/dd", to);
	}

	public static String formatHWeekToString(Date from, Date to)
	{
		return formatFutureToString(from, to);
	}

	public static float px2dp(Context context, int px)
	{
		// For example, 90 px at density 1.5 is 60 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}
}
