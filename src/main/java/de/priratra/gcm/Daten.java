/*
 * Persists GCM registration data and a list of push notifications in one private SharedPreferences
 * file. The registration id and the app version recorded with it live under their own keys. The
 * notification list is one JSON string under "pushNotifications". Every list mutation reads the
 * whole list through getPushNotifications, builds a new JSON array and commits it, so stored order
 * is insertion order and no entry is edited in place.
 */
package de.priratra.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.priratra.json.JSArray;
import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.util.ArrayList;

public class Daten implements DatenInterface {
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Name of the preferences file. Every accessor reaches it through getGCMPreferences.
	 */
	private String PREF_KATEGORIE = "PREF_KATEGORIE";

	private Context context = null;
	
	public Daten(Context context){
		this.context = context;
	}
	
	public String getregID(){
		final SharedPreferences prefs = getGCMPreferences();
		// A missing key yields the empty default, which is turned into null, so callers see null
		// for an unregistered device.
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.length() == 0) {
	        //Gerät nicht bekannt
	    	registrationId = null;
	    }else{
		    getRegisteredAppVersion();
		    getAppVersion();
	    }
		return registrationId;
	}
	
	public void setregID(String regId){
		final SharedPreferences prefs = getGCMPreferences();
		// The current versionCode is written and committed by setRegisteredAppVersion through its
		// own editor before this editor commits the id.
		int appVersion = getAppVersion();
	    
	    SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		setRegisteredAppVersion(appVersion);
	    editor.commit();
	}

	
	public int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// This is the installed package's versionCode. A lookup failure becomes an unchecked
			// RuntimeException.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	public int getRegisteredAppVersion() {
		//Einheitlicher Preferences Zugriff
		final SharedPreferences prefs = getGCMPreferences();
		// Integer.MIN_VALUE marks that no version has been recorded yet, which differs from any
		// positive versionCode.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		return registeredVersion;
	}
	
	public void setRegisteredAppVersion(int version){
		//Einheitlicher Preferences Zugriff
		final SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PROPERTY_APP_VERSION, version);
		editor.commit();
	}
	
	private SharedPreferences getGCMPreferences() {
		return context.getSharedPreferences(PREF_KATEGORIE,
				Context.MODE_PRIVATE);
	}

	@Override
	public ArrayList<MyPushNotification> getPushNotifications() {
		SharedPreferences prefs = getGCMPreferences();
		// With nothing stored the value is null and an empty list is returned.
		String pushNotifications = prefs.getString("pushNotifications", null);
		ArrayList<MyPushNotification> arrList = new ArrayList<MyPushNotification>();
		if(pushNotifications != null){
			// The expected shape is an object whose "pushNotifications" array holds objects with
			// message, title, timestamp and _id. On a JSONParserException, entries already added
			// stay in the list, so the result can be partial.
			try {
				JSONParser parser = new JSONParser();
				JSArray jsArr = (JSArray)parser.parse(pushNotifications).get("pushNotifications");
				for(int i=0;i<jsArr.size();i++){
					JSObject jsObj = (JSObject)jsArr.get(i);
					String message = jsObj.get("message").toString();
					String title = jsObj.get("title").toString();
					// The timestamp is converted through its string form, so it parses only if
					// that text is a plain integer.
					Long timestamp = Long.valueOf(""+jsObj.get("timestamp"));
					String id = jsObj.get("_id").toString();
					 
					arrList.add( new MyPushNotification(timestamp, id, message, title)); 
				}
			} catch (JSONParserException e) {
				//Do nothing
			}
		}
		return arrList;
	}

	@Override
	public void addPushNotification(MyPushNotification pn) {
		SharedPreferences prefs = getGCMPreferences();
		// No id check is made, so adding the same notification twice stores two entries.
		ArrayList<MyPushNotification> arrList = getPushNotifications();
		JSArray jsArr = new JSArray();
		arrList.add(pn);
		for(int i=0;i<arrList.size();i++){
			MyPushNotification pushN = arrList.get(i);
			JSObject jsObj = new JSObject();
			jsObj.put("message", pushN.getMessage()); 
			jsObj.put("title", pushN.getTitle() );
			jsObj.put("timestamp", pushN.getTimestamp() );
			jsObj.put("_id", pushN.getId());
			jsArr.add(jsObj);
		}
		JSObject jsObjSharedPrefs = new JSObject();
		jsObjSharedPrefs.put("pushNotifications", jsArr);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushNotifications", jsObjSharedPrefs.toString());
		editor.commit();
	}
	
	/**
	 * The stored list is replaced entirely. An empty list stores an empty array.
	 */
	public void setPushNotifications(ArrayList<MyPushNotification> pnArr){
		SharedPreferences prefs = getGCMPreferences();
		JSArray jsArr = new JSArray();
		for(int i=0;i<pnArr.size();i++){
			MyPushNotification pushN = pnArr.get(i);
			JSObject jsObj = new JSObject();
			jsObj.put("message", pushN.getMessage()); 
			jsObj.put("title", pushN.getTitle() );
			jsObj.put("timestamp", pushN.getTimestamp() );
			jsObj.put("_id", pushN.getId());
			jsArr.add(jsObj);
		}
		JSObject jsObjSharedPrefs = new JSObject();
		jsObjSharedPrefs.put("pushNotifications", jsArr);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushNotifications", jsObjSharedPrefs.toString());
		editor.commit();
	}
	
	public void deletePushNotification(MyPushNotification pnDelete){
		SharedPreferences prefs = getGCMPreferences();
		ArrayList<MyPushNotification> arrList = getPushNotifications();
		JSArray jsArr = new JSArray();
		for(int i=0;i<arrList.size();i++){
			MyPushNotification pushN = arrList.get(i);
			// Every entry whose id equals pnDelete's id is dropped. An unknown id rewrites the
			// list unchanged.
			if(!pushN.getId().equals(pnDelete.getId())){
				JSObject jsObj = new JSObject();
				jsObj.put("message", pushN.getMessage()); 
				jsObj.put("title", pushN.getTitle() );
				jsObj.put("timestamp", pushN.getTimestamp() );
				jsObj.put("_id", pushN.getId());
				jsArr.add(jsObj);
			}
		}
		JSObject jsObjSharedPrefs = new JSObject();
		jsObjSharedPrefs.put("pushNotifications", jsArr);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushNotifications", jsObjSharedPrefs.toString());
		editor.commit();
	}
	
	public void updatePushNotification(MyPushNotification pnUpdate){
		SharedPreferences prefs = getGCMPreferences();
		ArrayList<MyPushNotification> arrList = getPushNotifications();
		JSArray jsArr = new JSArray();
		for(int i=0;i<arrList.size();i++){
			MyPushNotification pushN = arrList.get(i);
			// Matching entries take pnUpdate's fields at their old position. With no match,
			// nothing is added and the list is rewritten as it was.
			if(!pushN.getId().equals(pnUpdate.getId())){
				JSObject jsObj = new JSObject();
				jsObj.put("message", pushN.getMessage()); 
				jsObj.put("title", pushN.getTitle());
				jsObj.put("timestamp", pushN.getTimestamp());
				jsObj.put("_id", pushN.getId());
				jsArr.add(jsObj);
			}else{
				JSObject jsObj = new JSObject();
				jsObj.put("message", pnUpdate.getMessage()); 
				jsObj.put("title", pnUpdate.getTitle());
				jsObj.put("timestamp", pnUpdate.getTimestamp());
				jsObj.put("_id", pnUpdate.getId());
				jsArr.add(jsObj);
			}
		}
		JSObject jsObjSharedPrefs = new JSObject();
		jsObjSharedPrefs.put("pushNotifications", jsArr);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pushNotifications", jsObjSharedPrefs.toString());
		editor.commit();
	}
	
	@Override
	public MyPushNotification getPushNotification(int position) {
		ArrayList<MyPushNotification> arrPn = getPushNotifications();
		// The position indexes a freshly read list. An out-of-range value throws
		// IndexOutOfBoundsException.
		MyPushNotification pn = arrPn.get(position);
		return pn;
	}

	public MyPushNotification getPushNotificationById(String pushId) {
		ArrayList<MyPushNotification> arrPn = getPushNotifications();
		for(int i=0;i<arrPn.size();i++){
			MyPushNotification pn = arrPn.get(i);
			// Returns the first entry with an equal id, or null after a full scan finds none.
			if(pn.getId().equals(pushId)){
				return pn;
			}
		}
		return null;
	}
}
