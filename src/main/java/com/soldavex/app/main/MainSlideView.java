/*
 * Hosts the app's main screen: a left sliding menu wraps a content area showing one of four lists
 * (sections, homework, calendar or messages), chosen by the "type" extra the activity is started
 * with. onCreate builds all four lists and the menu list on the inflated layouts, then draws the
 * one matching type. onResume redraws that same list if the language changed, and on a background
 * thread renews an expired token and fetches config and advertisements, sending the user to the
 * login screen when login fails. Push registration goes through GCM or the Tencent service, per
 * the user's setting. Back opens the menu, then needs a second press within four seconds to quit;
 * quitting flushes cached actions and broadcasts "finishApp".
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.soldavex.app.R;
import com.soldavex.app.include.DisplayParams;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.MyHorizontalScrollView;
import com.soldavex.app.login.LoginView;
import com.soldavex.app.menu.MenuViewList;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.util.List;

/**
 * Implements XGIOperateCallback so the Tencent registration started in initPushService reports
 * back through onSuccess and onFail.
 */
public class MainSlideView extends Activity implements XGIOperateCallback{
		
	Handler handler = new Handler();
	
	User cUser;
	View menu;
	View app;
	HomeworkViewList homeworkViewList;
	CalendarViewList calendarViewList;
	MessageViewList messageViewList;
	MenuViewList menuViewList;
	MainViewList mainViewList;
	/**
	 * Screen key from the launching intent: "section", "homework", "calendar", or any other value,
	 * which is treated as a message module id; onCreate and onResume both switch on it.
	 */
	String type;
	boolean menuOut = false;

	private static ImageView mainMask;
	private static ImageView menuMask;
	
	int btnWidth;
	
	private float firstX = Float.MIN_VALUE;
	private float latestX = Float.MIN_VALUE;
	private float firstY = Float.MIN_VALUE;
	
	MyHorizontalScrollView scrollView;
	FrameLayout btnSlide;
	private LoadingDialogView pDialog = null;
	
	private SlidingMenu slidingMenu;
	private BroadcastReceiver broadcastReceiver;
	
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// menu is the sliding menu layout and app the content layout; both are handed to the list
		// classes below, which fill them.
		menu = inflater.inflate(R.layout.menu_list, null);
		app = inflater.inflate(R.layout.main_list, null);

		setContentView(app);
		ViewGroup viewGroup;
		
