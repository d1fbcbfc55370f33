/*
 * A countdown that starts as soon as it is built, publishes the remaining time as HH:MM:SS in the
 * static timerValue and announces each tick with a local broadcast. When it ends, it flips the
 * static flags, sends three local broadcasts and clears SleeperActivity.mSleepCounter. The static
 * activity must be set before the first tick, since every broadcast goes through it; exceptions
 * are caught and printed.
 */
package com.obvilio.radioparsifal.Utility;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;

import com.obvilio.radioparsifal.Activities.HomeActivity;
import com.obvilio.radioparsifal.Activities.PlayerActivity;
import com.obvilio.radioparsifal.Activities.SleeperActivity;

public class SleepCounter extends CountDownTimer {

    public static boolean counterIsLaunched;
    public static boolean timer_finished;
    public static String timerValue;
    private Intent mIntent;
    private Intent mIntent1;
    private Intent mIntent2;
    public static Context activity;
    /**
     * When true, each tick restarts the countdown from its full starting time.
     */
    public boolean timeChanged = false;

    public SleepCounter(long startTime, long interval) {
        super(startTime, interval);
        counterIsLaunched = true;
        timer_finished = false;
        mIntent = new Intent("sleeper_time_broadcast");
        mIntent1 = new Intent(HomeActivity.MESSAGE_TIMER);
        mIntent2 = new Intent(PlayerActivity.MESSAGE_TIMER);
        start();
    }

    @Override
    public void onFinish() {
        try {
            // The flags change before the broadcasts, so receivers already see the finished state.
            counterIsLaunched = false;
            timer_finished = true;
            LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent1);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent2);
            SleeperActivity.mSleepCounter = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        try {
            if (counterIsLaunched) {
                // For 3,725,000 ms left: hours 1, minutes 62 % 60 = 2, seconds 3725 % 60 = 5,
                // giving 01:02:05. Hours wrap at 24, so 25 hours left shows 01.
                long hrs = (millisUntilFinished / (1000 * 60 * 60)) % 24;
                String hr = Long.toString(hrs);
                if (hr.length() == 1) hr = "0" + hr;
                long mins = (millisUntilFinished / (1000 * 60)) % 60;
                String min = Long.toString(mins);
                if (min.length() == 1) min = "0" + min;
                long secs = (millisUntilFinished / 1000) % 60;
                String sec = Long.toString(secs);
                if (sec.length() == 1) sec = "0" + sec;
                timerValue = hr + ":" + min + ":" + sec;
                // The intent carries no extras, so receivers read timerValue.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(mIntent);
                counterIsLaunched = true;
                if (timeChanged) {
                    start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
