package com.talvovio.tmk.codec;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores one boolean under the key "flag" in a private SharedPreferences file.
 */
public class FlagStore {
	private static FlagStore instance;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;
	private final String key;
	private FlagStore(Context context,String fileName) {
		key = "flag";
		preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	/**
	 * The first call fixes fileName. Later calls return the same instance even with a different
	 * name.
	 */
	public static FlagStore getInstance(Context context,String fileName) {
		if (instance == null) {
			synchronized (FlagStore.class) {
				if (instance == null) {
					instance = new FlagStore(context,fileName);
				}
			}
		}
		return instance;
	};
	
	public void setFlag(boolean flag){
		editor.putBoolean(key, flag);
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public boolean isFlag(){
		// Returns false when nothing has been stored yet.
		return preferences.getBoolean(key, false);
	}
}
