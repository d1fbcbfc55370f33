package com.obvilio.radioparsifal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.obvilio.radioparsifal.Activities.HomeActivity;
import com.obvilio.radioparsifal.Activities.SleeperActivity;
import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Services.Notification_Service;
import com.obvilio.radioparsifal.Services.RadiophonyService;
import com.obvilio.radioparsifal.Utility.ListPreference;
import com.obvilio.radioparsifal.Utility.MyPreference;
import com.obvilio.radioparsifal.Utility.SleepCounter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, which only records startService and startActivity: it
 * starts the services that the app asks for, gives MediaPlayer media info for what it plays,
 * opens the screens the app asks for, and idles the main looper while the app's threads work.
 */
public class Host {
    private static ServiceController<RadiophonyService> radio;
    private static StandInServer server;
    /** The MediaPlayer that the app made last. */
    public static ShadowMediaPlayer player;

    /** The stand-in server on the port (0: any) with the app pointed at it, and a fresh process. */
    public static void start(int port) throws Exception {
        // Any earlier server is stopped first.
        stop();
        server = new StandInServer(port);
        // The port is known only once the server runs, since 0 picks any free port.
        Constant.API_URL = "http://localhost:" + server.port() + "/stations.xml";
        Constant.LAST_FM_URL = "http://localhost:" + server.port() + "/2.0/";
        radio = null;
        player = null;
        // Mimics a new process: non-constant static booleans become false and references null.
        // Other primitives keep their values.
        for (Class<?> type : new Class<?>[]{MyPreference.class, ListPreference.class, RadiophonyService.class,
                Notification_Service.class, SleeperActivity.class, SleepCounter.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Robolectric drops final modifiers: constants are told apart by their upper-case names.
                if (Modifier.isStatic(field.getModifiers()) && !field.getName().equals(field.getName().toUpperCase())
                        && (field.getType() == boolean.class || !field.getType().isPrimitive())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : null);
                }
            }
        }
        // The singleton keeps receivers and the context from earlier tests; clearing it makes
        // getInstance build a new one.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Every data source gets default media info, so setDataSource on a stream URL is accepted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The newest shadow wins, so player always tracks the app's latest MediaPlayer.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Starts what the app asked to start: one RadiophonyService, a Notification_Service a call. */
    public static void startServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every recorded start, not just one.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(RadiophonyService.class.getName())) {
                // One RadiophonyService is reused across starts, so its player and lock carry over
                // between commands.
                if (radio == null) radio = Robolectric.buildService(RadiophonyService.class, intent).create();
                // Flags 0, start id 1.
                radio.withIntent(intent).startCommand(0, 1);
            } else {
                // Each call gets its own Notification_Service: created, given its intent,
                // destroyed.
                Robolectric.buildIntentService(Notification_Service.class, intent).create().handleIntent().destroy();
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10 s deadline in 20 ms steps. The real sleep lets the app's own threads progress while
        // the looper clock moves.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** Launches HomeActivity and waits for the stand-in's three stations. */
    public static HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) home.findViewById(R.id.recyclerview);
        // The three rows are StandInServer's stations.
        waitFor(() -> grid.getChildCount() == 3);
        return home;
    }

    /** Waits for the app's player to be in the state with the stream of Constant.STREAMING_URL. */
    public static void waitForPlayer(ShadowMediaPlayer.State state) throws Exception {
        // The data source must match too, so a previous station's player in the same state is not
        // taken.
        waitFor(() -> player != null && player.getState() == state
                && player.getDataSource().equals(DataSource.toDataSource(Constant.STREAMING_URL)));
    }

    /** Opens the screen that the app asked for last. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) fail("opened " + intent);
        // Built with the app's intent, so extras such as "from" reach the screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
