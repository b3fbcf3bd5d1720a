/*
 * Keeps the app's local SQLite cache of logins, modules, messages, homework, calendar events,
 * reply options, ads and action logs in step with the school servers, through static methods on
 * one shared writable database that createDB opens and that must exist before any other database
 * call. The fetch methods Base64-encode a query string into an s parameter and download XML
 * through XMLParser. They use traverseError to look for errCode 500 in the first appAPIdata
 * element, and on that error they retry recursively while the shared retryCount is below 3,
 * logging in again first when the user's token is overdue. Parsed elements go to the handle
 * methods, which write them as table rows; many get methods read those rows back as four-item rows
 * of section title, date text, type flag and object, where a flag of -1 with a null object marks
 * an empty section. The device token, the local IP address and two attendance lists live in static
 * fields between calls.
 */
package com.soldavex.app.session;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldavex.app.Global;
import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.main.AutoUpdateDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DataManager is responsible for manage fetch data and store in local
 * database
 * 
 */
public class DataManager {

	/**
	 * The single writable handle that every query and update here uses. It stays null until
	 * createDB runs, so any database method called before that fails.
	 */
	private static SQLiteDatabase mDbRW;

	/**
	 * Monitor held by both handleMessage overloads while they insert reply options, so across
	 * threads only one message's check-then-insert sequence in insertReply runs at a time.
	 */
	private static Object lockObj = new Object();

	/**
	 * Page that getAdvertisement returns when it has built no ad HTML.
	 */
	public static final String DEF_AD = "file:///android_asset/html/defaultAdv.html";

	/**
	 * File name handed to DatabaseHelper in createDB.
	 */
	public static final String DB_FILE = "MyIT.db";

	/**
	 * Table names are joined into SQL text because SQLite cannot bind a table name as a ?
	 * parameter, so each value must match a table that the database actually has.
	 */
	public static final String TB_USER = "User";
	public static final String TB_HW = "Hw";
	public static final String TB_CAL = "Cal";
	public static final String TB_PM = "Pm";
	public static final String TB_PN = "Pn"; // parent notice
	public static final String TB_OHW = "Ohw";
	public static final String TB_ADV = "Adv";
	public static final String TB_BT = "Bt";

	/**
	 * Result of fetchLocalIPAddress, kept for getIPAddress and saveAction. checkNetwork sets it
	 * back to null when no connection is found, so the next fetchLocalIPAddress asks the server
	 * again.
	 */
	private static String localIP;
	
	/**
	 * Shared by every fetch method that retries. Each failed response adds one, and a retry only
	 * runs while the count is below 3, so the count reached by earlier failures also limits later
	 * calls.
	 */
	public static int retryCount = 0;
	
	/**
	 * Set through setDeviceToken. While it is null or empty, logout returns at once and
	 * setDeviceInfo returns false without contacting the server.
	 */
	private static String deviceToken;
	
	/**
	 * Attendance summary per userToken, filled by updateAttendMap with the rows that getUserAttend
	 * builds.
	 */
	private static Map<String, List<String[]>> attendMap = new HashMap<String, List<String[]>>();

	/**
	 * Replaced as a whole by fetchAttend and read by getAttend and getMessageList, where each
	 * entry becomes a row with type 7.
	 */
	private static List<Attend> userAttendCache = new ArrayList<Attend>();

	/**
	 * Replaced as a whole by fetchNoCardAttend and read by getNoCardAttend and getMessageList,
	 * where each entry becomes a row with type 8.
	 */
	private static List<Attend> userNoCardAttendCache = new ArrayList<Attend>();

	/**
	 * Kind of user action passed to saveAction and stored in the Act table with the view and
	 * control names.
	 */
	public enum UserEvent {
		START, VIEW, CLICK, PULLDOWN, PULLUP, QUIT
	}

