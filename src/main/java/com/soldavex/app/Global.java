/*
 * Constant endpoint strings only; nothing here builds a request. The account-independent calls
 * name one fixed host for every school, while the rest depend on the school's own address.
 */
package com.soldavex.app;

/**
 * API addresses. The first four are full URLs; the rest are paths appended to User.schIntApiURL.
 */
public class Global
{
	public static final String xml_login = "http://app.schoolapp.example/api/API.Login.php";
	public static final String xml_getschoollist = "http://app.schoolapp.example/api/API.GetSchoolList.php";
	public static final String xml_logout = "http://app.schoolapp.example/api/API.Logout.php";
	public static final String xml_setdeviceinfo = "http://app.schoolapp.example/api/API.SetDeviceInfo.php";

	/**
	 * A relative path on its own is not a valid URL: new URL throws MalformedURLException, an
	 * IOException, so Utils.httpRequest would return "" without a prefix.
	 */
	public static final String xml_getmessagelist = "/api/API.GetMessageList.php";
	public static final String xml_gethomeworklist = "/api/API.GetHomeworkList.php";
	public static final String xml_gethomeworkclasslist = "/api/API.GetHomeworkClassList.php";
	public static final String xml_getstudentattend = "/api/API.GetStudentAttend.php";
	public static final String xml_getcalendarlist = "/api/API.GetCalendarList.php";
	public static final String xml_sethomeworkstatus = "/api/API.SetHomeworkStatus.php";
	public static final String xml_setmessagestatus = "/api/API.SetMessageStatus.php";
	public static final String xml_setMessageReply = "/api/API.SetMessageReply.php";
}
