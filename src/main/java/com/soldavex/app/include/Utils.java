/*
 * Static helpers used across the app for resources, unit conversion, dates, strings and HTTP over
 * HttpURLConnection. Both HTTP helpers open a connection per call and disconnect it in finally;
 * failures are printed and swallowed, so callers get "" from httpRequest, or no complete() from
 * httpDownload, rather than an exception. The only state kept between calls is the stopwatch start
 * time.
 */
package com.soldavex.app.include;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils
{
	public enum HttpRequestMethod
	{
		GET, POST
	}

	public interface HttpDownloadProgress
	{
		void start(int length);

		void progress(int step);

		void complete();
	}

	/**
	 * 0 means no timing is running, so the next stopWatch call starts one rather than logging.
	 */
	private static long watchStart;

	public static Bitmap readBitMap(Context context, int resId)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 takes two bytes per pixel instead of four and drops alpha.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try
		{
			return BitmapFactory.decodeStream(is, null, opt);
		} finally
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static int dip2px(float dpValue, float scale)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at scale 1.5 gives 4.5 +
		// 0.5 = 5, and 10dp gives (int) 15.5 = 15.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int sp2px(float spValue, float fontScale)
	{
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Last day of the given month (1 to 12) of this year, as yyyy-MM-dd.
	 */
	public static String getLastDateOfMonth(int month)
	{
		java.util.Calendar c = java.util.Calendar.getInstance();
		// The day is set to 1 first so that moving to a shorter month cannot roll over; a day of
		// 31 with month set to February would become a March date.
		c.set(java.util.Calendar.DAY_OF_MONTH, 1);
		c.set(java.util.Calendar.MONTH, month - 1);
		// getActualMaximum follows the current year, so February yields 28 or 29.
		c.set(java.util.Calendar.DAY_OF_MONTH, c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
	}

	/**
	 * Saves the body of url to savePath, reporting the length, the bytes read so far and the end;
	 * a failed download never reports complete.
	 */
	public static void httpDownload(String url, String savePath, HttpDownloadProgress progress)
	{
		HttpURLConnection huc = null;
		try
		{
			huc = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = huc.getInputStream();
			// getContentLength is -1 when the server sends no length; start is reported before the
			// file is created.
			progress.start(huc.getContentLength());
			File file = new File(savePath);
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			int done = 0;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
				done += read;
				// progress gets the running total, not the chunk: reads of 4096 and then 1000
				// bytes report 4096, then 5096.
				progress.progress(done);
			}
			out.close();
			in.close();
			// Reached only after every read, write and both closes succeed.
			progress.complete();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (huc != null)
			{
				huc.disconnect();
			}
		}
	}

	public static void installApk(Context context, String apkPath)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// Required when context is not an Activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String startTrim(String text, String prefix)
	{
		// Repeats until no prefix is left: startTrim("--a", "-") gives "a".
		while (text.startsWith(prefix))
		{
			text = text.substring(prefix.length());
		}
		return text;
	}

	public static String endTrim(String text, String suffix)
	{
		while (text.endsWith(suffix))
		{
			// endTrim("a..", ".") gives "a".
			text = text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	public static String trim(String text, String cut)
	{
		return endTrim(startTrim(text, cut), cut);
	}

	public static String hiddenOverString(String text, int maxLength)
	{
		// maxLength counts the characters kept before the ellipsis, so the result can be three
		// longer: ("abcdef", 4) gives "abcd...".
		return text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
	}

	/**
	 * Value of name in the query or the # fragment of url, or "" when it is absent.
	 */
	public static String getUrlParam(String url, String name)
	{
		// Pattern.quote makes a name such as "a.b" match literally. The value is returned
		// undecoded and ends at the next & or #: "x?id=5&t=1" with "id" yields "5".
		Matcher m = Pattern.compile("[?&#]" + Pattern.quote(name) + "=([^&#]*)").matcher(url);
		return m.find() ? m.group(1) : "";
	}

	public static boolean stringIsNullOrEmpty(String text)
	{
		return text == null || text.equals("");
	}

	/**
	 * Calls come in pairs around a request: the second one logs the time since the first.
	 */
	public static void stopWatch()
	{
		long now = System.currentTimeMillis();
		if (watchStart == 0)
		{
			watchStart = now;
		} else
		{
			Log.d("stopWatch", (now - watchStart) + " ms");
			watchStart = 0;
		}
	}

	/**
	 * The response body, or "" when the request fails. GET appends params to the query, POST sends
	 * them as the form body.
	 */
	public static String httpRequest(String url, HttpRequestMethod method, String params)
	{
		HttpURLConnection huc = null;
		try
		{
			// A null params skips both the query append and the request body.
			if (method == HttpRequestMethod.GET && params != null)
			{
				// Joins with & when url already has a query: "a?x=1" plus "y=2" gives "a?x=1&y=2".
				url = url + (url.contains("?") ? "&" : "?") + params;
			}
			huc = (HttpURLConnection) new URL(url).openConnection();
			huc.setRequestMethod(method.name());
			if (method == HttpRequestMethod.POST && params != null)
			{
				// setDoOutput has to come before getOutputStream, which refuses to write
				// otherwise.
				huc.setDoOutput(true);
				huc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = huc.getOutputStream();
				out.write(params.getBytes("UTF-8"));
				out.close();
			}
			// The response is decoded as UTF-8 whatever charset the server declares.
			BufferedReader reader = new BufferedReader(new InputStreamReader(huc.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				// The newline goes only between lines, so every line terminator becomes \n and a
				// trailing one is dropped.
				if (sb.length() > 0)
				{
					sb.append('\n');
				}
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} catch (IOException e)
		{
			// A status of 400 or above makes getInputStream throw, so error pages also come back
			// as "".
			e.printStackTrace();
			return "";
		} finally
		{
			if (huc != null)
			{
				huc.disconnect();
			}
		}
	}

	public static int getCurrentVersionCode(Context context)
	{
		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			// -1 marks that this package was not found.
			return -1;
		}
	}
}