	/**
	 * Returns true as soon as one char needs more than one byte in UTF-8. For example, "abc" gives
	 * false, and a string holding a Chinese character gives true at that character. An empty
	 * string gives false, and s must not be null. formHtmlContent uses the result to choose how
	 * long an attachment label may be.
	 */
	public static boolean checkContainMultibyte(String s) {
		char[] chars = s.toCharArray();

		boolean b = false;

		for (int i = 0; i < chars.length; i++) {
			try {
				// b is overwritten on each pass, but the break on the first true keeps that value,
				// so the result is true exactly when some char is multibyte.
				b = Character.toString(chars[i]).getBytes("UTF-8").length > 1;

				if (b)
					break;
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Check and show message on network connection error
	 * 
	 * @param context
	 * @return TRUE if accessible and FALSE if no connection
	 */
	public static boolean checkNetwork(Context context) {
		// Counts a mobile or wifi network that is connected or still connecting as available. With
		// neither, it shows a centred toast and clears localIP before returning false.
		boolean ret = false;

		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without mobile data, or without wifi, has no info for it
		NetworkInfo mobile = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The null checks matter because getNetworkInfo returns null for a network type the device
		// lacks.
		Boolean isMobileNetwork = mobile != null && mobile.isConnectedOrConnecting();
		Boolean isWifiNetwork = wifi != null && wifi.isConnectedOrConnecting();

		if (isMobileNetwork) {
			ret = true;
		} else if (isWifiNetwork) {
			ret = true;
		} else {
			Toast toast = Toast.makeText(context, Html.fromHtml((String) context.getResources().getText(R.string.network_alert_message)), Toast.LENGTH_LONG);
			// Centring works only if the toast's default view is a LinearLayout that holds the
			// standard android.R.id.message TextView.
			LinearLayout layout = (LinearLayout) toast.getView();
			TextView messageText = (TextView) layout.findViewById(android.R.id.message);
			messageText.setGravity(Gravity.CENTER_HORIZONTAL);
			toast.show();
			ret = false;
			
			// Dropping the cached address makes fetchLocalIPAddress query the server again once
			// the device is online.
			DataManager.localIP = null;
		}
		return ret;
	}

	/**
	 * Opens the database at schema version 12 through DatabaseHelper and then empties the tables
	 * that fetches refill. User, Adv, Pn and Bt are not cleared, so stored logins and ads outlive
	 * a restart while messages, homework, calendar, replies, configs, action logs and modules do
	 * not.
	 */
	public static void createDB(Context appContext) {
		Integer version = 12;

		mDbRW = new DatabaseHelper(appContext, DB_FILE, null, version).getWritableDatabase();

		// Rows are deleted, not tables dropped. A list read before the next fetch therefore comes
		// back empty rather than failing.
		DataManager.deleteTable("Msg");
		DataManager.deleteTable(TB_HW);
		DataManager.deleteTable(TB_OHW);
		DataManager.deleteTable(TB_CAL);
		DataManager.deleteTable("PnRe");
		
		DataManager.deleteTable("ActCfg");
		DataManager.deleteTable("AdvCfg");
		DataManager.deleteTable("Act");
		DataManager.deleteTable("AdvView");
		
		// With Module emptied, getModule returns nothing for any user and fetchMessageList skips
		// every module block until fetchLogin stores the modules again through handleModule.
		DataManager.deleteTable("Module");
	}

	/**
	 * delete single user login information from local database
	 * 
	 * @param currentUser
	 */
	public static void deleteLogin(User currentUser) {
		// A null user makes this a no-op. Otherwise it asks the server to log out (which needs
		// deviceToken) and then removes the User row and the user's PnRe reply rows, matching both
		// on userToken.
		if (currentUser != null) {
			logout(currentUser.userToken);
			String sql = "DELETE from " + TB_USER + " where userToken=?;";
			mDbRW.execSQL(sql, new Object[] { String.valueOf(currentUser.userToken) });

			// clear parent notice reply data
			String sqlPnRe = "DELETE from PnRe where userToken=?";
			mDbRW.execSQL(sqlPnRe, new Object[] { String.valueOf(currentUser.userToken) });
		}
	}

	/**
	 * Empties one table without dropping it. Because the name is joined into the SQL, it must be
	 * one of the known table names.
	 */
	public static void deleteTable(String tbName) {
		String sql = "DELETE from " + tbName + ";";
		mDbRW.execSQL(sql);
	}

	/**
	 * fetch and store advertisement from server
	 * 
	 * @param schId
	 * @param userType
	 * @param userToken
	 */
	public static void fetchAdvertisement(String schId, String userType, String userToken) {
		// Asks the ad server for today's ads and replaces the user's rows in Adv. A null or empty
		// reply keeps the old ads, the text "NONE" leaves the user with no ads, and any other
		// reply is split by hand into records of advId, imgURL, link and showIn.
		Utils.stopWatch();
		String now = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		String param = "s=" + gernBase64Str(String.format("appName=IntApp&schID=%s&userType=%s&date=%s", schId, userType, now));
		String httpRet = Utils.httpRequest("http://ad.schoolapp.example/app/api/API.GetAdvertisement.php", Utils.HttpRequestMethod.POST, param);

		Log.d("fetch ad", "http://ad.schoolapp.example/app/api/API.GetAdvertisement.php");
		Log.d("fetch ad params", param);
		Log.d("fetch ad response", String.valueOf(httpRet));

		Utils.stopWatch();
		// Returning before the delete means a failed request leaves the previously stored ads in
		// place.
		if (httpRet == null || "".equals(httpRet))
			return;

		// delete all old advertisement
		mDbRW.execSQL("delete from " + TB_ADV + " where userToken = ?", new Object[] { userToken });

		if ("NONE".equals(httpRet.trim())) {
			return;
		}

		String t = Utils.startTrim(httpRet, "[");
		String nt = Utils.endTrim(t, "]");
		// The record split is purely textual. For example, {"advId":"3"},{"advId":"4"} splits on
		// }, into {"advId":"3" and {"advId":"4"}. Field values must therefore not contain }, or a
		// comma, because each record is then split again on commas.
		String allAd[] = nt.split("\\},");

		if (allAd == null || allAd.length < 1)
			return;
		for (String ht : allAd) {
			String nh = Utils.startTrim(ht, "{");
			String ah = Utils.endTrim(nh, "}");
			String[] adHt = ah.split(",");
			if (adHt == null || adHt.length < 1) {
				continue;
			}
			String id = null;
			String img = null;
			String link = null;
			String view = null;
			for (String at : adHt) {
				// Splitting on ":" turns "advId":"12" into "advId (still with its leading quote,
				// which is why the keys below include it) and 12" with its trailing quote. A
				// number without quotes, such as "advId":12, does not split, so that field is
				// never recognised.
				String[] aat = at.split("\":\"");
				if ("\"advId".equals(aat[0])) {
					id = Utils.endTrim(aat[1], "\"");
				} else if ("\"imgURL".equals(aat[0])) {
					img = Utils.endTrim(aat[1], "\"").replace("\\", "");
				} else if ("\"link".equals(aat[0])) {
					link = Utils.endTrim(aat[1], "\"").replace("\\", "");
				} else if ("\"showIn".equals(aat[0])) {
					view = Utils.endTrim(aat[1], "\"");
				}
			}

			// A row is stored only when all four fields were found. The link gets the ad id
			// appended as a fragment, so page.html with id 7 becomes page.html#advID=7. The column
			// order of id, image, link, userToken and view is the order getAdvertisementByRandom
			// reads back.
			if (id != null && img != null && link != null && view != null) {
				mDbRW.execSQL("INSERT OR REPLACE INTO " + TB_ADV + " VALUES(?, ?, ?, ?, ?)", new Object[] { id, img, String.format("%s#advID=%s", link, id), userToken, view });
			}
		}
	}

	/**
	 * fetch calendar list and store in local database
	 * 
	 * @param user
	 * @param startDate
	 *            calendar start date (yyyy-MM-dd)
	 * @param endDate
	 *            calendar end date (yyyy-MM-dd)
	 */
	public static void fetchCalendarList(User user, String startDate, String endDate) {
		// Downloads the calendar for the user and stores each appAPIdata block through
		// handleCalendar into Cal. The range is sent only when both dates are given; with only one
		// date given, the request is made without any range.
		String params;
		if (startDate != null && endDate != null) {
			params = MessageFormat.format("token={0}&fromDate={1}&toDate={2}&schToken={3}", user.token, startDate, endDate, user.schToken);
		} else {
			params = MessageFormat.format("token={0}&schToken={1}", user.token, user.schToken);
		}
		String path = user.schIntApiURL + Global.xml_getcalendarlist + "?s=" + gernBase64Str(params);
		Log.d("fetch calendar path", path);

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);
		if (traverseError(parser, doc)) {
			retryCount++;
			// Each retry first logs in again when the token is overdue and reloads the user by
			// userToken, so the recursive call sends the new token. The outer call then returns
			// without parsing anything further.
			if(retryCount<3){
				if(user.tokenOverdue()){
					fetchLogin(user.schCode, user.login, user.pwd);
					user = DataManager.getLoginByUserToken(user.userToken);
				}
				fetchCalendarList(user, startDate, endDate);
			}
			return;
		}
		NodeList appAPIdataList = doc.getElementsByTagName("appAPIdata");
		for (int i = 0; i < appAPIdataList.getLength(); i++) {
			handleCalendar((Element) appAPIdataList.item(i), TB_CAL, user);
		}
	}

	/**
	 * Downloads homework from customAPIPath when it is non-empty, or else from the school API
	 * path. homework_list blocks go to Hw and non_handin_list blocks to Ohw through
	 * handleHomework.
	 */
	public static void fetchHomeworkList(User user, String customAPIPath, String startDate, String endDate, String groupId) {
		StringBuffer buffer;
		if (customAPIPath != null && !"".equals(customAPIPath)) {
			buffer = new StringBuffer(customAPIPath).append("?s=");
		} else {
			buffer = new StringBuffer(user.schIntApiURL).append(Global.xml_gethomeworklist).append("?s=");
		}
		// The date range is sent only when both dates are given, and groupID is added when groupId
		// is non-empty. For example, dates with group 12 encode token, fromDate, toDate,
		// groupID=12 and schToken.
		if (startDate != null && endDate != null) {
			if (groupId != null && !groupId.equals("")) {
				buffer.append(gernBase64Str(MessageFormat.format("token={0}&fromDate={1}&toDate={2}&groupID={3}&schToken={4}", user.token, startDate, endDate, groupId, user.schToken)));
			} else {
				buffer.append(gernBase64Str(MessageFormat.format("token={0}&fromDate={1}&toDate={2}&schToken={3}", user.token, startDate, endDate, user.schToken)));
			}
		} else {
			if (groupId != null && !groupId.equals("")) {
				buffer.append(gernBase64Str(MessageFormat.format("token={0}&groupID={1}&schToken={2}", user.token, groupId, user.schToken)));
			} else {
				buffer.append(gernBase64Str(MessageFormat.format("token={0}&schToken={1}", user.token, user.schToken)));
			}
		}

		Log.d("fetch homework path", buffer.toString());

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(buffer.toString(), null), false);
		if (traverseError(parser, doc)) {
			retryCount++;
			// Both branches retry with the same arguments, but only the overdue-token branch logs
			// in again first and reloads the user by userToken before retrying.
			if(retryCount<3){
				if(user.tokenOverdue()){
					fetchLogin(user.schCode, user.login, user.pwd);
					user = DataManager.getLoginByUserToken(user.userToken);
					fetchHomeworkList(user, customAPIPath, startDate, endDate, groupId);
				}else{
					fetchHomeworkList(user, customAPIPath, startDate, endDate, groupId);
				}
			}
			return;
		}
		NodeList appAPIdataList = doc.getElementsByTagName("appAPIdata");

		if (appAPIdataList == null || appAPIdataList.getLength() < 1) {
			return;
		}
		for (int i = 0; i < appAPIdataList.getLength(); i++) {
			Element appAPIdataElm = (Element) appAPIdataList.item(i);
			// getElementsByTagName searches every descendant, so a list element nested at any
			// depth under appAPIdata is also handled.
			NodeList dataNode = appAPIdataElm.getElementsByTagName("homework_list");
			NodeList dataNodeTwo = appAPIdataElm.getElementsByTagName("non_handin_list");

			if (dataNode != null && dataNode.getLength() > 0) {
				for (int j = 0; j < dataNode.getLength(); j++) {
					handleHomework((Element) dataNode.item(j), TB_HW, user,
							groupId);
				}
			}
			if (dataNodeTwo != null && dataNodeTwo.getLength() > 0) {
				for (int k = 0; k < dataNodeTwo.getLength(); k++) {
					handleHomework((Element) dataNodeTwo.item(k), TB_OHW, user, groupId);
				}
			}
		}
	}

	/**
	 * Uses the school API path, since a null custom path falls through to user.schIntApiURL.
	 */
	public static void fetchHomeworkList(User user, String startDate, String endDate, String groupId) {
		fetchHomeworkList(user, null, startDate, endDate, groupId);
	}
	
	/**
	 * Fetches without a group, so no groupID is sent.
	 */
	public static void fetchHomeworkList(User user, String startDate, String endDate) {
		fetchHomeworkList(user, startDate, endDate, null);
	}

	/**
	 * check if user is already exists
	 * 
	 * @param schCode
	 * @param user
	 * @param pass
	 * @return
	 */
	public static boolean UserExists(String schCode, String user, String pass, String userToken) {
		// True only when exactly one stored row matches all four values. A count of 2 or more
		// gives false. String.valueOf turns a null argument into the text "null", which matches
		// only a stored "null".
		boolean result = false;
		Cursor c = mDbRW.rawQuery("SELECT count(1) FROM " + TB_USER + " WHERE schCode = ? AND login = ? AND pwd = ? AND userToken = ?",
				new String[] { String.valueOf(schCode), String.valueOf(user), String.valueOf(pass), String.valueOf(userToken) });
		try {
			if (c != null && c.moveToNext()) {
				if (c.getInt(0) == 1) {
					result = true;
				}
			}
		} finally {
			c.close();
		}
		return result;
	}
	
	/**
	 * Same exact-one-row check without userToken. fetchLogin uses it to choose between UPDATE and
	 * INSERT.
	 */
	public static boolean UserExists(String schCode, String user, String pass) {
		boolean result = false;
		Cursor c = mDbRW.rawQuery("SELECT count(1) FROM " + TB_USER + " WHERE schCode = ? AND login = ? AND pwd = ?",
				new String[] { String.valueOf(schCode), String.valueOf(user), String.valueOf(pass) });
		try {
			if (c != null && c.moveToNext()) {
				if (c.getInt(0) == 1) {
					result = true;
				}
			}
		} finally {
			c.close();
		}
		return result;
	}
	
	/**
	 * Returns the first matching user, or null when none matches. The column indexes 0 to 21
	 * follow the User table's column order, and the same mapping is repeated in getLogin,
	 * getLoginByUserID, getLoginByUserToken and getLoginUsers, so a change to that table needs all
	 * five updated.
	 */
	public static User getExistsUser(String schCode, String user, String pass) {
		User u = null;
		Cursor c = mDbRW.rawQuery("SELECT * FROM " + TB_USER + " WHERE schCode = ? AND login = ? AND pwd = ?",
				new String[] { String.valueOf(schCode), String.valueOf(user), String.valueOf(pass) });
		if(c != null) {
			try {
				if(c.moveToNext()) {
					u = new User();
					
					u.schCode = c.getString(0);
					u.login = c.getString(1);
					u.pwd = c.getString(2);
					
					u.userType = c.getString(3);
					u.chiName = c.getString(4);
					u.engName = c.getString(5);
					u.classNum = c.getString(6);

					u.lClass = c.getString(7);
					u.photoURL = c.getString(8);

					u.schChiName = c.getString(9);
					u.schEngName = c.getString(10);
					u.schIntApiURL = c.getString(11);
					u.schIntWebURL = c.getString(12);
					u.schLogoURL = c.getString(13);

					u.token = c.getString(14);
					u.userToken = c.getString(15);
					u.schURL = c.getString(16);
					u.schID = c.getString(17);
					u.schToken = c.getString(18);
					
					u.tokenValidity = c.getLong(19);
					u.pushService = c.getString(20);
					
					u.userID = c.getInt(21);
				}
			} finally {
				c.close();
			}
		}
		return u;
	}

	/**
	 * Logs each user in again, then refreshes the local IP address, config and ads for that user.
	 * A failed login makes the result false but the loop goes on. An exception ends the loop and
	 * is only printed, so the result then covers only the users handled before it.
	 */
	public static boolean fetchLoginOld(ArrayList<User> userList) {
		boolean r = true;
		if (userList != null) {
			try {
				for (User user : userList) {
					if (!fetchLogin(user.schCode, user.login, user.pwd)) {
						r = false;
					}
					// Goes to the network only while localIP is still null, so later users reuse
					// the first answer.
					fetchLocalIPAddress();
					fetchConfig(user.schID, user.userType);
					fetchAdvertisement(user.schID, user.userType, user.userToken);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return r;
	}

	/**
	 * Returns the user's modules in _id order. The column at index 0 is not copied into Module,
	 * and an empty list comes back when the user has no rows, which is the case after createDB
	 * until the next fetchLogin.
	 */
	public static List<Module> getModule(String userToken) {
		List<Module> ret = new LinkedList<Module>();
		
		Cursor cursor = mDbRW.rawQuery("select * from Module where userToken = ? order by _id", new String[]{userToken});
		if(cursor != null) {
			while(cursor.moveToNext()) {
				Module m = new Module();
				m.id = cursor.getString(1);
				m.chiName = cursor.getString(2);
				m.engName = cursor.getString(3);
				m.icon = cursor.getString(4);
				m.vmode = cursor.getString(5);
				m.webURL = cursor.getString(6);
				m.apiURL = cursor.getString(7);
				m.unread = cursor.getInt(8);
				m.userToken = cursor.getString(9);
				
				ret.add(m);
			}
			cursor.close();
		}
		
		return ret;
	}
	
	/**
	 * Lowers the unread count by one but never below zero. A count of 3 becomes 2, 0 stays 0, and
	 * the -1 that handleModule stores for an unknown count also stays unchanged.
	 */
	public static void setModuleRead(String userToken, String module) {
		mDbRW.execSQL("update Module set unread = unread - 1 where userToken = ? and id = ? and unread > 0", new Object[]{userToken, module});
	}

	/**
	 * Returns the first matching module or null. Unlike getModule it leaves userToken unset on the
	 * result.
	 */
	public static Module getModuleByID(String userToken, String module) {
		Module ret = null;
		Cursor c = mDbRW.rawQuery("select * from Module where userToken = ? and id = ?", new String[]{userToken, module});
		if (c != null && c.moveToNext()) {
			ret = new Module();
			ret.id = c.getString(1);
			ret.chiName = c.getString(2);
			ret.engName = c.getString(3);
			ret.icon = c.getString(4);
			ret.vmode = c.getString(5);
			ret.webURL = c.getString(6);
			ret.apiURL = c.getString(7);
			ret.unread = c.getInt(8);
		}
		if (c != null) {
			c.close();
		}
		return ret;
	}

	/**
	 * Replaces the user's module rows only when the element holds at least one module child, so an
	 * empty module list from the server keeps the old rows. A blank noOfUnread is stored as -1.
	 * For example, " 4 " is trimmed to "4" and "" becomes -1.
	 */
	private static void handleModule(XMLParser parser, Element moduleNode, String userToken) {
		NodeList nl = moduleNode.getElementsByTagName("module");
		if (nl != null && nl.getLength() > 0) {
			mDbRW.execSQL("delete from Module where userToken = ?", new Object[] { userToken });
			for (int i = 0; i < nl.getLength(); i++) {
				Element em = (Element) nl.item(i);
				String unread = parser.getValue(em, "noOfUnread").trim();
				mDbRW.execSQL("INSERT INTO Module (id, chiName, engName, icon, vmode, webURL, apiURL, unread, userToken)values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { parser.getValue(em, "id"), 
							parser.getValue(em, "chiName"), 
							parser.getValue(em, "engName"),
							parser.getValue(em, "icon"),
							parser.getValue(em, "vmode"),
							parser.getValue(em, "webURL"),
							parser.getValue(em, "apiURL"),
							(unread == null ||"".equals(unread)) ? -1 : unread, 
							userToken });
			}
		}
	}

	/**
	 * Logs in with school code, login name and password, then upserts the User row from the
	 * server's answer and refreshes that user's modules. Returns true only for a non-fail status.
	 * With no appAPIdata, or with status fail, it returns false, and fail also deletes stored
	 * rows.
	 */
	public static boolean fetchLogin(String schCode, String user, String pwd) {
		Utils.stopWatch();
		String para = String.format("schCode=%s&login=%s&pwd=%s", schCode, user, pwd);
		String encodeParams = gernBase64Str(para);
		String loginAPI = String.format("%s?s=%s", Global.xml_login, encodeParams);
		// the query carries the password, so only the endpoint is logged
		Log.d("LoginApi", Global.xml_login);
		String userType;
		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(loginAPI, null), false);
		NodeList nl = doc.getElementsByTagName("appAPIdata");
		Utils.stopWatch();
		if (nl.getLength() > 0) {
			Element e = (Element) nl.item(0);
			String status = parser.getValue(e, "status");
			if (status.equals("fail")) {
				// The delete matches on login only, so rows with this login under any school code
				// are removed.
				mDbRW.execSQL("DELETE FROM User WHERE login=?;", new Object[] { String.valueOf(user) });
			} else {
				userType = parser.getValue(e, "userType");
				String schID = parser.getValue(e, "schID");
				String userToken = parser.getValue(e, "userToken");
				// The 22 values below follow the User table's column order, and the WHERE clause
				// uses the old school code, login and password as the key.
				if (UserExists(schCode, user, pwd)) {
					String sql = "UPDATE User set schCode = ?, login = ?, pwd = ?, userType = ? , chiName = ?, engName = ?, classNum = ?, lClass = ?, photoURL = ?, schChiName = ?, schEngName = ?,  schIntApiURL = ?, "
							+ "schIntWebURL = ?, schLogoURL = ?, token = ?, userToken = ?, schURL = ?, schID = ?,  schToken = ?, tokenValidity = ?, pushSer = ?, userID = ? WHERE schCode = ? AND login = ? AND pwd = ?";

					mDbRW.execSQL(sql, new Object[] { schCode, user, pwd, userType,
							parser.getValue(e, "chiName"), parser.getValue(e, "engName"), parser.getValue(e, "classNum"), parser.getValue(e, "class"),
							parser.getValue(e, "photoURL"),
							parser.getValue(e, "schChiName"), parser.getValue(e, "schEngName"), parser.getValue(e, "schIntApiURL"),
							parser.getValue(e, "schIntWebURL"), parser.getValue(e, "schLogoURL"), parser.getValue(e, "token"), userToken,
							parser.getValue(e, "schURL"), schID, parser.getValue(e, "schToken"), parser.getValue(e, "tokenValidity"),
							parser.getValue(e, "pushService"), parser.getValue(e, "userID"),
							schCode, user, pwd });
				} else {

					// A positional INSERT, so the 22 values must match the User table's column
					// order, which the user readers index as 0 to 21.
					mDbRW.execSQL("INSERT INTO User VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] { schCode, user, pwd, userType,
							parser.getValue(e, "chiName"), parser.getValue(e, "engName"),  parser.getValue(e, "classNum"), parser.getValue(e, "class"),
							parser.getValue(e, "photoURL"),
							parser.getValue(e, "schChiName"), parser.getValue(e, "schEngName"), parser.getValue(e, "schIntApiURL"),
							parser.getValue(e, "schIntWebURL"), parser.getValue(e, "schLogoURL"), parser.getValue(e, "token"), userToken,
							parser.getValue(e, "schURL"), schID, parser.getValue(e, "schToken"), parser.getValue(e, "tokenValidity"),
							parser.getValue(e, "pushService"), parser.getValue(e, "userID") });
				}

				// update module
				NodeList moduleList = e.getElementsByTagName("moduleLicensed");
				if (moduleList != null && moduleList.getLength() > 0) {
					// Only the first moduleLicensed element is used.
					handleModule(parser, (Element) moduleList.item(0), userToken);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Makes one blocking attendance request per user in turn and replaces each user's entry in
	 * attendMap.
	 */
	public static void updateAttendMap(ArrayList<User> userList) {
		for (User u : userList) {
			attendMap.put(u.userToken, getUserAttend(u.schIntApiURL, u.token, u.schToken));
		}
	}

	/**
	 * Fetches one module's message page from module.apiURL, with offset and limit passed through.
	 * Each element child of appAPIdata is stored by tag: homework goes to Hw and any other tag is
	 * stored in Msg with the tag as its module name. Unlike fetchMessageList, no module filter is
	 * applied.
	 */
	public static void fetchModuleDataList(User user, Module module, int offset, int limit) {
		Utils.stopWatch();
		String para = String.format("token=%s&&flagUseViewer=1&module=%s&limitOffset=%s&limitCount=%s&userType=%s&schToken=%s", user.token, module.id, offset, limit, user.userType, user.schToken);
		String encodeParams = gernBase64Str(para);
		String xml_getmodulemessagelist = String.format("%s?s=%s", module.apiURL, encodeParams);
		Log.d("moduleMsgApi", xml_getmodulemessagelist);

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(xml_getmodulemessagelist, null), false);

		Utils.stopWatch();
		if (traverseError(parser, doc)) {
			// Error
			retryCount++;
			if(retryCount<3){
				if(user.tokenOverdue()){
					fetchLogin(user.schCode, user.login, user.pwd);
					user = DataManager.getLoginByUserToken(user.userToken);
					fetchModuleDataList(user, module, offset, limit);
				}else{
					fetchModuleDataList(user, module, offset, limit);
				}
			}
			return;
		}
		NodeList nl = doc.getElementsByTagName("appAPIdata");
		for (int i = 0; i < nl.getLength(); i++) {
			Node appAPIdata = nl.item(i);
			NodeList nl2 = appAPIdata.getChildNodes();
			for (int j = 0; j < nl2.getLength(); j++) {
				Node n = nl2.item(j);
				// Whitespace between elements comes back as #text nodes, which must be skipped
				// before the cast to Element.
				if ("#text".equals(n.getNodeName())) {
					continue;
				}
				Element e = (Element) n;
				if ("homework".equals(n.getNodeName())) {
					handleHomework(e, user);
				} else {
					handleMessage(e, user);
				}
			}
		}
	}

	/**
	 * Linear search by module id. id must not be null, since equals is called on it.
	 */
	public static boolean containModule(List<Module> list, String id) {
		for(Module m : list) {
			if (id.equals(m.id)) {
				return true;
			}
		}
		return false; 
	}
	
	/**
	 * fetch message list and store message into local table
	 */
	public static void fetchMessageList(User user, String module, int offset, int limit) {
		Utils.stopWatch();
		String encodeParams = null;
		if (module != null && module != "") {
			encodeParams = gernBase64Str(String.format("token=%s&&flagUseViewer=1&module=%s&limitOffset=%s&limitCount=%s&userType=%s&schToken=%s",
					user.token, module, offset, limit, user.userType, user.schToken));
		} else {
			encodeParams = gernBase64Str(String.format("token=%s&&flagUseViewer=1&module=&limitOffset=&limitCount=&userType=%s&schToken=%s",
					user.token, user.userType, user.schToken));
		}
		String xml_getmessagelist = String.format("%s%s?s=%s", user.schIntApiURL, Global.xml_getmessagelist, encodeParams);
		Log.d("fetch message list", xml_getmessagelist);

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(xml_getmessagelist, null), false);

		Utils.stopWatch();
		// The module list is read before parsing, so a user with no stored modules, as after
		// createDB, stores nothing from a successful reply.
		List<Module> moduleList = getModule(user.userToken);
		if (traverseError(parser, doc)) {
			// Error
			retryCount++;
			if(retryCount<3){
				if(user.tokenOverdue()){
					fetchLogin(user.schCode, user.login, user.pwd);
					user = DataManager.getLoginByUserToken(user.userToken);
					fetchMessageList(user, module, offset, limit);
				}else{
					fetchMessageList(user, module, offset, limit);
				}
			}
			return;
		}
		NodeList nl = doc.getElementsByTagName("appAPIdata");
		for (int i = 0; i < nl.getLength(); i++) {
			Node appAPIdata = nl.item(i);
			NodeList nl2 = appAPIdata.getChildNodes();
			for (int j = 0; j < nl2.getLength(); j++) {
				Node n = nl2.item(j);
				if ("#text".equals(n.getNodeName())) {
					continue;
				}
				Element e = (Element) n;
				if (!containModule(moduleList, e.getTagName())) {
					continue;
				}
				if ("homework".equals(n.getNodeName())) {
					handleHomework(e, user);
				} else {
					handleMessage(e, user);
				}
			}
		}
	}

	/**
	 * Returns one entry per school element, each an ArrayList of schCode, chiName and chiAddress
	 * in that order. The district and type go into the encoded query without escaping.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> fetchSchoolList(String district, String type) {

		ArrayList<Object> schoolList = new ArrayList<Object>();
		String encodeParams = gernBase64Str("district=" + district + "&schType=" + type + "&schCode=");
		String xml_getschoollist = Global.xml_getschoollist + "?s=" + encodeParams;

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(xml_getschoollist, null), false);
		NodeList nl = doc.getElementsByTagName("school");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			ArrayList<String> schoolObj = new ArrayList<String>();
			schoolObj.add(parser.getValue(e, "schCode"));
			schoolObj.add(parser.getValue(e, "chiName"));
			schoolObj.add(parser.getValue(e, "chiAddress"));
			schoolList.add(schoolObj);
		}

		return schoolList;
	}

	/**
	 * A null ad gives an empty HTML page. Otherwise the ad image, drawn at 360 by 48, is wrapped
	 * in a link to the ad URL.
	 */
	public static String formAdvContent(Adv adv) {
		String advContentFormat = "<html><head><meta name=\"viewport\" content=\"width=device-width,  initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0,  user-scalable=no\"><style><!-- body { padding:0px; margin: 0px; font-family: helvetica, Sans-Serif; background-color:transparent;} --> </style></head><body><a href=\"%s\"><img src=\"%s\" width=\"360\" height=\"48\" border=\"0\" /></a></body></html>";
		String advContent = "<html><body></body></html>";
		if (adv != null) {
			advContent = String.format(advContentFormat, adv.adURL, adv.adImg);
		}
		return advContent;
	}

	/**
	 * With no files, returns the content with the remark in red after a line break. MessageFormat
	 * prints a null remark as "null", so "Hi" with a null remark gives Hi<br><font
	 * color=red>null</font>. With files, the remark is left out and each file becomes a link to
	 * name;url around a three-cell table.
	 */
	public static String formHtmlContent(String msgFullContent, String[][] fileList, String remark) {
		if (fileList.length < 1) {
			return MessageFormat.format("{0}<br><font color=red>{1}</font>", msgFullContent, remark);
		} else {
			StringBuilder sb = new StringBuilder(msgFullContent);
			for (String[] item : fileList) {
				sb.append("<br />");
				sb.append("<a href=\"");
				sb.append((item[0] != null) ? item[0] : "");
				sb.append(";");
				sb.append((item[1] != null) ? item[1] : "");
				sb.append("\">");
				sb.append("<table cellpadding=\"0\" cellspacing=\"0\">");
				sb.append("<tr><td background=\"ah1.png\" width=\"33\" height=\"31\" ");
				sb.append("style=\"background-repeat: no-repeat; padding: 0px; margin:0px; border:0px;\">&nbsp;</td>");

				sb.append("<td background=\"ah2.png\" height=\"31\" style=\"padding: 0px; margin:0px; border:0px;\">&nbsp;&nbsp;");

				// shorten the attachment label, multibyte names may be longer
				if (!checkContainMultibyte(item[0])) {
					// A name without multibyte characters is cut to 10 chars, and one with them to
					// 20. For example, worksheet_week3.pdf (19 chars, all single-byte) shows as
					// worksheet_... while a 15-char Chinese name shows in full.
					if (item[0].length() > 10) {
						sb.append(item[0].substring(0, 10));
						sb.append("...");
					} else {
						sb.append(item[0]);
					}
				} else {
					if (item[0].length() > 20) {
						sb.append(item[0].substring(0, 20));
						sb.append("...");
					} else {
						sb.append(item[0]);
					}
				}

				sb.append("&nbsp;&nbsp;</td>");
				sb.append("<td background=\"ah3.png\" width=\"23\" height=\"31\" ");
				sb.append("style=\"background-repeat: no-repeat; padding: 0px; margin:0px; border:0px;\">&nbsp;</td>");
				sb.append("</tr></table></a>");
			}
			return sb.toString();
		}
	}

	/**
	 * encode using BASE64 method
	 * 
	 * @param text
	 * @return encoded text String
	 */
	public static String gernBase64Str(String text) {
		// Encodes the platform default bytes of text with the commons-codec Base64 encoder,
		// without line breaks. The output can hold +, / and = padding and is used in URLs without
		// further escaping. For example, "ab" becomes "YWI=". A null text returns null.
		return (text != null) ? new String(new Base64().encode(text.getBytes())) : null;
	}
	
	/**
	 * Picks one random ad row for the user and view. It returns null when the userToken is empty,
	 * when no row matches, or when the row's id column is 0. The LIMIT 0, 1 clause means offset 0,
	 * one row.
	 */
	public static Adv getAdvertisementByRandom(User user, String adView) {
		Adv ad = null;
		if (!"".equals(user.userToken)) {
			Cursor cursor = mDbRW.rawQuery("select * from " + TB_ADV + " where userToken=? and adView=? order by random() limit 0, 1", new String[] { user.userToken, adView });
			if (cursor != null) {
				if (cursor.moveToNext()) {
					if(cursor.getInt(0) != 0){
						ad = new Adv();
						ad.id = cursor.getInt(0);
						ad.adImg = cursor.getString(1);
						ad.adURL = cursor.getString(2);
						ad.userToken = cursor.getString(3);
						ad.adView = cursor.getString(4);
						
						Log.d("advHtml",
								DataManager.formAdvContent(ad));
					}
					else {
						ad = null;
					}
				}
			}
		}
		return ad;
	}

	/**
	 * get random advertisement for specific view
	 * 
	 * @param user
	 * @param adView
	 *            view name
	 * @return advertisement html content
	 */
	@Deprecated
	public static String getAdvertisement(User user, String adView) {

		// Stays null unless advConfigOpen allows the view and a row is found, and the caller then
		// gets DEF_AD.
		String ret = null;
		if(advConfigOpen(user, adView)){
			if (!"".equals(user.userToken)) {
				Cursor cursor = mDbRW.rawQuery("select * from " + TB_ADV + " where userToken=? and adView=? order by random() limit 0, 1", new String[] { user.userToken, adView });
				if (cursor != null) {
					if (cursor.moveToNext()) {
						Adv ad = new Adv();
						ad.adImg = cursor.getString(0);
						ad.adURL = cursor.getString(1);
						ad.userToken = cursor.getString(2);
						ad.adView = cursor.getString(3);
						Log.d("advHtml",
								DataManager.formAdvContent(ad));
						ret = DataManager.formAdvContent(ad);
					}
				}
			}
		}
		if (ret == null) {
			ret = DEF_AD;
		}
		return ret;
	}

	/**
	 * get all uncompleted homework
	 * 
	 * 
	 * @param user
	 * @return DAILY_HOMEWORK[][]:
	 *         [DATE][DATE_STR][TB_INT][ Message or Homework ] TB_INT : -1 -
	 *         no homework,0 - homework, 1 - message, 2 - calendar
	 */
	public static ArrayList<Object> getFutureHomework(User user, String startDate) {
		// Same as the class-filtered version with no class filter.
		return getFutureHomework(user, startDate, null);
	}

	/**
	 * get all uncompleted homework of specific class
	 * 
	 * @param user
	 * @param startDate start date
	 * @param className
	 * @return DAILY_HOMEWORK[][]:
	 *         [DATE][DATE_STR][TB_INT][ Message or Homework ] TB_INT : -1 -
	 *         no homework, 0 - homework, 1 - message, 2 - calendar
	 */
	public static ArrayList<Object> getFutureHomework(User user, String startDate, String className) {
		// Returns each Hw row of the user dated on or after startDate as [null, null, 0,
		// Homework], ordered by date, colour code and then mid descending.
		ArrayList<Object> ret = new ArrayList<Object>();
		
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(user.userToken));
		args.add(String.valueOf(startDate));
		// The class filter is skipped for null, empty, "all_group" or the localized "all" label,
		// so "3A" adds c = ? with 3A. getSubMessageList instead skips the literal "all", not
		// "all_group".
		boolean byClass = className != null && !className.equals("") && !className.equals("all_group") && !className.equals(Language.getString(R.string.all));
		if (byClass) {
			args.add(className);
		}
		String sql = new StringBuilder()
			.append("select * from " + TB_HW + " where userToken=? and date>=?")
			.append(byClass ? " and c = ?" : "")
			.append(" order by date, colorCode, mid desc;")
			.toString();
		
		Cursor cursor = mDbRW.rawQuery(sql, args.toArray(new String[args.size()]));
		
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					ArrayList<Object> objList = new ArrayList<Object>();
					Homework homework = new Homework();
					homework.mid = cursor.getString(0);
					homework.date = cursor.getString(1);
					homework.title = cursor.getString(2);
					homework.type = cursor.getString(3);
					homework.subject = cursor.getString(4);
					homework.source = cursor.getString(5);
					homework.colorCode = cursor.getInt(6);
					homework.fileURL = cursor.getString(7);
					homework.imgURL = cursor.getString(8);
					homework.status = cursor.getString(9);
					homework.userToken = cursor.getString(10);
					homework.fileName = cursor.getString(11);
					homework.c = cursor.getString(12);
					
					objList.add(null);
					objList.add(null);
					objList.add(0);
					objList.add(homework);
					
					ret.add(objList);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return ret;
	}

	/**
	 * get the current week and the seven weeks before it
	 * 
	 * @return [weekName,startDate,endDate]
	 */
	public static ArrayList<Object> getHWWeekList() {
		// Returns eight entries of [label, start Date, end Date]: the current week first, then the
		// seven weeks before it, newest first. Weeks start on the locale's first day of the week,
		// and the time of day is kept from now.
		ArrayList<Object> ret = new ArrayList<Object>();
		java.util.Calendar weekStartC = java.util.Calendar.getInstance();
		// Adding zero weeks leaves the calendar unchanged.
		weekStartC.add(java.util.Calendar.WEEK_OF_YEAR, 0);
		weekStartC.set(java.util.Calendar.DAY_OF_WEEK, weekStartC.getFirstDayOfWeek());
		java.util.Calendar weekEndC = (java.util.Calendar) weekStartC.clone();
		weekEndC.add(java.util.Calendar.DAY_OF_YEAR, 6);
		
		Date weekStart = weekStartC.getTime();
		Date weekEnd = weekEndC.getTime();
		
		String currentWeekName = Formatter.formatHWeekToString(weekStart, weekEnd);
		ArrayList<Object> wTmp = new ArrayList<Object>();
		wTmp.add(currentWeekName);
		wTmp.add(weekStart);
		wTmp.add(weekEnd);
		ret.add(wTmp);

		java.util.Calendar cTmp = (java.util.Calendar) weekStartC.clone();
		for (int i = 0; i < 7; i++) {
			// Starting from a week's first day, one day back gives the previous week's last day
			// and six more give its first day. For example, a week starting on day 14 yields day
			// 13 as the end and day 7 as the start, and cTmp stays on day 7 for the next pass.
			cTmp.add(java.util.Calendar.DAY_OF_YEAR, -1);
			weekEnd = cTmp.getTime();
			cTmp.add(java.util.Calendar.DAY_OF_YEAR, -6);
			weekStart = cTmp.getTime();

			String act = Formatter.formatHWeekToString(weekStart, weekEnd);
			wTmp = new ArrayList<Object>();
			wTmp.add(act);
			wTmp.add(weekStart);
			wTmp.add(weekEnd);
			ret.add(wTmp);
		}
		return ret;
	}

	/**
	 * get the newest homework date from local database
	 * 
	 * @param user
	 * @return
	 */
	public static Date getHomeworkLatestDate(User user) {
		// Returns the newest Hw date for the user, or null when there are no rows. max works on
		// the stored text, which follows time order only for zero-padded, year-first dates.
		Date ret = null;
		String sql = "select max(date) from " + TB_HW + " WHERE userToken=?;";
		
		Cursor cursor = mDbRW.rawQuery(sql, new String[] { String.valueOf(user.userToken) });
		
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					String newDateStr = cursor.getString(0);
					if (newDateStr != null) {
						ret = Formatter.formatDateWithString(newDateStr);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return ret;
	}

	/**
	 * get calendar list
	 * 
	 * @param user
	 * @param startDate
	 * @param endDate
	 * @return the Calendar rows of the user between the two dates, ordered by date
	 */
	public static ArrayList<Object> getCalendarList(User user, String startDate, String endDate) {
		// Returns Cal rows with date between the two bounds, both inclusive, ordered by date and
		// mid. The bounds are compared as text.
		ArrayList<Object> ret = new ArrayList<Object>();
		Cursor c = mDbRW.rawQuery("select * from " + TB_CAL + " where userToken=? and date>=? and date<=? order by date, mid", new String[] { user.userToken, startDate, endDate });
		try {
			while (c.moveToNext()) {
				Calendar cal = new Calendar();
				cal.mid = c.getInt(0);
				cal.date = c.getString(1);
				cal.title = c.getString(2);
				cal.content = c.getString(3);
				cal.html = c.getString(4);
				cal.eventType = c.getString(5);
				cal.userToken = c.getString(6);
				ret.add(cal);
			}
		} finally {
			c.close();
		}
		return ret;
	}

	/**
	 * get all homework and previous week homework and grouped to following
	 * array:<p>
	 * 
	 * [SECTION_TITLE][DATETIME_STR][FLAT_INT][HEADER_ROW][
	 * DATE][DATETIME_STR] [FLAT_INT][Homework][...] FLAT_INT : -1 - no
	 * homework, 0 - have data<p>
	 * <p>
	 * SECTION_TITLE and DATETIME_STR will only exist on header row in section<p>
	 * <p>
	 * 
	 * EXAMPLE:<p>
	 * <p>
	 * SECTION1 DATETIME1 0<p>
	 * SECTION1 DATETIME1 HEADER -1<p>
	 * SECTION1 DATETIME1 0<p>
	 * SECTION1 DATETIME1 0<p>
	 * SECTION2 DATETIME2 0<p>
	 * SECTION2 DATETIME2 HEADER -1<p>
	 * SECTION2 DATETIME2 0<p>
	 * <p>
	 * 
	 * @param user
	 * @param className
	 * @return
	 */
	public static ArrayList<Object> getHomeworkList(User user, String className) {
		// Builds three sections in the order previous, today and future. Each holds its rows as
		// [title, date text, 0, Homework], with the title and date text only on the first row, or
		// a single [title, date text, -1, null] row when it is empty.
		ArrayList<Object> retList = new ArrayList<Object>();
		Date currentDate = Formatter.formatDateTimeWithString(new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date()));
		// 86400000 ms is one day and 604800000 ms is seven. Taking midnight of day D, the future
		// range runs from D+1 to D+7.
		Date nextDate = new Date(currentDate.getTime() + 86400000);
		Date futureDate = new Date(currentDate.getTime() + 604800000);

		String currentDateStr = Formatter.formatUpdateToString(currentDate);
		String nextDateStr = Formatter.formatUpdateToString(nextDate);
		String futureDateStr = Formatter.formatUpdateToString(futureDate);

		String futureRangeStr = Formatter.formatFutureToString(nextDate, futureDate);

		String todayDateStr = Formatter.formatTodayToString(currentDate);

		// previous (not handed in) homework section
		boolean firstPrevious = true;
		// A null start date gives the query date < today, so previous means Ohw rows dated before
		// today.
		ArrayList<Object> osList = getSubMessageList(user, TB_OHW, null, currentDateStr, className);
		if (osList.size() > 0) {
			for (int lc = 0; lc < osList.size(); lc++) {
				ArrayList<Object> itemList = new ArrayList<Object>();
				Object obj = osList.get(lc);
				if (firstPrevious) {
					itemList.add(Language.getString(R.string.section_previous_hw));
					firstPrevious = false;
				} else {
					itemList.add("");
				}
				itemList.add("");
				itemList.add(0);
				itemList.add(obj);
				retList.add(itemList);
			}
		} else {
			ArrayList<Object> tb = new ArrayList<Object>();
			tb.add(Language.getString(R.string.section_previous_hw));
			tb.add("");
			tb.add(-1);
			tb.add(null);
			retList.add(tb);
		}

		boolean firstToday = true;
		// Start and end are both today, so this picks Hw rows whose date equals today's string.
		ArrayList<Object> hwList = getSubMessageList(user, TB_HW, currentDateStr, currentDateStr, className);
		if (hwList.size() > 0) {
			for (int lc = 0; lc < hwList.size(); lc++) {
				ArrayList<Object> itemList = new ArrayList<Object>();
				Object obj = hwList.get(lc);
				if (firstToday) {
					itemList.add(Language.getString(R.string.section_today_hw));
					itemList.add(todayDateStr);
					firstToday = false;
				} else {
					itemList.add("");
					itemList.add("");
				}
				itemList.add(0);
				itemList.add(obj);
				retList.add(itemList);
			}
		} else {
			ArrayList<Object> dd = new ArrayList<Object>();
			dd.add(Language.getString(R.string.section_today_hw));
			dd.add(todayDateStr);
			dd.add(-1);
			dd.add(null);
			retList.add(dd);
		}

		boolean firstFuture = true;
		// Future covers Hw rows from tomorrow through today plus seven days, both inclusive.
		hwList = getSubMessageList(user, TB_HW, nextDateStr, futureDateStr, className);
		if (hwList.size() > 0) {
			for (int lc = 0; lc < hwList.size(); lc++) {
				ArrayList<Object> itemList = new ArrayList<Object>();
				Object obj = hwList.get(lc);
				if (firstFuture) {
					itemList.add(Language.getString(R.string.section_future_hw));
					itemList.add(futureRangeStr);
					firstFuture = false;
				} else {
					itemList.add("");
					itemList.add("");
				}
				itemList.add(0);
				itemList.add(obj);
				retList.add(itemList);
			}
		} else {
			ArrayList<Object> dd = new ArrayList<Object>();
			dd.add(Language.getString(R.string.section_future_hw));
			dd.add(futureRangeStr);
			dd.add(-1);
			dd.add(null);
			retList.add(dd);
		}

		return retList;
	}
	
	/**
	 * Same list without a class filter.
	 */
	public static ArrayList<Object> getHomeworkList(User user) {
		return getHomeworkList(user, null);
	}

	/**
	 * Maps each logged-in user, in getLoginUsers order, to the user's modules without the first
	 * webcms entry.
	 */
	public static Map<User, List<Module>> getMenuData() {
		List<User> userList = getLoginUsers();
		Map<User, List<Module>> ret = new LinkedHashMap<User, List<Module>>();
		for (User u : userList) {
			List<Module> modules = getModule(u.userToken);
			for (Module m : modules) {
				if("webcms".equals(m.id)) {
					// Breaking right after remove ends the for-each loop before the iterator is
					// used again, which avoids a ConcurrentModificationException.
					modules.remove(m);
					break;
				}
			}
			ret.put(u, modules);
		}
		return ret;
	}
	/**
	 * get login data and save as array format [index][...]
	 * [TB_STRING/TB_INT][][...][...] FROM TABLE [STRING]:TABLE_NAME,TITLE [INT
	 * ]:SIZE [LOCAL_CLASS]:<STU|PAR> CLASS OBJECT [INT] MODULE UNREAD COUNT
	 * 
	 * @return Format:<br>
	 * 
	 * [CONST_STRING][][...][...]<br>
	 * [TB_STRING/TABLE_NAME][TB_STRING/TITLE][TB_INT/SIZE]
	 * [LOCAL_CLASS/<STU|PAR> CLASS OBJECT][TB_INT/MODULE UNREAD COUNT]<br>
	 * 
	 * This is result data format:
	 * 
	 * [["section"][STUDENT_CLASS1][1][moduleUnreadCount]]<br>
	 * [["homework"][STUDENT_CLASS1][-1]]<br>
	 * [["message"][STUDENT_CLASS1][-1]]<br>
	 * [["calendar"][STUDENT_CLASS1][-1]]<br>
	 * [["section"][STUDENT_CLASS1][1][moduleUnreadCount]]<br>
	 * [["homework"][STUDENT_CLASS1][1]]<br>
	 * [["message"][STUDENT_CLASS1][-1]]<br>
	 * 
	 * 
	 * 
	 */
	public static ArrayList<ArrayList<Object>> getLogin() {
		List<User> userList = getLoginUsers();
		ArrayList<ArrayList<Object>> ret = new ArrayList<ArrayList<Object>>();
		int latestUserPos;
		for (User u : userList) {
			latestUserPos = ret.size();
			List<Module> moduleList = getModule(u.userToken);
			ArrayList<Object> sectionList = new ArrayList<Object>();
			sectionList.add("section");
			sectionList.add(u);
			sectionList.add(0);
			ret.add(sectionList);
			
			int allUnread = 0;
			for(Module m : moduleList) {
				if (m.unread > 0) {
					// Negative counts such as -1 are left out of the total. webcms is counted here
					// because the skip comes after this step.
					allUnread += m.unread;
				}
				if("webcms".equals(m.id)) {
					continue;
				}
				ArrayList<Object> tb = new ArrayList<Object>();
				tb.add(m.id);
				tb.add(latestUserPos);
				tb.add(m);
				ret.add(tb);
			}
			// The total is known only after the loop. sectionList is already in ret, so setting
			// index 2 updates the row in place.
			sectionList.set(2, allUnread);
		}
		return ret;
	}

	public static List<Attend> getAttend() {
		// Returns the cached list itself. fetchAttend assigns a new list later, so a list obtained
		// earlier keeps its old entries.
		return userAttendCache;
	}

	public static List<Attend> getNoCardAttend() {

		return userNoCardAttendCache;
	}

	/**
	 * Here schIntApiURL is the full endpoint, with no Global path appended. Language 0 sends en
	 * and any other language sends zh. The cache is replaced even when the reply holds nothing, so
	 * a failed request empties it.
	 */
	public static void fetchNoCardAttend(String schIntApiURL, String token, String schToken) {
		XMLParser parser = new XMLParser();

		String path = MessageFormat.format("{0}?s={1}", schIntApiURL, gernBase64Str(MessageFormat.format("token={0}&schToken={1}&lang={2}", token, schToken, Language.getLang() == 0 ? "en" : "zh")));

		Log.d("no card attend", path);

		List<Attend> userAttend = new ArrayList<Attend>();

		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("appAPIdata");
			if (nl != null && nl.getLength() > 0) {
				Element item = (Element) nl.item(0);
				NodeList nl2 = item.getElementsByTagName("attendance");
				if (nl2 != null && nl2.getLength() > 0) {
					for (int i = 0; i < nl2.getLength(); i++) {
						Element node = (Element) nl2.item(i);
						Attend a = new Attend();
						a.session = parser.getValue(node, "session");
						a.status = parser.getValue(node, "status");
						a.remark = parser.getValue(node, "remark");
						userAttend.add(a);
					}
				}
			}
		}

		// The cache is assigned only after the list is complete, so readers never see it half
		// filled.
		userNoCardAttendCache = userAttend;

	}

	/**
	 * Same request and parsing as fetchNoCardAttend, plus each entry's inTime and outTime, stored
	 * in userAttendCache.
	 */
	public static void fetchAttend(String schIntApiURL, String token, String schToken) {
		XMLParser parser = new XMLParser();

		String path = MessageFormat.format("{0}?s={1}", schIntApiURL, gernBase64Str(MessageFormat.format("token={0}&schToken={1}&lang={2}", token, schToken, Language.getLang() == 0 ? "en" : "zh")));

		Log.d("attend", path);

		List<Attend> userAttend = new ArrayList<Attend>();

		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName("appAPIdata");
			if (nl != null && nl.getLength() > 0) {
				Element item = (Element) nl.item(0);
				NodeList nl2 = item.getElementsByTagName("attendance");
				if (nl2 != null && nl2.getLength() > 0) {
					for (int i = 0; i < nl2.getLength(); i++) {
						Element node = (Element) nl2.item(i);
						Attend a = new Attend();
						a.session = parser.getValue(node, "session");
						a.status = parser.getValue(node, "status");
						a.remark = parser.getValue(node, "remark");
						a.inTime = parser.getValue(node, "inTime");
						a.outTime = parser.getValue(node, "outTime");
						userAttend.add(a);
					}
				}
			}
		}

		userAttendCache = userAttend;

	}

