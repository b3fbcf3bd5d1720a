/*
 * Lets the user pick a district and a school type from two spinners, fetches the matching schools
 * and lists them; tapping a school reopens the login screen with its ID. Each spinner's listener
 * stores the key for the picked label and calls loadList once both keys are non-empty. loadList
 * fetches on a background thread and posts to listHandler, which builds a new SchoolViewAdapter on
 * the main thread and wires the item clicks. The addNew flag and current user received at launch
 * are passed back unchanged to LoginView.
 */
package com.soldavex.app.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.Utils;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

public class SchoolViewList extends Activity {

	private SchoolViewAdapter adapter;
	private ArrayList<Object> list;
	private Spinner sp_district;
	private Spinner sp_type;
	/**
	 * Value and key lists are parallel: a spinner position indexes both, giving the shown label
	 * and the code passed to fetchSchoolList.
	 */
	private ArrayList<String> districtValueArr;
	private ArrayList<String> districtKeyArr;
	private ArrayList<String> typeValueArr;
	private ArrayList<String> typeKeyArr;
	private Activity activity;
	private String sel_district;
	private String sel_type;
	private LoadingDialogView pDialog = null;
	private String addNew;
	private User cUser;

	private void initialSpinner() {

		districtValueArr = new ArrayList<String>();
		districtKeyArr = new ArrayList<String>();

		// Entry 0 of each spinner is a prompt mapped to an empty key, so a spinner left on its
		// prompt blocks loading.
		districtValueArr
				.add(getString(R.string.school_district_message));
		districtKeyArr.add("");

		districtValueArr.add("中西區");
		districtKeyArr.add("CW");

		districtValueArr.add("東區");
		districtKeyArr.add("HKE");

		districtValueArr.add("離島");
		districtKeyArr.add("I");

		districtValueArr.add("南區");
		districtKeyArr.add("SOU");

		districtValueArr.add("灣仔");
		districtKeyArr.add("WCH");

		districtValueArr.add("九龍城");
		districtKeyArr.add("KC");

		districtValueArr.add("觀塘");
		districtKeyArr.add("KT");

		districtValueArr.add("西貢");
		districtKeyArr.add("SK");

		districtValueArr.add("深水埗");
		districtKeyArr.add("SSP");

		districtValueArr.add("黃大仙");
		districtKeyArr.add("WTS");

		districtValueArr.add("油尖旺");
		districtKeyArr.add("YTM");

		districtValueArr.add("北區");
		districtKeyArr.add("N");

		districtValueArr.add("沙田");
		districtKeyArr.add("ST");

		districtValueArr.add("大埔");
		districtKeyArr.add("TP");

		districtValueArr.add("葵青");
		districtKeyArr.add("KWT");

		districtValueArr.add("荃灣");
		districtKeyArr.add("TW");

		districtValueArr.add("屯門");
		districtKeyArr.add("TM");

		districtValueArr.add("元朗");
		districtKeyArr.add("YL");

		typeValueArr = new ArrayList<String>();
		typeKeyArr = new ArrayList<String>();

		typeValueArr.add(getString(R.string.school_type_message));
		typeKeyArr.add("");

		typeValueArr.add("幼稚園");
		typeKeyArr.add("kin");

		typeValueArr.add("小學");
		typeKeyArr.add("pri");

		typeValueArr.add("中學");
		typeKeyArr.add("sec");
		
		typeValueArr.add("其他");
		typeKeyArr.add("other");
	}

