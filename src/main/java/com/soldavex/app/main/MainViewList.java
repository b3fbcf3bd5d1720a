/*
 * Builds and refreshes a signed-in user's main screen: a header with name, photo and an optional
 * school-site button, a pull-to-refresh message list, a random ad in a WebView and, when a webcms
 * module exists, a tab that swaps the list for a CMS page. setView wires all of these and starts a
 * refresh. RefreshTask logs in again if the token is overdue, fetches data on a background thread
 * and hands the new list to the adapter on the UI thread. Clicking a row runs a worker thread that
 * preloads homework or updates an unread message, then a Handler opens the homework view, an
 * attendance page or the message detail. A static receiver on the "mainView" broadcast re-runs
 * setView with replyBack set, so the list tab is shown.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.menu.MenuViewList;
import com.soldavex.app.session.Adv;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Module;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;

import java.util.ArrayList;
import java.util.Date;

/**
 * The constructor only registers the broadcast receiver, so the owner must call setView before
 * refresh, because refresh uses mPullRefreshListView and only setView assigns it.
 */
public class MainViewList {
	PullToRefreshListView mPullRefreshListView;
	Context context;
	Activity activity;
	View app;
	/**
	 * Replaced with a freshly loaded user when the token is overdue, both in RefreshTask and in
	 * the row-click worker, so later reads see the new token.
	 */
	User cUser;
	/**
	 * Passed on to showHomeworkView; a homework row click overwrites it with the homework module's
	 * id.
	 */
	String type;
	MainViewAdapter adapter;
	/**
	 * Each element is itself an ArrayList<Object> with an Integer module id at index 2 and the
	 * message at index 3, a layout that listClickListener relies on. The list is reassigned on
	 * worker threads after a fetch.
	 */
	ArrayList<Object> list;
	/**
	 * Set by the broadcast receiver just before setView, and cleared there after it forces the
	 * list tab; otherwise the CMS tab is selected when a webcms module exists.
	 */
	boolean replyBack = false;
	// the receiver of the newest list, and the context it is registered on
	private static BroadcastReceiver receiver;
	private static Context receiverContext;
	public MainViewList(Context ctx, Activity act, View v, User user, String type) {
		context = ctx;
		activity = act;
		app = v; 
		cUser = user; 
		this.type = type;
		DataManager.getHWWeekList(); 
		IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction("mainView");
        // Only the newest list rebuilds on the broadcast: the receiver of the list it replaces goes.
        if (receiverContext == ctx) {
        	ctx.unregisterReceiver(receiver);
        }
        receiverContext = ctx;
        // onReceive runs on the main thread of the registering context, so setView rebuilds the
        // views there.
        receiver = new BroadcastReceiver() {
        	
			@Override
			public void onReceive(Context context, Intent intent) {
				replyBack = true;
				setView();
			}
		};
        ctx.registerReceiver(receiver, intentFilter);
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void setView() {
		final Resources res = activity.getResources();
		Button webBtn = (Button)app.findViewById(R.id.list_header_web_btn);
		// The button appears only when schLogoURL is non-null and schURL is not empty; otherwise
		// GONE removes it from the layout.
		if(null != cUser.schLogoURL && !"".equals(cUser.schURL)) {
			webBtn.setVisibility(View.VISIBLE);
			webBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(cUser.schURL));
		            intent.addCategory(Intent.CATEGORY_BROWSABLE);
		            // Clearing the component and selector leaves the system to pick the activity
		            // from the URI and the BROWSABLE category.
		            intent.setComponent(null);
		            intent.setSelector(null);
		            activity.startActivity(intent);
				}
			});
		} else
			webBtn.setVisibility(View.GONE);
		// A Language.getLang() value of 0 picks the English text here and in every later language
		// branch; any other value picks the Chinese one.
		TextView title = (TextView)app.findViewById(R.id.list_header);
		title.setTextColor(res.getColor(R.color.nav_title)); 
		title.setShadowLayer(1.5f, 1, 1, res.getColor(R.color.nav_title_sd));
		if(Language.getLang()==0)
			title.setText(Utils.hiddenOverString(cUser.engName, 14));
		else
			title.setText(Utils.hiddenOverString(cUser.chiName, 14));
		ImageLoader imageLoader = new ImageLoader(context); 
		ImageView userImage = (ImageView)app.findViewById(R.id.BtnSlide_image);
		// An empty photoURL falls back to the bundled user_icon_80 drawable instead of loading an
		// image from the network.
		if(cUser.photoURL.equals(""))
			ImageLoader.setCircleMaskImageResource(userImage, res, R.drawable.user_icon_80);
		else
			imageLoader.DisplayMaskedImage(cUser.photoURL, userImage);
		RelativeLayout weekLayout = (RelativeLayout)app.findViewById(R.id.list_week_menu);
		weekLayout.setVisibility(View.GONE);
		mPullRefreshListView = (PullToRefreshListView)app.findViewById(R.id.list);
		// Only pull-down refresh is enabled, and the listener runs the same refresh() that is
		// called at the end of setView.
		mPullRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refresh();
			}
		}); 
		// Building the listener here also builds its Handler on this thread, so click results are
		// handled on the UI thread.
		mPullRefreshListView.setOnItemClickListener(new listClickListener());
		// Cached messages are shown at once; RefreshTask swaps in fetched data later.
		list = DataManager.getMessageList(cUser, null);
		adapter = new MainViewAdapter(activity, list);
		mPullRefreshListView.setAdapter(adapter); 
		//set ad
		final Adv ad = DataManager.getAdvertisementByRandom(cUser, MenuViewList.viewType);
		WebView adView = (WebView)app.findViewById(R.id.list_adv); 
		// The version check limits this call to API levels 11 through 18; the same guard comes
		// before every WebView used here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			adView.removeJavascriptInterface("searchBoxJavaBridge_");
		if(ad != null){
			adView.setVisibility(View.VISIBLE);    
			adView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A click is counted only when the link carries a non-empty advID parameter
					// and the ad has a non-zero id. The link opens externally either way, and
					// returning true keeps the WebView from navigating.
					String advID  = Utils.getUrlParam(url,"advID");
					if(!"".equals(advID) && ad.id != 0){ 
						DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser, "click");
						DataManager.saveAction(MenuViewList.viewType, "Ad", DataManager.UserEvent.CLICK, cUser);  
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));   
		            intent.addCategory(Intent.CATEGORY_BROWSABLE);
		            intent.setComponent(null);
		            intent.setSelector(null);
		            activity.startActivity(intent); 
					return true;
				}
			}); 
			// A view is logged each time setView runs with an ad whose id is not zero.
			if(ad.id != 0)
				DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser, "view");
			// The ad HTML is loaded with a base URL, so the #advID= of its link is not read as the end
			// of the data.
			adView.loadDataWithBaseURL(null, DataManager.formAdvContent(ad), "text/html", "UTF-8", null);
		} else
			adView.setVisibility(View.GONE);
		final LinearLayout toggleLayout = (LinearLayout)app.findViewById(R.id.cms_toggle); 
		final WebView webView = (WebView)app.findViewById(R.id.cms_view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		// The webcms module decides the layout: with it, the CMS tab is selected by default and
		// the list is hidden; without it, only the list shows.
		Module m = DataManager.getModuleByID(cUser.userToken, "webcms");
		if(m != null) { 
			toggleLayout.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);			
			final LoadingDialogView pDialog = new LoadingDialogView(activity); 
			final ImageButton btn = (ImageButton)app.findViewById(R.id.cms_tab_btn);			
			final ImageButton listBtn = (ImageButton)app.findViewById(R.id.main_tab_btn);
			if(Language.getLang() == 0) {
				btn.setImageResource(R.drawable.btn_sch_info_e);
				listBtn.setImageResource(R.drawable.btn_student_e);
			} else {
				btn.setImageResource(R.drawable.btn_sch_info);
				listBtn.setImageResource(R.drawable.btn_student);
			} 
			// Four fields, each followed by '|' (API URL, logo URL, school name and language code,
			// e.g. "api|logo|name|en|"), are encoded by gernBase64Str and appended after '#' to
			// webURL, so the page receives them in the fragment.
			String param = DataManager.gernBase64Str(String.format("%s|%s|%s|%s|", m.apiURL, cUser.schLogoURL, Language.getLang()==0?cUser.schEngName:cUser.schChiName, Language.getLang()==0?"en":"zh"));
			final StringBuilder cmsURL = new StringBuilder(m.webURL); 
			cmsURL.append("#");
			cmsURL.append(param);  
			Log.d("cms url", cmsURL.toString());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					// Runs only below API 10; on newer versions the listener does nothing.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
						try {
						// Selects text around a cursor as if a user has done so
						// manually
						WebView.class.getMethod("selectText").invoke(webView);
					} catch (Exception e) {
						// If the reflection fails
						try {
							WebView.class.getMethod("emulateShiftHeld")
									.invoke(webView);
						} catch (Exception e2) {
							// Fall back to sending a shift key press to the view
							KeyEvent shiftPressEvent = new KeyEvent(0, 0,
									KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
							shiftPressEvent.dispatch(webView, null, null);
						}
						}
					}
				}
			});
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) { 
					// Only the exact CMS URL reloads inside the WebView; any other link, even one
					// on the same site, goes to an external browsable activity.
					if(cmsURL.toString().equals(url))
						view.loadUrl(url);
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
			            intent.addCategory(Intent.CATEGORY_BROWSABLE);
			            intent.setComponent(null);
			            intent.setSelector(null);
			            activity.startActivity(intent);					
					}
					return true; 
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// pDialog covers every page load of this WebView: it is shown when loading
					// starts and dismissed when it finishes.
					pDialog.show();
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					pDialog.dismiss();
				}
			}); 
			webView.loadUrl(cmsURL.toString());	
			btn.setSelected(true);
			listBtn.setSelected(false);
			webView.setVisibility(View.VISIBLE); 
			// The two tab buttons swap selection, visibility and focus between the WebView and the
			// list.
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { 
					v.setSelected(true);
					listBtn.setSelected(false);
					webView.setFocusable(true);
					mPullRefreshListView.setFocusable(false);
					mPullRefreshListView.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE); 
				}
			});
			listBtn.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) { 
					v.setSelected(true);
					btn.setSelected(false);
					mPullRefreshListView.setVisibility(View.VISIBLE);
					mPullRefreshListView.setFocusable(true);
					webView.setVisibility(View.GONE);
				}
			}); 
			// After a broadcast, the list tab is forced over the default CMS tab, and the flag is
			// cleared so that a later setView selects the CMS tab again.
			if(replyBack) {
				listBtn.setSelected(true);
				btn.setSelected(false);
				mPullRefreshListView.setVisibility(View.VISIBLE);
				mPullRefreshListView.setFocusable(true);
				webView.setVisibility(View.GONE);
				replyBack = false;
			}
		} else {
			toggleLayout.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		mPullRefreshListView.setShowIndicator(false);
		DataManager.saveAction(MenuViewList.viewType, "MainView", DataManager.UserEvent.VIEW, cUser);
		// The indicator is shown before refresh() runs; refresh or RefreshTask completes it.
		mPullRefreshListView.setRefreshing();
		refresh();
	}
	
	public void refresh() {
		// Offline, the indicator is closed at once and no task starts, so the cached list stays on
		// screen.
		if(DataManager.checkNetwork(context)) {
			Date date = new Date();
			// The label records when this refresh started, not when it finished.
			String label = activity.getString(R.string.up_date) + ": " + Formatter.formatDateTimeToString(date);
			mPullRefreshListView.setLastUpdatedLabel(label);
			new RefreshTask().execute();
		} else
			mPullRefreshListView.onRefreshComplete();
	}
	
	/**
	 * doInBackground runs on a background thread and onPostExecute runs on the UI thread.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, ArrayList<Object>> { 
		@Override
		protected ArrayList<Object> doInBackground(Void... params) { 
			// An overdue token triggers a new login with the stored credentials, and cUser is
			// reloaded by its userToken before any fetch below reads its fields.
			if(cUser.tokenOverdue()){
				DataManager.fetchLogin(cUser.schCode, cUser.login, cUser.pwd);
				cUser = DataManager.getLoginByUserToken(cUser.userToken);
			}
			DataManager.fetchLocalIPAddress();
			DataManager.fetchConfig(cUser.schID, cUser.userType);
	        DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
			// retryCount is a shared static in DataManager, reset here before the message fetch.
			DataManager.retryCount = 0;
			DataManager.fetchMessageList(cUser, "", 0, 0);
			// Attendance data is fetched only for parent and student users, once for each of the
			// two modules that exists.
			if ("parent".equals(cUser.userType) || "student".equals(cUser.userType)) {
				Module m = DataManager.getModuleByID(cUser.userToken, "samsSmart");
				if (m != null) {
					DataManager.fetchAttend(m.apiURL, cUser.token, cUser.schToken);
				}
				Module noCardAttendM = DataManager.getModuleByID(cUser.userToken, "mobileAttendance");
				if (noCardAttendM != null) {
					DataManager.fetchNoCardAttend(noCardAttendM.apiURL, cUser.token, cUser.schToken);
				}
			}			
			// The stored messages are read back after the fetches, so list holds the refreshed
			// rows.
			list = DataManager.getMessageList(cUser, null);
			return list;
		}         

		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			// the adapter's data changes only on the UI thread, with its notification
			adapter.data = list;
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			((MainSlideView)activity).refreshMenuView();
			super.onPostExecute(result);
		}
	}		
	
	private class listClickListener implements OnItemClickListener { 
		/**
		 * One dialog per listener, reused by the row-click worker and by the attendance WebView.
		 */
		private LoadingDialogView pDialog = new LoadingDialogView(activity);
		/**
		 * Holds the most recently clicked row; the worker and the Handler both read this field
		 * rather than a copy.
		 */
		private ArrayList<Object> sel_obj = null; 
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) { 
			// The position counts one leading header row, so position 1 reads list.get(0).
			int pos = position - 1;
			sel_obj = (ArrayList<Object>)list.get(pos);
			final Integer moduleID = (Integer)sel_obj.get(2);
			// Rows whose module id is -1 do nothing on click.
			if(moduleID != -1) {
				if(DataManager.checkNetwork(context)) {
					pDialog.show();
					// The network work runs off the UI thread, and the result comes back through
					// listHandler.
					new Thread() {
						public void run() {
							Integer moduleID = (Integer)sel_obj.get(2);
							try {
								// homework items reload the homework list; unread messages are marked read and the list is refetched
								if(moduleID == 1) {
									DataManager.deleteTable("Hw");	
									DataManager.deleteTable("Ohw");  
									DataManager.retryCount = 0;
									// Switches the shared static module and viewType to homework,
									// and sets type to the homework module's id for
									// showHomeworkView.
									MenuViewList.module = DataManager.getModuleByID(cUser.userToken, "homework");
									MenuViewList.viewType = MenuViewList.module.id + "View";
									type = MenuViewList.module.id;
									// Teachers fetch with "all" as the last argument; other users
									// pass null.
									if(cUser.userType.equals("teacher"))
										DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, null, null, "all");
									else
										DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, null, null, null);
								} else if(moduleID != 7){
									com.soldavex.app.session.Message objMsg = (com.soldavex.app.session.Message)sel_obj.get(3);					
									// Only unread messages trigger the update and a full refetch
									// that mirrors RefreshTask; read messages go straight to the
									// Handler.
									if(objMsg.status.equals("unread")) {
										DataManager.updateMessageContent(cUser, objMsg.module, objMsg);
										if(cUser.tokenOverdue()){
											DataManager.fetchLogin(cUser.schCode, cUser.login, cUser.pwd);
											cUser = DataManager.getLoginByUserToken(cUser.userToken);
										}
										DataManager.fetchLocalIPAddress();
										DataManager.fetchConfig(cUser.schID, cUser.userType);
								        DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
										DataManager.retryCount = 0;
										DataManager.fetchMessageList(cUser, "", 0, 0);
										list = DataManager.getMessageList(cUser, null);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// The dialog is dismissed and the module id is posted even if a
								// fetch throws, so the Handler still runs.
								pDialog.dismiss(); 
								Message msg = new Message();
								msg.what = moduleID;
								listHandler.sendMessage(msg);
							}
						}
					}.start();
				} else {
					// Offline, the Handler runs at once without any fetch, using what is cached.
					Message msg = new Message();
					msg.what = moduleID;
					listHandler.sendMessage(msg);
				}	
			}
		}
		
		Handler  listHandler = new Handler() { 
			@SuppressLint("NewApi") @SuppressWarnings("unused")
			@Override
			public void handleMessage(android.os.Message msg) { 
				// The module id is read again from sel_obj, not from msg.what.
				final int moduleID = (Integer)sel_obj.get(2);
				// Ids 7 and 8 open the samsSmart and mobileAttendance pages in the CMS WebView, in
				// place of the list and its toggle.
				if(moduleID == 7 || moduleID == 8) {
					app.findViewById(R.id.cms_toggle).setVisibility(View.GONE);
					app.findViewById(R.id.prevList).setVisibility(View.GONE);
					app.findViewById(R.id.list).setVisibility(View.GONE);
					String id = moduleID == 7 ? "samsSmart" : "mobileAttendance";
					Module m = DataManager.getModuleByID(cUser.userToken, id);
					TextView title = (TextView)app.findViewById(R.id.list_header);
					if(Language.getLang()==0)
						title.setText(m.engName);
					else
						title.setText(m.chiName);
					final WebView webView = (WebView)app.findViewById(R.id.cms_view);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
						webView.removeJavascriptInterface("searchBoxJavaBridge_");
					webView.setVisibility(View.VISIBLE);
					webView.getSettings().setJavaScriptEnabled(true);
					
					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,
								String url) {
							// Every link stays inside this WebView, unlike the CMS client in
							// setView.
							view.loadUrl(url);
							return true;
						}
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							pDialog.show();
						}
						@Override
						public void onPageFinished(WebView view, String url) {
							pDialog.dismiss();
						}
					});
					webView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent ev) {
							// While dragging, menu sliding is turned off once the page is scrolled
							// right of its left edge (scrollX > 0) and back on at scrollX 0;
							// returning false leaves the event to the WebView.
							if(ev.getAction() == MotionEvent.ACTION_MOVE) {
								MainSlideView main = (MainSlideView)activity;
								int scrollX = v.getScrollX();
								if(scrollX > 0)
									main.setMenuSlidingEnabled(false);
								else
									main.setMenuSlidingEnabled(true);
							} else if(ev.getAction() == MotionEvent.ACTION_UP) { 
								v.performClick();
							}
							return false;
						}
					});
					String postURL = m.webURL; 
					// Sent as a form body, e.g. "token=t&schToken=s&lang=en"; getBytes uses the
					// platform default charset.
					String postParams = String.format("token=%s&schToken=%s&lang=%s", cUser.token, cUser.schToken, Language.getLang()==0?"en":"zh");
					webView.postUrl(postURL, postParams.getBytes());
					// Switching viewType makes the ad choice and the actions logged below count
					// under this attendance module.
					MenuViewList.viewType = m.id + "View"; 
					final Adv ad = DataManager.getAdvertisementByRandom(cUser, MenuViewList.viewType);
					WebView adView = (WebView)app.findViewById(R.id.list_adv); 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
						adView.removeJavascriptInterface("searchBoxJavaBridge_");
					if(ad != null){
						adView.setVisibility(View.VISIBLE);
						adView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								String advID  = Utils.getUrlParam(url,"advID");
								if(!"".equals(advID) && ad.id != 0) { 
									DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser, "click"); 
									DataManager.saveAction(MenuViewList.viewType, "Adv", DataManager.UserEvent.CLICK, cUser);  
								}
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
								activity.startActivity(intent); 
								return true;
							}
						}); 
						if(ad.id != 0)
							DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser, "view");
						adView.loadDataWithBaseURL(null, DataManager.formAdvContent(ad), "text/html", "UTF-8", null);
					} else
						adView.setVisibility(View.GONE);
					DataManager.saveAction(MenuViewList.viewType, "WebView", DataManager.UserEvent.VIEW, cUser); 
				} else if(moduleID == 1) {
					((MainSlideView)activity).showHomeworkView(cUser, type);
				} else {
					super.handleMessage(msg); 
					((MainSlideView)activity).refreshMenuView();
					// Index 3 of the row is the message passed to MainDetailView along with the
					// current cUser; referrer carries the same "mainView" string as the broadcast
					// action this list listens for.
					com.soldavex.app.session.Message m = (com.soldavex.app.session.Message)sel_obj.get(3);     
					Intent intent = new Intent(activity.getApplicationContext(), MainDetailView.class);
					intent.putExtra("message", m);
					intent.putExtra("user", cUser); 
					intent.putExtra("referrer", "mainView");   
					activity.startActivity(intent); 
					// list may have been replaced on the worker thread; the adapter takes it here, on the
					// UI thread.
					adapter.data = list;
					adapter.notifyDataSetChanged();
					mPullRefreshListView.onRefreshComplete();
				}
			}
		};		
	}  
}
