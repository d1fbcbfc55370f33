/*
 * Shows the settings screen with a banner ad and a switch that stores the preference count as 1
 * when on and 0 when off. PlayerActivity.onResume reads that count to decide whether to listen for
 * the sleep-timer broadcast. Two text rows open EqualizerActivity and SleeperActivity.
 */
package com.obvilio.radioparsifal.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Utility.MyPreference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView iv_back;
    Switch switch_push;
    FragmentActivity mactivity;
    TextView tv_equalizer , tv_sleep_timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_settings);
        init();
        LoadAd();
        SetListners();
    }

    public void init() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        switch_push = (Switch) findViewById(R.id.switch_push);

        // Any stored count other than 1 shows as off. The switch is set before SetListners
        // attaches its listener, so this initial setChecked does not write the count back.
        if (MyPreference.getInstance(mactivity).getCount() == 1) {
            switch_push.setChecked(true);
        } else {
            switch_push.setChecked(false);
        }

        tv_equalizer = (TextView)findViewById(R.id.tv_equalizer);
        tv_sleep_timer = (TextView)findViewById(R.id.tv_sleep_timer);


    }

    public void LoadAd() {
        MobileAds.initialize(getApplicationContext(),
                getResources().getString(R.string.banner_ad_unit_id));

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void SetListners() {

        // Writes 1 when checked and 0 when unchecked. PlayerActivity reads this value the next
        // time it resumes.
        switch_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    MyPreference.getInstance(mactivity).setCount(1);

                } else {
                    MyPreference.getInstance(mactivity).setCount(0);

                }
            }
        });
        tv_equalizer.setOnClickListener(this);
        tv_sleep_timer.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
       // Matches the clicked view by reference against the two bound rows, so at most one of the
       // two ifs starts an activity.
       if(view == tv_equalizer){
           startActivity(new Intent(SettingsActivity.this,EqualizerActivity.class));
       }
        if(view == tv_sleep_timer){
            startActivity(new Intent(SettingsActivity.this,SleeperActivity.class));
        }
    }


}
