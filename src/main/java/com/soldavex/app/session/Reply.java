package com.soldavex.app.session;

import java.io.Serializable;

/**
 * Message Reply Beans
 * 
 */
public class Reply implements Serializable
{
	public int _id; // Primary Key

	public int rid; // Reply Id
	public int mid; // Message Id
	public int pid; // Parent Reply Id
	/**
	 * Message Title
	 */
	public String title;
	/**
	 * Reply Title
	 */
	public String reTitle;
	public String reply;
	public int status;
	public int type;
	/**
	 * User Token
	 */
	public String userToken;
}
