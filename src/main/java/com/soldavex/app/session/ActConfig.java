/*
 * Serializable holder whose fields mirror the ActCfg table columns.
 */
package com.soldavex.app.session;

import java.io.Serializable;

public class ActConfig implements Serializable
{
	public String schID;
	public String view;
	public String userType;
	public int actSwitch;
}
