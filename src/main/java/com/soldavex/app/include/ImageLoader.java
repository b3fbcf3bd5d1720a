/*
 * The three public display calls share one path: display tags the view, serves a cached bitmap at
 * once, or else downloads on the pool, masks, caches and posts to the main looper, which sets the
 * bitmap only if the view's tag still matches. The cache and the pool are static, so every loader
 * instance shares them. setCircleMaskImageResource instead decodes and masks on the calling thread
 * and skips the cache.
 */
package com.soldavex.app.include;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images over HTTP off the UI thread and keeps them in memory; a masked image is cut to a
 * circle or a rounded rectangle.
 */
public class ImageLoader
{
	public enum MaskType
	{
		CIRCLE, ROUNDEND_RECTANGLE
	}

	/**
	 * Keyed by mask type name followed by the URL, e.g. "CIRCLE" + url, or "null" + url for an
	 * unmasked image, so one URL masked two ways is cached twice.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * At most three downloads run at once; further ones wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/**
	 * Bound to the main looper, so results reach views on the UI thread whichever thread created
	 * the loader.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context)
	{
	}

	public void DisplayImage(String url, ImageView imageView)
	{
		display(url, imageView, null);
	}

	public void DisplayMaskedImage(String url, ImageView imageView)
	{
		display(url, imageView, MaskType.CIRCLE);
	}

	public void DisplayMaskedImage(String url, ImageView imageView, MaskType type)
	{
		display(url, imageView, type);
	}

	public static void setCircleMaskImageResource(ImageView imageView, Resources res, int resId)
	{
		imageView.setImageBitmap(mask(BitmapFactory.decodeResource(res, resId), MaskType.CIRCLE));
	}

	/**
	 * The view's tag names the image it waits for, so a recycled row never shows an older image.
	 */
	private void display(final String url, final ImageView imageView, final MaskType type)
	{
		final String key = type + url;
		imageView.setTag(key);
		Bitmap cached = cache.get(key);
		if (cached != null)
		{
			imageView.setImageBitmap(cached);
			return;
		}
		executor.submit(new Runnable()
		{
			public void run()
			{
				Bitmap bitmap = download(url);
				// A failed download leaves the view as it was and caches nothing, so the next
				// display of that URL tries again.
				if (bitmap == null)
				{
					return;
				}
				final Bitmap shown = type == null ? bitmap : mask(bitmap, type);
				cache.put(key, shown);
				handler.post(new Runnable()
				{
					public void run()
					{
						if (key.equals(imageView.getTag()))
						{
							imageView.setImageBitmap(shown);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns null when opening or reading fails; decodeStream also gives null for data it cannot
	 * decode as an image.
	 */
	private static Bitmap download(String url)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			} finally
			{
				in.close();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap mask(Bitmap source, MaskType type)
	{
		int w = source.getWidth();
		int h = source.getHeight();
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		if (type == MaskType.CIRCLE)
		{
			// The radius is half the shorter side: a 200x100 image gives a circle of radius 50
			// centred at (100, 50), and the new ARGB bitmap stays transparent outside it.
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
		} else
		{
			// Corner radii are an eighth of each side, e.g. 25 by 12.5 for a 200x100 image.
			canvas.drawRoundRect(new RectF(0, 0, w, h), w / 8f, h / 8f, paint);
		}
		return out;
	}
}
