/*
 * Keeps a favorites list of stations as one Gson JSON string under the key favorite, plus an int
 * under count, in the default SharedPreferences through a lazily built singleton. Each change to
 * the favorites reads the whole list, edits it in memory and writes all of it back with a
 * synchronous commit.
 */
package com.obvilio.radioparsifal.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obvilio.radioparsifal.Model.Model_Stations;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyPreference {
    private  static  MyPreference instance;
    private static final String FAVORITES = "favorite";

    private SharedPreferences mPreferences;
    private int count=0;
    private SharedPreferences.Editor editor;
    private Context context;
    /**
     * Defaults to 1 when unset; AdPreference reads the same key with a default of 0.
     */
    public  int getCount(){
        return mPreferences.getInt("count",1);

    }

    public  void setCount(int count){
        editor = mPreferences.edit();
        editor.putInt("count",count);
        editor.commit();
    }


    private MyPreference(Context context) {
        if (context == null){
            return;
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    public static MyPreference getInstance(Context context) {
        if (instance == null || instance.context == null) {
            instance = new MyPreference(context);
        }
        return instance;
    }
    public void saveFavorites(Context context, List<Model_Stations> favorites) {

        Gson gson = new Gson();
        Log.d("LOGG","SAVED REmoved");
        String jsonFavorites = gson.toJson(favorites);

        editor = mPreferences.edit();
        editor.putString(FAVORITES, jsonFavorites);

        editor.commit();


    }

    /**
     * With no saved list a new one is started, so the first call saves a one-element array.
     * Duplicates are not checked, so adding the same station twice stores it twice.
     */
    public void addFavorite(Context context, Model_Stations station) {
        List<Model_Stations> favorites = getFavorites(context);
        if (favorites == null)
            favorites = new ArrayList<Model_Stations>();
        favorites.add(station);
        saveFavorites(context, favorites);
    }
    /**
     * Uses the context given when the instance was built; contains compares the station with
     * Model_Stations.equals against freshly decoded copies.
     */
    public boolean isFavorite(Model_Stations station){
        ArrayList<Model_Stations> favs = getFavorites(context);

        return favs != null && favs.contains(station);
    }

    /**
     * Removes only the first entry equal to product; when nothing is saved, nothing is written.
     */
    public void removeFavorite(Context context, Model_Stations product) {
        ArrayList<Model_Stations> favorites = getFavorites(context);
        if (favorites != null) {
            favorites.remove(product);
            Log.d("favorite lis",favorites.toString());
            saveFavorites(context, favorites);
        }
    }

    /**
     * Decodes the same way as ListPreference.getList: null when the key was never saved, otherwise
     * a mutable ArrayList copy.
     */
    public ArrayList<Model_Stations> getFavorites(Context context) {
        List<Model_Stations> favorites;

        if (mPreferences.contains(FAVORITES)) {
            String jsonFavorites = mPreferences.getString(FAVORITES, null);
            Gson gson = new Gson();
            Model_Stations[] favoriteItems = gson.fromJson(jsonFavorites,
                    Model_Stations[].class);

            favorites = Arrays.asList(favoriteItems);
            favorites = new ArrayList<>(favorites);
        } else
            return null;

        return (ArrayList<Model_Stations>) favorites;
    }
}
