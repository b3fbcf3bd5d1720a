/*
 * Serializable holder for a Module table row without its autoincrement _id column; unread is
 * stored as an integer.
 */
package com.soldavex.app.session;

import java.io.Serializable;

/**
 * table Module
 */
public class Module implements Serializable
{
	public String id;
	public String chiName;
	public String engName;
	public String icon;
	public String vmode;
	public String webURL;
	public String apiURL;
	public int unread;
	/**
	 * User Token
	 */
	public String userToken;
}