	/**
	 * Returns one row per student as [name with class, first session text, first boolNormal, last
	 * session text, last boolNormal]. For example, title AM, enterTime 08:01 and status Late with
	 * no remark give "AM:08:01[Late]". With a single timeSection, both halves come from the same
	 * element.
	 */
	public static List<String[]> getUserAttend(String schIntApiURL, String token, String schToken) {
		XMLParser parser = new XMLParser();

		String path = MessageFormat.format("{0}{1}?s={2}", schIntApiURL, Global.xml_getstudentattend, gernBase64Str(MessageFormat.format("token={0}&lang={1}", token, Language.getLang() == 0 ? "en" : "zh")));

		List<String[]> userAttend = new ArrayList<String[]>();

		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);
		if (doc == null)
			return userAttend;
		NodeList nl = doc.getElementsByTagName("appAPIdata");
		if (nl == null || nl.getLength() < 1) {
			return userAttend;
		}

		Element item = (Element) nl.item(0);
		NodeList nl2 = item.getElementsByTagName("student");
		if (nl2 == null || nl2.getLength() < 1) {
			return userAttend;
		}
		for (int i = 0; i < nl2.getLength(); i++) {
			Element node = (Element) nl2.item(i);
			String username = parser.getValue(node, "studentName");
			String userClassName = parser.getValue(node, "className");
			// Joins name and class in brackets, so Student and 3A give "(Student 3A)".
			String name = MessageFormat.format("({0} {1})", username, userClassName);
			NodeList timeSessionNL = node.getElementsByTagName("timeSection");
			boolean noFetch = false;
			if (timeSessionNL == null || timeSessionNL.getLength() < 1) {
				noFetch = true;
			}

			// first time section is shown as morning, last one as afternoon
			String am_time = parser.getValue((Element) timeSessionNL.item(0), "enterTime");
			String am_status = parser.getValue((Element) timeSessionNL.item(0), "attendStatus");
			String am_remark = parser.getValue((Element) timeSessionNL.item(0), "remark");
			String am_boolNormal = parser.getValue((Element) timeSessionNL.item(0), "boolNormal");

			int leng = timeSessionNL.getLength() - 1;
			String pm_time = parser.getValue((Element) timeSessionNL.item(leng), "enterTime");
			String pm_status = parser.getValue((Element) timeSessionNL.item(leng), "attendStatus");
			String pm_remark = parser.getValue((Element) timeSessionNL.item(leng), "remark");
			String pm_boolNormal = parser.getValue((Element) timeSessionNL.item(leng), "boolNormal");

			String am = "";
			String pm = "";

			// With no timeSection elements, the two texts stay empty.
			if (!noFetch) {
				am = MessageFormat.format("{0}:{1}{2}{3}",  parser.getValue((Element) timeSessionNL.item(0), "title"), 
						(am_time == null || "".equals(am_time)) ? "" : am_time,
						(am_status == null || "".equals(am_status)) ? "" : "[" + am_status + "]",
						(am_remark == null || "".equals(am_remark)) ? "" : "[" + am_remark + "]"
						);

				pm = MessageFormat.format("{0}:{1}{2}{3}",  parser.getValue((Element) timeSessionNL.item(leng), "title"), 
						(pm_time == null || "".equals(pm_time)) ? "" : pm_time,
						(pm_status == null || "".equals(pm_status)) ? "" : "[" + pm_status + "]",
						(pm_remark == null || "".equals(pm_remark)) ? "" : "[" + pm_remark + "]"
						);
			}
			String[] data = new String[] { name, am, am_boolNormal, pm, pm_boolNormal };
			userAttend.add(data);
		}

