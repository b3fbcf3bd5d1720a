/*
 * Serializable holder of a session's status, times and remark.
 */
package com.soldavex.app.session;

import java.io.Serializable;

public class Attend implements Serializable
{
	public String session;
	public String status;
	public String inTime;
	public String outTime;
	public String remark;
}
