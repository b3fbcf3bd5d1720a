/*
 * Drives the homework list screen: it sets the header title, gives teachers a class picker, fills
 * a row of week buttons, and fills two lists. A pull-to-refresh list shows current homework and a
 * plain list shows a chosen past week, with a web view for an advertisement below. Button taps and
 * pull gestures start background threads or AsyncTasks that call DataManager to fetch rows into
 * its store and read them back into the shared list field. The results are handed to the UI thread
 * through the two handlers, post calls or onPostExecute, and that step also picks which of the two
 * lists is visible. Build the object first, then call setView, which wires every view and calls
 * addMenuToView.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldavex.app.R;
import com.soldavex.app.include.DisplayParams;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.menu.MenuViewList;
import com.soldavex.app.session.Adv;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Homework;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;
import com.nineoldandroids.view.ViewHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class HomeworkViewList {
	/**
	 * Adapter for the pull-to-refresh list; its data field is swapped for the new list and then
	 * notified, and is never edited in place.
	 */
	HomeworkViewAdapter adapter;
	/**
	 * Shared row list that the workers replace. Each row is itself an ArrayList: index 2 holds an
	 * Integer id, where -1 means a tap does not toggle the row, and index 3 holds the Homework.
	 */
	ArrayList<Object> list;
	PullToRefreshListView mPullRefreshListView;
	/**
	 * Label of the chosen class. The localized "all" string means no class filter, and any other
	 * value is a key into classData; it is static, so every instance shares it.
	 */
	public static String selectedClass;
	/**
	 * Position of the chosen class in the picker dialog, or -1 when none has been picked; it also
	 * restores the dialog's scroll position.
	 */
	private int selectedClassNo;
	private Button[] menuButtonArray;
	private ClassViewAdapter classAdapter;
	private AlertDialog clsDialog;
	/**
	 * Range of the last tapped week button. Class changes and taps on the past-week list reuse it,
	 * and the today button sets both ends back to null.
	 */
	private Date selectedBeginDate;
	private Date selectedEndDate;
	private boolean pullStart;
	private HorizontalScrollView menu_scrollview;
	private LinearLayout menu_layout;
	private ListView prevListView;
	private HomeworkViewAdapter prevListAdapter;
	private LoadingDialogView pDialog = null;
	/**
	 * Shows the past-week list, hides the pull list and gives it the current rows; the workers
	 * send to it from their finally blocks so the view changes run on this handler's looper
	 * thread.
	 */
	private Handler prevListHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			mPullRefreshListView.setVisibility(View.GONE);
			prevListView.setVisibility(View.VISIBLE);
			prevListAdapter.data = list;
			prevListAdapter.notifyDataSetChanged();
			super.handleMessage(message);
		}
	};
	/**
	 * Opposite of prevListHandler: it shows the pull list, loads it with the current rows and ends
	 * any pull-refresh animation still running.
	 */
	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			prevListView.setVisibility(View.GONE);
			adapter.data = list;
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			super.handleMessage(message);
		}
	};
	/**
	 * Map from class label to the value passed to fetchHomeworkList. It stays null for
	 * non-teachers and until the teacher class load finishes, and every fetch branches on that
	 * null.
	 */
	private Map<String, String> classData;
	/**
	 * Keys of classData in array order, so picker position which maps to data[which].
	 */
	private Object[] data;
	/**
	 * Static and shared; the refresh tasks replace it with a new login when the token is overdue.
	 */
	public static User cUser;
	Button todayBtn;
	Context context;
	Activity activity;
	String type;
	View app;
	Button classBtn;
	/**
	 * Only stores references and sets the "all" default; no list or menu view is wired until
	 * setView runs.
	 */
	public HomeworkViewList(Context commContext,
			Activity commActivity, View commApp, User commUser, String commType) {
		context = commContext;
		activity = commActivity;
		app = commApp;
		cUser = commUser;
		type = commType;
		classBtn = (Button) app.findViewById(R.id.list_header_class_btn);
		selectedClassNo = -1;
		selectedClass = Language.getString(R.string.all);
		pDialog = new LoadingDialogView(activity);
	}
	
	/**
	 * Resets the colours of every week button before one is highlighted. It needs menuButtonArray,
	 * which addMenuToView fills only when the week list is not empty.
	 */
	private void unselectMenuButton() {
		for (int i=0 ; i<menuButtonArray.length ; i++) {
			Button button = menuButtonArray[i];
			button.setTextColor(activity.getResources().getColor(R.color.hw_passdate_off));
			button.setBackgroundColor(activity.getResources().getColor(R.color.bg_transparent));
		}
	}
	/**
	 * Each week entry is a list of label, begin Date and end Date. Entry i goes onto the button
	 * whose id is b_id[i], and its index is stored as the tag so the click handler can find its
	 * dates again.
	 */
	public void addMenuToView() {
		int[] b_id = { R.id.week_btn0, R.id.week_btn1, R.id.week_btn2, R.id.week_btn3,
				R.id.week_btn4, R.id.week_btn5,R.id.week_btn6, R.id.week_btn7 };
		ArrayList<Object> HWWeekList = DataManager.getHWWeekList();
		final String [] LabelString = new String[HWWeekList.size()];
		final Date [] BeginDate = new Date[HWWeekList.size()];
		final Date [] EndDate = new Date[HWWeekList.size()];
		if (HWWeekList.size() > 0) {
			menuButtonArray = new Button[HWWeekList.size()];
			
			for (int i = 0 ; i<LabelString.length ; i++) {
				ArrayList week = (ArrayList) HWWeekList.get(i);
				LabelString[i] = (String) week.get(0);
				BeginDate[i] = (Date) week.get(1);
				EndDate[i] = (Date) week.get(2);
				Button button = (Button) app.findViewById(b_id[i]);
				button.setText(LabelString[i]);
				button.setTag(i);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						unselectMenuButton();
						Button selectedButton = (Button)view;
						selectedButton.setTextColor(activity.getResources().getColor(R.color.hw_passdate_on));
						// Scrolls so the tapped button sits near the centre. For example, with
						// screenW 1080, a button at x 900 and a today button 100 wide, the scroll
						// target is 900 - 540 + 150 = 510.
						int screenW = DisplayParams.getInstance(activity).screenWidth;
						int width = todayBtn.getLayoutParams().width;
						
						int x = (int) ViewHelper.getX(selectedButton);
						menu_scrollview.smoothScrollTo((x - (screenW/2) + ((int)(width*1.5))), 0);
						// This i is read back from the tag, so it is the index of the tapped
						// button, not the loop variable.
						final int i = (Integer) selectedButton.getTag();
						if (DataManager.checkNetwork(context)) {
							pDialog.show();
							new Thread() { @Override
								public void run() {
									try {
										// The range is stored before the fetch so that later class
										// changes or item taps on the past-week list fetch the
										// same week again.
										selectedBeginDate = BeginDate[i];
										selectedEndDate = EndDate[i];
										String beginDate = Formatter.formatUpdateToString(BeginDate[i]);
										String endDate = Formatter.formatUpdateToString(EndDate[i]);
										DataManager.retryCount = 0;
										// Teachers filter by the mapped class value when fetching
										// and by the label when reading; other users fetch and
										// read with no class.
										if (classData != null) {
											DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL,	beginDate, endDate,
													classData.get(selectedClass));
											list = DataManager
													.getPrevHomeworkList(cUser, beginDate, endDate,
															selectedClass);
										} else {
											DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL,	beginDate, endDate,	null);
											list = DataManager
													.getPrevHomeworkList(cUser, beginDate, endDate);
										}
										
									} catch (Exception e) {
										e.printStackTrace();
										pDialog.dismiss();
										// Every outcome, success or failure, ends with
										// prevListHandler switching the screen to the past-week
										// list.
										Message message2 = new Message();
										message2.what = 0;
										prevListHandler.sendMessage(message2);
										return;
									} finally {
										pDialog.dismiss();
										Message message = new Message();
										message.what = 0;
										prevListHandler.sendMessage(message);
									}
								}
							}.start();
						}
					}
				});
				menuButtonArray[i] = button;
			}
		}
	}
	/**
	 * Hides the picker and sets the filter back to "all", so later fetches take the classData-null
	 * branch only if classData was never loaded.
	 */
	public void clearClassSelect() {
		classBtn.setVisibility(View.GONE);
		selectedClassNo = -1;
		selectedClass = Language.getString(R.string.all);
	}
	public void hiddenClassSelectButton() {
		classBtn.setVisibility(View.GONE);
	}
	@SuppressLint("NewApi")
	public void setView() {
		Resources resource = activity.getResources();
		final TextView titleView = (TextView) app.findViewById(R.id.list_header);
		titleView.setTextColor(resource.getColor(R.color.nav_title));
		titleView.setShadowLayer(1.5f,1,1,resource.getColor(R.color.nav_title_sd));
		String title =  null;
		// Language 0 takes the English module name and any other value takes the Chinese one.
		if (Language.getLang() == 0) {
			title = MenuViewList.module.engName;
		} else {
			title = MenuViewList.module.chiName;
		}
		// A null, empty or whitespace-only module name falls back to the built-in homework title.
		Boolean titleIsNull = title == null || "".equals(title.trim());
		if (titleIsNull) {
			title = activity.getString(R.string.homework_title);
		}
		titleView.setText(title);
		ImageLoader imageLoader = new ImageLoader(context);
		ImageView menuBtnImg = (ImageView) app.findViewById(R.id.BtnSlide_image);
		if (cUser.userType.equals("teacher")) {
			classBtn.setVisibility(View.VISIBLE);
			if (DataManager.checkNetwork(context)) {
				pDialog.show();
				new Thread(
						new Runnable() {
							public void run() { // 在此會開啟一個執行緒, 執行網路傳輸
								try {
									// Builds the class map, its key array and the picker adapter
									// off the UI thread; until classAdapter is set, taps on the
									// class button do nothing.
									classData = DataManager.getTeacherClass(cUser);
									data = classData.keySet().toArray();
									classAdapter = new ClassViewAdapter(activity, data);
								} catch (Exception e) {
									e.printStackTrace();
									pDialog.dismiss();
									return;
								} finally {
									pDialog.dismiss();
								}
							}
						}).start();
			}
			classBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 如果資料未完成transms就點下Class, 會crash. 特別處理
					if (classAdapter != null) {
						// The dialog is built on the first tap and reused after that, so its
						// adapter and listener stay bound to the first classAdapter.
						if (clsDialog == null) {
							clsDialog = new AlertDialog.Builder(activity)
							.setAdapter(classAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (DataManager.checkNetwork(context)) {
										// The position and label are stored before the worker
										// starts, and the worker reads selectedClass for both the
										// fetch and the title.
										selectedClassNo = which;
										selectedClass = data[which].toString();
										classAdapter.setSelected(selectedClassNo);
										pDialog.show();
										new Thread(
												new Runnable() { // 非UI執行緒, 執行網路傳輸
													public void run() {
														try {
															// 選完clsee時更新header bar的text
															titleView.post(new Runnable() {
																@Override
																public void run() {
																	// Builds "{0} {1}" from the upper-cased class and
																	// the title. For example, "3a" gives "3A Homework",
																	// while "all" gives an empty first part and so a
																	// leading space before the title.
																	titleView.setText(MessageFormat
																			.format("{0} {1}",
																					selectedClass
																							.equals(Language
																									.getString(R.string.all)) ? ""
																											: selectedClass
																													.toUpperCase(),
																													activity.getString(R.string.homework_title)));
																}
															});

															DataManager.retryCount = 0;
															// Which list is visible decides the re-fetch. The
															// pull list clears the Hw table and fetches with
															// null dates, while the past-week list fetches the
															// stored week range.
															if (mPullRefreshListView.getVisibility() != View.GONE) {
																DataManager.deleteTable("Hw");
																DataManager.fetchHomeworkList(cUser,
																		MenuViewList.module.apiURL, null, null,
																		classData.get(selectedClass));
																list = DataManager.getHomeworkList(cUser, selectedClass);
																
																mPullRefreshListView.post(new Runnable() {
																	@Override
																	public void run() {
																		adapter.data = list;
																		adapter.notifyDataSetChanged();
																	}
																});
															} else if (prevListView.getVisibility() != View.GONE) {
																String beginDate = Formatter
																		.formatUpdateToString(selectedBeginDate);
																String endDate = Formatter
																		.formatUpdateToString(selectedEndDate);
																DataManager.fetchHomeworkList(cUser,
																		MenuViewList.module.apiURL, beginDate, endDate,
																		classData.get(selectedClass));
																list = DataManager.getPrevHomeworkList(cUser, beginDate,
																		endDate, selectedClass);
															
																prevListView.post(new Runnable() {
																	@Override
																	public void run() {
																		prevListAdapter.data = list;
																		prevListAdapter.notifyDataSetChanged();
																	}
																});
															}
															
														} catch (Exception e) {
															e.printStackTrace();
															pDialog.dismiss();
															return;
														} finally {
															pDialog.dismiss();
														}
													}
												}).start();
									}
									// Logged on every pick, even when there is no network and no
									// fetch ran.
									DataManager.saveAction(
											"HomeworkView",
											"ClassItem",
											DataManager.UserEvent.CLICK, cUser);
								}
							})
							.setCancelable(true)
							.setTitle(R.string.button_class).create();
						}
						clsDialog.show();
						// Scrolls the dialog list to the stored position so the current class is
						// in view.
						ListView list = clsDialog.getListView();
						list.setSelection(selectedClassNo);
						
						DataManager.saveAction(MenuViewList.viewType,
								"ClassSelectButton",
								DataManager.UserEvent.CLICK, cUser);
					}
				}
			});
		} else {
			clearClassSelect();
		}
		
		// An empty photo URL gets the bundled user icon in a circular mask; any other URL is
		// loaded and masked by ImageLoader.
		if (cUser.photoURL.equals("")) {
			imageLoader.setCircleMaskImageResource(menuBtnImg, resource, R.drawable.user_icon_80);
		} else {
			imageLoader.DisplayMaskedImage(cUser.photoURL, menuBtnImg);
		}
		RelativeLayout sv_menuWeek = (RelativeLayout) app.findViewById(R.id.list_week_menu);
		sv_menuWeek.setVisibility(View.VISIBLE);
		
		todayBtn = (Button) app.findViewById(R.id.btn_today);
		todayBtn.setOnClickListener(new cWeekButtonListener());
				
		menu_scrollview = (HorizontalScrollView) app
				.findViewById(R.id.week_menu_scrollview);
		menu_layout = (LinearLayout) app
				.findViewById(R.id.week_menu_layout);
		menu_scrollview.setHorizontalScrollBarEnabled(false);
		// todayBtn and menu_scrollview are assigned above because the week button handlers read
		// them on click.
		addMenuToView();
		mPullRefreshListView = (PullToRefreshListView) app.findViewById(R.id.list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setVisibility(View.VISIBLE);
		
		// Teachers start with the "all" class filter; other users pass null.
		list = DataManager.getHomeworkList(cUser, cUser.userType.equals("teacher") ? "all" : null);
		adapter = new HomeworkViewAdapter(activity, list);
		mPullRefreshListView.setAdapter(adapter);
		// Pulling down reloads the whole list, and pulling up appends the next week after the
		// newest stored homework. Without a network the gesture is just ended.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (DataManager.checkNetwork(context)) {
					new RefreshTask().execute();
					DataManager.saveAction(MenuViewList.viewType,
							"HomeworkView",
							DataManager.UserEvent.PULLDOWN, cUser);
				} else {
					mPullRefreshListView.onRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if (DataManager.checkNetwork(context)) {
					new LoadFutureTask().execute();
					
					DataManager.saveAction(MenuViewList.viewType,
							"HomeworkView",
							DataManager.UserEvent.PULLUP, cUser);
				} else {
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});
		mPullRefreshListView.setOnItemClickListener(new listClickListener());
		
		mPullRefreshListView.setShowIndicator(false);
		
		prevListView = (ListView) app.findViewById(R.id.prevList);
		// Starts on the same rows but stays hidden until a week button's result arrives.
		prevListAdapter = new HomeworkViewAdapter(activity, list);
		prevListView.setAdapter(prevListAdapter);
		prevListView.setOnItemClickListener(new prevListClickListener());
		prevListView.setVisibility(View.GONE);
		
		// ADV
		final Adv ad = DataManager.getAdvertisementByRandom(cUser,
				MenuViewList.viewType);
		WebView wv = (WebView) app.findViewById(R.id.list_adv);
		// On API levels 11 to 18 the interface named searchBoxJavaBridge_ is removed from the web
		// view before any content loads.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			wv.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		if (ad != null) {
			wv.setVisibility(View.VISIBLE);
			wv.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// A click is logged only when the advID parameter is not an empty string and
					// the ad id is nonzero; the URL always opens outside the app.
					String adID = Utils.getUrlParam(url, "advID");
					if (!"".equals(adID)) {
						if (ad.id != 0) {
							DataManager.saveAdvAction(MenuViewList.viewType,
									ad.id, cUser, "click");
							DataManager.saveAction(MenuViewList.viewType,
									"Adv", DataManager.UserEvent.CLICK, cUser);
						}
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing the component and selector leaves the system to resolve the VIEW
					// intent among browsable handlers, and returning true keeps the page out of
					// this web view.
					intent.setComponent(null);
					intent.setSelector(null);
					activity.startActivity(intent);
					return true;
				}
			});
			// An ad view is logged once for each setView call, and only for ads with a nonzero id.
			if (ad.id != 0) {
				DataManager.saveAdvAction(MenuViewList.viewType, ad.id, cUser,
						"view");
			}
			wv.loadDataWithBaseURL(null, DataManager.formAdvContent(ad), "text/html", "UTF-8", null);
		} else {
			wv.setVisibility(View.GONE);
		}
		DataManager.saveAction(MenuViewList.viewType, "HomeworkView",
				DataManager.UserEvent.VIEW, cUser);
	}
	private class listClickListener implements AdapterView.OnItemClickListener {
		private ArrayList<Object> sel_obj = null;
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// the pull-to-refresh list has a header row at position 0
			final int pos = position - 1;
			TextView content = (TextView) view.findViewById(R.id.title);
			String text = content.getText().toString();
			int lines = content.getMaxLines();
			// A two-line title over 32 characters is expanded on the first tap instead of
			// toggling. For example, a 40-character title expands, and the next tap finds maxLines
			// no longer 2 and toggles its status.
			if (lines == 2 && text.length() > 32) {
				content.setMaxLines(Integer.MAX_VALUE);
			} else {
				sel_obj = (ArrayList) list.get(pos);
				int id_ = (Integer) sel_obj.get(2);
				if (id_ != -1) {
					if (DataManager.checkNetwork(context)) {
						pDialog.show();
						new Thread(
								new Runnable() {
									public void run() { // 在此會開啟一個執行緒, 執行網路傳輸
										try {
											Homework hw = (Homework) sel_obj
													.get(3);
											// Only "incomplete" becomes "completed"; any other
											// status, including "completed", is set to
											// "incomplete".
											if (hw.status.equals("incomplete")) {
												DataManager.setHomeworkStatus(
														cUser, hw.mid,
														hw.source, "completed");
											} else
												DataManager.setHomeworkStatus(
														cUser, hw.mid,
														hw.source, "incomplete");

											DataManager.retryCount = 0;
											// After the status change the full current list is
											// fetched again, with null dates, for the chosen class
											// or for all.
											if (classData != null) {
												DataManager
														.fetchHomeworkList(
																cUser,
																MenuViewList.module.apiURL,
																null,
																null,
																classData
																		.get(selectedClass));
												list = DataManager
														.getHomeworkList(
																cUser,
																selectedClass);
											} else {
												DataManager.fetchHomeworkList(
														cUser,
														MenuViewList.module.apiURL,
														null, null,
														null);
												list = DataManager
														.getHomeworkList(
																cUser);
											}
										} catch (Exception e) {
											e.printStackTrace();
											pDialog.dismiss();
											Message message2 = new Message();
											message2.what = 0;
											listHandler.sendMessage(message2);
											return;
										} finally {
											pDialog.dismiss();
											Message message = new Message();
											message.what = 0;
											listHandler.sendMessage(message);
										}
									}
								}).start();
					}
				}
				DataManager.saveAction(MenuViewList.viewType, "ListItem",
						DataManager.UserEvent.CLICK, cUser);
			}
		}
	}
	/**
	 * Same toggle as listClickListener, but this list has no header row, so position indexes list
	 * directly, and the re-fetch uses the stored week range.
	 */
	private class prevListClickListener implements AdapterView.OnItemClickListener {
		
		private ArrayList<Object> sel_obj = null;
		@SuppressLint("NewApi")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView content = (TextView) view.findViewById(R.id.title);
			String text = content.getText().toString();
			int lines = content.getMaxLines();
			if (lines == 2 && text.length() > 32) {
				content.setMaxLines(Integer.MAX_VALUE);
			} else {
				sel_obj = (ArrayList) list.get(position);
				final int id_ = (Integer) sel_obj.get(2);
				if (id_ != -1) {
					if (DataManager.checkNetwork(context)) {
						pDialog.show();
						new Thread(
								new Runnable() {
									public void run() { // 在此會開啟一個執行緒, 執行網路傳輸
										try {
											Homework hw = (Homework) sel_obj.get(3);
											if (hw.status.equals("incomplete")) {
												DataManager.setHomeworkStatus(cUser, hw.mid, hw.source, "completed");
											}else
												DataManager.setHomeworkStatus(cUser, hw.mid, hw.source, "incomplete");
											// Relies on selectedBeginDate and selectedEndDate
											// having been set by a week button, since this list is
											// shown only after one.
											String beginDate = Formatter.formatUpdateToString(selectedBeginDate);
											String endDate = Formatter.formatUpdateToString(selectedEndDate);
											DataManager.retryCount = 0;
											if (classData != null) {
												DataManager.fetchHomeworkList(cUser,
														MenuViewList.module.apiURL, beginDate, endDate, classData.get(selectedClass));
												list = DataManager.getPrevHomeworkList(cUser, beginDate, endDate, selectedClass);
											} else {
												DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, beginDate, endDate, null);
												list = DataManager.getPrevHomeworkList(cUser, beginDate, endDate);
											}
										} catch (Exception e) {
											e.printStackTrace();
											pDialog.dismiss();
											Message message2 = new Message();
											message2.what = 0;
											prevListHandler.sendMessage(message2);
											return;
										} finally {
											pDialog.dismiss();
											Message message = new Message();
											message.what = 0;
											prevListHandler.sendMessage(message);
										}
									}
								}).start();
					}
				}
				DataManager.saveAction(MenuViewList.viewType, "ListItem",
						DataManager.UserEvent.CLICK, cUser);
			}
		}
	}
	/**
	 * Refreshes the login when the token is overdue, then the config and ads, and then clears the
	 * Hw table and fetches the full list again.
	 */
	private class RefreshTask extends AsyncTask<Void, Void, ArrayList<Object>> {
		@Override
		protected ArrayList<Object> doInBackground(Void... params) {
			if (cUser.tokenOverdue()) {
				DataManager.fetchLogin(cUser.schCode, cUser.login,
						cUser.pwd);
				// Replaces the static user, so every later fetch uses the new token.
				cUser = DataManager.getLoginByUserToken(cUser.userToken);
			}
			DataManager.fetchLocalIPAddress();
			DataManager.fetchConfig(cUser.schID, cUser.userType);
			DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
			
			DataManager.deleteTable("Hw");
			if (classData != null) {
				DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, null, null, classData.get(selectedClass));
				list = DataManager.getHomeworkList(cUser, selectedClass);
			} else {
				DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, null, null, null);
				list = DataManager.getHomeworkList(cUser);
			}
			
			return list;
		}
		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			// Runs on the UI thread. The cast requires the hosting activity to be a MainSlideView
			// so its menu can be redrawn.
			adapter.data = list;
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			((MainSlideView) activity).refreshMenuView();
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the week after the newest stored homework and appends it to the current rows; with no
	 * stored homework it shows a no-result alert instead.
	 */
	private class LoadFutureTask extends AsyncTask<Void, Void, ArrayList<Object>> {
		private boolean showAlert;
		private AlertDialog.Builder alert;
		@Override
		protected ArrayList<Object> doInBackground(Void... params) {
			// Stays null when there is no newest date, and that null is what the task returns in
			// that case.
			ArrayList<Object> more_list = null;
			alert = new AlertDialog.Builder(activity);
			alert.setTitle(Html.fromHtml((String) activity.getResources().getText(R.string.hud_title)));
			alert.setIcon(R.drawable.ic_launcher);
			alert.setPositiveButton(Html.fromHtml((String) activity.getResources().getText(R.string.alert_confirm)), null);
			alert.setMessage(Html.fromHtml((String) activity.getResources().getText(R.string.more_hw_list_no_result)));

			if (cUser.tokenOverdue()) {
				DataManager.fetchLogin(cUser.schCode, cUser.login, cUser.pwd);
				cUser = DataManager.getLoginByUserToken(cUser.userToken);
			}
			DataManager.fetchLocalIPAddress();
			DataManager.fetchConfig(cUser.schID, cUser.userType);
			DataManager.fetchAdvertisement(cUser.schID, cUser.userType, cUser.userToken);
			
			Date newestDate = DataManager.getHomeworkLatestDate(cUser);
			// and get more future list
			if (null != newestDate) {
				// 86400000 ms is one day and 604800000 ms is seven days. For example, a newest
				// date of Monday 00:00 gives a range from Tuesday 00:00 to the next Monday 00:00.
				Date Begin = new Date(86400000 + newestDate.getTime());
				Date End = new Date(604800000 + newestDate.getTime());
				String Begin2Str = Formatter.formatUpdateToString(Begin);
				String End2Str = Formatter.formatUpdateToString(End);
				DataManager.retryCount = 0;
				if (classData != null) {
					DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, Begin2Str, End2Str, classData.get(selectedClass));
					more_list = DataManager.getFutureHomework(cUser, Begin2Str, selectedClass);
				} else {
					DataManager.fetchHomeworkList(cUser, MenuViewList.module.apiURL, Begin2Str, End2Str, null);
					more_list = DataManager.getFutureHomework(cUser, Begin2Str);
				}
				// New rows are appended to a copy of the current list instead of replacing it, so the
				// earlier homework stays visible above them; the adapter takes it in onPostExecute.
				if (more_list.size() > 0) {
					list = new ArrayList<Object>(list);
					for (int i = 0; i < more_list.size(); i++) {
						list.add(more_list.get(i));
					}
				}
			} else {
				// Set only when no homework is stored; onPostExecute reads it after the list is
				// refreshed.
				showAlert = true;
			}
			return more_list;
		}
		@Override
		protected void onPostExecute(ArrayList<Object> result) {
			adapter.data = list;
			adapter.notifyDataSetChanged();
			mPullRefreshListView.onRefreshComplete();
			((MainSlideView) activity).refreshMenuView();
			super.onPostExecute(result);
			// Shown after the refresh animation ends, so the alert does not appear over the pull
			// indicator.
			if (showAlert) {
				alert.show();
			}
		}
	}

	/**
	 * Today button: it clears the stored week range, clears the Hw table, fetches the full current
	 * list and, through listHandler, switches back to the pull-to-refresh list.
	 */
	private class cWeekButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			selectedBeginDate = null;
			selectedEndDate = null;
			if (DataManager.checkNetwork(context)) {
				pDialog.show();
				new Thread(
						new Runnable() {
							public void run() { // 在此會開啟一個執行緒, 執行網路傳輸
								try {
									DataManager.deleteTable("Hw");
									DataManager.retryCount = 0;
									if (classData != null) {
										DataManager.fetchHomeworkList(cUser,
												MenuViewList.module.apiURL, null, null, classData
												.get(selectedClass));
										list = DataManager.getHomeworkList(cUser,
												selectedClass);
									} else {
										DataManager.fetchHomeworkList(cUser,
												MenuViewList.module.apiURL, null, null, null);
										list = DataManager.getHomeworkList(cUser);
									}
								} catch (Exception e) {
									e.printStackTrace();
									pDialog.dismiss();
									Message message2 = new Message();
									message2.what = 0;
									listHandler.sendMessage(message2);
									return;
								} finally {
									pDialog.dismiss();
									Message message = new Message();
									message.what = 0;
									listHandler.sendMessage(message);
								}
							}
						}).start();
			}
		}
	}
}
