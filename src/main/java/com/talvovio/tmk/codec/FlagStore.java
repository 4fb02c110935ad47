/*
 * Stores one boolean under the key flag in a private SharedPreferences file chosen by name; it
 * reads false until first set.
 */
package com.talvovio.tmk.codec;

import android.content.Context;
import android.content.SharedPreferences;

public class FlagStore {
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private final String key;
	private FlagStore(Context context,String fileName) {
		key = "flag";
		preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	/**
	 * Each call opens the file it names, so "Tmk_Camera" and "Tmk_Storage" keep separate flags.
	 */
	public static FlagStore getInstance(Context context,String fileName) {
		return new FlagStore(context,fileName);
	};
	
	public void setFlag(boolean flag){
		editor.putBoolean(key, flag);
		// commit writes synchronously before returning, so a following isFlag for the same file
		// sees the new value.
		editor.commit();
	}
	
	public boolean isFlag(){
		return preferences.getBoolean(key, false);
	}
}
