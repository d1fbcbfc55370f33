/*
 * Reads and writes three values in the app's default SharedPreferences through a lazily built
 * singleton: an int under time, a long under prev, and an int under count that it only reads. Each
 * write commits synchronously.
 */
package com.obvilio.radioparsifal.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdPreference {
    private  static  AdPreference instance;
    Context context;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor editor;
    /**
     * With a null context the preferences stay null and any getter or setter throws; getInstance
     * rebuilds such an instance on its next call.
     */
    private AdPreference(Context context) {
        if (context == null){
            return;
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    public static AdPreference getInstance(Context context) {
        if (instance == null || instance.context == null) {
            instance = new AdPreference(context);
        }
        return instance;
    }
    /**
     * Clears the whole default preferences file, which ListPreference and MyPreference also use.
     */
    public void ClearPref(){
        editor = mPreferences.edit();
        editor.clear();
        editor.commit();
    }

    public void save_time(int count) {
        editor = mPreferences.edit();
        editor.putInt("time", count);
        editor.commit();
    }

    public int get_saved_time() {
        return mPreferences.getInt("time", 0);
    }

    public void save_prev_time(long time) {
        editor = mPreferences.edit();
        editor.putLong("prev", time);
        editor.commit();
    }

    public long get_prev_time() {
        return mPreferences.getLong("prev", 0);
    }
    /**
     * MyPreference writes this same count key; its getter defaults to 1 where this one defaults to
     * 0.
     */
    public  int Getcount(){
        return  mPreferences.getInt("count",0);
    }
}
