/*
 * Reads a string value, returning an empty string when getString throws a JSONException.
 */
package com.briveto.jiankang.until;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUntil {
	public static String getString(JSONObject jo,String key){
		String result="";
		try {
			result=jo.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
