package com.dorlerio.hostime;

public class Constant {
	public static boolean DEBUG = false;
	
	public static String CLIENTIP = null;
}
