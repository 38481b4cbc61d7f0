/*
 * Wraps JSONObject access so that missing keys, wrong types and thrown exceptions give defaults:
 * an empty string for strings and 0 for numbers. A put with a null or empty name is skipped.
 */
package com.belveria.lib;

import org.json.JSONObject;

public class JSONObjectHelper {

	public static void put(JSONObject prms, String name, Object field_value) {
		if (name != null && name.length() != 0) {
			try {
				prms.put(name, field_value);
			} catch (Exception ex) {
			}
		}
	}

	public static String getString(JSONObject prms, String name) {
		String ret = "";
		try {
			ret = prms.getString(name);
			if (ret == null)
				ret = "";
		} catch (Exception ex) {
		}
		return ret;
	}
	public static double getDouble (JSONObject prms, String name){
		double ret = 0;
		try {
			ret = prms.getDouble(name);
		} catch (Exception ex) {
		}
		return ret;		
	}
	public static int getInt(JSONObject prms, String name){
		int ret = 0;
		try {
			ret = prms.getInt(name);			
		}catch (Exception ex) {
		}
		return ret;
	}
	public static String getCPPFunction(JSONObject prms){
		// Reads the "to_be_called" key and returns an empty string when it is absent.
		return JSONObjectHelper.getString(prms, "to_be_called");
	}	
	
}
