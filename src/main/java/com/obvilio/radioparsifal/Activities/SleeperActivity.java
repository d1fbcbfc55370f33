/*
 * Sleep-timer screen: Start parses the minutes, stops any running counter and builds a new
 * SleepCounter that ticks once a second. Stop cancels it and clears the display. The counter and
 * the screen share only static state: while the screen is resumed, a local broadcast receiver
 * repaints the countdown from SleepCounter's static timerValue on each tick.
 */
package com.obvilio.radioparsifal.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Utility.SleepCounter;

/**
 * Sleep timer screen: starts a SleepCounter for the minutes entered, shows its countdown from the
 * "sleeper_time_broadcast" ticks, and stop cancels it.
 */
public class SleeperActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so that any instance of this screen, including one opened later, can cancel a counter
     * that an earlier one started.
     */
    public static SleepCounter mSleepCounter;

    EditText et_minutes;
    TextView tv_timer;
    SleeperTimeBroadcast mSTimeBroadcast = new SleeperTimeBroadcast();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleeper);
        et_minutes = (EditText) findViewById(R.id.et_minutes);
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_stop).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is unregistered while paused, so the latest value is copied in here before
        // ticks arrive again.
        if (SleepCounter.counterIsLaunched) tv_timer.setText(SleepCounter.timerValue);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSTimeBroadcast,
                new IntentFilter("sleeper_time_broadcast"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSTimeBroadcast);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_start) {
            String minutes = et_minutes.getText().toString();
            // The empty check comes first so parseLong never sees an empty string; zero minutes is
            // refused as well.
            if (minutes.isEmpty() || Long.parseLong(minutes) == 0) {
                Toast.makeText(this, "Enter the minutes first", Toast.LENGTH_SHORT).show();
                return;
            }
            // The old counter is cancelled first so two counters never tick at once.
            StopCounter();
            SleepCounter.activity = getApplicationContext();
            // Minutes become milliseconds with a one-second tick: "2" gives 2 * 60 * 1000 = 120000
            // ms.
            mSleepCounter = new SleepCounter(Long.parseLong(minutes) * 60 * 1000, 1000);
        } else {
            StopCounter();
            tv_timer.setText("");
        }
    }

    public void StopCounter() {
        if (mSleepCounter != null) {
            mSleepCounter.cancel();
            mSleepCounter = null;
        }
        // Cleared even when no counter exists, so onResume stops showing a stale value.
        SleepCounter.counterIsLaunched = false;
    }

    private class SleeperTimeBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            tv_timer.setText(SleepCounter.timer_finished ? "00:00:00" : SleepCounter.timerValue);
        }
    }
}
