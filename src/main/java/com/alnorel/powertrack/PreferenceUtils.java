/*
 * Holds the name of the shared preferences file, its key names and the default values. The
 * application and the login screen read them when they load and save settings.
 */
package com.alnorel.powertrack;

class PreferenceUtils {
	
	static String PREFERENCES_NAME 	= "pt_config";
	
	static String RPT_SERVER 	= "rpt_server";
	static String LAN_IP 		= "lan_ip";
	static String WAN_IP 		= "wan_ip";
	static String WAN_MODE 		= "wan_mode";
	static String USE_LBS 		= "use_lbs";
	static String DEVICE 		= "device";
	static String REG_SERVER 	= "reg_server";
	static String DIAGNOSTICS 	= "diagnostics";
	
	static String DEFAULT_USER_KEY = "default_user";
	static String DEFAULT_USER_VALUE = "";
	
	static String DEFAULT_LAN_IP = "192.168.1.100";
	static boolean DEFAULT_WAN_MODE = true;
	static boolean DEFAULT_USE_LBS = true;
	static boolean DEFAULT_DIAGNOSTICS = false;
	/**
	 * The login screen treats a stored device value equal to this default as an unregistered
	 * device.
	 */
	static String DEFAULT_DEVICE = "";
    static String DEFAULT_REG_SERVER = "";
}
