/*
 * Builds the slide-out menu of logins and their modules, and switches the main screen when a row
 * is tapped. setView loads the rows from DataManager.getLogin into a PinnedSectionListView. A tap
 * goes to changeMenu, which picks the user and module, flushes cached action logs, renews an
 * overdue token and fetches that module's data on a worker thread. The worker then posts to
 * listHandler, which shows or hides views under app and builds the matching MainViewList,
 * MessageViewList, HomeworkViewList or CalendarViewList, or loads a page and an ad into WebViews.
 * cUser, type, module and viewType carry the choice from the worker to the handler, and
 * refreshView reloads the rows through refreshHandler.
 */
package com.soldavex.app.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.soldavex.app.R;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.login.LoginView;
import com.soldavex.app.main.CalendarViewList;
import com.soldavex.app.main.HomeworkViewList;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.main.MainViewList;
import com.soldavex.app.main.MessageViewList;
import com.soldavex.app.session.Adv;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;

import java.util.ArrayList;

public class MenuViewList {

	private Context context;
	private Activity activity;
	/**
	 * Root of the menu layout; the list, its background and the add-login button are looked up
	 * under it.
	 */
	private View menu;
	/**
	 * Root of the main content; listHandler toggles the visibility of views under it for each
	 * screen.
	 */
	private View app;
	private MenuViewAdapter adapter;
	/**
	 * Null when a section row is selected; it is public and static, so every instance shares the
	 * last selection.
	 */
	public static com.soldavex.app.session.Module module;
	private User cUser;	
	private MainViewList mainViewList;
	private MessageViewList messageViewList;
	private HomeworkViewList homeworkViewList;
	private CalendarViewList calendarViewList;
	/**
	 * Rows from DataManager.getLogin: a section row is ["section", User], and a module row is
	 * [type, index of its section row in this list, Module]. Static, so every instance shares it.
	 */
	private static ArrayList<ArrayList<Object>> list;
	/**
	 * Holds "mainView" for a section, otherwise module.id followed by "View"; it is the screen key
	 * passed to action logging and ad lookup.
	 */
	public static String viewType;
	private LinearLayout fixLayout;
	/**
	 * Holds "section", "homework", "calendar" or another type string copied from the selected row;
	 * listHandler branches on it.
	 */
	private String type;
	private PinnedSectionListView listView;

	
	
	public MenuViewList(Context context, Activity activity, View menu,User user,MainViewList mainViewList, MessageViewList messageViewList,HomeworkViewList homeworkViewList,CalendarViewList calendarViewList,View app) {
		this.context = context;
		this.activity = activity;	
		this.menu = menu;
		this.cUser = user;
		this.mainViewList = mainViewList;
		this.messageViewList = messageViewList;
		this.homeworkViewList = homeworkViewList;
		this.calendarViewList = calendarViewList;
		this.app = app;
		pDialog = new LoadingDialogView(activity);
	}

	public void refetchUser() {
		
	}
	
	/**
	 * Created with no Looper, so handleMessage runs on the thread that built this object. It
	 * rereads the rows and, when there is at least one, swaps them into the adapter and rebuilds
	 * the main list for the first row's user as a section. With no rows, nothing changes.
	 */
	Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	    	list = DataManager.getLogin();	    	
		    
