package com.dorlerio.hostime;

/**
 * Shared settings, including the permission DorlerioIme requires of input broadcast senders.
 */
public class Constant {
	public static boolean DEBUG = false;
	
	public static String CLIENTIP = null;
	
	public static final String PERMISSION_INPUT = "com.dorlerio.hostime.permission.INPUT";
}
