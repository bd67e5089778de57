/*
 * Wraps the app's private "setting" SharedPreferences with typed getters and setters. The instance
 * is registered by the constructor rather than created lazily, so getInstance() returns null until
 * one is constructed and afterwards returns the most recently constructed object.
 */
package com.lorsalix.petlove.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.petlove.AppMain;

/**
 * 存取一些App设置，这是一个单例类
 */
public class PrefsStore {

    private static PrefsStore instance;
    /**
     * Null before open() and after close(); every getter and setter uses it directly, so calling
     * one while closed throws NullPointerException.
     */
    private SharedPreferences prefs;

    public static PrefsStore getInstance(){
        return instance;
    }

    public PrefsStore(){
        instance = this;
    }

    /**
     * 在使用各种get和set方法前必须先调用open打开Prefs，最好在Application初始化时打开
     */
    public void open(){
        if( prefs == null ) {
            // AppMain's instance serves as the Context; calling open() again while already open
            // keeps the existing handle.
            prefs = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
    }

    public void close(){
        if( prefs != null ){
            prefs = null;
        }
    }

    public boolean isOpen(){
        return prefs != null;
    }

    public void setBoolean( String name , boolean value ){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        // apply() updates the in-memory values at once and writes to disk in the background
        // without reporting errors; each setter saves its key in a separate edit.
        editor.apply();
    }

    public void setInt( String name , int value ){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt( name , value );
        editor.apply();
    }

    public void setLong( String name , long value ){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public void setFloat( String name , float value ){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat( name , value );
        editor.apply();
    }

    public void setString( String key , String value ){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( key , value );
        editor.apply();
    }

    public boolean getBoolean( String name , boolean defaultValue ){
        // The default is returned when the key is absent; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return prefs.getBoolean( name , defaultValue );
    }
    public int getInt( String name , int defaultValue ){
        return prefs.getInt( name , defaultValue );
    }
    public long getLong( String name , long defaultValue ){
        return prefs.getLong( name , defaultValue );
    }
    public float getFloat( String name , float defaultValue ){
        return prefs.getFloat( name , defaultValue );
    }
    public String getString( String name , String defaultValue ){
        return prefs.getString( name , defaultValue );
    }
}
