/*
 * Plays one radio station's stream through a single static ExoPlayer kept by a started service.
 * initialize must run first to store the context and station; onStartCommand runs ProgressTask and
 * PlayStation runs PlayCurrentTask. Both tasks parse the station's streaming URL and prepare the
 * player on a background thread, then take a Wi-Fi lock and start playback on the main thread.
 * pause, start and stop act on the same static player, and onDestroy releases it and the lock.
 * Other classes read the station back through getPlayingRadioStation, reached via getInstance.
 */
package com.obvilio.radioparsifal.Services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Model.Model_Stations;
import com.obvilio.radioparsifal.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

@SuppressLint("Registered")
public class RadiophonyService extends Service {

    /******exoplayer********/
    public static SimpleExoPlayer exoPlayer;
    private static Uri uri;


    /**
     * Set only by initialize. If a task runs before initialize, station.getStreaming_url() throws
     * a NullPointerException that is caught and printed. onPostExecute's context.getSystemService
     * then fails the same way and is caught, so nothing plays.
     */
    private static Context context;

    private static Model_Stations station;

    private static RadiophonyService service;

    static ProgressTask task;

    private WifiManager.WifiLock wifiLock;

    private static int inwhich;

    public RadiophonyService() {
    }

    /**
     * START_STICKY lets the system restart the service after killing it; the intent is not read,
     * so a restart runs ProgressTask again with whatever station is still held in the static
     * field.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        task = new ProgressTask();
        task.execute();
        return START_STICKY;
    }

    /**
     * Only stores its arguments; playback starts later from onStartCommand or PlayStation.
     */
    public static void initialize(Context aContext, Model_Stations a_station, int which) {
        context = aContext;
        station = a_station;
        inwhich = which;
        Log.e("inwhich", "");
    }

    /**
     * The service that the system created, once onCreate has run; before that, one built here,
     * which the system never started and which only gives access to the static station and player.
     */
    public static RadiophonyService getInstance() {
        if (service == null) {
            service = new RadiophonyService();
        }
        return service;
    }

    /**
     * Does the same prepare-and-play work as onStartCommand without a service start, using a new
     * task on each call.
     */
    public void PlayStation() {
        PlayCurrentTask task = new PlayCurrentTask();
        task.execute();
    }

    public void onCreate() {
        super.onCreate();
        service = this;
        try {
            // Every later call checks exoPlayer for null, since creation can fail here and stop()
            // and onDestroy clear it.
            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(), new DefaultLoadControl());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * ExoPlayer's stop() returns the player to idle and drops the prepared source, so start()
     * alone does not resume it; one of the tasks has to prepare it again.
     */
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    public void start() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * The player and the lock are released separately, so the lock is freed even when the player
     * is already gone.
     */
    public void onDestroy() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
            Log.e("Destroyed", "Called");
        }
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();

    }

    public void stop() {
        if (exoPlayer != null)
        {
            // Only a player whose playWhenReady is true is released, and one that no task has
            // started yet is kept. pause does not clear the flag, so a paused player is still
            // released here.
            if (exoPlayer.getPlayWhenReady())
            {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
                // wifiLock is set only in a task's onPostExecute, so there is none to release
                // before one of the tasks has finished.
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                stopForeground(true);
            }
        }

    }

    /**
     * Null until initialize has stored a station.
     */
    public Model_Stations getPlayingRadioStation() {
        return station;
    }

    @SuppressLint("StaticFieldLeak")
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {
        protected void onPreExecute() {

        }

        /**
         * Both sources are built on every run but only one is prepared, chosen by the URL's
         * ending. A URL ending in .m3u8 gets the looping HLS source, and any other, such as one
         * ending in .mp3, gets the extractor source. endsWith is case-sensitive, so .M3U8 takes
         * the extractor path.
         */
        protected Boolean doInBackground(final String... data) {
            try {

                // The URL is also published in Constant.STREAMING_URL for other classes.
                Constant.STREAMING_URL = station.getStreaming_url();
                uri = Uri.parse(Constant.STREAMING_URL);

                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                // The bandwidth meter is passed as the transfer listener, and the user agent is
                // built from the app name.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                        Util.getUserAgent(context, getString(R.string.app_name)), bandwidthMeter);
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();


                MediaSource radio = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);

                // The third argument is the minimum retry count for loadable errors, and the null
                // handler and listener mean no load events are reported. LoopingMediaSource
                // repeats the source whenever it reaches its end.
                MediaSource hlsMediaSource = new HlsMediaSource(uri, dataSourceFactory, 1, null, null);
                final LoopingMediaSource hlsMediaLooper = new LoopingMediaSource(hlsMediaSource);

                if (Constant.STREAMING_URL.endsWith(".m3u8"))
                    exoPlayer.prepare(hlsMediaLooper);
                else
                    exoPlayer.prepare(radio);


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Every caught failure still returns true, so onPostExecute takes the Wi-Fi lock and
            // calls setPlayWhenReady even when prepare did not run.
            return true;
        }

        @SuppressLint("WifiManagerPotentialLeak")
        protected void onPostExecute(Boolean result) {

            try {
                if (result) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    // Every run makes and acquires a new lock into the same field, so the lock from
                    // an earlier run is released first.
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                    // WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off, so the
                    // stream keeps loading.
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadiophonyLock");
                    wifiLock.acquire();

                    exoPlayer.setPlayWhenReady(true);

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats ProgressTask's steps, so a change to how streams are prepared or locks are taken has
     * to be made in both.
     */
    private class PlayCurrentTask extends AsyncTask<String, Void, Boolean> {
        protected void onPreExecute() {
        }

        protected Boolean doInBackground(final String... args) {
            try {

                Constant.STREAMING_URL = station.getStreaming_url();
                uri = Uri.parse(Constant.STREAMING_URL);

                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                        Util.getUserAgent(context, getString(R.string.app_name)), bandwidthMeter);
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                ExtractorMediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);


                MediaSource hlsMediaSource = new HlsMediaSource(uri, dataSourceFactory, 1, null, null);
                final LoopingMediaSource hlsMediaLooper = new LoopingMediaSource(hlsMediaSource);

                if (Constant.STREAMING_URL.endsWith(".m3u8"))
                    exoPlayer.prepare(hlsMediaLooper);
                else
                    exoPlayer.prepare(mediaSource);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            try {
                if (result) {

                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadiophonyLock");
                    wifiLock.acquire();

                    exoPlayer.setPlayWhenReady(true);

                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
