/*
 * Wraps one named private SharedPreferences file. load opens it and creates the one editor that
 * the set, delete and deleteAll calls stage changes in, and save or saveAsync then writes those
 * changes out. Before load, every write call does nothing and each getter returns its fallback
 * value.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Settings {

	/**
	 * Null until load runs; each getter tests it and returns its fallback instead of reading.
	 */
	SharedPreferences 			settings = null;
	SharedPreferences.Editor	editor = null;
	 
	public void load(final Context context, final String preferencesName)
	{		
		settings = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		// This single editor serves every later set and delete, so changes pile up until save or
		// saveAsync is called.
		editor = settings.edit();
	}

	public void save() 
	{
		if(editor == null) return;
		// commit writes to storage before returning, while apply in saveAsync returns at once and
		// writes in the background.
		editor.commit();
	}
	
	public void saveAsync()
	{
		if(editor == null) return;
		editor.apply();
	}
	
	public String getString(final String key) 
	{
		if(settings != null)	return settings.getString(key, null);
		return null;
	}
	
	public int getInt(final String key) 
	{
		// -1 comes back both for a missing key and for a stored -1, so callers that read -1 as
		// "unset" can't tell the two apart.
		if(settings != null)	return settings.getInt(key, -1);
		return -1;
	}
	
	public long getLong(final String key) 
	{
		if(settings != null)	return settings.getLong(key, -1);
		return -1;
	}
	
	public boolean getBoolean(final String key) 
	{
		if(settings != null)	return settings.getBoolean(key, false);
		return false;
	}
	
	public float getFloat(final String key) 
	{
		if(settings != null)	return settings.getFloat(key, 0);
		return 0;
	}
	
	public boolean contains(final String key) 
	{
		if(settings == null)	return false;
		return settings.contains(key);
	}
	
	public void set(final String key, String value) 
	{
		if(editor == null)	return;
		editor.putString(key, value);
	}
	
	public void set(final String key, int value) 
	{
		if(editor == null)	return;
		editor.putInt(key, value);
	}
	
	public void set(final String key, long value) 
	{
		if(editor == null)	return;
		editor.putLong(key, value);
	}
	
	public void set(final String key, boolean value) 
	{
		if(editor == null)	return;
		editor.putBoolean(key, value);
	}
	
	public void set(final String key, float value) 
	{
		if(editor == null)	return;
		editor.putFloat(key, value);
	}
	
	public void delete(final String key) 
	{
		if(editor == null)	return;
		editor.remove(key);
	}
	
	public void deleteAll() 
	{
		if(editor == null)	return;
		editor.clear();
	}
	
	public Map<String, ?> getAll() 
	{
		if(editor == null)	return null;
		return settings.getAll();
	}	
	
	
}