	/**
	 * Created with the activity, so it handles messages on the main thread. Each message replaces
	 * the list adapter with one built from the current list.
	 */
	Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			ListView listView = (ListView) findViewById(R.id.sch_list);
			adapter = new SchoolViewAdapter(activity, list);			
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long rowId) {

					// Row index 0 holds the school ID, in the same row whose indexes 1 and 2 the
					// adapter shows.
					ArrayList<?> sch = (ArrayList<?>) list.get(position);
					String schID = (String) sch.get(0);
					
					Intent intent = new Intent(getApplicationContext(),
							LoginView.class);
					intent.putExtra("schID", schID);
					intent.putExtra("addNew", addNew);
					intent.putExtra("currentUser", cUser);
					startActivity(intent);
					// The picker closes itself, so back from the new login screen skips the
					// picker.
					finish();

				}

			});
			super.handleMessage(msg);
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_list);
		
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// enable status bar tint
		tintManager.setStatusBarTintEnabled(true);
		// enable navigation bar tint
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.status_bar_bg);	

		pDialog = new LoadingDialogView(this);
		Resources res = this.getResources();
		Intent intent = getIntent();
		addNew = (String)intent.getSerializableExtra("addNew");
		// The user extra is cast directly, so it must be a User or absent.
		cUser = (User)intent.getSerializableExtra("currentUser");

		/* layout background */
		LinearLayout layout_bg = (LinearLayout) findViewById(R.id.school_bg);
		
		BitmapDrawable bmp_drawable;
		bmp_drawable = new BitmapDrawable(res, Utils.readBitMap(this,
				R.drawable.bg_b));
		// setBackground exists only from API 16 (Jelly Bean), so older devices use the older
		// setter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layout_bg.setBackgroundDrawable(bmp_drawable);
		} else {
			layout_bg.setBackground(bmp_drawable);
		}
		
		TextView tv_title = (TextView)findViewById(R.id.list_header);
		tv_title.setTextColor(res.getColor(R.color.nav_title));
		tv_title.setShadowLayer(1, 0, 0, res.getColor(R.color.nav_title_sd));  
		tv_title.setText(res.getString(R.string.school_title));
		
		initialSpinner();

		// District spinner
		sp_district = (Spinner) findViewById(R.id.sp_district);
		ArrayAdapter<String> spinnerDistrictAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner, districtValueArr);
		spinnerDistrictAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sp_district.setAdapter(spinnerDistrictAdapter);
		sp_district.setOnItemSelectedListener(new districtSPListener());
		// Both keys start empty. The spinners report position 0 when first laid out, which maps to
		// an empty key and loads nothing.
		sel_district = "";

		// Type spinner
		sp_type = (Spinner) findViewById(R.id.sp_type);
		ArrayAdapter<String> spinnerTypeAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner, typeValueArr);
		spinnerTypeAdapter
				.setDropDownViewResource(R.layout.spinner_dropdown_item);
		sp_type.setAdapter(spinnerTypeAdapter);
		sp_type.setOnItemSelectedListener(new typeSPListener());
		sel_type = "";

		ImageButton imgbtn_back = (ImageButton) findViewById(R.id.shool_back);
		imgbtn_back.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				finish();
			}

		});
		// listHandler hands this to each new SchoolViewAdapter, which uses it for its inflater.
		activity = this;
	}
	
	private class districtSPListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			sel_district = districtKeyArr.get(pos);
			// For example, position 2 gives key HKE; with the type spinner at position 2 (pri),
			// this calls loadList with HKE and pri.
			if (!sel_district.equals("") && !sel_type.equals("")) {
				loadList();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	private class typeSPListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			sel_type = typeKeyArr.get(pos);
			// Same rule as the district listener: whichever spinner is set second triggers the
			// load, and each later change reloads.
			if (!sel_district.equals("") && !sel_type.equals("")) {
				loadList();
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	private void loadList() {
		// Without network nothing is fetched and the current list stays on screen.
		if (DataManager.checkNetwork(getBaseContext())) {
			pDialog.show();
			
			// The fetch runs off the main thread. The finally block always dismisses the dialog
			// and posts to listHandler once; a failed fetch leaves an empty list.
			new Thread() {
				public void run() {

					try {
						list = DataManager.fetchSchoolList(sel_district,
								sel_type);

					} catch (Exception e) {
						e.printStackTrace();
						list = new ArrayList<Object>();
					} finally {
						// The dialog is dismissed from this background thread, before the handler
						// rebuilds the list.
						pDialog.dismiss();
						Message msg = new Message();
						msg.what = 0;
						listHandler.sendMessage(msg);
					}
				}

			}.start();

		}
	}

}
