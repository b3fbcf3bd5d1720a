/*
 * Plain holder whose fields mirror a Hw or Ohw row, two tables sharing one schema keyed by text
 * mid.
 */
package com.soldavex.app.session;

public class Homework
{
	public String mid;
	public String date;
	public String title;
	public int colorCode;
	public String type;
	public String subject;
	public String source;
	public String fileURL;
	public String imgURL;
	public String status;
	public String userToken;
	public String fileName;
	public String c;
}