		pDialog = new LoadingDialogView(this);				
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.status_bar_bg);             
		
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT); // 左侧边栏
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); // 触摸屏幕滑动
		slidingMenu.setFadeDegreeAbove(0.6f);
		slidingMenu.setFadeDegree(0.5f); // 设置淡入淡出
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		
		// The main content leaves a sixth of the screen width uncovered when the menu is open
		slidingMenu.setBehindOffset(DisplayParams.getInstance(MainSlideView.this).screenWidth / 6);
		
		slidingMenu.setMenu(menu);
		
		viewGroup = (ViewGroup) app.findViewById(R.id.BtnSlide);
		
		Intent intent = getIntent();
		// cUser must be present in the intent, since initPushService reads cUser.pushService right
		// away.
		cUser = (User) intent.getSerializableExtra("currentUser");
		type = (String) intent.getSerializableExtra("type");
		initPushService();
		// Default for the section screen; the else branch below replaces it with the module's id
		// plus "View", the value ClickListenerForScrolling logs.
		MenuViewList.viewType = "mainView";
		if(type == null || type.equals("")){
			type = "section";
		}
		// All four content lists are built here whatever the type, since menuViewList receives
		// every one of them.
		mainViewList = new MainViewList(getApplicationContext(), this, app, cUser, type);
		messageViewList = new MessageViewList(getApplicationContext(), this, app, cUser, type);
		homeworkViewList = new HomeworkViewList(getApplicationContext(), this, app, cUser, type);	
		calendarViewList = new CalendarViewList(getApplicationContext(), this, app, cUser, type);
		menuViewList = new MenuViewList(getApplicationContext(),this, menu, cUser, mainViewList, messageViewList, homeworkViewList, calendarViewList, app);
		if(type.equals("section")){
			
			mainViewList.setView();
			menuViewList.setView();
		}
		else{
			// A module whose id is "calendar", for example, gives viewType "calendarView".
			MenuViewList.module = DataManager.getModuleByID(cUser.userToken, type);
			MenuViewList.viewType = MenuViewList.module.id + "View";
			if(type.equals("homework")){
				homeworkViewList.setView();
				menuViewList.setView();
			}
			else if(type.equals("calendar")){
				calendarViewList.setView();
				menuViewList.setView();
			}
			else{
				messageViewList.setView();
				menuViewList.setView();
			}
		}
		
		btnSlide = (FrameLayout) viewGroup.findViewById(R.id.BtnSlide);
		btnSlide.setOnClickListener(new ClickListenerForScrolling());
		
		IntentFilter intentFilter=new IntentFilter();        
        intentFilter.addAction("finishApp");
        // The receiver finishes this activity on the first "finishApp" broadcast and unregisters
        // itself, so it runs at most once. The double-back exit path sends that broadcast; when the
        // activity finishes another way, onDestroy unregisters it.
        broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			
				MainSlideView.this.finish();
				MainSlideView.this.unregisterReceiver(this);
				broadcastReceiver = null;
			}
        };
        registerReceiver(broadcastReceiver,intentFilter);
	}
	
	@Override
	public void onDestroy() {
		// Null once the receiver has run and unregistered itself; unregistering a receiver twice
		// throws IllegalArgumentException.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}
	

	/**
	 * Only stores the user and type; nothing is redrawn until refreshMenuView or a later onResume
	 * uses them.
	 */
	public void setCurrentUser(User user, String type){
		cUser = user;
		this.type = type;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Language.init may change the static Language.lang; comparing with the earlier value
		// redraws the current screen only when the language actually changed.
		int oldLang = Language.lang;
		Language.init(this,"","");
		if (oldLang != Language.lang) {
			if (type.equals("section")) {
				mainViewList.setView();
				menuViewList.setView();
			} else {
				if (type.equals("homework")) {
					homeworkViewList.setView();
					menuViewList.setView();
				} else if (type.equals("calendar")) {
					calendarViewList.setView();
					menuViewList.setView();
				} else {
					messageViewList.setView();
					menuViewList.setView();
				}
			}
		}

		if(DataManager.checkNetwork(getBaseContext())) {
			Thread nThread = new Thread() {
				// Starts false, so an exception thrown before it is set, for instance in
				// fetchLogin, still sends the user to the login screen in finally.
				private boolean isLogin;

				@Override
				public void run() {
					try {
						if (cUser.tokenOverdue()) { // 判断Token是否过期
							isLogin = DataManager.fetchLogin(cUser.schCode, cUser.login, cUser.pwd);
							// Reloads the stored user by token so the fetches below use the
							// renewed login data.
							cUser = DataManager.getLoginByUserToken(cUser.userToken);
						} else {
							isLogin = true;
						}
						DataManager.fetchLocalIPAddress();
						DataManager.fetchConfig(cUser.schID,cUser.userType);
						DataManager.fetchAdvertisement(cUser.schID,cUser.userType,cUser.userToken);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (!isLogin) {
							Intent intent = new Intent(getApplicationContext(),
									LoginView.class);
							intent.putExtra("schID", "");
							intent.putExtra("addNew", "");
							intent.putExtra("currentUser", cUser);
							startActivity(intent);
							// Replaces this screen with the login screen, passing empty school and
							// add-new extras and the current user.
							finish();
						}
					}
				}
			};
			nThread.start();
		}
	}
	
	/**
	 * Builds a fresh MenuViewList from the current cUser, for instance after setCurrentUser
	 * switched accounts, reusing the existing content lists.
	 */
	public void refreshMenuView(){
		menuViewList = new MenuViewList(getApplicationContext(),this, menu, cUser, mainViewList, messageViewList, homeworkViewList, calendarViewList, app);	
		menuViewList.setView();
	}

	/**
	 * Hides the CMS content and its toggle before drawing a new homework list for the given user
	 * and type into the shared app layout.
	 */
	public void showHomeworkView(User user, String type) {
		app.findViewById(R.id.cms_view).setVisibility(View.GONE);
		app.findViewById(R.id.cms_toggle).setVisibility(View.GONE);
		homeworkViewList = new HomeworkViewList(getApplicationContext(), this, app, user, type);
		homeworkViewList.setView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		optionsMenu.add(R.string.logout).setOnMenuItemClickListener(new logoutButtonClickListener());
		return true;
	}

	/**
	 * Asks for confirmation, then deletes the menu's current login on a background thread; its own
	 * loading dialog stays up until that finishes.
	 */
	private class logoutButtonClickListener implements MenuItem.OnMenuItemClickListener{
		
		private  LoadingDialogView pDialog = new LoadingDialogView(MainSlideView.this);
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			new AlertDialog.Builder(MainSlideView.this)
			.setTitle(R.string.app_name)
			.setMessage(R.string.logout_alert)
			.setNegativeButton(R.string.push_alert_cancel, null)
			.setPositiveButton(R.string.push_alert_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					pDialog.show();
					if(DataManager.checkNetwork(MainSlideView.this)){					
						Thread loginThread = new Thread(){
							
							public void run(){
								try {
									DataManager.deleteLogin(menuViewList.getCurrentUser());

								} catch (Exception e) {
									e.printStackTrace();	
								}
								finally{
									// Runs even when deletion throws: with no stored logins left
									// the app returns to the login screen with an empty user,
									// otherwise the menu is redrawn for the remaining accounts.
									if(DataManager.getLoginUsers().size() == 0){
										Intent intent = new Intent(getApplicationContext(), LoginView.class);
										intent.putExtra("schID", "");
										intent.putExtra("addNew", "");
										intent.putExtra("currentUser", "");
										startActivity(intent);
										MainSlideView.this.finish();
									}
									else{
										menuViewList.refreshView();
									}
									pDialog.dismiss();
								}
							}
						};
						loginThread.start();
					}
					else{
						// Offline, nothing is deleted and the dialog closes straight away.
						pDialog.dismiss();
					}
				}
			}).create().show();
			return true;
		}
	}
		
	public void toggleMenu() {
        slidingMenu.toggle();
    }
	
	public void setMenuSlidingEnabled(boolean enable) {
        this.slidingMenu.setSlidingEnabled(enable);
    }
	
	public boolean getMenuSlidingEnabled(){
		return this.slidingMenu.isSlidingEnabled();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean flag = true;
	    // On Home, cached actions are sent in the background and cleared only when sendActionCache
	    // reports success; the key then still goes to the default handling in the else branch
	    // below.
	    if(event.getKeyCode() == KeyEvent.KEYCODE_HOME){
	    	if(DataManager.checkNetwork(getBaseContext()))
			{
				Thread nThread = new Thread()
				{		
					@Override
					public void run()
					{
						try
						{
							if(DataManager.sendActionCache()){
								DataManager.clearActionCache();
							}
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				};
				nThread.start();
			}
		}
		// With the menu closed, Back only opens it; with it open, the first press shows a quit
		// hint and a second press within four seconds quits.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(!slidingMenu.isMenuShowing()){
				slidingMenu.showMenu();
				flag = true;
			}
			else{
				if(backTimes <= 0){
					backTimes++;  
					Toast.makeText(MainSlideView.this, R.string.quit_tips, Toast.LENGTH_LONG).show();
					// Resets the counter after 4000 ms, so a press after that counts as a first
					// press again.
					Thread nThread = new Thread(){
						@Override
						public void run(){
							try {
								sleep(4000);
								backTimes = 0;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
					nThread.start();
					flag = true;
				}
				else{
					DataManager.saveAction("MainView", "MainView", DataManager.UserEvent.QUIT, cUser);
					// Offline, no caches are sent and no broadcast goes out; only the default key
					// handling below runs.
					if(DataManager.checkNetwork(getBaseContext())){
						Thread nThread = new Thread(){					
							@Override
							public void run(){
								try
								{
									if(DataManager.sendActionCache()){
										DataManager.clearActionCache();
									}
									if(DataManager.sendAdvActionCache()){
										DataManager.clearAdvActionCache();
									}
							
								} catch (Exception e) 
								{
									e.printStackTrace();
								}finally{				
								    // Sent whether or not the caches went out, finishing this
								    // activity through the receiver registered in onCreate.
								    Intent broadIntent = new Intent();        
								    broadIntent.setAction("finishApp");
									sendBroadcast(broadIntent);
								}
							}
						};
						nThread.start();
					}
					flag = super.onKeyDown(keyCode, event);
				}
			}
	    }
		else
	    {
	    	flag = super.onKeyDown(keyCode, event);
	    }
		
		return flag;
	}
	
	private class ClickListenerForScrolling implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Logs the button press against the current MenuViewList.viewType before opening or
			// closing the menu.
			DataManager.saveAction(MenuViewList.viewType, "ListView", DataManager.UserEvent.PULLDOWN, cUser);
			toggleMenu();
		}
	}
	/**
	 * Back presses seen while the menu is open; written on the UI thread and by the reset thread
	 * started in onKeyDown.
	 */
	private int backTimes = 0;
	
	private void initPushService() {
		// Google path: Tencent push is unregistered first, then the GCM registration id becomes
		// the device token.
		if("Google".equals(cUser.pushService)) {
			XGPushManager.unregisterPush(this);
			// Stays empty if the device or manifest checks throw, which leads to a registration
			// attempt below.
			String regId = "";
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				regId = GCMRegistrar.getRegistrationId(this);
			}catch(Exception e){
				Toast.makeText(MainSlideView.this, R.string.gcm_failed, Toast.LENGTH_LONG).show();
			}
			
			// An empty id means not yet registered: register is called once and the id re-read; if
			// it is still empty an alert is shown, and the token is stored either way, possibly
			// empty.
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
				regId = GCMRegistrar.getRegistrationId(this);
			}
			if(regId.equals("")){
				new AlertDialog.Builder(this)
				.setTitle(Html.fromHtml(getString(R.string.hud_title)))
				.setMessage(Html.fromHtml(getString(R.string.gcm_regist_failed)))
				.setPositiveButton(Html.fromHtml((String) getResources().getText(R.string.alert_confirm)), null)
				.create().show();
			}
			Log.d("gcm registerid", regId);
			DataManager.setDeviceToken(regId);
		} else if ("Tencent".equals(cUser.pushService)) {
			Context context = getApplicationContext();
			// The result arrives later through onSuccess or onFail on this activity.
			XGPushManager.registerPush(context, this);
			// Old platform versions need the push service started explicitly
	        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {   
	          Intent service = new Intent(context, XGPushService.class);   
	          context.startService(service);   
	        }
		}	
	}


	@Override
	public void onFail(Object data, int errCode, String msg) {
		// Shows the same alert as a failed GCM registration; errCode and msg are not shown to the
		// user.
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(getString(R.string.hud_title)))
		.setMessage(Html.fromHtml(getString(R.string.gcm_regist_failed)))
		.setPositiveButton(Html.fromHtml((String) getResources().getText(R.string.alert_confirm)), null)
		.create().show();
	}


	@Override
	public void onSuccess(Object data, int flag) {
		String regId = data.toString();
		Log.d("tencent registerid", regId);
		// Tencent ids get a "TENCENT_" prefix, so id abc becomes TENCENT_abc; setDeviceInfo then
		// runs once for each stored login's token.
		DataManager.setDeviceToken("TENCENT_" + regId);
		List<User> users = DataManager.getLoginUsers();
		for(User u:users) {
			DataManager.setDeviceInfo(u.userToken);
		}
	}
}
