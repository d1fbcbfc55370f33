/*
 * Robolectric tests for the screens around the player: the favourites list, the settings switch
 * and rows, the equalizer against shadowed device effects, and the sleep timer. Each test resets
 * app state through Host and drives screens by clicking views. Each started activity is opened
 * through Host.open, which checks the recorded intent against the expected class. Timer tests
 * advance the main looper's clock instead of waiting, and detect a process exit through a
 * temporary SecurityManager.
 */
package com.obvilio.radioparsifal.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.obvilio.radioparsifal.Constants.Constant;
import com.obvilio.radioparsifal.Host;
import com.obvilio.radioparsifal.PlayerTest;
import com.obvilio.radioparsifal.R;
import com.obvilio.radioparsifal.Utility.MyPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Permission;
import java.time.Duration;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    HomeActivity home;

    @After
    public void stop() {
        Host.stop();
    }

    /** The app started on the stand-in, its station list shown. */
    void startHome() throws Exception {
        // Port 0 lets the server pick a free port; Host points the app's URLs at it.
        Host.start(0);
        home = Host.home();
    }

    static RecyclerView grid(android.app.Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerview);
    }

    /**
     * Reads the name from the row's view as laid out, so the row must be attached; getChildAt
     * returns null for an index past the attached children.
     */
    static String name(RecyclerView grid, int row) {
        return ((TextView) grid.getChildAt(row).findViewById(R.id.tv_station_name)).getText().toString();
    }

    /**
     * Taps the row, opens the PlayerActivity that the tap asked for, and waits until the player
     * has started the chosen station's stream.
     */
    PlayerActivity play(android.app.Activity list, int row) throws Exception {
        grid(list).getChildAt(row).performClick();
        PlayerActivity player = Host.open(PlayerActivity.class);
        Host.waitForPlayer(ShadowMediaPlayer.State.STARTED);
        return player;
    }

    <T extends android.app.Activity> T menu(int item, Class<T> type) {
        shadowOf(home).clickMenuItem(item);
        return Host.open(type);
    }

    @Test
    public void favouritesShowNoneThenTheStarredOnesAndPlayThem() throws Exception {
        startHome();
        // Opened before anything is starred, so the list shows its empty-state text.
        FavouriteActivity none = menu(R.id.action_favourite, FavouriteActivity.class);
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_nofav).getVisibility());

        PlayerActivity player = play(home, 0);
        // Stars row 0, steps forward to row 1 and stars it too, so the favourites hold both in the
        // order they were starred.
        player.findViewById(R.id.iv_fav).performClick();
        player.findViewById(R.id.iv_forward).performClick();
        player.findViewById(R.id.iv_fav).performClick();

        FavouriteActivity favourites = menu(R.id.action_favourite, FavouriteActivity.class);
        // The rows may arrive after the screen opens, so wait for both of them.
        Host.waitFor(() -> grid(favourites).getChildCount() == 2);
        assertEquals("Parsifal Classic", name(grid(favourites), 0));
        assertEquals("Grail Jazz", name(grid(favourites), 1));

        PlayerActivity fromFavourites = play(favourites, 1);
        assertEquals("fav", fromFavourites.getIntent().getStringExtra("from"));
        assertEquals("Grail Jazz", Constant.RADIO_STATION_NAME);
        // Forward from the second of two favourites wraps to the first; in the full list the
        // station after Grail Jazz would be Montsalvat Live.
        fromFavourites.findViewById(R.id.iv_forward).performClick();
        assertEquals("Parsifal Classic", ((TextView) fromFavourites.findViewById(R.id.tv_station_name)).getText());
    }

    @Test
    public void settingsSwitchStoresTheCountAndRowsOpenTheTools() throws Exception {
        startHome();
        // A count of 0 shows the switch off; each click toggles the stored count between 0 and 1.
        MyPreference.getInstance(home).setCount(0);
        SettingsActivity settings = menu(R.id.action_settings, SettingsActivity.class);
        Switch push = (Switch) settings.findViewById(R.id.switch_push);
        assertFalse(push.isChecked());
        push.performClick();
        assertEquals(1, MyPreference.getInstance(home).getCount());
        push.performClick();
        assertEquals(0, MyPreference.getInstance(home).getCount());

        settings.findViewById(R.id.tv_equalizer).performClick();
        // nextScreen only reads the recorded intent, so neither the equalizer screen nor the
        // sleeper screen is built here.
        assertEquals(EqualizerActivity.class.getName(), nextScreen());
        settings.findViewById(R.id.tv_sleep_timer).performClick();
        assertEquals(SleeperActivity.class.getName(), nextScreen());
        settings.findViewById(R.id.iv_back).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Pops the next recorded startActivity intent and returns its target class name; if nothing
     * was started, getComponent throws a NullPointerException on null.
     */
    static String nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /** A device's equalizer: five bands from 60 Hz up, levels from -15 to 15 dB, two presets. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Preset 0 is Rock and preset 1 is Jazz; LEVELS holds each preset's five band levels in
         * millibels, indexed the same way.
         */
        static final String[] PRESETS = {"Rock", "Jazz"};
        static final short[][] LEVELS = {{500, 300, -100, 200, 600}, {-300, 0, 400, 100, -200}};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            // The key is the parameter id, optionally followed by an argument such as a band or
            // preset index; duplicate leaves the caller's buffer position untouched.
            ByteBuffer in = key.duplicate().order(ByteOrder.nativeOrder());
            int param = in.getInt();
            int arg = in.remaining() >= 4 ? in.getInt() : 0;
            switch (param) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    // Minimum then maximum level as two shorts: -1500 and 1500 millibels.
                    return value(buffer(4).putShort((short) -1500).putShort((short) 1500));
                case Equalizer.PARAM_BAND_LEVEL:
                    return value(buffer(2).putShort((short) 0));
                case Equalizer.PARAM_CENTER_FREQ:
                    // Center frequencies in millihertz, quadrupling per band: band 0 is 60000 (60
                    // Hz), band 2 is 60000 << 4 = 960000 (960 Hz), and band 4 is 60000 << 8 =
                    // 15360000 (15360 Hz).
                    return value(buffer(4).putInt(60000 << (2 * arg)));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return value(buffer(2).putShort((short) PRESETS.length));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // The four letters of a preset name plus a terminating zero byte fill the five
                    // bytes.
                    return value(buffer(5).put(PRESETS[arg].getBytes()).put((byte) 0));
                default:
                    return super.getDefaultParameter(key);
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            // Selecting a preset first writes that preset's five band levels, then the preset
            // itself is stored below, so getBandLevel and getCurrentPreset both reflect it.
            if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt() == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort();
                for (int band = 0; band < 5; band++) {
                    super.native_setParameter(8, buffer(8).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array(),
                            2, buffer(2).putShort(LEVELS[preset][band]).array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }

        static Optional<ByteBuffer> value(ByteBuffer buffer) {
            // flip sets the limit to the bytes written and the position to 0, so the reader sees
            // exactly the value.
            buffer.flip();
            return Optional.of(buffer);
        }

        static ByteBuffer buffer(int size) {
            return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        }
    }

    @Test
    @Config(shadows = DeviceEqualizer.class)
    public void equalizerShowsTheBandsAndSetsLevelsAndPresets() throws Exception {
        startHome();
        SettingsActivity settings = menu(R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.tv_equalizer).performClick();
        EqualizerActivity equalizer = Host.open(EqualizerActivity.class);
        // Frequencies show in hertz: 60 for band 0 and 15360 for band 4.
        assertEquals("60", equalizer.tv_1.getText().toString());
        assertEquals("15360", equalizer.tv_5.getText().toString());
        // 600 is Rock's fifth level, so opening the screen has already applied preset 0.
        assertEquals(600, equalizer.mEqualizer.getBandLevel((short) 4));

        // A bar's progress is its level plus 1500: 1700 - 1500 = 200 millibels on band 2.
        equalizer.bar_3.setProgress(1700);
        assertEquals(200, equalizer.mEqualizer.getBandLevel((short) 2));

        assertEquals(2, equalizer.spinner.getAdapter().getCount());
        assertEquals("Jazz", equalizer.spinner.getAdapter().getItem(1));
        equalizer.spinner.setSelection(1);
        // The spinner reports a selection through the main looper, so the looper is run before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, equalizer.mEqualizer.getCurrentPreset());
        // Jazz's levels move the bars: -300 + 1500 = 1200 for band 0, and 400 + 1500 = 1900 for
        // band 2.
        assertEquals(-300 + 1500, equalizer.bar_1.getProgress());
        assertEquals(400 + 1500, equalizer.bar_3.getProgress());
    }

    /** The same device with three bands: it refuses the indices of a fourth and a fifth. */
    @Implements(Equalizer.class)
    public static class ThreeBandEqualizer extends DeviceEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            return key.duplicate().order(ByteOrder.nativeOrder()).getInt() == Equalizer.PARAM_NUM_BANDS
                    ? value(buffer(2).putShort((short) 3)) : super.getDefaultParameter(key);
        }

        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            // A key of eight bytes carries a band index at offset 4; indices 3 and 4 are refused
            // with ERROR_BAD_VALUE.
            return psize == 8 && ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(4) >= 3
                    ? AudioEffect.ERROR_BAD_VALUE : super.native_getParameter(psize, param, vsize, value);
        }
    }

    @Test
    @Config(shadows = ThreeBandEqualizer.class)
    public void equalizerHidesTheBarsADeviceLacksAndReleasesItsEffect() throws Exception {
        ActivityController<EqualizerActivity> screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        EqualizerActivity equalizer = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Band 2's center is 60000 << 4 = 960000 millihertz, shown as 960.
        assertEquals("960", equalizer.tv_3.getText().toString());
        assertEquals(View.GONE, equalizer.bar_4.getVisibility());
        assertEquals(View.GONE, equalizer.bar_5.getVisibility());
        screen.pause().stop().destroy();
        // After destroy the effect has been released, and a released AudioEffect throws
        // IllegalStateException on use.
        assertThrows(IllegalStateException.class, () -> equalizer.mEqualizer.getEnabled());
    }

    static SleeperActivity startTimer(String minutes) {
        return startTimer(Host.open(SleeperActivity.class), minutes);
    }

    /**
     * Types the minutes and taps Start on an existing screen; the other overload first opens the
     * SleeperActivity the app asked for.
     */
    static SleeperActivity startTimer(SleeperActivity sleeper, String minutes) {
        ((EditText) sleeper.findViewById(R.id.et_minutes)).setText(minutes);
        sleeper.findViewById(R.id.btn_start).performClick();
        return sleeper;
    }

    static void idle(int seconds) {
        // Advances the looper's clock by that many seconds and runs every tick that falls due in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void sleepTimerCountsDownAndStops() throws Exception {
        startHome();
        PlayerActivity player = play(home, 0);
        // The alarm icon asks for the sleep timer screen, which startTimer then opens.
        player.findViewById(R.id.iv_alarm).performClick();
        SleeperActivity sleeper = startTimer("2");
        TextView countdown = (TextView) sleeper.findViewById(R.id.tv_timer);
        idle(1);
        // One second into two minutes: 120 s - 1 s leaves 1:59.
        assertEquals("00:01:59", countdown.getText().toString());
        idle(60);
        // Sixty-one seconds in, 59 s are left.
        assertEquals("00:00:59", countdown.getText().toString());

        sleeper.findViewById(R.id.btn_stop).performClick();
        assertNull(SleeperActivity.mSleepCounter);
        assertEquals("", countdown.getText().toString());
        // A full minute more passes with no counter, so no exit is attempted and the player stays
        // open.
        assertFalse(finishTimer());
        assertFalse(player.isFinishing());
    }

    /** Runs a minute of the clock; true when the app tried to end the process. */
    static boolean finishTimer() {
        // Kept so it can be restored, because the security manager is process-wide.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Turns a System.exit during the idled minute into an exception that this method
                // catches.
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            idle(60);
            return false;
        } catch (SecurityException e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    @Test
    public void sleepTimerEndClosesTheOpenScreens() throws Exception {
        startHome();
        PlayerActivity player = play(home, 0);
        player.findViewById(R.id.iv_alarm).performClick();
        // A one-minute timer runs out within finishTimer's minute; here its end exits the process
        // and finishes home.
        startTimer("1");
        assertTrue(finishTimer());
        assertTrue(home.isFinishing());

        // A new process, opened from the notification: only the player listens, and clears it too.
        View art = PlayerTest.notification().findViewById(R.id.iv_station_img);
        // Host.start resets the app's static fields and the broadcast manager, as a new process
        // would; the art view was taken beforehand from the notification that is still posted.
        Host.start(0);
        art.performClick();
        PlayerActivity again = Host.open(PlayerActivity.class);
        again.findViewById(R.id.iv_alarm).performClick();
        startTimer("1");
        assertTrue(finishTimer());
        // Only the player exists in this process, and it both finishes and cancels notification 2.
        assertTrue(again.isFinishing());
        NotificationManager notifications = (NotificationManager) again.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(2));
    }

    @Test
    public void emptyOrZeroMinutesStartNothing() throws Exception {
        Host.start(0);
        SleeperActivity sleeper = Robolectric.buildActivity(SleeperActivity.class).setup().get();
        // An empty field and "0" both raise the toast and leave no counter.
        startTimer(sleeper, "");
        assertNull(SleeperActivity.mSleepCounter);
        startTimer(sleeper, "0");
        assertNull(SleeperActivity.mSleepCounter);
        assertEquals("Enter the minutes first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheSwitchOffTheTimerEndClosesNothing() throws Exception {
        Host.start(0);
        // The count is set to 0 before home is created, so the app starts with the switch off.
        MyPreference.getInstance(RuntimeEnvironment.getApplication()).setCount(0);
        home = Host.home();
        PlayerActivity player = play(home, 0);
        player.findViewById(R.id.iv_alarm).performClick();
        startTimer("1");
        // With the switch off, the end neither exits nor finishes either screen.
        assertFalse(finishTimer());
        assertFalse(home.isFinishing());
        assertFalse(player.isFinishing());
    }

    @Test
    public void aTimerEndingWithNoScreenOpenEndsQuietly() throws Exception {
        Host.start(0);
        // Home goes through its whole life cycle and is destroyed, so no screen is open when the
        // timer ends.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().resume().pause().stop().destroy();
        ActivityController<SleeperActivity> sleeper = Robolectric.buildActivity(SleeperActivity.class).setup();
        startTimer(sleeper.get(), "1");
        sleeper.pause().stop().destroy();
        // With no screen left, the end attempts no exit, and the static counter is cleared.
        assertFalse(finishTimer());
        assertNull(SleeperActivity.mSleepCounter);
    }
}
