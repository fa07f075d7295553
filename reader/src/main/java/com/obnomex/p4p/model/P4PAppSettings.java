/*
 * Looks up string settings in a JSON tree nested as platform object, group object, then key. The
 * platform is set to "Android" by both the public constructor and fromJSON. Lookups fall back to
 * the "forAll" platform object and the "default" group, and return the caller's default when
 * nothing matches.
 */
package com.obnomex.p4p.model;

import org.json.JSONObject;

public class P4PAppSettings {
	
	public static final String GROUP_DEFAULT = "default";
	public static final String OS_ALL = "forAll";
	
	public static final String OS_iOS = "iOS";
	public static final String OS_KINDLE = "Kindle";
	public static final String OS_ANDROID = "Android";
	public static final String OS_BLACKBERRY = "BB";
	
	private JSONObject mObj;
	private String mOS;
	
	/**
	 * Treats an empty string, and a missing key, which optString turns into "", as not found.
	 */
	private String findSettingInGroup(JSONObject group, String key){
		if(group == null) return null;
		String s = group.optString(key);
		if(s.isEmpty()) return null;
		return s;
	}
	
	/**
	 * Uses the named group if present, otherwise "default"; a key missing from the chosen group is
	 * not searched in "default".
	 */
	private String findSettingInValues(JSONObject d,  String group, String key){
		if(d == null) return null;
		JSONObject _group = d.optJSONObject(group);
		if(_group == null) _group = d.optJSONObject(GROUP_DEFAULT);
		if(_group == null) return null;
		return findSettingInGroup(_group, key);
	}
	
	protected P4PAppSettings(){
		
	}
	
	public P4PAppSettings(JSONObject obj){
		try{
			mOS = OS_ANDROID;
			mObj = obj != null ? obj : new JSONObject();
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the string is not valid JSON.
	 */
	public static P4PAppSettings fromJSON(String json){
		try{
			P4PAppSettings sett = new P4PAppSettings();
			sett.mOS = OS_ANDROID;
			sett.mObj = new JSONObject(json);
			return sett;
		}catch(Throwable t){
			t.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Searches the Android object first, then "forAll", so a key missing for Android can still be
	 * found generically.
	 */
	public String findSetting(String group, String key, String _default){
		JSONObject osSpecific = mObj.optJSONObject(mOS);
		String s = findSettingInValues(osSpecific, group, key);
		if(s != null) return s;
		JSONObject general = mObj.optJSONObject(OS_ALL);
		s = findSettingInValues(general, group, key);
		if(s != null) return s;
		return _default;		
	}
	
	/**
	 * Skips the platform layer and reads mObj[group][_default][key] directly.
	 */
	public String getSetting(String group, String _default, String key, String _defaultDefault){
		JSONObject _group = mObj.optJSONObject(group);
		if(_group == null) {
			return _defaultDefault;//no settings at all
		}
		JSONObject __group = _group.optJSONObject(_default);
		if(__group == null) {
			return _defaultDefault;//no default::_default, missing settings
		}
		return __group.optString(key, _defaultDefault);			
	}
	
	/**
	 * Only one platform object is searched: Android if it exists, otherwise "forAll". For example,
	 * with Android lacking the key and "forAll" holding it, this returns _defaultDefault where
	 * findSetting finds it.
	 */
	public String getSetting(String group, String key, String _defaultDefault){
		JSONObject allSettings = mObj.optJSONObject(mOS);
		if(allSettings == null) allSettings = mObj.optJSONObject(OS_ALL);
		if(allSettings == null) return _defaultDefault;
		JSONObject defGroup = allSettings.optJSONObject(group);
		if(defGroup == null) defGroup = allSettings.optJSONObject(GROUP_DEFAULT);
		if(defGroup == null) {
			return _defaultDefault;//no default defaults
		}
		return defGroup.optString(key, _defaultDefault);
	}
	
	/**
	 * Reads only the "default" group of the chosen platform object.
	 */
	public String getSetting(String key, String _default){
		JSONObject allSettings = mObj.optJSONObject(mOS);
		if(allSettings == null) allSettings = mObj.optJSONObject(OS_ALL);
		if(allSettings == null) return _default;
		JSONObject defGroup = allSettings.optJSONObject(GROUP_DEFAULT);
		if(defGroup == null) {
			return _default;//no default defaults
		}
		return defGroup.optString(key, _default);
	}
	
	
}
