/*
 * Serializable holder of school ID, adv, user type and switch.
 */
package com.soldavex.app.session;

import java.io.Serializable;

public class AdvConfig implements Serializable
{
	public String schID;
	public String adv;
	public String userType;
	public int advSwitch;
}
