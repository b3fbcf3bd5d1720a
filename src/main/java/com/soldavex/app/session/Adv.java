/*
 * Plain, non-serializable holder whose fields mirror the Adv table columns.
 */
package com.soldavex.app.session;

public class Adv
{
	public int id;
	public String userToken;
	public String adImg;
	public String adURL;
	public String adView;
}
