/*
 * Collects a school code, username and password, checks that each is filled in, and logs in on a
 * background thread through DataManager. Launch extras preset the school code and carry an add-new
 * flag and an optional current user, which are passed on to the school picker and the cancel
 * target. A successful login prefetches the user's data, starts MainSlideView and broadcasts
 * loginFinish. A failure sets is_error and posts to handler, which dismisses the loading dialog
 * and shows the error alert on the main thread. Two receivers close the screen on loginFinish or
 * finishApp broadcasts.
 */
package com.soldavex.app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.soldavex.app.R;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Module;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class LoginView extends Activity implements Runnable {

	private String schcode;
	private String username;
	private String password;
	private boolean is_error;
	private Handler handler;
	private EditText et_schcode;
	private EditText et_username;
	private EditText et_password;
	private AlertDialog.Builder alert;
	private LoadingDialogView pd;
	private Button btn_login;
	private Button btn_cancel;
	private ImageButton btn_schcode;
	private String addNew;
	private User cUser;
	private BroadcastReceiver loginFinishReceiver;
	private BroadcastReceiver finishAppReceiver;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main);
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// enable navigation bar tint
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.status_bar_bg);	
	
		pd = new LoadingDialogView(this);
		
		// Runs on the main thread, so run() reaches the dialogs only through it. It is posted only
		// from the failure paths of run(), after is_error has been set, and it reuses the alert
		// builder made by the last login click.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pd.dismiss();
				if(is_error){
					alert.setMessage(Html.fromHtml((String) getResources().getText(R.string.alert_error_login))).show();
				}				
			}
		};	
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("loginFinish");
		// Each receiver unregisters itself after finishing the activity, so it handles at most one
		// broadcast. onDestroy unregisters those still registered.
		registerReceiver(loginFinishReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				finish();
				unregisterReceiver(this);
				loginFinishReceiver = null;

			}
			
		}, intentFilter);
		
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("finishApp");
		registerReceiver(finishAppReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				
				finish();
				unregisterReceiver(this);
				finishAppReceiver = null;
			}
			
		}, intentFilter1);
		
		Intent intent = getIntent();
		String schId = (String)intent.getSerializableExtra("schID");
		addNew = (String)intent.getSerializableExtra("addNew");
		// Only a real User is kept; a missing extra or the empty string sent by the landing pager
		// leaves cUser null.
		cUser = intent.getSerializableExtra("currentUser") instanceof User ? (User)intent.getSerializableExtra("currentUser") : null;
	
		this.et_schcode = (EditText)findViewById(R.id.et_schcode);
		this.et_username = (EditText)findViewById(R.id.et_username);
		this.et_password = (EditText)findViewById(R.id.et_password);
		
		// An empty or missing schID leaves the field as the layout defines it.
		if(schId != null  && !schId.equals("")){
			this.et_schcode.setText(schId);
		}
		
		this.et_schcode.setTypeface(Typeface.MONOSPACE);
		this.et_username.setTypeface(Typeface.MONOSPACE);
		this.et_password.setTypeface(Typeface.MONOSPACE);
		
		this.btn_login = (Button)findViewById(R.id.btn_login);
		this.btn_cancel= (Button)findViewById(R.id.btn_cancel);
		this.btn_schcode= (ImageButton)findViewById(R.id.btn_schcode);
		
		this.btn_login.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				schcode = et_schcode.getText().toString();
				username = et_username.getText().toString();
				password = et_password.getText().toString();
				
				// A fresh builder is made on each click. The error handler later reuses it, which
				// works because the login thread starts only after this assignment.
				alert = new AlertDialog.Builder(LoginView.this)
				.setTitle(Html.fromHtml((String) getResources().getText(R.string.hud_title)))
				.setIcon(R.drawable.ic_launcher)
				.setPositiveButton(Html.fromHtml((String) getResources().getText(R.string.alert_confirm)), null);				
				
				// Checks run in field order and only the first empty field is reported; for
				// example, a filled school code with an empty username shows only the username
				// alert.
				if(schcode == null || schcode.equals("")){
					alert.setMessage(Html.fromHtml((String) getResources().getText(R.string.alert_null_schcode))).show();
				}else if(username == null || username.equals("")){
					alert.setMessage(Html.fromHtml((String) getResources().getText(R.string.alert_null_username))).show();
				}else if(password == null || password.equals("")){
					alert.setMessage(Html.fromHtml((String) getResources().getText(R.string.alert_null_password))).show();
				}else{
					// When checkNetwork returns false, no thread starts and the dialog stays
					// hidden.
					if(DataManager.checkNetwork(getBaseContext())){
						pd.show();
						new Thread(LoginView.this).start();
					}
				}			

			}
			
		});
		
		this.btn_cancel.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {				
				// Cancel returns to the main screen with whatever user came in, null included.
				Intent intent = new Intent(getApplicationContext(), MainSlideView.class); 	
				intent.putExtra("currentUser", cUser);
				startActivity(intent);			
				finish();			
			}
		});
		
		this.btn_schcode.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// This screen is not finished here; the picker starts a new LoginView with the
				// chosen schID, above this one.
				Intent intent = new Intent(getApplicationContext(), SchoolViewList.class); 
				intent.putExtra("addNew", addNew);
				intent.putExtra("currentUser", cUser);
				startActivity(intent);
			}		
		});
		
		
		
		is_error = false;
	}
	
	/**
	 * Runs on the thread started by the login button and reads the fields that the click set.
	 */
	@Override
	public void run() {		
		
		if(DataManager.fetchLogin(schcode, username, password)){
			ArrayList<User> results = DataManager.getLogin(schcode, username, password);
			
			if(results != null && results.size() != 0){
				// Only the first returned user is used.
				User user = results.get(0);	
				// The prefetch calls run one after another on this thread, so MainSlideView starts
				// only after they all return.
				DataManager.retryCount = 0;
				DataManager.fetchMessageList(user, "",0,0);
				DataManager.setDeviceInfo(user.userToken);
				DataManager.fetchLocalIPAddress();
				DataManager.fetchConfig(user.schID, user.userType);
				DataManager.fetchAdvertisement(user.schID, user.userType, user.userToken);
				
				
				// Attendance data is fetched only for parent and student accounts, and only for
				// modules the user has; a missing module is skipped.
				if("parent".equals(user.userType) || "student".equals(user.userType)) {
					Module attendModule = DataManager.getModuleByID(user.userToken, "samsSmart");
					if(attendModule != null){
						DataManager.fetchAttend(attendModule.apiURL, user.token, user.schToken );
					}
					
					Module noCardAttendModule = DataManager.getModuleByID(user.userToken, "mobileAttendance");
					if(noCardAttendModule != null){
						DataManager.fetchNoCardAttend(noCardAttendModule.apiURL, user.token, user.schToken );
					}
				}
		
				Intent intent = new Intent(getApplicationContext(), MainSlideView.class);  
				intent.putExtra("currentUser", user);
				startActivity(intent);
				// closes this login screen and any other one still open under it
				sendBroadcast(new Intent("loginFinish"));
			}else{
				is_error = true;
				handler.sendEmptyMessage(0);
			}
		}else{
			is_error = true;
			handler.sendEmptyMessage(0);
		}


	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // Back on a first-launch screen (empty addNew, no user) broadcasts finishApp, which also
        // reaches this activity's own receiver and closes it. The key is still passed to the
        // superclass afterwards.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
        		addNew.equals("") && cUser == null) {
        
        	Intent intent = new Intent();
        	intent.setAction("finishApp");
			sendBroadcast(intent);
            
        }
    
        return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		if (loginFinishReceiver != null) {
			unregisterReceiver(loginFinishReceiver);
		}
		if (finishAppReceiver != null) {
			unregisterReceiver(finishAppReceiver);
		}
		super.onDestroy();
	}

}
