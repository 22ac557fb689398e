/*
 * Wraps one private SharedPreferences file named "INVSOCI" as a typed key-value store for the app.
 * Overloads of set and get are picked by the Java type of the value or default, so set("n", 5)
 * stores an int while set("n", 5L) stores a long, and each must be read back with a default of the
 * same type. Every getter looks the file up again and returns the default when the key is missing.
 */
package com.quatevan.invisiblesocial;

import android.content.Context;
import android.content.SharedPreferences;

public class IVTConfig {
	
	public IVTConfig(Context context){
	    
		this.m_strPrefrence = "INVSOCI";
		this.m_context = context;
	}
	
	/**
	 * 문자열 데이터 저장
	 * @param key
	 * @param data String
	 */
	public void set(String key, String data){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putString(key, data);
		// commit writes to storage synchronously on the caller's thread before set returns; every
		// setter here does the same.
		editor.commit();
	}
	
	/**
	 * 문자열 데이터 불러오기
	 * @param key
	 * @param nothing 데이터 없을시 출력할 string값
	 * @return String
	 */
	public String get(String key, String nothing){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);	
				
		// Reading a key that was stored under another type, such as a string read of a key written
		// with set(key, int), throws ClassCastException instead of returning the default.
		return spf.getString(key, nothing);
	}	
	
	/**
	 * boolean 데이터 저장
	 * @param key
	 * @param data boolean
	 */	
	public void set(String key, boolean data){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putBoolean(key, data);
		editor.commit();
	}
	
	/**
	 *  boolean 데이터 불러오기
	 * @param key
	 * @param nothing 데이터 없을시 출력할 boolean값
	 * @return boolean
	 */
	public boolean get(String key, boolean nothing){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);	
				
		return spf.getBoolean(key, nothing);
	}		

	public void set(String key, int data){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putInt(key, data);
		editor.commit();
	}
	
	public int get(String key, int nothing){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);	
				
		return spf.getInt(key, nothing);
	}	

	public void set(String key, long data){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putLong(key, data);
		editor.commit();
	}
	
	public long get(String key, long nothing){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);	
				
		return spf.getLong(key, nothing);
	}
	
	public void set(String key, float data){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = spf.edit();
		editor.putFloat(key, data);
		editor.commit();
	}
	
	public float get(String key, float nothing){
		
		SharedPreferences spf = m_context.getSharedPreferences(m_strPrefrence, Context.MODE_PRIVATE);	
			
		return spf.getFloat(key, nothing);
	}		
	
	/**
	 * Both are assigned once in the constructor; the context is kept for the object's lifetime to
	 * reach the preferences on each call.
	 */
	private final String m_strPrefrence;
	private final Context m_context;
}