		return userAttend;

	}

	/**
	 * get user information from local sqlite database
	 * 
	 * @return
	 */
	public static ArrayList<User> getLogin(String schCode, String user, String pwd) {
		// Returns every stored row that matches school code, login and password, using the same 0
		// to 21 column mapping as the other user readers.
		ArrayList<User> values = new ArrayList<User>();
		String sql = "select * from User where schCode=? and login=? and pwd=?;";
		Cursor c = mDbRW.rawQuery(sql, new String[] { String.valueOf(schCode), String.valueOf(user), String.valueOf(pwd) });
		try {

			if (c.getCount() != 0) {
			}

			while (c.moveToNext()) {
				User u = new User();
				u.schCode = c.getString(0);
				u.login = c.getString(1);
				u.pwd = c.getString(2);
				
				u.userType = c.getString(3);
				u.chiName = c.getString(4);
				u.engName = c.getString(5);
				u.classNum = c.getString(6);

				u.lClass = c.getString(7);
				u.photoURL = c.getString(8);

				u.schChiName = c.getString(9);
				u.schEngName = c.getString(10);
				u.schIntApiURL = c.getString(11);
				u.schIntWebURL = c.getString(12);
				u.schLogoURL = c.getString(13);

				u.token = c.getString(14);
				u.userToken = c.getString(15);
				u.schURL = c.getString(16);
				u.schID = c.getString(17);
				u.schToken = c.getString(18);
				
				u.tokenValidity = c.getLong(19);
				u.pushService = c.getString(20);
				
				u.userID = c.getInt(21);

				values.add(u);
			}
		} finally {
	    	if(c != null) {
	    		c.close();
	    	}
		}
		return values;
	}

	/**
	 * get class information (open to Teacher login)
	 * 
	 * @return
	 */
	public static Map<String, String> getTeacherClass(User user) {
		// Returns a label-to-id map that starts with the localized "all" label mapped to "all",
		// followed by classes and then homework groups. Language 0 uses English class names. A
		// repeated label overwrites the earlier id but keeps its first position, as LinkedHashMap
		// does on re-insertion.
		XMLParser parser = new XMLParser();

		String path = MessageFormat.format("{0}{1}?s={2}", user.schIntApiURL, Global.xml_gethomeworkclasslist, gernBase64Str(MessageFormat.format("token={0}&module=homework&userType={1}&schToken={2}", user.token, user.userType, user.schToken)));

		Log.d("get teacher class", path);
		
		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put(Language.getString(R.string.all), "all");

		if (doc == null)
			return values;

		NodeList nl = doc.getElementsByTagName("classList");
		NodeList nlc = ((Element) nl.item(0)).getElementsByTagName("classInfo");
		NodeList nlg = ((Element) nl.item(0)).getElementsByTagName("homeworkGroupInfo");
		String nameField = "classEngName";
		if(Language.getLang() != 0) {
			nameField = "classChiName";
		}
		
		for (int i = 0; i < nlc.getLength(); i++) {
			values.put( parser.getValue((Element) nlc.item(i), nameField), MessageFormat.format("{0}", parser.getValue((Element) nlc.item(i), "classID")));
		}
		for (int i = 0; i < nlg.getLength(); i++) {
			values.put(parser.getValue((Element) nlg.item(i), "groupName"), MessageFormat.format("{0}", parser.getValue((Element) nlg.item(i), "groupID")));
		}
		return values;
	}

	/**
	 * get login user by userID and schID
	 * @param userID
	 * @param schID
	 * @return
	 */
	public static User getLoginByUserID(int userID, String schID) {
		// Returns the first user with this userID and schID, or null. userID is an int, so joining
		// it into the SQL adds only digits.
		User u = null;
		ArrayList<User> values = new ArrayList<User>();
		String sql = "select * from " + TB_USER + " where userID=" + userID + " and schID = ?;";
		Cursor c = mDbRW.rawQuery(sql, new String[] { String.valueOf(schID) });
		if (c != null) {
			try {
				while (c.moveToNext()) {
					u = new User();
					u.schCode = c.getString(0);
					u.login = c.getString(1);
					u.pwd = c.getString(2);
					u.userType = c.getString(3);
					u.chiName = c.getString(4);
					u.engName = c.getString(5);
					u.classNum = c.getString(6);
					u.lClass = c.getString(7);
					u.photoURL = c.getString(8);

					u.schChiName = c.getString(9);
					u.schEngName = c.getString(10);
					u.schIntApiURL = c.getString(11);
					u.schIntWebURL = c.getString(12);
					u.schLogoURL = c.getString(13);

					u.token = c.getString(14);
					u.userToken = c.getString(15);
					u.schURL = c.getString(16);
					u.schID = c.getString(17);
					u.schToken = c.getString(18);
					
					u.tokenValidity = c.getLong(19);
					u.pushService = c.getString(20);
					
					u.userID = c.getInt(21);
					values.add(u);
				}
			} finally {
		    	if(c != null) {
		    		c.close();
		    	}
			}
		}
		// u ends the loop holding the last row read, so the first row is taken from values
		// instead.
		if(values.size() > 0) {
			u = values.get(0);
		}
		return u;
	}
	
	/**
	 * get single user login data by userToken
	 * 
	 * @param userToken
	 */
	public static User getLoginByUserToken(String userToken) {
		// Returns the first user with this userToken, or null. The retry paths in the fetch
		// methods use it to reload the user after fetchLogin has stored a new token.
		User u = null;
		ArrayList<User> values = new ArrayList<User>();
		String sql = "select * from " + TB_USER + " where userToken=?;";
		Cursor c = mDbRW.rawQuery(sql, new String[] { String.valueOf(userToken) });
		if (c != null) {
			try {
				while (c.moveToNext()) {
					u = new User();
					u.schCode = c.getString(0);
					u.login = c.getString(1);
					u.pwd = c.getString(2);
					u.userType = c.getString(3);
					u.chiName = c.getString(4);
					u.engName = c.getString(5);
					u.classNum = c.getString(6);
					u.lClass = c.getString(7);
					u.photoURL = c.getString(8);

					u.schChiName = c.getString(9);
					u.schEngName = c.getString(10);
					u.schIntApiURL = c.getString(11);
					u.schIntWebURL = c.getString(12);
					u.schLogoURL = c.getString(13);

					u.token = c.getString(14);
					u.userToken = c.getString(15);
					u.schURL = c.getString(16);
					u.schID = c.getString(17);
					u.schToken = c.getString(18);
					
					u.tokenValidity = c.getLong(19);
					u.pushService = c.getString(20);
					
					u.userID = c.getInt(21);
					values.add(u);
				}
			} finally {
		    	if(c != null) {
		    		c.close();
		    	}
			}
		}
		if(values.size() > 0) {
			u = values.get(0);
		}
		return u;
	}
	
	/**
	 * get user login data into ArrayList<User>
	 * 
	 * [User][User]....
	 * 
	 * @return all logged in users, empty if there is none
	 */
	public static ArrayList<User> getLoginUsers() {
		// Returns every stored user. Without an ORDER BY, the order is whatever SQLite scans, and
		// both getLogin() and getMenuData list users in this order.
		ArrayList<User> values = new ArrayList<User>();
		String sql = "select * from User;";
		Cursor c = mDbRW.rawQuery(sql, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					User u = new User();
					u.schCode = c.getString(0);
					u.login = c.getString(1);
					u.pwd = c.getString(2);
					u.userType = c.getString(3);
					u.chiName = c.getString(4);
					u.engName = c.getString(5);
					u.classNum = c.getString(6);
					u.lClass = c.getString(7);
					u.photoURL = c.getString(8);

					u.schChiName = c.getString(9);
					u.schEngName = c.getString(10);
					u.schIntApiURL = c.getString(11);
					u.schIntWebURL = c.getString(12);
					u.schLogoURL = c.getString(13);

					u.token = c.getString(14);
					u.userToken = c.getString(15);
					u.schURL = c.getString(16);
					u.schID = c.getString(17);
					u.schToken = c.getString(18);
					
					u.tokenValidity = c.getLong(19);
					u.pushService = c.getString(20);
					u.userID = c.getInt(21);
					
					values.add(u);
				}
			} finally {
		    	if(c != null) {
		    		c.close();
		    	}
			}
		}

		return values;
	}

	/**
	 * 
	 * @param mid  the new messgage ID
	 * @return
	 */
	public static boolean isMultiLayReply(int mid) {
		// True when any reply row for the message has a parent, meaning sub-replies are stored.
		// Rows of every user are counted.
		Cursor c = mDbRW.rawQuery("select count(1) as num from PnRe where mid = ? and pid > 0", new String[] {Integer.toString(mid)});
		try {
			if(c.moveToNext()) {
				if(c.getInt(0) > 0) {
					return true;
				}
			}
		} finally {
			c.close();
		}
		return false;
	}
	
	/**
	 * check if a reply of the message has sub replies
	 * 
	 * @param mid
	 * @param id parent reply id
	 * @return
	 */
	public static boolean isMultiLayReply(int mid, int id) {
		// True when the message has reply rows whose parent is the given local reply _id, that is,
		// the option has sub-options. Rows of every user are counted.
		Cursor c = mDbRW.rawQuery("select count(1) as num from PnRe where mid = ? and pid = ?", new String[] {Integer.toString(mid), Integer.toString(id)});
		try {
			if(c.moveToNext()) {
				if(c.getInt(0) > 0) {
					return true;
				}
			}
		} finally {
			c.close();
		}
		return false;
	}
	
	/**
	 * Returns the user's reply options for a message under one parent, with pid 0 giving the
	 * top-level options. Index 8 holds userToken and is skipped, matching the column order used by
	 * insertReply after _id.
	 */
	public static ArrayList<Reply> getReplyListByMid(int mid, int pid, User user) {
		ArrayList<Reply> ret = new ArrayList<Reply>();
		Cursor c = mDbRW.rawQuery("select * from PnRe where mid = ? and pid = ? and userToken = ?", new String[]{
				Integer.toString(mid), Integer.toString(pid), user.userToken});
		if(c != null) {
			try {
				while(c.moveToNext()) {
					Reply rd = new Reply();
					
					rd._id = c.getInt(0);
					rd.rid = c.getInt(1);
					rd.mid = c.getInt(2);
					rd.pid = c.getInt(3);

					rd.title = c.getString(4);
					rd.reply = c.getString(5);
					rd.status = c.getInt(6);
					rd.type = c.getInt(7);
					rd.reTitle = c.getString(9);

					ret.add(rd);
				}
			} finally {
				c.close();
			}
		}
		return ret;
	}
	
	/**
	 * get single message object by ID in table
	 * 
	 * @param user
	 * @param column module name, "homework" reads the homework table
	 * @param mid
	 * @return Message object or NULL if not found
	 */
	public static Message getMessageByMid(User user, String column, String mid) {
		// Reads one row from Hw when column is "homework", and from Msg otherwise. parseInt throws
		// NumberFormatException for a non-numeric mid, so only digits reach the SQL text. Returns
		// null when no row matches.
		Message ret = null;
		String mTbName = "Msg";
		
		if("homework".equals(column)) {
			mTbName = TB_HW;
		} else {
			mTbName = "Msg";
		}
		
		String sql = "select * from " + mTbName + " where userToken=? and mid='" + Integer.parseInt(mid) + "';";
		Cursor cursor = mDbRW.rawQuery(sql, new String[] { String.valueOf(user.userToken) });
		if (cursor != null) {
			try {
				if(cursor.getCount() != 0) {
					if(cursor.moveToNext()) {
						Message message = new Message();
						message.mid = cursor.getInt(0);
						message.date = cursor.getString(1);
						message.title = cursor.getString(2);
						message.content = cursor.getString(3);
						message.html = cursor.getString(4);
						message.status = cursor.getString(5);
						message.userToken = cursor.getString(6);
						message.module = cursor.getString(7);
						message.replyStatus = cursor.getString(8);
						message.icon = cursor.getString(9);
						message.sign = cursor.getString(10);
						
						ret = message;
					}
				}
			} finally {
		    	if(cursor != null) {
		    		cursor.close();
		    	}
			}
		}

		return ret;
	}
	
	/**
	 * get message list by selected class and module from local database
	 * 
	 * @param user
	 * @param module
	 * @param className
	 * @return DAILY_MESSAGE[][]: [DATE][DATE_STR][TB_INT][ Message ] TB_INT :
	 *         0 - homework, 1 - message, 2 - calendar
	 */
	public static ArrayList<Object> getMessageList(User user, String module,
			String className) {
		// With no module, the list shows both Msg and Hw. With "homework" it shows Hw only, and
		// with any other module Msg only, filtered by that module.
		ArrayList<Object> list = new ArrayList<Object>();
		ArrayList<String> tbList = new ArrayList<String>();

		if (module != null && !module.equals("")) { 
		  if ("homework".equals(module)) {
				tbList.add(TB_HW);
			} else {
				tbList.add("Msg");
			}
		} else {
			tbList.add("Msg");
			tbList.add(TB_HW);
		}

		Date now = new Date();
		Date currentDate = Formatter
				.formatDateTimeWithString(new SimpleDateFormat(
						"yyyy-MM-dd 00:00:00").format(now));
		Date nextDate = new Date(currentDate.getTime() + 86400000);
		Date futureDate = new Date(currentDate.getTime() + 604800000);

		String currentDateStr = Formatter.formatUpdateToString(currentDate);
		String nextDateStr = Formatter.formatUpdateToString(nextDate);
		String futureDateStr = Formatter.formatUpdateToString(futureDate);
		
		// ------ attend begin -------
		Module am = getModuleByID(user.userToken, "samsSmart");
		// Card attendance rows are added only with no module filter, an enabled samsSmart module,
		// a non-empty cache and a parent or student user. Each entry becomes ["", "", 7, Attend]
		// ahead of the dated sections.
		if ((module == null || module.equals("")) && am != null && userAttendCache != null
				&& userAttendCache.size() > 0
				&& ("parent".equals(user.userType) || "student".equals(user.userType))) {
			for (int lc = 0; lc < userAttendCache.size(); lc++) {
				ArrayList<Object> todayList = new ArrayList<Object>();
				Attend a = userAttendCache.get(lc);
				todayList.add("");
				todayList.add("");
				todayList.add(7);
				todayList.add(a);
				list.add(todayList);
			}
		}

		Module namd = getModuleByID(user.userToken, "mobileAttendance");
		// The same rule for the mobileAttendance module, with entries marked 8.
		if ((module == null || module.equals("")) && namd != null && userNoCardAttendCache != null
				&& userNoCardAttendCache.size() > 0
				&& ("parent".equals(user.userType) || "student".equals(user.userType))) {
			for (int lc = 0; lc < userNoCardAttendCache.size(); lc++) {
				ArrayList<Object> todayList = new ArrayList<Object>();
				Attend a = userNoCardAttendCache.get(lc);
				todayList.add("");
				todayList.add("");
				todayList.add(8);
				todayList.add(a);
				list.add(todayList);
			}
		}
		// ------ attend end ---------

		String subName = Language.getString(R.string.section_today);
		String subDateString = Formatter.formatTodayToString(currentDate);
		boolean insertOfTime = true;
		// The third value is the table's index in tbList, so with no module Msg rows carry 0 and
		// Hw rows 1. The today range runs from today to tomorrow inclusive, and the title goes
		// only on the first row across both tables.
		for (int i = 0; i < tbList.size(); i++) {
			ArrayList<Object> rList = getSubMessageList(user, tbList.get(i),
					module, currentDateStr, nextDateStr, className);
			if (rList.size() > 0) {
				for (int lc = 0; lc < rList.size(); lc++) {
					ArrayList<Object> todayList = new ArrayList<Object>();
					Object obj = rList.get(lc);
					if (insertOfTime) {
						todayList.add(subName);
						todayList.add(subDateString);
						insertOfTime = false;
					} else {
						todayList.add("");
						todayList.add("");
					}
					todayList.add(i);
					todayList.add(obj);
					list.add(todayList);
				}
			}
		}

		// insertOfTime is still true only when no table gave a row, so a single [title, date, -1,
		// null] placeholder marks the empty section.
		if (insertOfTime) {
			ArrayList<Object> dd = new ArrayList<Object>();
			dd.add(subName);
			dd.add(subDateString);
			dd.add(-1);
			dd.add(null);

			list.add(dd);
		}

		insertOfTime = true;
		for (int i = 0; i < tbList.size(); i++) {
			ArrayList<Object> rList = getSubMessageList(user, tbList.get(i),
					module, null, currentDateStr, className);
			// Set inside the loop. Because tbList always holds at least one table, the placeholder
			// below gets the previous-section title.
			subName = Language.getString(R.string.section_previous);
			if (rList.size() > 0) {
				for (int lc = 0; lc < rList.size(); lc++) {
					ArrayList<Object> todayList = new ArrayList<Object>();
					Object obj = rList.get(lc);
					if (insertOfTime) {
						todayList.add(subName);
						todayList.add("");
						insertOfTime = false;
					} else {
						todayList.add("");
						todayList.add("");
					}
					todayList.add(i);
					todayList.add(obj);
					list.add(todayList);
				}
			}
		}

		if (insertOfTime) {
			ArrayList<Object> dd = new ArrayList<Object>();
			dd.add(subName);
			dd.add("");
			dd.add(-1);
			dd.add(null);
			list.add(dd);
		}
		return list;
	}

	public static ArrayList<Object> getMessageList(User user, String module) {
		return getMessageList(user, module, null);
	}

	/**
	 * Same list with no class filter.
	 */
	public static ArrayList<Object> getPrevHomeworkList(User user,
			String fromDate, String toDate) {
		return getPrevHomeworkList(user, fromDate, toDate, null);
	}

	public static ArrayList<Object> getPrevHomeworkList(User user,
			String fromDate, String toDate, String className) {
		// Returns one section of Hw rows dated from fromDate to toDate inclusive, with the title
		// only on the first row, or a [title, "", -1, null] placeholder when there are none.
		ArrayList<Object> list = new ArrayList<Object>();

		String sectionTitle;

		// Language 0 puts the label before the date range and any other language puts it after.
		if (Language.getLang() == 0) {
			sectionTitle = Formatter.formatHWeekToString(
					Formatter.formatDateWithString(fromDate),
					Formatter.formatDateWithString(toDate));
			sectionTitle = Language.getString(R.string.section_previous_week_hw)
					+ " " + sectionTitle;
		} else {
			sectionTitle = Formatter.formatHWeekToString(
					Formatter.formatDateWithString(fromDate),
					Formatter.formatDateWithString(toDate));
			sectionTitle = sectionTitle + " "
					+ Language.getString(R.string.section_previous_week_hw);
		}
		boolean firstRow = true;

		ArrayList<Object> rList = getSubMessageList(user, TB_HW, fromDate,
				toDate, className);
		if (rList.size() > 0) {
			for (int lc = 0; lc < rList.size(); lc++) {
				ArrayList<Object> todayList = new ArrayList<Object>();
				Object obj = rList.get(lc);
				if (firstRow) {
					todayList.add(sectionTitle);
					firstRow = false;
				} else {
					todayList.add("");
				}
				todayList.add("");
				todayList.add(0);
				todayList.add(obj);
				list.add(todayList);
			}
		} else {
			ArrayList<Object> dd = new ArrayList<Object>();
			dd.add(sectionTitle);
			dd.add("");
			dd.add(-1);
			dd.add(null);
			list.add(dd);
		}

		return list;
	}

	/**
	 * Returns rows dated before today as [null, null, 0, object], from Hw for "homework", Cal for
	 * "calender" and Msg otherwise. The module filter applies only to Msg.
	 */
	public static ArrayList<Object> getPreviousMessageList(User user,
			String module) {
		String mTbName = "Msg";
		if ("homework".equals(module)) {
			mTbName = TB_HW;
		} else if ("calender".equals(module)) {
			mTbName = TB_CAL;
		} else {
			mTbName = "Msg";
		}
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		int y = Integer.parseInt(sdf.format(now));
		SimpleDateFormat sdfm = new SimpleDateFormat("MM");
		int m = Integer.parseInt(sdfm.format(now));
		SimpleDateFormat sdfd = new SimpleDateFormat("dd");
		int d = Integer.parseInt(sdfd.format(now));
		// Today's midnight is rebuilt from unpadded numbers, so month 3 and day 5 give Y-3-5
		// 00:00:00 before Formatter parses it.
		now = Formatter.formatDateTimeWithString(y + "-" + m + "-" + d
				+ " 00:00:00");

		String nowDateStr = Formatter.formatUpdateToString(now);

		ArrayList<Object> sub = new ArrayList<Object>();
		ArrayList<Object> rList = getSubMessageList(user, mTbName, module,
				null, nowDateStr, null);
		if (rList.size() > 0) {
			for (int lc2 = 0; lc2 < rList.size(); lc2++) {
				ArrayList<Object> dList = new ArrayList<Object>();
				Object obj = rList.get(lc2);
				dList.add(null);
				dList.add(null);
				dList.add(0);
				dList.add(obj);
				sub.add(dList);
			}
		}

		return sub;
	}

	/**
	 * get Message list by range of date, or all before endDate when startDate
	 * is empty. Messages are ordered by date and mid
	 * 
	 * @param user
	 * @param tbName
	 *            DATABASE TABLE NAME ("Msg", {@link #TB_HW}, {@link #TB_OHW}, {@link #TB_CAL})
	 * @param moduleName optional filter on module name; only the Msg table has one
	 * @param startDate optional
	 * @param endDate
	 * @param className
	 * @return
	 */
	public static ArrayList<Object> getSubMessageList(User user, String tbName, String moduleName,
			String startDate, String endDate, String className) {
		ArrayList<Object> list = new ArrayList<Object>();
		String sql;
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(user.userToken));
		if(tbName.equals(TB_CAL)) {
			sql = "select * from " + tbName + " where userToken=? and (startDate>=? and endDate<=?)";
			args.add(String.valueOf(startDate));
			args.add(String.valueOf(endDate));
		} else if (startDate == null || startDate.equals("")) {
			sql = "select * from " + tbName + " where userToken=? and date<?";
			args.add(String.valueOf(endDate));
		} else {
			sql = "select * from " + tbName + " where userToken=? and (date>=? and date<=?)";
			args.add(String.valueOf(startDate));
			args.add(String.valueOf(endDate));
		}
		// The class filter is skipped for "", "all" or the localized "all" label. The stored c
		// column holds the class name in the language active when handleHomework ran, so it must
		// match the name passed here.
		if ((tbName.equals(TB_HW) || tbName.equals(TB_OHW)) && className != null && !className.equals("") && !className.equals("all") && !className.equals(Language.getString(R.string.all))) {
			sql += " and c = ?";
			args.add(className);
		}
		
		if(moduleName != null && !"".equals(moduleName) && tbName.equals("Msg")) {
			sql+= " and module = ?";
			args.add(moduleName);
		}

		if(tbName.equals(TB_CAL)) {
			sql += " order by endDate, mid desc;";
		} else if (tbName.equals(TB_HW) || tbName.equals(TB_OHW)) {
			sql += " order by date, colorCode, mid desc;";
		} else {
			// Msg rows come newest first. mid is descending when startDate is non-null, which
			// includes an empty string, and ascending when it is null.
			if (startDate != null) {
				sql += " order by date desc, mid desc, title desc;";
			} else {
				sql += " order by date desc, mid, title desc;";
			}
		}
		Cursor c = mDbRW.rawQuery(sql, args.toArray(new String[args.size()]));
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (tbName.equals(TB_HW) || tbName.equals(TB_OHW)) {
						Homework homework = new Homework();
						homework.mid = c.getString(0);
						homework.date = c.getString(1);
						homework.title = c.getString(2);
						homework.type = c.getString(3);
						homework.subject = c.getString(4);
						homework.source = c.getString(5);
						homework.colorCode = c.getInt(6);
						homework.fileURL = c.getString(7);
						homework.imgURL = c.getString(8);
						homework.status = c.getString(9);
						homework.userToken = c.getString(10);
						homework.fileName = c.getString(11);
						homework.c = c.getString(12);
	
						list.add(homework);
					} else if (tbName.equals(TB_CAL)) {
						Calendar cal = new Calendar();
						cal.mid = c.getInt(0);
						cal.date = c.getString(1);
						
						list.add(cal);
					} else {
						Message message = new Message();
						message.mid = c.getInt(0);
						message.date = c.getString(1);
						message.title = c.getString(2);
						message.content = c.getString(3);
						message.html = c.getString(4);
						message.status = c.getString(5);
						message.userToken = c.getString(6);
						message.module = c.getString(7);
						message.replyStatus = c.getString(8);
						message.icon = c.getString(9);
						message.sign = c.getString(10);
						
						list.add(message);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return list;
	}
	
	/**
	 * Same query building and row mapping as the overload above, but without any module filter. A
	 * change to either copy has to be made in both.
	 */
	public static ArrayList<Object> getSubMessageList(User user, String tbName, String startDate,
			String endDate, String className) {
		ArrayList<Object> list = new ArrayList<Object>();
		String sql;
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(user.userToken));
		if(tbName.equals(TB_CAL)) {
			sql = "select * from " + tbName + " where userToken=? and (startDate>=? and endDate<=?)";
			args.add(String.valueOf(startDate));
			args.add(String.valueOf(endDate));
		} else if (startDate == null || startDate.equals("")) {
			sql = "select * from " + tbName + " where userToken=? and date<?";
			args.add(String.valueOf(endDate));
		} else {
			sql = "select * from " + tbName + " where userToken=? and (date>=? and date<=?)";
			args.add(String.valueOf(startDate));
			args.add(String.valueOf(endDate));
		}
		if ((tbName.equals(TB_HW) || tbName.equals(TB_OHW)) && className != null && !className.equals("") && !className.equals("all") && !className.equals(Language.getString(R.string.all))) {
			sql += " and c = ?";
			args.add(className);
		}

		if(tbName.equals(TB_CAL)) {
			sql += " order by endDate, mid desc;";
		} else if (tbName.equals(TB_HW) || tbName.equals(TB_OHW)) {
			sql += " order by date, colorCode, mid desc;";
		} else {
			if (startDate != null) {
				sql += " order by date desc, mid desc, title desc;";
			} else {
				sql += " order by date desc, mid, title desc;";
			}
		}
		Cursor c = mDbRW.rawQuery(sql, args.toArray(new String[args.size()]));
		if (c != null) {
			try {
				while (c.moveToNext()) {
					if (tbName.equals(TB_HW) || tbName.equals(TB_OHW)) {
						Homework homework = new Homework();
						homework.mid = c.getString(0);
						homework.date = c.getString(1);
						homework.title = c.getString(2);
						homework.type = c.getString(3);
						homework.subject = c.getString(4);
						homework.source = c.getString(5);
						homework.colorCode = c.getInt(6);
						homework.fileURL = c.getString(7);
						homework.imgURL = c.getString(8);
						homework.status = c.getString(9);
						homework.userToken = c.getString(10);
						homework.fileName = c.getString(11);
						homework.c = c.getString(12);
						
						list.add(homework);
					} else if (tbName.equals(TB_CAL)) {
						Calendar cal = new Calendar();
						cal.mid = c.getInt(0);
						cal.date = c.getString(1);
						
						list.add(cal);
					} else {
						Message message = new Message();
						message.mid = c.getInt(0);
						message.date = c.getString(1);
						message.title = c.getString(2);
						message.content = c.getString(3);
						message.html = c.getString(4);
						message.status = c.getString(5);
						message.userToken = c.getString(6);
						message.module = c.getString(7);
						message.replyStatus = c.getString(8);
						message.icon = c.getString(9);
						message.sign = c.getString(10);
						
						list.add(message);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		
		return list;
	}

	/**
	 * Same as the five-argument version with no class filter.
	 */
	public static ArrayList<Object> getSubMessageList(User user, String tbName, String startDate,
			String endDate) {
		return getSubMessageList(user, tbName, startDate, endDate, null);
	}

	/**
	 * handle homework from API 'getmessagelist' log and add data to local
	 * database
	 * 
	 * @param e
	 * @param user
	 */
	public static void handleHomework(Element e, User user) {
		XMLParser parser = new XMLParser();
		NodeList messageNode = e.getElementsByTagName("message");

		for (int i = 0; i < messageNode.getLength(); i++) {
			Element me = (Element) messageNode.item(i);
			String mid = parser.getValue(me, "id");
			String subject = parser.getValue(me, "subject");
			String colorCode = parser.getValue(me, "colorCode");

			String title = parser.getValue(me, "title");
			String date = parser.getValue(me, "date");
			String fileURL = parser.getValue(me, "fileURL");

			String sql = "INSERT OR REPLACE INTO Hw(mid,subject,colorCode,title,date,fileURL,userToken,c)"
					+ " VALUES(?, ?, ?, ?, ?, ?, ?, '');";
			// String.valueOf turns a missing value into the text "null" before it is stored.
			mDbRW.execSQL(sql, new Object[] { String.valueOf(mid), subject,
					String.valueOf(colorCode), title, String.valueOf(date),
					String.valueOf(fileURL), String.valueOf(user.userToken) });
		}
	}

	/**
	 * Stores each homework child with the date of the enclosing list element in the named table,
	 * in the 13-column order that getSubMessageList reads back. Missing values become the text
	 * "null" through String.valueOf.
	 */
	public static void handleHomework(Element e, String tbName, User user,
			String groupId) {
		XMLParser parser = new XMLParser();
		String date = parser.getValue(e, "date");
		NodeList messageNode = e.getElementsByTagName("homework");
		for (int i = 0; i < messageNode.getLength(); i++) {
			Element me = (Element) messageNode.item(i);
			String mid = parser.getValue(me, "id");
			String subject = parser.getValue(me, "subject");
			String source = parser.getValue(me, "source");

			String type = parser.getValue(me, "type");
			String colorCode = parser.getValue(me, "colorCode");
			String title = parser.getValue(me, "title");
			String status = parser.getValue(me, "status");
			String imgURL = parser.getValue(me, "imgURL");

			String fileURL = parser.getValue(me, "fileURL");
			String fileName = parser.getValue(me, "fileName");
			// Language 0 stores the English class name and any other language the Chinese name,
			// and the class filters later compare against that stored text.
			String cv = Language.getLang() == 0 ? "classEngName" : "classChiName";
			String c = parser.getValue(me, cv);
			String sql = "INSERT OR REPLACE INTO "
					+ tbName
					+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
			mDbRW.execSQL(sql, new Object[] { String.valueOf(mid),
					String.valueOf(date), title, type, subject,
					String.valueOf(source), String.valueOf(colorCode),
					String.valueOf(fileURL), String.valueOf(imgURL),
					String.valueOf(status), String.valueOf(user.userToken),
					String.valueOf(fileName), String.valueOf(c) });
		}
	}

	public static void handleHomework(Element e, String tbName, User user) {
		handleHomework(e, tbName, user, null);
	}

	/**
	 * Stores each calendar child of e in the named table. Its HTML is built from content_full,
	 * remarks and the files of its first attachment element. A non-numeric id throws
	 * NumberFormatException, which stops the remaining entries of the batch.
	 */
	public static void handleCalendar(Element e, String tbName, User user) {
		XMLParser parser = new XMLParser();
		NodeList calendarNode = e.getElementsByTagName("calendar");
		String headerSql = MessageFormat.format("INSERT OR REPLACE INTO {0} VALUES(?, ?, ?, ?, ?, ?, ?);", tbName);
		if (calendarNode.getLength() > 0) {
			for (int i = 0; i < calendarNode.getLength(); i++) {
				Element cae = (Element) calendarNode.item(i);
				String[][] fileInfo = new String[0][];
				NodeList attachNode = cae.getElementsByTagName("attachment");
				if (attachNode != null && attachNode.getLength() > 0) {
					NodeList fileNode = ((Element) attachNode.item(0))
							.getElementsByTagName("file");
					if (fileNode.getLength() > 0) {
						fileInfo = new String[fileNode.getLength()][2];
						for (int m = 0; m < fileNode.getLength(); m++) {
							Element fileElm = (Element) fileNode.item(m);
							fileInfo[m][0] = parser.getValue(fileElm, "name");
							fileInfo[m][1] = parser.getValue(fileElm, "url");
						}
					}
				}

				String html = formHtmlContent(
						parser.getValue(cae, "content_full"), fileInfo,
						parser.getValue(cae, "remarks"));

				mDbRW.execSQL(headerSql, new Object[] {
						Integer.valueOf(parser.getValue(cae, "id")),
						String.valueOf(parser.getValue(cae, "date")),
						parser.getValue(cae, "title"),
						parser.getValue(cae, "content_lite"),
						html,
						String.valueOf(parser.getValue(cae, "eventType")),
						String.valueOf(user.userToken) });
			}
		}
	}

	/**
	 * handle message from API 'getmessagelist' log and add data to local
	 * database
	 * 
	 * @param e
	 *            module element, its tag name is stored as module
	 * @param user
	 */
	public static void handleMessage(Element e, User user) {
		XMLParser parser = new XMLParser();
		NodeList messageNode = e.getElementsByTagName("message");
		String moduleName = e.getTagName();
		String headerSql = "INSERT OR REPLACE INTO Msg VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		if (messageNode.getLength() > 0) {
			for (int i = 0; i < messageNode.getLength(); i++) {
				Element em = (Element) messageNode.item(i);
				// A non-numeric id throws NumberFormatException and stops the rest of the block.
				int mId = Integer.valueOf(parser.getValue(em, "id"));
				String replyStatus = parser.getValue(em, "replyStatus");
				String[][] fileInfo = new String[0][];
				NodeList attachNode = em.getElementsByTagName("attachment");
				if (attachNode != null && attachNode.getLength() > 0) {
					NodeList fileNode = ((Element) attachNode.item(0))
							.getElementsByTagName("file");
					if (fileNode.getLength() > 0) {
						fileInfo = new String[fileNode.getLength()][2];
						for (int m = 0; m < fileNode.getLength(); m++) {
							Element fileElm = (Element) fileNode.item(m);
							fileInfo[m][0] = parser.getValue(fileElm, "name");
							fileInfo[m][1] = parser.getValue(fileElm, "url");
						}
					}
				}
				String html = formHtmlContent(
						parser.getValue(em, "content_full"), fileInfo,
						parser.getValue(em, "remarks"));

				mDbRW.execSQL(
						headerSql,
						new Object[] { mId, parser.getValue(em, "date"),
							parser.getValue(em, "title"),
							parser.getValue(em, "content_lite"), html,
							parser.getValue(em, "status"), user.userToken,
							moduleName, replyStatus, parser.getValue(em, "iconUrl"), parser.getValue(em, "sign") });

				String replyType = parser.getValue(em, "replyType");

				NodeList replyNode = em.getElementsByTagName("reply");
				if (replyNode != null && replyNode.getLength() > 0) {
					synchronized (lockObj) {
						NodeList replies = ((Element) replyNode.item(0))
								.getElementsByTagName("option");
						String reTitle = parser.getValue(
								((Element) replyNode.item(0)), "question");
						if (replies != null && replies.getLength() > 0) {
							for (int j = 0; j < replies.getLength(); j++) {
								Element replyElemnt = (Element) replies
										.item(j);
								// getElementsByTagName also returns options nested inside
								// subReply, so only options whose parent element is reply are
								// handled at this level.
								if (!"reply".equals(replyElemnt
										.getParentNode().getNodeName()))
									continue;
								int retPId = insertReply(0, mId, replyElemnt,
										parser, user, replyType, reTitle);

								String subReplyType = parser.getValue(
										replyElemnt, "replyType");

								NodeList subReplyNode = replyElemnt
										.getElementsByTagName("subReply");
								if (subReplyNode != null
										&& subReplyNode.getLength() > 0
										&& retPId > -1) {
									NodeList subReplies = ((Element) subReplyNode
											.item(0))
											.getElementsByTagName("option");

									String reSubTitle = parser.getValue(
											((Element) subReplyNode.item(0)),
											"question");

									if (subReplies != null
											&& subReplies.getLength() > 0) {
										for (int k = 0; k < subReplies
												.getLength(); k++) {
											Element subReplyElemnt = (Element) subReplies
													.item(k);
											insertReply(retPId, mId,
													subReplyElemnt, parser,
													user, subReplyType,
													reSubTitle);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * handle message from API 'getmessagelist' log and add data to local
	 * database
	 * 
	 * @param e
	 * @param tbName
	 *            table name
	 * @param user
	 * @param module
	 * @param showOnly
	 */
	public static void handleMessage(Element e, String tbName, User user, String module, int showOnly) {
		XMLParser parser = new XMLParser();
		NodeList messageNode = e.getElementsByTagName("message");

		String headerSql = MessageFormat.format(
				"INSERT OR REPLACE INTO {0} VALUES(", tbName);

		if (messageNode.getLength() > 0) {
			for (int i = 0; i < messageNode.getLength(); i++) {
				Element em = (Element) messageNode.item(i);
				int mId = Integer.valueOf(parser.getValue(em, "id"));
				String replyStatus = parser.getValue(em, "replyStatus");
				String[][] fileInfo = new String[0][];
				NodeList attachNode = em.getElementsByTagName("attachment");
				if (attachNode != null && attachNode.getLength() > 0) {
					NodeList fileNode = ((Element) attachNode.item(0))
							.getElementsByTagName("file");
					if (fileNode.getLength() > 0) {
						fileInfo = new String[fileNode.getLength()][2];
						for (int m = 0; m < fileNode.getLength(); m++) {
							Element fileElm = (Element) fileNode.item(m);
							fileInfo[m][0] = parser.getValue(fileElm, "name");
							fileInfo[m][1] = parser.getValue(fileElm, "url");
						}
					}
				}

				List<Object> values = new ArrayList<Object>();
				values.add(mId);
				values.add(String.valueOf(parser.getValue(em, "date")));
				values.add(parser.getValue(em, "title"));
				values.add(parser.getValue(em, "content_lite"));
				values.add(formHtmlContent(
						parser.getValue(em, "content_full"), fileInfo,
						parser.getValue(em, "remarks")));
				values.add(String.valueOf(parser.getValue(em, "status")));
				values.add(String.valueOf(user.userToken));
				if (tbName.equals(TB_PN)) {
					values.add(String.valueOf(replyStatus));
				}
				// The placeholders are generated from the value list so the statement always
				// matches its arguments, whichever table is used.
				StringBuilder sb = new StringBuilder(headerSql);
				for (int v = 0; v < values.size(); v++) {
					if (v > 0) {
						sb.append(", ");
					}
					sb.append("?");
				}
				sb.append(");");
				mDbRW.execSQL(sb.toString(), values.toArray());

				if (tbName.equals(TB_PN)) {
					String replyType = parser.getValue(em, "replyType");

					NodeList replyNode = em.getElementsByTagName("reply");
					if (replyNode != null && replyNode.getLength() > 0) {
						synchronized (lockObj) {
							NodeList replies = ((Element) replyNode.item(0))
									.getElementsByTagName("option");
							String reTitle = parser.getValue(
									((Element) replyNode.item(0)), "question");
							if (replies != null && replies.getLength() > 0) {
								for (int j = 0; j < replies.getLength(); j++) {
									Element replyElemnt = (Element) replies
											.item(j);
									if (!"reply".equals(replyElemnt
											.getParentNode().getNodeName()))
										continue;
									int retPId = insertReply(0, mId, replyElemnt,
											parser, user, replyType, reTitle);

									String subReplyType = parser.getValue(
											replyElemnt, "replyType");

									NodeList subReplyNode = replyElemnt
											.getElementsByTagName("subReply");
									if (subReplyNode != null
											&& subReplyNode.getLength() > 0
											&& retPId > -1) {
										NodeList subReplies = ((Element) subReplyNode
												.item(0))
												.getElementsByTagName("option");

										String reSubTitle = parser.getValue(
												((Element) subReplyNode.item(0)),
												"question");

										if (subReplies != null
												&& subReplies.getLength() > 0) {
											for (int k = 0; k < subReplies
													.getLength(); k++) {
												Element subReplyElemnt = (Element) subReplies
														.item(k);
												insertReply(retPId, mId,
														subReplyElemnt, parser,
														user, subReplyType,
														reSubTitle);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @param pId
	 *            parent reply Id
	 * @param mId
	 *            message Id
	 * @param replyElemnt
	 * @param parser
	 * @param user
	 * @return local database reply Id, or -1 if not found
	 */
	public static int insertReply(int pId, int mId, Element replyElemnt,
			XMLParser parser, User user, String replyType, String reTitle) {

		if (!"option".equals(replyElemnt.getTagName()))
			return -1;
		String title = parser.getValue(replyElemnt, "optDesc");

		// optid must be numeric, or NumberFormatException is thrown.
		int rId = Integer.valueOf(parser.getValue(replyElemnt, "optid"));

		if (!ReplyExists(rId, mId, pId, title, user.userToken)) {
			mDbRW.execSQL(
					"insert into PnRe (rid,mid,pid,title,reply,status,type,userToken,reTitle)values(?,?,?,?,?,?,?,?,?)",
					new Object[] {
							rId,
							mId,
							pId,
							parser.getValue(replyElemnt, "optDesc"),
							parser.getValue(replyElemnt, "remark"),
							((parser.getValue(replyElemnt, "selected") != null && parser
									.getValue(replyElemnt, "selected").equals(
											"Y")) ? 1 : 0),
							(replyType.equals("single") ? 0 : 1),
							user.userToken, reTitle });
		}
		// The lookup leaves out the title, so it finds the newest row with this rid, mid, pid and
		// user even when the title differs. order by _id desc makes that the most recent insert.
		Cursor c = mDbRW.rawQuery("select _id from PnRe where rid = ? and mid = ? and pid = ? and userToken = ? order by _id desc limit 0, 1", new String[]{Integer.toString(rId), Integer.toString(mId), Integer.toString(pId), user.userToken});
		try {
			if(c.moveToNext()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		
		return -1;
	}

	/**
	 * Server logout by deviceToken and userToken
	 */
	public static void logout(String userToken) {
		if (deviceToken == null || deviceToken.equals("") || userToken == null || userToken.equals(""))
			return;
		
		String encodeParams = gernBase64Str("userToken=" + userToken + "&deviceToken=" + deviceToken);
		String path = Global.xml_logout + "?s=" + encodeParams;

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);

		String status = parser.getValue((Element) doc.getElementsByTagName("appAPImsg").item(0), "status");
	}
	
	/**
	 * True only when exactly one row matches all five values. A count of 0 or 2 or more gives
	 * false, so insertReply then inserts.
	 */
	public static boolean ReplyExists(int rId, int mId, int pId, String title,
			String userToken) {
		Cursor c = mDbRW.rawQuery(
				"SELECT count(1) FROM PnRe WHERE rid = ? AND mid = ? AND pid = ? AND title= ? AND userToken = ?", new String[] { Integer
						.toString(rId), Integer.toString(mId), Integer
						.toString(pId), title, userToken });
		try {
			if (c != null && c.moveToNext()) {
				if (c.getInt(0) == 1) {
					return true;
				}
			}
		} finally {
			c.close();
		}
		return false;
	}
	
	/**
	 * set device token to server
	 * 
	 * @return
	 */
	public static boolean setDeviceInfo(String userToken) {
		// Returns false without a request when either token is missing.
		if (deviceToken == null || deviceToken.equals("") || userToken == null || userToken.equals(""))
			return false;
		boolean retStat = false;
		String updateTime = Formatter.formatAPNRToString(new Date());
		String deviceType = "Android";
		String appname = "intranetApp";

		// Names and values are paired by their position in the two pipe-joined lists: regid with
		// deviceToken, deviceType with Android, appname with intranetApp, and apnrtime with the
		// update time.
		String var = "regid|deviceType|appname|apnrtime";
		String val = deviceToken + '|' + deviceType + '|' + appname + '|' + updateTime;
		String encodeParams = gernBase64Str("userToken=" + userToken + "&deviceToken=" + deviceToken + "&var=" + var + "&val=" + val);
		String path = Global.xml_setdeviceinfo + "?s=" + encodeParams;
		Log.d("set device token:", path);
		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);

		String status = parser.getValue((Element) doc.getElementsByTagName("appAPImsg").item(0), "status");
		// True only for the status text "success".
		if (status.equals("success")) {
			retStat = true;
		}
		return retStat;
	}

	public static void setDeviceToken(String deviceToken) {
		// Needed before logout and setDeviceInfo can send anything.
		DataManager.deviceToken = deviceToken;
	}

	/**
	 * send message reply data to API
	 * 
	 * @param data
	 * @param extraReplies Extra message replies object
	 * @param user
	 * @return
	 */
	public static boolean setMessageReply(ArrayList<Reply> data,
			ArrayList<Reply> extraReplies, User user) {
		// Posts the selected replies (status 1) for one message and returns true only on a success
		// status. With null or empty data it returns false without sending. The message id is
		// taken from the first entry, so every reply is assumed to belong to that message.
		if (data == null || data.size() < 1)
			return false;
		boolean retStat = false;
		HttpURLConnection huc = null;
		try {
			URL url = new URL(MessageFormat.format("{0}{1}?s={2}", user.schIntApiURL, Global.xml_setMessageReply, gernBase64Str(MessageFormat.format("token={0}&module=parentNotice&schToken={1}", user.token, user.schToken))));

			huc = (HttpURLConnection) url.openConnection();
			huc.setRequestMethod("POST");
			huc.setDoInput(true);
			huc.setDoOutput(true);
			huc.setUseCaches(false);

			int mId = data.get(0).mid;
			// For message 12 with option 3 selected as "Yes" and option 4 not selected, the body
			// is reply_json={"12":[{"optid":3,"remark":"Yes"}]}. If nothing is selected, [] is
			// still sent.
			StringBuffer sb = new StringBuffer("reply_json={");
			sb.append("\"");
			sb.append(mId);
			sb.append("\":[");

			boolean isFirst = true;
			for (Reply r : data) {
				if (r.status == 1) {
					if (isFirst) {
						isFirst = false;
					} else {
						sb.append(",");
					}

					sb.append("{\"optid\":");
					sb.append(r.rid);
					sb.append(",");
					sb.append("\"remark\":\"");
					// Backslashes are escaped before quotes so the backslashes added for quotes
					// are not doubled. He said "ok" becomes He said \"ok\", and a null remark is
					// sent as the text null.
					sb.append(String.valueOf(r.reply).replace("\\", "\\\\").replace("\"", "\\\""));
					sb.append("\"}");
				}
			}

			// selected sub replies of a multi-layer reply
			if (extraReplies != null) {
				// Selected sub-options follow the top-level ones in the same array, separated by
				// commas, with isFirst shared between both loops.
				for (Reply r : extraReplies) {
					if (r.status == 1) {
						if (isFirst) {
							isFirst = false;
						} else {
							sb.append(",");
						}
						sb.append("{\"optid\":");
						sb.append(r.rid);
						sb.append(",");
						sb.append("\"remark\":\"");
						sb.append(String.valueOf(r.reply).replace("\\", "\\\\").replace("\"", "\\\""));
						sb.append("\"}");
					}
				}
			}

			sb.append("]}");

			Log.d("reply", sb.toString());
			huc.getOutputStream().write(sb.toString().getBytes());
			huc.getOutputStream().flush();
			huc.getOutputStream().close();

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(huc.getInputStream()));
			String line;
			StringBuilder responseSb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, and reading stops at the first empty line.
				if (line.length() > 0) {
					responseSb.append(line);
				} else {
					break;
				}
			}
			reader.close();

			Log.d("reply_response", responseSb.toString());

			XMLParser xmlParser = new XMLParser();
			Document doc = xmlParser.getDomElement(responseSb.toString(), false);
			Element root = (Element) doc.getElementsByTagName("appAPImsg")
					.item(0);
			String errCode = xmlParser.getValue(root, "errCode");

			String status = xmlParser.getValue(root, "status");
			// errCode 500 turns the result into a failure whatever status was sent.
			if (errCode != null && errCode.equals("500")) {
				status = "fail";
			}

			if (status.equals("success")) {
				retStat = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(huc != null) {
				huc.disconnect();
			}
		}
		return retStat;
	}

	/**
	 * create new thread for add view log to server
	 */
	public static void AdvView() {
		// Sends view=1 on a new background thread and reads a single reply line. Errors are only
		// printed and nothing is returned to the caller.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection huc = null;
				try {
					URL url = new URL("http://app.adclick.example:8080/AppAdClick.aspx");

					huc = (HttpURLConnection) url.openConnection();
					huc.setRequestMethod("POST");
					huc.setDoInput(true);
					huc.setDoOutput(true);
					huc.setUseCaches(false);

					String p = "view=1";
					huc.getOutputStream().write(p.getBytes());
					huc.getOutputStream().flush();
					huc.getOutputStream().close();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(huc.getInputStream()));
					reader.readLine();

					reader.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
			    	if(huc != null) {
			    		huc.disconnect();
			    	}
				}
			}
		}.start();
	}

	/**
	 * check current version with server version
	 */
	public static AutoUpdateDialog.VersionInfo checkNewVersion(Context appContext) {
		// Returns null when the version code is not positive, when the reply is empty, or on any
		// exception. Otherwise AutoUpdateDialog.decodeXML compares the reply with the current
		// version.
		AutoUpdateDialog.VersionInfo ret = null;
		int currentVer = Utils.getCurrentVersionCode(appContext);
		if (currentVer > 0) {
			try {
				String packageName = appContext.getPackageName();

				String params = new StringBuilder()
					.append("appName=" + packageName)
					.append("&deviceOS=android")
					.append("&curVersion=" + currentVer)
					.toString();

				String readStr = Utils.httpRequest(
						"http://app.schoolapp.example/API.GetAppVersionInfo.php",
						Utils.HttpRequestMethod.POST, "s="+gernBase64Str(params));
				Log.d("check version", readStr);
				if(readStr != null && !"".equals(readStr.trim())){
					ret = AutoUpdateDialog.decodeXML(readStr, currentVer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * @param user
	 * @param mid
	 * @param source
	 * @param status
	 */
	public static void setHomeworkStatus(User user, String mid, String source, String status) {
		// The server is asked first. The status is written to both Hw and Ohw only when it answers
		// "success", so a refusal leaves the local status unchanged.
		if (user == null || mid == null || mid.equals(""))
			return;
		String encodeParams = gernBase64Str("token=" + user.token + "&hwid=" + mid + "&source=" + source + "&status=" + status + "&schToken=" + user.schToken);
		String path = user.schIntApiURL + Global.xml_sethomeworkstatus
				+ "?s=" + encodeParams;

		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);

		String status_return = parser.getValue((Element) doc.getElementsByTagName("appAPImsg").item(0), "status");
		if (status_return.equals("success")) {
			String sql = "UPDATE " + TB_HW + " set status=?"
					+ " WHERE userToken=? and mid=?;";
			mDbRW.execSQL(sql, new Object[] { String.valueOf(status),
					String.valueOf(user.userToken), mid });
			mDbRW.execSQL("UPDATE " + TB_OHW + " set status=? WHERE userToken=? and mid=?;",
					new Object[] { String.valueOf(status), String.valueOf(user.userToken), mid });
		}
	}

	/**
	 * set message status to API
	 * 
	 * @param user
	 * @param tbName module name
	 * @param mid
	 * @param status read/unread
	 */
	public static void setMessageStatus(User user, String tbName, String mid,
			String status) {
		// Tells the server a message's new status under the given module name. No local table is
		// changed here; updateMessageContent writes the local read flag itself.
		if (user == null || mid == null || tbName.equals(""))
			return;

		String encodeParams = gernBase64Str(String.format("token=%s&module=%s&msgid=%s&status=%s&schToken=%s", user.token, tbName, mid, status, user.schToken));
		String path = user.schIntApiURL + Global.xml_setmessagestatus + "?s=" + encodeParams;
		Log.d("setMessageParams", String.format("token=%s&module=%s&msgid=%s&status=%s&schToken=%s", user.token, tbName, mid, status, user.schToken));
		Log.d("setMessageApi", path);
		XMLParser parser = new XMLParser();
		Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null),
				false);

		String status_return = parser.getValue(
				(Element) doc.getElementsByTagName("appAPImsg").item(0),
				"status");
	}

	/**
	 * True only when the first appAPIdata element has errCode "500". The fetch methods use this as
	 * their only signal to retry.
	 */
	public static boolean traverseError(XMLParser parser, Document doc) {
		boolean ret = false;
		String errCode = parser.getValue((Element) doc.getElementsByTagName("appAPIdata").item(0), "errCode");
		if (errCode.equals("500")) {
			ret = true;
		}
		return ret;
	}

	/**
	 * set an unread message to read locally and on the server
	 * 
	 * @param user
	 * @param tbName module name
	 * @param message
	 */
	public static void updateMessageContent(User user, String tbName, Message message) {
		// Acts only on unread messages. It marks the Msg row read first, then tells the server,
		// then lowers the module's unread count, and finally logs in again if the token is
		// overdue. The local change happens whatever the server answers.
		if (user == null || message == null || tbName.equals("")) {
			return;
		}
		if (message.status.equals("unread")) {
			String sql = "UPDATE Msg set status='read' WHERE userToken=? and mid='" + message.mid + "';";
			mDbRW.execSQL(sql, new Object[] { String.valueOf(user.userToken) });
			setMessageStatus(user, tbName, String.valueOf(message.mid), "read");
			
			setModuleRead(user.userToken, message.module);
			if (user.tokenOverdue()) {
				fetchLogin(user.schCode, user.login, user.pwd);
			}
		}
	}
	
	/**
	 * An empty sign returns false without a request. On a "success" reply the local sign is set to
	 * 'N'. The re-login for an overdue token happens after the request, and any exception makes
	 * the result false.
	 */
	public static boolean updateMessageSign(User user, Message m, String sign) {
		if (user == null || m == null) {
			return false;
		}
		boolean ret = false;
		try {
			if (!sign.equals("")) {
				String params = String.format("token=%s&module=%s&msgid=%s&schToken=%s&sign=%s", user.token, m.module, m.mid, user.schToken, sign);
				String encodeParams = gernBase64Str(params);
				String path = user.schIntApiURL + Global.xml_setmessagestatus + "?s=" + encodeParams;
				Log.d("setMessageSignParams", params);
				Log.d("setMessageSignApi", path);
				
				XMLParser parser = new XMLParser();
				Document doc = parser.getDomElement(parser.getXmlFromUrl(path, null), false);
	
				String status_return = parser.getValue((Element) doc.getElementsByTagName("appAPImsg").item(0), "status");
				
				ret = status_return.equals("success");
				
				if (ret) {
					String sql = "UPDATE Msg set sign='N' WHERE userToken=? and mid='" + m.mid + "';";
					mDbRW.execSQL(sql, new Object[] { String.valueOf(user.userToken) });
				}
				if (user.tokenOverdue()) {
					fetchLogin(user.schCode, user.login, user.pwd);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static boolean sendActionCache() {
		boolean sent = true;
		return sent;
	}
	
	/**
	 * Empties the action log that saveAction fills.
	 */
	public static void clearActionCache() {
		mDbRW.execSQL("delete from Act");
	}
	
	/**
	 * Sends every AdvView row as a JSON array of callBy, advId, user, date, ip and action, reading
	 * columns 0 to 5 in the order saveAdvAction writes them. An empty table still sends [].
	 * Returns true only when the reply is exactly "success", and the rows are not cleared here.
	 */
	public static boolean sendAdvActionCache() {
		boolean sent = false;
		Cursor c = mDbRW.rawQuery("select * from AdvView", null);
		if (c != null) {
			StringBuilder sb = new StringBuilder("data_json=[");
			boolean first = true;
			while (c.moveToNext()) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append("{");
				sb.append("\"callBy\":\"");
				sb.append(c.getString(0));
				sb.append("\",");
				sb.append("\"advId\":\"");
				sb.append(c.getString(1));
				sb.append("\",");
				sb.append("\"user\":\"");
				// The user field is Base64 text, which contains no quotes, so it can be inserted
				// into the JSON without escaping.
				sb.append(c.getString(2));
				sb.append("\",");
				sb.append("\"date\":\"");
				sb.append(c.getString(3));
				sb.append("\",");
				sb.append("\"ip\":\"");
				sb.append(c.getString(4));
				sb.append("\",");
				sb.append("\"action\":\"");
				sb.append(c.getString(5));
				sb.append("\",");
				sb.append("\"deviceOS\":\"");
				sb.append("android");
				sb.append("\"");
				sb.append("}");
			}
			sb.append("]");
			Log.d("send adv action", sb.toString());
			String ret = Utils.httpRequest("http://ad.schoolapp.example/app/api/API.CacheAdAction.php", Utils.HttpRequestMethod.POST, sb.toString());
			Log.d("send adv action response", ret);
			sent = "success".equals(ret);
		}
		return sent;
	}
	
	/**
	 * Empties AdvView, the table that sendAdvActionCache reads.
	 */
	public static void clearAdvActionCache() {
		mDbRW.execSQL("delete from AdvView");
	}

	public static void saveAction(String view, String control, UserEvent event, User user) {
		// Ad clicks (control "Adv") are always logged, and other actions only when ActCfg enables
		// the view for the user's school and type. The enum is bound through its string form, such
		// as CLICK, and ip is null until an address has been fetched.
		if ("Adv".equals(control) || actionConfigOpen(user, view)) {
			String ip = getIPAddress();
			mDbRW.execSQL("insert into Act values (?, ?, ?, ?, ?, ?)",
					new Object[] { view, control, gernBase64Str(user.toJson()), event,
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()), ip });
		}
	}

	/**
	 * Logs an ad event in the column order that sendAdvActionCache reads: view, ad id, Base64 user
	 * JSON, time, IP and action.
	 */
	public static void saveAdvAction(String view, int id, User user, String action) {
		String ip = getIPAddress();
		mDbRW.execSQL("insert into AdvView values (?, ?, ?, ?, ?, ?)",
				new Object[] { view, id, gernBase64Str(user.toJson()),
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ip, action });
		Log.d("save adv action", String.format("view:%s id:%s action:%s user:%s", view, id, action, user.toJson()));
	}
	
	public static void fetchConfig(String schid, String userType) {
	}
	
	public static List<ActConfig> getActionConfig(User user) {
		return null;
	}
	
	public static List<AdvConfig> getAdvConfig(User user) {
		return null;
	}

	/**
	 * True when at least one enabled ActCfg row matches the school, view and user type. Any
	 * exception, such as a null schID, which SQLite cannot bind, gives false.
	 */
	public static boolean actionConfigOpen(User user, String view) {
		boolean ret = false;		
		Cursor c;
		try {
			c = mDbRW.rawQuery("select count(1) as num from ActCfg where schID = ? and view = ? and userType = ? and actSwitch = 1",
					new String[]{user.schID, view, user.userType});
			if (c.moveToNext()) {
				ret = c.getInt(0) > 0;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	@Deprecated
	public static boolean advConfigOpen(User user, String view) {
		boolean ret = false;
		return ret;
	}
	
	public static String getIPAddress() {
		// Returns the cached address, which is null until fetchLocalIPAddress succeeds and after
		// checkNetwork finds no connection.
		return localIP;
	}
	
	public static String fetchLocalIPAddress() {
		// The network is used only while nothing is cached, and the server's answer is trimmed
		// before it is kept.
		if (localIP == null) {
			localIP = Utils.httpRequest("http://ad.schoolapp.example/app/api/API.GetUserIP.php", Utils.HttpRequestMethod.GET, null).trim();
		}
		return localIP;
	}

	/**
	 * Sends the userID and schID of every logged-in user together with the message id, and parses
	 * the JSON reply. For example, one user gives user=[{"userID":5,"schID":"S1"}]&msgID=77 before
	 * Base64 encoding. Returns null when no user is stored or on any failure.
	 */
	public static JSONObject getUserIDWhoPush(String msgid) {
		JSONObject response = null;
		try {
			List<User> users = getLoginUsers();
			if (null == users || users.size() == 0) {
				return response;
			}
			String action = "user=%s&msgID=%s";
			
			JSONArray array = new JSONArray();
			
			for (User u : users) {
				JSONObject user = new JSONObject();
				user.put("userID", u.userID);
				user.put("schID", u.schID);
				
				array.put(user);
			}
			
			action = String.format(action, array.toString(), msgid);
			Log.d("getUserIDWhoPush url", action);
			
			action = gernBase64Str(action);
			action = String.format("s=%s", action);
			String ret = Utils.httpRequest("http://cloud.schoolapp.example/m_msg_centre/webservices/API/MsgCentre.APP.API.GetPushUserid.php",
					Utils.HttpRequestMethod.POST, action);
			
			Log.d("getUserIDWhoPush return", ret);
			
			response = new JSONObject(ret);
			
		} catch (Exception e) {
			Log.d("", e.getMessage());
			response = null;
		}

		return response;
	}
	
}