	    	if (list.size() > 0 ) {
	    		adapter.data = list;
	    		adapter.notifyDataSetChanged();
	    		// The first row is a section row, so index 1 holds its User.
	    		cUser = (User) list.get(0).get(1);
	    		type = "section";
	    		mainViewList = new MainViewList(context, activity, app, cUser, type);
		    	mainViewList.setView();		    	
				    	    
	    	}    	
	    	super.handleMessage(msg);
		}
    	
    }; 
    
	/**
	 * Goes through refreshHandler so the reload runs on that handler's thread. setView must run
	 * first, because the handler uses adapter.
	 */
	public void refreshView() {
		Message m = new Message();
		m.what = 0;
	    refreshHandler.sendMessage(m);
	    
	}

	public User getCurrentUser(){
		return cUser;
	}
	/**
	 * Must run before refreshView or any tap, since it loads list and creates adapter and
	 * listView.
	 */
	@SuppressLint("NewApi")
	public void setView() {
    	
    	Resources r = activity.getResources(); 

    	RelativeLayout menuBg = (RelativeLayout) menu.findViewById(R.id.menu_bg);		
    	BitmapDrawable  drawableBg = new BitmapDrawable (r,Utils.readBitMap(activity, R.drawable.bg_b));
    	// setBackground exists only from API 16 (JELLY_BEAN), so older versions use
    	// setBackgroundDrawable.
    	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
    		menuBg.setBackgroundDrawable(drawableBg);
    	}else{
    		menuBg.setBackground(drawableBg);
    	}
	    	
    	list = DataManager.getLogin();

    	listView = (PinnedSectionListView) this.menu.findViewById(R.id.menu_list);
    	adapter = new MenuViewAdapter(activity, list,this);
    	
    	listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    	listView.setVerticalScrollBarEnabled(false);
    	listView.setAdapter (adapter);    	
    	// Set item view   Id
        listView.setSlideViewId(R.id.menu_section_info);  
        
        // Set item menu Id
        listView.setSlideMenuId(R.id.btn_del); 
    	
    	// The tapped position is used directly as an index into list, so the adapter rows must
    	// match list order one to one.
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long id) {
    			changeMenu(position);
    		}    		
		});    	    
    	
    	//==  Add new Login  ===================================================
    	
    	LinearLayout btnAddNewLogin = (LinearLayout)this.menu.findViewById(R.id.menu_addnew);

    	// Opens LoginView with addNew set to "1" and the current user passed as an extra.
    	btnAddNewLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(activity.getApplicationContext(),LoginView.class);
				intent.putExtra("addNew", "1");
				intent.putExtra("currentUser", cUser);
				activity.startActivity(intent);
			}
		});
    	
    	
		DataManager.saveAction("MenuView", "MenuView", DataManager.UserEvent.VIEW, cUser);
		
    }

	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * dialog the constructor creates.
	 */
	private LoadingDialogView pDialog = null;

    /**
     * 呼叫menuitem所帶的資料  並call API
     * @param position
     */
    public void changeMenu(final int position) {
    	// The tap is logged first, even when offline.
    	DataManager.saveAction("MenuView", "MenuItem", DataManager.UserEvent.CLICK, cUser);
    	if (DataManager.checkNetwork(context)){
    		pDialog.show();
    		// The network work runs on a plain thread. The finally block always dismisses the
    		// dialog and posts to listHandler, even after an exception or the early return on a
    		// failed re-login, so the screen switches using whatever cUser and type were set by
    		// then.
    		new Thread() {
    			public void run() {		    		
    				try {
    					
    					ArrayList<Object> data = list.get(position);
    					// Example: row ["homework", 0, m] sets cUser from list.get(0).get(1), type
    					// to "homework" and module to m.
    					if ("section".equals(data.get(0))){
    						cUser = (User) data.get(1);
    						type = "section";
    						module = null;
    					}else{
    						cUser = (User) list.get((Integer)data.get(1)).get(1);
    						type =  (String) data.get(0);
    						module = (com.soldavex.app.session.Module) data.get(2);
    					}
    					
		    			// Pending action logs are sent before anything else; a cache is cleared
		    			// only when its send reports success, so failed sends stay for a later
		    			// try.
		    			if (DataManager.sendActionCache()){
		    				DataManager.clearActionCache();
		    			}
		    			
		    			if (DataManager.sendAdvActionCache()){
		    				DataManager.clearAdvActionCache();
		    			}
		    		
		    			// An overdue token triggers a re-login with the stored schCode, login and
		    			// pwd, and then the user is reloaded by token. If the re-login fails, the
		    			// method returns with the old cUser.
		    			if (cUser.tokenOverdue()) {
		    				boolean st = DataManager.fetchLogin(cUser.schCode, cUser.login, cUser.pwd);
		    				if (!st) {
		    					return;
		    				}
		    				cUser = DataManager.getLoginByUserToken(cUser.userToken);
		    			}	
    					
    					// For a section, the cached Msg, Hw, Ohw, Cal and PnRe tables are emptied,
    					// so no rows from an earlier selection remain.
    					if (type.equals("section")){
    						DataManager.deleteTable("Msg");
	    			    	DataManager.deleteTable("Hw");
	    			    	DataManager.deleteTable("Ohw");
	    			    	DataManager.deleteTable("Cal");
	    			    	DataManager.deleteTable("PnRe");

    						module = null;
    						viewType = "mainView";
    					}else{
    						// For any module, the school's config and ads for this user type are
    						// refreshed before the module data.
    						DataManager.fetchLocalIPAddress();
    						
			    			DataManager.fetchConfig(cUser.schID,cUser.userType);//Load School Config
			    				
			    			DataManager.fetchAdvertisement(cUser.schID,cUser.userType,cUser.userToken); //Load School Advertisement	
			    			
			    			// Example: module.id "news" gives viewType "newsView".
			    			viewType = module.id+ "View";
	    					if (type.equals("homework")){
	    						DataManager.deleteTable("Hw");
	    			    		DataManager.deleteTable("Ohw");
	    						
	    			    		// retryCount is reset before fetching; teachers pass "all" as the
	    			    		// last argument, everyone else passes null.
	    			    		DataManager.retryCount = 0; 
	    						if (cUser.userType.equals("teacher")) {
	    			    			DataManager.fetchHomeworkList(cUser, module.apiURL, null,null,"all");
	    						} else {
	    							DataManager.fetchHomeworkList(cUser, module.apiURL, null,null,null);
	    						}
	    					}else if (type.equals("calendar")){

	    						DataManager.deleteTable("Cal");
	    						DataManager.retryCount = 0;

	    						DataManager.fetchCalendarList(cUser,null,null);

	    					} else if("mobiweb".equals(module.vmode)){							
	    						// mobiweb loads its page in listHandler
	    					} else {
	    						// All other module types clear Msg and PnRe and fetch the module's
	    						// list starting from 0, 0.
	    						DataManager.deleteTable("Msg");
	    						DataManager.deleteTable("PnRe");
	    						DataManager.fetchModuleDataList(cUser, module, 0,0);
	    					}   						
    					}
    					
    				} catch (Exception e) {
    					e.printStackTrace();
    				}finally{
    					pDialog.dismiss();
			    		Message message = new Message();
				    	message.what = 0;			    
				    	listHandler.sendMessage(message);
    				}
    			}
    		}.start();
    	}else{
    		// no network: fall back to the first login
    		cUser = (User) list.get(0).get(1);
			// No fetch happens here: list must hold at least one row, and the handler is posted
			// straight from the caller's thread.
			module = null;
			type = "section";
			Message message = new Message();
	    	message.what = 0;			    
	    	listHandler.sendMessage(message);
    	}
    	
    }

    /**
     * 執行module menu Item 的設定
     */
    Handler listHandler = new Handler(){
    	// Runs on the thread that built this object. It branches on type, then on module.vmode:
    	// "list" builds a MessageViewList, "mobiweb" shows a page in cms_view, any other non-blank
    	// vmode builds a MainViewList with the web button, and a null module or blank vmode builds
    	// a plain MainViewList. It ends by toggling the menu, which requires the activity to be a
    	// MainSlideView.
    	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
		@Override
    	public void handleMessage(Message msg) {
    		// The web button is hidden first; only the branch for other non-blank vmodes shows it
    		// again.
    		app.findViewById(R.id.list_header_web_btn).setVisibility(View.GONE);
		    if (type.equals("homework")){
		    	app.findViewById(R.id.cms_view).setVisibility(View.GONE);
    			app.findViewById(R.id.cms_toggle).setVisibility(View.GONE);
    			calendarViewList.hiddenMonthSelectView();
				// The new HomeworkViewList replaces the field, so later branches call
				// clearClassSelect on this instance.
				homeworkViewList =new HomeworkViewList(context, activity, app, cUser, type);
	    		homeworkViewList.setView();
	    	}else if (type.equals("calendar")){
	    		app.findViewById(R.id.cms_view).setVisibility(View.GONE);
    			app.findViewById(R.id.cms_toggle).setVisibility(View.GONE);
    			app.findViewById(R.id.prevList).setVisibility(View.GONE);
	    		// This uses the existing homeworkViewList from the constructor or an earlier
	    		// homework tap, so it must not be null.
	    		homeworkViewList.clearClassSelect();
	    		homeworkViewList.hiddenClassSelectButton();
				calendarViewList =new CalendarViewList(context, activity, app, cUser, type);
				calendarViewList.setView();
	    	}else{
	    		// A blank vmode ("" or only spaces) is handled like a missing module.
	    		if (module != null && module.vmode != null && !"".equals(module.vmode.trim())){
					if ("list".equals(module.vmode)){
						app.findViewById(R.id.list).setVisibility(View.VISIBLE);
						app.findViewById(R.id.prevList).setVisibility(View.GONE);
						app.findViewById(R.id.cms_view).setVisibility(View.GONE);
						app.findViewById(R.id.cms_toggle).setVisibility(View.GONE);
						homeworkViewList.clearClassSelect();
						homeworkViewList.hiddenClassSelectButton();
						calendarViewList.hiddenMonthSelectView();
						messageViewList =new MessageViewList(context, activity, app, cUser, type);
						messageViewList.setView();
					} else if ("mobiweb".equals(module.vmode)){

						app.findViewById(R.id.cms_toggle).setVisibility(View.GONE);
						app.findViewById(R.id.prevList).setVisibility(View.GONE);
						app.findViewById(R.id.list).setVisibility(View.GONE);
						app.findViewById(R.id.list_week_menu).setVisibility(View.GONE);
						homeworkViewList.clearClassSelect();
						homeworkViewList.hiddenClassSelectButton();
						calendarViewList.hiddenMonthSelectView();
						
						Resources r = activity.getResources(); 
						TextView headerText = (TextView) app.findViewById(R.id.list_header);
						headerText.setTextColor(r.getColor(R.color.nav_title));
						headerText.setShadowLayer(1.5f, 1, 1, r.getColor(R.color.nav_title_sd));
						
						// A getLang value of 0 selects engName (and "en" below); any other value
						// selects chiName and "zh".
						if (Language.getLang() == 0) {
							headerText.setText(module.engName);    					
						} else {
							headerText.setText(module.chiName);    	
						}
						
						ImageLoader imgLoader = new ImageLoader(context);
						ImageView headerIMG = (ImageView) app.findViewById(R.id.BtnSlide_image);
				    		// An empty photoURL shows the default icon through the circle mask;
				    		// photoURL itself must not be null.
				    		if (cUser.photoURL.equals("")){
				    			ImageLoader.setCircleMaskImageResource(headerIMG, r, R.drawable.user_icon_80);
				    		}else {    			
				    			imgLoader.DisplayMaskedImage(cUser.photoURL, headerIMG);
				    		}


						final LoadingDialogView loadingDialog = new LoadingDialogView(activity);				
						// set webview
						WebView cmsWebView = (WebView) app.findViewById(R.id.cms_view);
						// On API 11 to 18 the system WebView exposes "searchBoxJavaBridge_" to
						// page scripts, so it is removed before JavaScript is enabled.
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
							cmsWebView.removeJavascriptInterface("searchBoxJavaBridge_");
						}
						cmsWebView.setVisibility(View.VISIBLE);
						cmsWebView.getSettings().setJavaScriptEnabled(true);
						// Links open inside this same WebView, and the loading dialog is shown at
						// each page start and dismissed when the page finishes.
						cmsWebView.setWebViewClient(new WebViewClient() {

						    @Override
						    public boolean shouldOverrideUrlLoading(WebView view, String url) {
						        view.loadUrl(url);
						        return true;
						    }  
						    
						    @Override
							public void onPageStarted(WebView view, String url,
									Bitmap favicon) {							
								loadingDialog.show();
							}
						    @Override
							public void onPageFinished(WebView view, String url) {					
							
								loadingDialog.dismiss();
							}
						});
						
					      cmsWebView.setOnTouchListener(new View.OnTouchListener() {
					            @Override
					            public boolean onTouch(View view, MotionEvent event) {
					            	// During a drag, if the page is scrolled right (scrollX > 0),
					            	// menu sliding is turned off so the swipe scrolls the page; at
					            	// scrollX 0 sliding is turned back on. Returning false lets
					            	// the WebView still handle every touch.
					            	if (event.getAction() == MotionEvent.ACTION_MOVE){
					            		MainSlideView mainSlideView = (MainSlideView) activity;
					            		int scrollX = view.getScrollX();
					            		if (scrollX > 0) {
					            			mainSlideView.setMenuSlidingEnabled(false);
					            		} else {
					            			mainSlideView.setMenuSlidingEnabled(true);
					            		}
					            	} else if (event.getAction() == MotionEvent.ACTION_UP) {
					                    // Call this when your action is done.
					                    // It informs the user that his click was recognized.
					                    view.performClick();
					                }
					                return false;
					            }
					        });

					      String lang = Language.getLang() == 0 ? "en" : "zh";
					      
					      if (!isUnderBaseURL(module.webURL, cUser.schIntWebURL) && !isUnderBaseURL(module.webURL, "http://app.bookhub.example")){
					    	  String formattedURL = module.webURL.contains("?") ? "%s&lang=%s" : "%s?lang=%s";
					    	  String url = String.format(formattedURL, module.webURL, lang);
					      
					    	  cmsWebView.loadUrl(url);
					      } else {
					    	  // The body is token, schToken and lang as key=value pairs joined by
					    	  // &, turned into bytes with the platform default charset.
					    	  String params = String .format("token=%s&schToken=%s&lang=%s", cUser.token, cUser.schToken, lang);
					    	  cmsWebView.postUrl(module.webURL, params.getBytes());
					      }
					      
							
					      
		    	    		// Picks a random ad for this user and viewType; when there is none,
		    	    		// the ad view is hidden.
		    	    		final Adv ad =DataManager.getAdvertisementByRandom(cUser,viewType);
			    	    		
			    	    	WebView adv_view = (WebView) app.findViewById(R.id.list_adv);
			    	    	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2){
			    	    		adv_view.removeJavascriptInterface("searchBoxJavaBridge_");
			    	    	}	
			    	    	if (ad != null){
			    	    		adv_view.setVisibility(View.VISIBLE);
			    	    		adv_view.setWebViewClient(new WebViewClient() {
			
			    				    @Override
			    				    public boolean shouldOverrideUrlLoading(WebView view, String url) {	
			    				    	
			    				    	// A click is logged only when the link carries a non-empty
			    				    	// advID and the ad's id is non-zero. Every link, logged or
			    				    	// not, opens in an external app through ACTION_VIEW, and
			    				    	// returning true keeps the ad WebView from navigating.
			    				    	String adv_id = Utils.getUrlParam(url,"advID");
			    
			    				    	if (!"".equals(adv_id) && ad.id != 0) {
			    				    		DataManager.saveAdvAction(viewType, ad.id, cUser,"click");	
			    				    		DataManager.saveAction(viewType, "Adv", DataManager.UserEvent.CLICK, cUser);
			    				    	}
			    				    	
			    				    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    				        activity.startActivity(browserIntent);    			            
			    				        return true;
			    				        
			    				    }  
			    				       
			    				});
			    			    	
			    	    		// A view event is logged each time an ad with a non-zero id is
			    	    		// shown.
			    	    		if (ad.id != 0) {
			    					DataManager.saveAdvAction(viewType, ad.id, cUser,"view");	
			    				}
			    	    		// The HTML built by formAdvContent is loaded with a null base URL.
			    	    		adv_view.loadDataWithBaseURL(null, DataManager.formAdvContent(ad), "text/html", "UTF-8", null);
			    	    	}else{
			    	    		adv_view.setVisibility(View.GONE);	       
			    	    	}
			    	    	// The web screen view is logged whether or not an ad was shown.
			    	    	DataManager.saveAction(viewType, "WebView", DataManager.UserEvent.VIEW, cUser);
			    	    	
						
					} else {
						app.findViewById(R.id.list).setVisibility(View.VISIBLE);
						app.findViewById(R.id.prevList).setVisibility(View.GONE);
						app.findViewById(R.id.list_header_web_btn).setVisibility(View.VISIBLE);
						homeworkViewList.clearClassSelect();
						homeworkViewList.hiddenClassSelectButton();
						calendarViewList.hiddenMonthSelectView();
						mainViewList =new MainViewList(context, activity, app, cUser, type);
						mainViewList.setView();
					}
	    		}else{
	    			app.findViewById(R.id.list).setVisibility(View.VISIBLE);
	    			app.findViewById(R.id.prevList).setVisibility(View.GONE);
					homeworkViewList.clearClassSelect();
					homeworkViewList.hiddenClassSelectButton();
					calendarViewList.hiddenMonthSelectView();
		    		mainViewList =new MainViewList(context, activity,app, cUser, type);
	    	    	mainViewList.setView();
	    		}
	    	} 		    	
		    
		    ((MainSlideView) activity).toggleMenu();		    
    		super.handleMessage(msg);
    	}    	
    };

	/**
	 * Returns null until setView has run.
	 */
	public PinnedSectionListView getListView() {
		return listView ;
	}

	private static boolean isUnderBaseURL(String url, String base) {
		if (url == null || base == null || !url.startsWith(base)) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri root = Uri.parse(base);
		String host = target.getHost();
		return host != null && root.getHost() != null
				&& host.equalsIgnoreCase(root.getHost())
				&& target.getPort() == root.getPort();
	}

}
