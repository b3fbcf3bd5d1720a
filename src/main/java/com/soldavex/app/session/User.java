/*
 * Serializable holder for a signed-in user's profile, school endpoints and tokens, with fields
 * that largely match the User table columns. It adds two helpers: a hand-built JSON string of
 * selected profile fields, and an expiry check that treats tokenValidity as seconds since the
 * epoch.
 */
package com.soldavex.app.session;

import java.io.Serializable;

/**
 * User Session Beans
 * 
 */
public class User implements Serializable
{
	public String schCode;
	public String login;
	public String pwd;
	public String userType;

	public String chiName;
	public String engName;
	public String classNum;
	public String lClass;
	public String photoURL;
	public String schChiName;
	public String schEngName;
	public String schIntApiURL;
	public String schIntWebURL;
	public String schLogoURL;
	public String token;
	/**
	 * User Token
	 */
	public String userToken;
	/**
	 * School API Address
	 */
	public String schURL;
	public long tokenValidity;
	public String schID;
	public String schToken;

	/**
	 * Push Notification Service
	 */
	public String pushService;

	public int userID;

	public String toJson()
	{
		// Each value is inserted between quotes as is, so a null field comes out as "null", for
		// example "class":"null" when lClass is unset; class and type take lClass and userType.
		return "{\"token\":\"" + token + "\",\"chiName\":\"" + chiName
				+ "\",\"engName\":\"" + engName + "\",\"schCode\":\""
				+ schCode + "\",\"class\":\"" + lClass + "\",\"schID\":\""
				+ schID + "\",\"type\":\"" + userType + "\"}";
	}

	/**
	 * Check token is expired
	 */
	public boolean tokenOverdue()
	{
		// Current millis divided by 1000 gives epoch seconds; with tokenValidity 1000, second 1001
		// is overdue but 1000 is not, and the default 0 is always overdue.
		return (System.currentTimeMillis() / 1000) > tokenValidity;
	}
}
