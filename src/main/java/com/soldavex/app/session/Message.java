/*
 * Serializable holder for one Msg table row, keyed by the integer mid; sign matches a
 * one-character column.
 */
package com.soldavex.app.session;

import java.io.Serializable;

public class Message implements Serializable
{
	public int mid;
	public String date;
	public String title;
	public String content;
	public String html;
	public String status;
	public String userToken;
	public String module;
	public String replyStatus;
	public String icon;
	public String sign;
}
