package com.soldavex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.soldavex.app.include.Language;
import com.soldavex.app.login.LandingViewPager;
import com.soldavex.app.main.AutoUpdateDialog;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;

import java.util.ArrayList;

/**
 * The launcher: sets the language and the database up, logs the stored accounts in again, offers
 * a newer version, then opens the intro pages or the first stored account.
 */
public class StartView extends Activity
{
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Language comes first: the empty language picks the device locale, and Language.getString
		// needs the resources set here.
		Language.init(this, "", "");
		DataManager.createDB(getApplicationContext());
		// The network calls run off the UI thread; handler was made on the UI thread, so what it
		// posts can touch views.
		new Thread()
		{
			public void run()
			{
				// createDB cleared the stored logins' modules: log them in again
				DataManager.fetchLoginOld(DataManager.getLoginUsers());
				final AutoUpdateDialog.VersionInfo info = DataManager.checkNewVersion(getApplicationContext());
				handler.post(new Runnable()
				{
					public void run()
					{
						// With no newer version it goes straight on; otherwise the next view opens
						// only once the dialog reports quit.
						if (info == null)
						{
							startNextView();
							return;
						}
						AutoUpdateDialog dialog = new AutoUpdateDialog(StartView.this, info);
						dialog.setOnQuitStart(new AutoUpdateDialog.OnQuitStart()
						{
							public void onQuit()
							{
								startNextView();
							}
						});
						dialog.show();
					}
				});
			}
		}.start();
	}

	private void startNextView()
	{
		ArrayList<User> users = DataManager.getLoginUsers();
		Intent intent;
		if (users.size() == 0)
		{
			intent = new Intent(getApplicationContext(), LandingViewPager.class);
		} else
		{
			intent = new Intent(getApplicationContext(), MainSlideView.class);
			// The first stored account becomes the current one.
			intent.putExtra("currentUser", users.get(0));
		}
		startActivity(intent);
		// Finishing keeps the launcher off the back stack.
		finish();
	}
}
