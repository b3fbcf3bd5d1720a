/*
 * Serializable holder mirroring the Cal table's columns, plus type and status fields.
 */
package com.soldavex.app.session;

import java.io.Serializable;

public class Calendar implements Serializable
{
	public String date;
	public int mid;
	public String title;
	public String content;
	public String html;
	public String eventType;
	public String type;
	public String status;

	public String userToken;
}
