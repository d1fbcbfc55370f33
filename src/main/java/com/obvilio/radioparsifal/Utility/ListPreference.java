/*
 * Stores one list of stations as a single Gson JSON string under the key mylist in the default
 * SharedPreferences, through a lazily built singleton.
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

public class ListPreference
{
    private static final String FAVORITES = "mylist";

    private SharedPreferences mPreferences;

    private SharedPreferences.Editor editor;

    private  static  ListPreference instance;
    private Context context;
    /**
     * A null context leaves mPreferences null, and getInstance replaces such an instance on its
     * next call.
     */
    private ListPreference(Context context) {
        if (context == null){
            return;
        }
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
    }

    public static ListPreference getInstance(Context context) {
        if (instance == null || instance.context == null) {
            instance = new ListPreference(context);
        }
        return instance;
    }
    /**
     * The whole list is serialized and overwrites the previous value; commit writes it
     * synchronously.
     */
    public void SaveList(Context context, List<Model_Stations> favorites) {

        Gson gson = new Gson();
        Log.d("LOGG","SAVED REmoved");
        String jsonFavorites = gson.toJson(favorites);

        editor = mPreferences.edit();
        editor.putString(FAVORITES, jsonFavorites);

        editor.commit();


    }

    /**
     * Returns null if nothing has ever been saved. Otherwise the JSON array is decoded and copied
     * into an ArrayList, since Arrays.asList gives a fixed-size list; a saved empty list comes
     * back as an empty ArrayList.
     */
    public ArrayList<Model_Stations> getList(Context context) {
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
