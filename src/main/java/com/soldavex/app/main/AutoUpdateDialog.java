/*
 * Shows a dialog that cannot be cancelled, offering a newer app version, and on request downloads
 * its APK on a worker thread and hands it to the installer. decodeXML builds the VersionInfo from
 * an update XML document and returns null unless the server version is higher than the caller's.
 * The dialog reads that info in onCreate. Download progress reaches the progress bar through the
 * Utils.httpDownload callbacks, and toasts from the worker thread go through a Handler created in
 * onCreate, so toastInAsync works only after onCreate. The quit button either calls the
 * OnQuitStart callback and dismisses, or exits the process.
 */
package com.soldavex.app.main;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavex.app.R;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AutoUpdateDialog extends AlertDialog {
	private Button quitBtn;
	private Button startBtn;
	
	private ProgressBar downloadProc;
	
	private TextView version;
	private TextView versionDesc;

	private VersionInfo info;
	
	private String apkSavePath;
	
	private OnQuitStart quitStart;

	private Handler toastHandler;
	
	/**
	 * Message code the toast handler reacts to; messages with any other code are ignored.
	 */
	public final static int TOAST_MSG = 0x88;
	
	/**
	 * Every field is a raw string from the update document; version is the display text chosen by
	 * language, not the numeric build that decodeXML compares.
	 */
	public static class VersionInfo {
		public String version;
		public String versionDesc;
		public String apkPath;
		public String date;
		public String verDisabled;
	}
	
	public AutoUpdateDialog(Context context, VersionInfo info) {
		super(context);
		this.info = info;
		// The back key cannot close the dialog, so it is left only through one of its buttons.
		setCancelable(false);
		// The APK is saved under one fixed name in the external storage root, so each download
		// overwrites the last one, and installApk later reads the same path.
		apkSavePath = Environment.getExternalStorageDirectory() + "/MyId.apk";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_update_check);
		version = (TextView)findViewById(R.id.auto_update_version);
		version.setText(info.version);
		versionDesc = (TextView)findViewById(R.id.auto_update_desc);
		// Lets a long release note scroll inside its TextView.
		versionDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
		versionDesc.setText(info.versionDesc);
		downloadProc = (ProgressBar)findViewById(R.id.auto_update_prog);
		startBtn = (Button)findViewById(R.id.auto_update_start_btn);
		startBtn.setOnClickListener(new StartButtonClickListener());
			
		// The branch decides what the quit button does: dismiss and exit the process, or notify
		// the OnQuitStart callback and dismiss.
		if (info.verDisabled!=null && !"".equals(info.verDisabled) && "".equals(info.verDisabled)) {
			quitBtn = (Button)findViewById(R.id.auto_update_quit_btn);		
			quitBtn.setText(R.string.app_quit);
			quitBtn.setOnClickListener(new QuitButtonClickListener1());
		} else {
			quitBtn = (Button)findViewById(R.id.auto_update_quit_btn);
			quitBtn.setOnClickListener(new QuitButtonClickListener());
		}
		
		// The handler is created here on the UI thread, so handleMessage runs on the main looper
		// and can show toasts; worker threads only post messages to it.
		toastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == TOAST_MSG){
					// obj is an Integer for a string resource id or a String for literal text,
					// matching the two toastInAsync overloads; any other type shows nothing.
					if (msg.obj.getClass() == Integer.class) {
						Toast.makeText(AutoUpdateDialog.this.getContext(),(Integer)msg.obj, Toast.LENGTH_SHORT).show();
					} else if (msg.obj.getClass() == String.class) {
						Toast.makeText(AutoUpdateDialog.this.getContext(),(String)msg.obj, Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
	}
	
	private void toastInAsync(String msg) {
		Message message = toastHandler.obtainMessage();
		message.what=TOAST_MSG;
		message.obj=msg;
		toastHandler.sendMessage(message);
	}
	
	/**
	 * The int is boxed to Integer, which sends it to the resource-id branch in handleMessage.
	 */
	private void toastInAsync(int msg) {
		Message message = toastHandler.obtainMessage();
		message.what=TOAST_MSG;
		message.obj=msg;
		toastHandler.sendMessage(message);
	}

	private class StartButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Both buttons stay disabled for the rest of the dialog's life, since nothing here
			// enables them again, so a download cannot be started twice or quit partway.
			Toast.makeText(AutoUpdateDialog.this.getContext(),R.string.download_start, Toast.LENGTH_SHORT).show();
			downloadProc.setVisibility(View.VISIBLE);
			startBtn.setEnabled(false);
			quitBtn.setEnabled(false);
			// The blocking HTTP transfer runs on its own thread, and its progress callbacks are
			// called on that thread.
			new Thread(){
				public void run(){
					Utils.httpDownload(info.apkPath, apkSavePath, new Utils.HttpDownloadProgress(){

						@Override
						public void progress(int step) {
							downloadProc.setProgress(step);
						}

						@Override
						public void start(int length) {
							// start reports the total length before any progress step, so the
							// bar's maximum is in the same units as the steps.
							downloadProc.setMax(length);
						}

						@Override
						public void complete() {
							// This callback is not on the UI thread, so its toasts go through the
							// handler before the install of the saved file begins.
							toastInAsync(R.string.download_complete);
							toastInAsync(R.string.start_install);
							Utils.installApk(AutoUpdateDialog.this.getContext(), apkSavePath);
						}
						
					});
				}
			}.start();
		}
	}
	
	private class QuitButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// quitStart is used without a null check, so setOnQuitStart must be called before this
			// button can be pressed.
			quitStart.onQuit();
			AutoUpdateDialog.this.dismiss();
		}
	}
	
	private class QuitButtonClickListener1 implements View.OnClickListener {
		public void onClick(View v) {
			AutoUpdateDialog.this.dismiss();
			// Ends the whole process right after the dismiss.
			System.exit(0);
		}
	}
	
	public void setOnQuitStart(OnQuitStart onQuitStart) {
		this.quitStart = onQuitStart;
	}
	
	public static interface OnQuitStart {
		public void onQuit();
	}
	
	/**
	 * Reads the first appAPIdata element and builds a result only when its version tag parses to
	 * an integer greater than currVer: with currVer 12, version 13 gives a VersionInfo and version
	 * 12 gives null. A parse error or a missing element also gives null, and a non-numeric version
	 * throws NumberFormatException.
	 */
	public static VersionInfo decodeXML(String xml, int currVer) {
		VersionInfo ret = null;
		XMLParser xmlParser = new XMLParser();
		Document doc = xmlParser.getDomElement(xml, false);
		if (!DataManager.traverseError(xmlParser, doc)) {
			NodeList nodes = doc.getElementsByTagName("appAPIdata");
			if (nodes!=null && nodes.getLength()>0) {
				Element appNode = (Element)nodes.item(0);
				if (currVer < Integer.parseInt(xmlParser.getValue(appNode, "version"))) {
					ret = new VersionInfo();
					
					String verField = "chiVersion";
					String verDescField = "chiDescription";
					// Language 0 reads the engVersion and engDescription tags; any other value
					// keeps chiVersion and chiDescription.
					if (Language.getLang()==0) {
						verField = "engVersion";
						verDescField = "engDescription";
					}
					
					ret.version = xmlParser.getValue(appNode, verField);
					ret.versionDesc = xmlParser.getValue(appNode, verDescField);
					ret.apkPath = xmlParser.getValue(appNode, "appDownloadURL");
					ret.date = xmlParser.getValue(appNode, "lastUpdateDate");
					ret.verDisabled = xmlParser.getValue(appNode, "versionDisabled");
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Parses a flat JSON object by hand: the braces are stripped, entries are split on a comma
	 * followed by a quote, and each entry is split on a quote followed by a colon. Entries that do
	 * not split into exactly two parts are skipped. Fields that are not found stay null, and a
	 * VersionInfo object is returned even when nothing matches.
	 */
	@Deprecated
	public static VersionInfo DecodeJson(String json) {
		VersionInfo ret = new VersionInfo();
		
		String content = Utils.startTrim(json, "{");
		content = Utils.endTrim(content, "}");
		
		String[] keyValues = content.split(",\"");
		
		if (keyValues.length>0) {
			String verField = "version";
			String verDescField = "version_desc";
			if (Language.getLang()==0) {
				verField = "version_en";
				verDescField = "version_desc_en";
			}
			
			for(String keyValue : keyValues){
				String[] keyValuePair = keyValue.split("\":");
				if (keyValuePair.length == 2) {
					String name = Utils.trim(keyValuePair[0].trim(), "\"");
					
					if (name.equals(verField)) {
						//处理版本号属性
						ret.version = Utils.trim(keyValuePair[1].trim(), "\"");
					}
					
					if (name.equals(verDescField)) {
						//处理版本说明属性
						ret.versionDesc = Utils.trim(keyValuePair[1].trim(), "\"");
					}
					
					if (name.equals("file_path")) {
						//处理版本路径属性
						ret.apkPath = Utils.trim(keyValuePair[1].trim(), "\"");
					}
				}
			}
		}
		
		return ret;
	}
}
