/*
 * Robolectric tests of playback. Each test starts the local server through Host, taps a row on
 * home, opens the player, and waits until the shadowed MediaPlayer has started that row's stream.
 * The tests then drive the player screen, the service and notification 2, and read results from
 * Constant's static fields, the screen's views and the notification's inflated layout. Stream
 * titles and album art arrive from the server over time, so checks poll through Host.waitFor
 * instead of asserting at once.
 */
package com.obvilio.radioparsifal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvilio.radioparsifal.Activities.PlayerActivity;
import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Services.RadiophonyService;
import com.obvilio.radioparsifal.Utility.MyPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    PlayerActivity player;

    @After
    public void stop() {
        Host.stop();
    }

    /** Opens HomeActivity on the stand-in, taps the station in the given row, opens the player. */
    void play(int row) throws Exception {
        // Row 0 is Parsifal Classic, row 1 is Grail Jazz, and row 2 is Montsalvat Live, an HLS
        // stream, as the tests below expect.
        Host.start(0);
        ((RecyclerView) Host.home().findViewById(R.id.recyclerview)).getChildAt(row).performClick();
        player = Host.open(PlayerActivity.class);
        Host.waitForPlayer(State.STARTED);
    }

    void waitForSong(String song) throws Exception {
        // Polls the album label, which shows the song part of the stream title.
        Host.waitFor(() -> text(player, R.id.tv_album).equals(song));
    }

    static String text(Object screen, int id) {
        // Accepts a View, such as the inflated notification, or a PlayerActivity; anything else
        // fails the cast.
        View view = screen instanceof View ? ((View) screen).findViewById(id) : ((PlayerActivity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    static int image(View screen, int id) {
        // The resource id the drawable was created from, read through its Robolectric shadow.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Notification 2 as it shows. */
    public static View notification() {
        Context app = RuntimeEnvironment.getApplication();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        // Inflates the big RemoteViews layout into real views so that their text, images and click
        // actions can be checked.
        return notification.bigContentView.apply(app, null);
    }

    @Test
    public void tapPlaysTheStationAndOpensThePlayer() throws Exception {
        play(1);
        assertTrue(Constant.STREAMING_URL.endsWith("/streams/jazz.mp3"));
        // The name shows with the stream's first title.
        Host.waitFor(() -> text(player, R.id.tv_station_name).equals("Grail Jazz"));
        assertEquals(R.drawable.pause_btn, image(player.getWindow().getDecorView(), R.id.iv_playupause));
        assertEquals("Grail Jazz", text(notification(), R.id.tv_title));
    }

    static WifiManager.WifiLock wifiLock() throws Exception {
        // wifiLock is private in the service, so it is read by reflection from the running
        // instance.
        Field field = RadiophonyService.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        return (WifiManager.WifiLock) field.get(RadiophonyService.getInstance());
    }

    @Test
    public void replayKeepsOneWifiLockAndStopReleasesPlayerAndLock() throws Exception {
        play(0);
        WifiManager.WifiLock first = wifiLock();
        View playPause = player.findViewById(R.id.iv_playupause);
        // Pause, then play again: the replay must take a new lock and release the first one.
        playPause.performClick();
        Host.waitForPlayer(State.STOPPED);
        playPause.performClick();
        Host.waitForPlayer(State.STARTED);
        assertFalse(first.isHeld());

        WifiManager.WifiLock second = wifiLock();
        playPause.performClick();
        Host.waitForPlayer(State.STOPPED);
        // Calling PlayStation directly on the service replays the same way the button does.
        RadiophonyService.getInstance().PlayStation();
        Host.waitForPlayer(State.STARTED);
        assertFalse(second.isHeld());
        assertTrue(wifiLock().isHeld());

        // stop releases the player, which the shadow reports as END, and the current lock.
        RadiophonyService.getInstance().stop();
        assertEquals(State.END, Host.player.getState());
        assertFalse(wifiLock().isHeld());
    }

    @Test
    public void destroyingTheServiceReleasesPlayerAndLock() throws Exception {
        play(0);
        // Calling onDestroy directly has the same effect as stop.
        RadiophonyService.getInstance().onDestroy();
        assertEquals(State.END, Host.player.getState());
        assertFalse(wifiLock().isHeld());
    }

    @Test
    public void theHlsStationPlaysToo() throws Exception {
        play(2);
        // Row 2 is the HLS playlist; reaching STARTED in play is the check.
        assertTrue(Constant.STREAMING_URL.endsWith("/streams/live.m3u8"));
    }

    @Test
    public void playPauseTogglesFromTheScreenAndTheNotification() throws Exception {
        play(0);
        player.findViewById(R.id.iv_playupause).performClick();
        // IS_PLAYING flips at once on the click, while the player reaching STOPPED and the
        // notification's icon follow later.
        assertFalse(Constant.IS_PLAYING);
        Host.waitForPlayer(State.STOPPED);
        Host.waitFor(() -> image(notification(), R.id.iv_playpause) == R.drawable.play_btn);
        assertEquals(R.drawable.play_btn, image(player.getWindow().getDecorView(), R.id.iv_playupause));

        // The notification's button drives the same toggle, and the screen's icon follows it.
        notification().findViewById(R.id.iv_playpause).performClick();
        Host.waitForPlayer(State.STARTED);
        assertTrue(Constant.IS_PLAYING);
        assertEquals(R.drawable.pause_btn, image(player.getWindow().getDecorView(), R.id.iv_playupause));
    }

    @Test
    public void nextAndPreviousWrapAtBothEndsAndHideLabelsForHls() throws Exception {
        play(2);
        // Forward from the last row wraps to row 0.
        player.findViewById(R.id.iv_forward).performClick();
        Host.waitForPlayer(State.STARTED);
        assertEquals(0, Constant.CURRENT_POSITION);
        assertTrue(Constant.STREAMING_URL.endsWith("/streams/classic.mp3"));
        assertEquals("Parsifal Classic", text(player, R.id.tv_station_name));
        assertEquals(View.VISIBLE, player.findViewById(R.id.tv_artist).getVisibility());

        // Backward from row 0 wraps to row 2, the HLS station, whose artist and album labels are
        // hidden.
        player.findViewById(R.id.iv_backward).performClick();
        Host.waitForPlayer(State.STARTED);
        assertEquals(2, Constant.CURRENT_POSITION);
        assertEquals("Montsalvat Live", text(player, R.id.tv_station_name));
        assertEquals(View.GONE, player.findViewById(R.id.tv_artist).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.tv_album).getVisibility());
    }

    @Test
    public void starAddsAndRemovesTheFavouriteAcrossAnArtChange() throws Exception {
        play(0);
        View star = player.findViewById(R.id.iv_fav);
        // Starring saves the station as it is at that moment, with its station image.
        star.performClick();
        assertEquals(R.drawable.star_fill, image(player.getWindow().getDecorView(), R.id.iv_fav));
        assertEquals("Parsifal Classic", MyPreference.getInstance(player).getFavorites(player).get(0).station_name);

        // Once Last.fm art has replaced IMAGE_URL, unstarring still finds the saved favourite,
        // because Model_Stations equality compares only the name and the stream.
        Host.waitFor(() -> Constant.IMAGE_URL.endsWith("/images/art-large.png"));
        star.performClick();
        assertEquals(R.drawable.star, image(player.getWindow().getDecorView(), R.id.iv_fav));
        assertTrue(MyPreference.getInstance(player).getFavorites(player).isEmpty());
    }

    @Test
    public void streamTitleFillsTheLabelsAndLastFmTheArtAndNotification() throws Exception {
        play(0);
        // The labels keep the spaces around the title's split: the artist is "Richard Wagner " and
        // the song is " Prelude to Act 1".
        waitForSong(" Prelude to Act 1");
        assertEquals("Richard Wagner ", text(player, R.id.tv_artist));
        // Album art from the Last.fm answer replaces the station image, and then the
        // notification's second line shows the artist.
        Host.waitFor(() -> Constant.IMAGE_URL.endsWith("/images/art-large.png"));
        Host.waitFor(() -> text(notification(), R.id.tv_radiostationname).equals("Richard Wagner "));
    }

    @Test
    public void titleCleanUp() throws Exception {
        play(1);
        // The jazz stream's titles in turn: two songs by one artist, then a title that leaves both
        // labels empty.
        waitForSong(" Blue Swan ");
        assertEquals("Grail Trio ", text(player, R.id.tv_artist));
        waitForSong(" Spear Song");
        assertEquals("Grail Trio ", text(player, R.id.tv_artist));
        waitForSong("");
        assertEquals("", text(player, R.id.tv_artist));
    }

    /** Waits half of the stand-in's pause between titles, for the Last.fm answer to arrive. */
    void settle() throws Exception {
        // Polls instead of sleeping, so the looper and the services keep running during the half
        // second.
        long end = System.currentTimeMillis() + 500;
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void lastFmAnswersWithoutThirdImageKeepTheArt() throws Exception {
        play(0);
        // One kind of Last.fm answer per station: no album, an album with a single image, and an
        // unknown track; each leaves the station's own image in IMAGE_URL.
        waitForSong(" Good Friday Music");
        settle();
        assertTrue("no album", Constant.IMAGE_URL.endsWith("/images/classic.png"));

        player.findViewById(R.id.iv_forward).performClick();
        waitForSong(" Blue Swan ");
        settle();
        assertTrue("one image", Constant.IMAGE_URL.endsWith("/images/jazz.png"));

        player.findViewById(R.id.iv_forward).performClick();
        // The HLS station hides its labels, so the test waits on ARTIST_NAME instead of the album
        // label.
        Host.waitFor(() -> Constant.ARTIST_NAME.equals("Montsalvat Choir "));
        settle();
        assertTrue("unknown track", Constant.IMAGE_URL.endsWith("/images/live.png"));
    }

    @Test
    public void shareStartsAChooserNamingArtistTrackAndStation() throws Exception {
        play(0);
        waitForSong(" Prelude to Act 1");
        ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share starts a chooser whose wrapped intent carries the text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The double spaces come from the artist's trailing space and the song's leading space
        // around the separator: "Richard Wagner " + " - " + " Prelude to Act 1".
        assertTrue(text, text.contains("I am Listening to Richard Wagner  -  Prelude to Act 1 on Parsifal Classic"));
    }

    @Test
    public void notificationShowsTheStationAndItsArtOpensThePlayer() throws Exception {
        play(0);
        waitForSong(" Prelude to Act 1");
        // The art arrives later than the text, so the test waits for the image before reading the
        // layout.
        Host.waitFor(() -> ((ImageView) notification().findViewById(R.id.iv_station_img)).getDrawable() != null);
        View shown = notification();
        assertEquals("Parsifal Classic", text(shown, R.id.tv_title));
        assertEquals("Richard Wagner ", text(shown, R.id.tv_radiostationname));
        assertEquals(R.drawable.pause_btn, image(shown, R.id.iv_playpause));

        shown.findViewById(R.id.iv_station_img).performClick();
        // peek leaves the intent queued so that Host.open below can take it.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("play", opened.getStringExtra("from"));
        Host.stop(); // no new titles: what shows is what was saved
        PlayerActivity again = Host.open(PlayerActivity.class);
        assertEquals("Parsifal Classic", text(again, R.id.tv_station_name));
        assertEquals(" Prelude to Act 1", text(again, R.id.tv_album));
    }
}
