package com.obvilio.radioparsifal.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obvilio.radioparsifal.R;

/**
 * The launcher: the station grid, loaded from Constant.API_URL with FavouriteActivity's list code
 * (CallApi and Parse, which also saves the list for the player). Its menu opens the favourites
 * and the settings.
 */
public class HomeActivity extends FavouriteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so everything the inherited onCreate runs already sees
        // "home" rather than the parent's value.
        from = "home";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void SetupToolBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        toolbar.setTitleTextColor(Color.WHITE);
    }

    @Override
    public void SetAdapter() {
        // The home grid is filled from the network list through CallApi, replacing the inherited
        // adapter setup.
        CallApi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_favourite) {
            // Both screens open on top of this one; home is not finished and stays underneath.
            startActivity(new Intent(this, FavouriteActivity.class));
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }
}
