/*
 * Builds and posts the radio player's custom notification each time an intent reaches this
 * IntentService. onCreate reads the station RadiophonyService holds and the station list stored by
 * ListPreference, then onHandleIntent posts CustomNotification to the main thread. The
 * notification's text, play/pause icon and image come from static Constant fields, and building it
 * sets Constant.NOTIFICATION_CREATED. It is posted under id 2, and Picasso posts the same id again
 * once the station image has loaded.
 */
package com.obvilio.radioparsifal.Services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.obvilio.radioparsifal.Activities.PlayerActivity;
import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Model.Model_Stations;
import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Utility.ListPreference;
import com.squareup.picasso.Picasso;

import java.util.List;

public class Notification_Service extends IntentService {
    public static Notification_Service service;
    NotificationCompat.Builder builder;
    Notification foregroundNote;
    NotificationManager notificationmanager;
    RemoteViews remoteViews;
    String title = "";
    int bigIconId = 0;
    /**
     * Static, so each onCreate overwrites it with whatever station RadiophonyService holds; it
     * stays null when no station was set through RadiophonyService.initialize.
     */
    public static Model_Stations data = new Model_Stations();
    String radio_name = "";
    String img_url = "";

    /*********for radio stt station list**************/
    List<Model_Stations> list_stations;

    public Notification_Service() {
        super("NotificationService");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        data = RadiophonyService.getInstance().getPlayingRadioStation();
        list_stations = ListPreference.getInstance(this).getList(this);

        if (data != null) {
            radio_name = data.getStation_name();
            img_url = data.getImage_url();
        }
    }

    /**
     * Caches one instance built with new; Android did not create it, so onCreate has not run on it
     * and its station fields keep their empty initial values.
     */
    public static Notification_Service getInstance() {
        if (service == null) {
            service = new Notification_Service();
        }

        return service;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the IntentService worker thread, so the build is posted to the
        // main looper, the thread that Picasso's into calls must come from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Failures are printed, not rethrown; OutOfMemoryError is caught on its own
                // because it is an Error, which catch Exception would not reach.
                try {
                    System.out.println("----noti send-----");
                    CustomNotification();
                } catch (OutOfMemoryError e) {
                    System.out.println("---bitmap exception----" + e);
                } catch (Exception e) {
                    System.out.println("---Service exception----" + e);
                }
            }
        });
    }

    public void CustomNotification() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.player_noti_layout);

        Intent playpause = new Intent(PlayerActivity.RECIEVER_NOTI_PLAYPAUSE);
        playpause.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent on every build
        // instead of adding a new one.
        PendingIntent pending_play_Pause = PendingIntent.getBroadcast(Notification_Service.this, 0, playpause, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent_open_player = new Intent(this, PlayerActivity.class);
        intent_open_player.putExtra("from", "play");
        PendingIntent pending_open_player = PendingIntent.getActivity(Notification_Service.this, 0, intent_open_player, PendingIntent.FLAG_UPDATE_CURRENT);

        // The icon shows the action that the state at build time allows: pause while playing, play
        // otherwise.
        if (Constant.IS_PLAYING) {
            remoteViews.setImageViewResource(R.id.iv_playpause, R.drawable.pause_btn);
        } else {
            remoteViews.setImageViewResource(R.id.iv_playpause, R.drawable.play_btn);
        }
        Constant.NOTIFICATION_CREATED = true;
        remoteViews.setTextViewText(R.id.tv_title, Constant.RADIO_STATION_NAME);
        remoteViews.setTextViewText(R.id.tv_radiostationname, Constant.ARTIST_NAME);

        builder = new NotificationCompat.Builder(this);

        foregroundNote = builder
                .setSmallIcon(R.drawable.ic_radio)
                .setTicker(getResources().getString(R.string.app_name))
                .setAutoCancel(true)
                .setOngoing(true)
                .setContent(remoteViews)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigPictureStyle())
                .build();

        remoteViews.setOnClickPendingIntent(R.id.iv_station_img, pending_open_player);
        remoteViews.setOnClickPendingIntent(R.id.iv_playpause, pending_play_Pause);

        // The expanded layout is the same RemoteViews as the collapsed one.
        foregroundNote.bigContentView = remoteViews;

        notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 2 makes each call replace the previous player notification rather than add another
        // one.
        notificationmanager.notify(2, foregroundNote);

        bigIconId = R.id.iv_station_img;

        if (Constant.IMAGE_URL.equalsIgnoreCase("nothing")) {
            // Picasso loads the image off the main thread and, once it is decoded, sets it on
            // iv_station_img and posts notification 2 again with it.
            Picasso.with(this).load(Constant.IMAGE_URL).into(remoteViews, bigIconId, 2, foregroundNote);
        } else {
            Picasso.with(this).load(Constant.IMAGE_URL).into(remoteViews, bigIconId, 2, foregroundNote);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
