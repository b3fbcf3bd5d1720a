package com.soldavex.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.StartView;
import com.soldavex.app.include.Language;
import com.soldavex.app.session.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the device: starts the app's launcher in Robolectric against SchoolServer, passes
 * the update offer, and prints the texts of the screen that comes up, with a picture of it in
 * target/start.png. -Dlogin=schCode:login:password stores that login first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost
{
	@Test
	public void start() throws Exception
	{
		SchoolServer server = new SchoolServer(new File("stubs/server"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.out.println("server: 127.0.0.1:" + server.getPort());
		String login = System.getProperty("login", "");
		if (!login.equals(""))
		{
			String[] l = login.split(":");
			Language.init(RuntimeEnvironment.getApplication(), "", "");
			DataManager.createDB(RuntimeEnvironment.getApplication());
			System.out.println("login " + l[1] + ": " + DataManager.fetchLogin(l[0], l[1], l[2]));
		}
		Activity start = Robolectric.buildActivity(StartView.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++)
		{
			run();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("update offer: " + texts(dialog.getWindow().getDecorView()));
				dialog.findViewById(R.id.auto_update_quit_btn).performClick();
			}
			next = shadowOf(start).getNextStartedActivity();
		}
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		for (int i = 0; i < 40; i++)
		{
			run();
		}
		View root = screen.getWindow().getDecorView();
		System.out.println(screen.getClass().getSimpleName() + ": " + texts(root));
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: target/start.png");
		server.stop();
	}

	/**
	 * The main looper's work of the next moments, and time for the worker threads.
	 */
	private static void run() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(50);
	}

	private static String texts(View view)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return "";
		}
		String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? ((TextView) view).getText() + " | " : "";
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				text += texts(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
