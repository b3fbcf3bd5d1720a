/*
 * Shows one kind of message list ("personalMsg", "parentNotice" or "bulletin") with
 * pull-to-refresh, a header, the user's avatar and an optional ad banner. The constructor
 * registers a receiver so that each "msgView" broadcast reruns setView, which fills the list from
 * DataManager and attaches the listeners. Pulling down or up runs an AsyncTask that refreshes the
 * session, fetches data and hands the shared list field to the adapter on the UI thread. Opening a
 * message, from a tap or a "mid" intent extra, goes through updateMessage's worker thread, which
 * then posts to updateMessageHandler to start MainDetailView.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.menu.MenuViewList;
import com.soldavex.app.session.Adv;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageViewList{
	
	Context context;
	View app;
	Activity activity;
	User cUser;
	MessageViewAdapter adapter;
	PullToRefreshListView mPullRefreshListView;
	/**
	 * Rows held by the adapter; setView, both tasks and updateMessage's worker replace it, and
	 * listClickListener indexes it with the header offset.
	 */
	ArrayList<Object>list;
	/**
	 * Passed to DataManager.getMessageList and matched in setView; a value other than the three
	 * known kinds leaves the header text as it was.
	 */
	String type;
	
    private LoadingDialogView pDialog = null;
    /**
     * Message to open next; set from the intent's "mid" extra or a row tap, then read by
     * updateMessage's worker and by updateMessageHandler.
     */
    com.soldavex.app.session.Message sel_message;
    // the receiver of the newest list, and the context it is registered on
    private static BroadcastReceiver receiver;
    private static Context receiverContext;
    
    public MessageViewList(Context context, Activity activity, View app, User user, String type){
    	this.context = context;
    	this.activity = activity;
    	this.app = app;
    	this.cUser = user;
    	this.type = type;    
    	
		pDialog = new LoadingDialogView(activity);
		
    	 IntentFilter intentFilter = new IntentFilter();
         intentFilter.addAction("msgView");
         // Only the newest list rebuilds on "msgView": the receiver of the list it replaces goes.
         if (receiverContext == context) {
        	 // Compared by identity, so only a receiver registered on this same Context object is
        	 // removed.
        	 context.unregisterReceiver(receiver);
         }
         receiverContext = context;
         receiver = new BroadcastReceiver() {
		     @Override
		     public void onReceive(Context context, Intent intent) {
	        	// With no handler given to registerReceiver, this runs on the main thread, where
	        	// setView may touch views.
	        	setView(); 
		     }
         };
         context.registerReceiver(receiver, intentFilter);
    }
    
    /**
     * Bound to the Looper of the thread that builds this object and receives posts from
     * updateMessage's worker and the offline click path. It publishes the list, ends any pull
     * animation and opens MainDetailView with the message, the user and "msgView" as referrer.
     */
    Handler updateMessageHandler = new Handler(){
        public void handleMessage(Message msg) {
        	com.soldavex.app.session.Message message = sel_message;
 			Intent intent = new Intent(activity.getApplicationContext(),MainDetailView.class);
     		intent.putExtra("message", message);
     		intent.putExtra("user", cUser);
     		intent.putExtra("referrer", "msgView");
     		adapter.data = list;
     		adapter.notifyDataSetChanged();
	        mPullRefreshListView.onRefreshComplete();
     		activity.startActivity(intent);
     		
            super.handleMessage(msg);
        	((MainSlideView)activity).refreshMenuView();
        }    	
    };
    /**
     * Shows the dialog, then, on a worker thread, saves an unread message through
     * updateMessageContent and reloads session, config, ads and module data before rereading the
     * list. A message that is not unread skips every fetch. The finally block runs even after the
     * catch returns, so the handler is posted and the detail view opens in every case.
     */
    private void updateMessage () {
		pDialog.show();
		new Thread(){		
		   @Override
	       public void run(){
			try {
					com.soldavex.app.session.Message message = sel_message;
					if (message.status.equals("unread")){
						DataManager.updateMessageContent(cUser, message.module, message);
				    	
						// An overdue token is renewed by logging in again with the stored
						// credentials, and cUser is replaced by the user looked up by token; every
						// fetch below then uses that user.
						if(cUser.tokenOverdue())
						{
							DataManager.fetchLogin(cUser.schCode,cUser.login,cUser.pwd);
							cUser = DataManager.getLoginByUserToken(cUser.userToken);	
						}		
						
						DataManager.fetchLocalIPAddress();
						DataManager.fetchConfig(cUser.schID,cUser.userType);
				    	DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
						DataManager.retryCount = 0; 
						DataManager.fetchModuleDataList(cUser,MenuViewList.module, 0, 0);
						// list is replaced on this worker thread; the handler gives it to the adapter.
						list = DataManager.getMessageList(cUser, type);
					}
					
	        } catch (Exception e) {
        		e.printStackTrace();
        		pDialog.dismiss();
	            return;   
	        } finally {
	        	pDialog.dismiss();
	             Message m = new Message();
	             m.what = 0;
	             updateMessageHandler.sendMessage(m);
	        }    
		   }
		}.start();    	
    }
	
    @SuppressLint("NewApi")
    public void setView(){
    	Resources res = activity.getResources();
    	TextView listHeader = (TextView)app.findViewById(R.id.list_header);   
    	listHeader.setTextColor(res.getColor(R.color.nav_title));
    	listHeader.setShadowLayer(1.5f, 1.0f, 1.0f, res.getColor(R.color.nav_title_sd));
    	
    	ImageLoader imageLoader = new ImageLoader(context);
    	ImageView btnSlide = (ImageView)app.findViewById(R.id.BtnSlide_image);    	
        // An empty photoURL draws the bundled icon with the same circle mask instead.
        if(this.cUser.photoURL.equals("")){
            ImageLoader.setCircleMaskImageResource(btnSlide, res, R.drawable.user_icon_80);
        }
        else {
            imageLoader.DisplayMaskedImage(this.cUser.photoURL, btnSlide);
        }  
        
    	RelativeLayout linearWeekMenuLayout = (RelativeLayout)app.findViewById(R.id.list_week_menu);
    	linearWeekMenuLayout.setVisibility(View.GONE);
    	
    	mPullRefreshListView = (PullToRefreshListView) app.findViewById(R.id.list); 
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        String name;
        // Language 0 picks the English module name; any other value picks the Chinese one.
        if(Language.getLang() == 0){
        	name = MenuViewList.module.engName;
        }
        else{
        	name = MenuViewList.module.chiName;
        }
       
        // A null or whitespace-only name falls back to the built-in notice or bulletin title;
        // personal messages always use their fixed title.
        Boolean isEmpty = ( name == null || "".equals(name.trim()) );
        if(type.equals("personalMsg")){
        	listHeader.setText(activity.getString(R.string.messgae_title));
        }else{
            if(type.equals("parentNotice")){
            	if(isEmpty){
            		name=activity.getString(R.string.notice_title);
            	}
            	listHeader.setText(name);
            }else if(type.equals("bulletin")){
            	if(isEmpty){
            		name=activity.getString(R.string.bulletin_title);
            	}
            	listHeader.setText(name);
            }
        }
        
        list = DataManager.getMessageList(cUser, type);
        adapter = new MessageViewAdapter(activity,list);
        mPullRefreshListView.setAdapter(adapter);
        // setView runs again on each "msgView" broadcast; setting the listener replaces the old one.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
   
        // Pull down refresh
		  @Override
		  public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		  // Offline, the refresh is ended at once so the pull indicator does not keep spinning.
		  if(DataManager.checkNetwork(context)){
		 	 RefreshTask task = new RefreshTask();
		     task.execute();
		  }else{
		 	 mPullRefreshListView.onRefreshComplete();
		  }
        }
        // Pull Up refresh
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		  if(DataManager.checkNetwork(context)){
		 	 LoadPreviousTask task = new LoadPreviousTask();
		     task.execute();
		   }else{
		 	 mPullRefreshListView.onRefreshComplete();
		   }
        }

       });
        
       mPullRefreshListView.setOnItemClickListener(new listClickListener());
       mPullRefreshListView.setShowIndicator(false);        
       
       // Null here hides the banner below.
       final Adv ad = DataManager.getAdvertisementByRandom(cUser, MenuViewList.viewType);
       WebView advBanner = ((WebView)app.findViewById(R.id.list_adv));
       
       // On API 11 to 18 the WebView exposes this bridge object to page scripts, so it is removed
       // before ad content is loaded.
       if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
    	   advBanner.removeJavascriptInterface("searchBoxJavaBridge_");  
       }
       
       if(ad!=null){            	    			
			advBanner.setVisibility(View.VISIBLE);
			advBanner.setWebViewClient(new WebViewClient() {                   
				  @Override
				  public boolean shouldOverrideUrlLoading(WebView view, String url) {
					  // The click is logged only when the URL has a non-empty advID parameter and
					  // the ad id is not 0; every link, logged or not, opens outside the WebView.
					  String advID = Utils.getUrlParam(url, "advID");
					  if(!"".equals(advID) && ad.id!=0){
			  		      	DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser, "click");
			  		    	Log.d("save ad action", String.format("id : %s, view: %s action: %s, img: %s", ad.id, MenuViewList.viewType, "click", ad.adImg));
			  		    	DataManager.saveAction(MenuViewList.viewType, "Adv", DataManager.UserEvent.CLICK, cUser);
			  		    }
					  Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					  i.addCategory(Intent.CATEGORY_BROWSABLE); 
					  // Clearing component and selector leaves a plain browsable VIEW intent, so
					  // the system picks the handler from the URL alone.
					  i.setComponent(null);  
					  i.setSelector(null);  
					  activity.startActivity(i); 
			          return true;   
				  }       
			});
			if(ad.id!=0){
				DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser, "view");
				Log.d("save ad action", String.format("id : %s, view: %s action: %s, img: %s", ad.id, MenuViewList.viewType, "view", ad.adImg));	
			}
			advBanner.loadDataWithBaseURL(null, DataManager.formAdvContent(ad), "text/html", "UTF-8", null);
	    }else{
	    	advBanner.setVisibility(View.GONE);
        }        
        
    	// A "mid" extra asks to open one message on arrival. The extra is removed only once a
    	// match is found, so later broadcast-driven setView runs do not open it again, while an
    	// unmatched "mid" stays.
    	Intent intent = activity.getIntent();
		String cType = (String) intent.getSerializableExtra("type");
		String mid = (String) intent.getSerializableExtra("mid");
    	if (mid != null && !mid.equals("")){
			sel_message = DataManager.getMessageByMid(cUser, cType, mid);
			if (sel_message != null ){
				updateMessage();
				intent.removeExtra("mid");
			}
		}
    	
    	DataManager.saveAction(MenuViewList.viewType, MenuViewList.viewType, DataManager.UserEvent.VIEW, cUser);
    }
    
    /**
     * Pull-down: in the background, renews the session and refetches from offset 0 into list; on
     * the UI thread, gives list to the adapter, logs PULLDOWN, ends the pull and refreshes the
     * menu.
     */
    private class RefreshTask extends AsyncTask<Void, Void, ArrayList<Object>> {
    	
 	   private RefreshTask(){
 		   super();
 	   }
 	   @Override
 	   protected ArrayList<Object> doInBackground(Void... params) {
		   	if(cUser.tokenOverdue())
		    {
		    	DataManager.fetchLogin(cUser.schCode,cUser.login,cUser.pwd);
		    	cUser = DataManager.getLoginByUserToken(cUser.userToken);	
		    }
		    					   	
			DataManager.fetchLocalIPAddress();
			DataManager.fetchConfig(cUser.schID,cUser.userType);
	    	DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
			DataManager.retryCount = 0; 
	    	DataManager.fetchModuleDataList(cUser,MenuViewList.module,0, 0);
	    	list = DataManager.getMessageList(cUser,type);
	    	return list;
 	   }
  
        @Override
            protected void onPostExecute(ArrayList<Object> result) {  
	    	   	DataManager.saveAction(MenuViewList.viewType, "ListView", DataManager.UserEvent.PULLDOWN, cUser);
	   			adapter.data = list;
	   			adapter.notifyDataSetChanged();
            	mPullRefreshListView.onRefreshComplete();
            	((MainSlideView)activity).refreshMenuView();
            	super.onPostExecute(result);
            }
    }
  
    /**
     * Pull-up: counts the sub-list dated from today's midnight, passes that count and 5 to
     * fetchModuleDataList, then appends previous messages past the count to a copy of list. When
     * nothing is appended, onPostExecute shows a no-more-results alert after updating the adapter.
     */
    private class LoadPreviousTask extends AsyncTask<Void, Void, ArrayList<Object>> {
  
	   private LoadPreviousTask(){
		   super();
	   }
	   private AlertDialog.Builder alert;
	   private boolean showAlert;
	   @Override
	   protected ArrayList<Object> doInBackground(Void... params) {
		 
		   	// Only configured in the background; it is shown from onPostExecute on the UI thread.
		   	alert = new AlertDialog.Builder(activity);
	 		alert.setTitle(Html.fromHtml((String) activity.getResources().getText(R.string.hud_title)));
	 		alert.setIcon(R.drawable.ic_launcher);		
	 	    alert.setPositiveButton(Html.fromHtml((String) activity.getResources().getText(R.string.alert_confirm)), null); 
	    	alert.setMessage(Html.fromHtml((String) activity.getResources().getText(R.string.more_list_no_result)));
			
		    if(cUser.tokenOverdue())
		    {
		    	DataManager.fetchLogin(cUser.schCode,cUser.login,cUser.pwd);
		    	cUser = DataManager.getLoginByUserToken(cUser.userToken);	
		    }
		    
			DataManager.fetchLocalIPAddress();
			DataManager.fetchConfig(cUser.schID,cUser.userType);
			DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
			// Builds today's midnight from parsed year, month and day, so month 03 and day 07
			// become "3" and "7" with no zero padding before Formatter converts the string.
			Date date = new Date();
			SimpleDateFormat dateFormatY = new SimpleDateFormat("yyyy");
            String yearString = dateFormatY.format(date);
            int year = Integer.parseInt(yearString);
            SimpleDateFormat dateFormatM = new SimpleDateFormat("MM");
            String monthString = dateFormatM.format(date);
            int month = Integer.parseInt(monthString);
            SimpleDateFormat dateFormatD = new SimpleDateFormat("dd");
            String dateString = dateFormatD.format(date);
            int _date = Integer.parseInt(dateString);
            String da = Formatter.formatUpdateToString(Formatter.formatDateTimeWithString(year+"-"+month+"-"+_date+" 00:00:00"));

			ArrayList<Object>subList = DataManager.getSubMessageList(cUser,"Msg",type, null, da, null);

			// The sub-list size is used both as the fetch offset and as the first index of
			// showList treated as new.
			int count = subList.size();
		
			DataManager.retryCount = 0; 
			DataManager.fetchModuleDataList(cUser,MenuViewList.module,count,5);
   	 		showAlert = true;
			
			ArrayList<Object>showList = DataManager.getPreviousMessageList(cUser,type);
			// Example: count 3 and a showList of 5 append items 3 and 4 and clear showAlert; a
			// showList no longer than count leaves list unchanged and the alert on.
			if(showList.size() > count){
				// a copy, as the adapter still shows the old list until onPostExecute
				list = new ArrayList<Object>(list);
				for(int i=count;i<showList.size();i++){
					list.add(showList.get(i));
				}	
				showAlert = false;
			}	
			return list;

	   }
    
        @Override
        protected void onPostExecute(ArrayList<Object> result) {  
        	DataManager.saveAction(MenuViewList.viewType, "ListView", DataManager.UserEvent.PULLUP, cUser);
  			adapter.data = list;
  			adapter.notifyDataSetChanged();
  			mPullRefreshListView.onRefreshComplete();
  			
          	((MainSlideView)activity).refreshMenuView();
            super.onPostExecute(result);
            if(showAlert)
               alert.show();
        }
      }     
    
    /**
     * Each row in list is itself an ArrayList whose index 2 holds an Integer mode and index 3 the
     * Message; rows with mode -1 are not opened.
     */
    private class listClickListener implements AdapterView.OnItemClickListener {
 	   
			@Override
	        public void onItemClick(AdapterView<?> parent, View v, int position,
	                long id) {
	      		
	 	        int p = position - 1; // offset for the list header view
				@SuppressWarnings("unchecked")
				ArrayList<Object> sel_obj = (ArrayList<Object>) list.get(p);
				int mode = ((Integer)sel_obj.get(2)).intValue();
				
				if (mode != -1){
					sel_message = (com.soldavex.app.session.Message)sel_obj.get(3);
	
					
					// Offline, the handler is posted directly, so the detail view opens with the
					// current list and the message is not saved as read.
					if(DataManager.checkNetwork(context)){
						updateMessage();
					}
					else{
			            Message m = new Message();
			            m.what = 0;
			            updateMessageHandler.sendMessage(m);					
					}
				}
	 	 }
   }	
}
