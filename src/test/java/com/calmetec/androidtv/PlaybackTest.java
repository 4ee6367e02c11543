/*
 * Plays a live channel and a replay end to end, from the grid through the detail screen into
 * PlaybackSurfaceOverlayActivity, driving it with key presses and EventBus events. The helpers
 * read the activity's private MediaPlayer through its Robolectric shadow and name the stream being
 * played. The live test checks the signed stream URL, pause with its overlay, the channel drawer,
 * and changing channel by digit keys. The replay test checks one-minute seeks, replay changes and
 * leaving with Back; both check that finished screens leave the bus.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.test.platform.app.InstrumentationRegistry;

import com.calmetec.androidtv.activity.DetailLiveActivity;
import com.calmetec.androidtv.activity.DetailReplayActivity;
import com.calmetec.androidtv.activity.LiveGridActivity;
import com.calmetec.androidtv.activity.ReplayGridActivity;
import com.pritatec.activity.PlaybackSurfaceOverlayActivity;
import com.pritatec.event.NextEvent;
import com.pritatec.event.PreviousEvent;
import com.pritatec.fragment.VideoOverlayFragment;
import com.pritatec.structure.User;

import de.greenrobot.event.EventBus;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives the playback screens real drawing, which the overlay and card views
 * are rendered with here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    /**
     * Reads the private mMediaPlayer field, so the result follows whichever player the activity
     * holds at the time of the call.
     */
    private static ShadowMediaPlayer player(PlaybackSurfaceOverlayActivity pActivity) {
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(pActivity, "mMediaPlayer"));
    }

    /**
     * Throws ClassCastException if the current activity is not the playback screen, which makes a
     * missed screen change fail loudly.
     */
    private static String playing(Host pHost) {
        return ((PlaybackSurfaceOverlayActivity) pHost.current()).getCurrentStream().getTitle();
    }

    /**
     * Running 0.2 after each key lets the handlers and posted work triggered by the key finish
     * before the next check.
     */
    private static void press(Host pHost, int pKeyCode) throws Exception {
        pHost.press(pKeyCode);
        pHost.run(0.2);
    }

    @Test
    public void liveChannelPlaysItsSignedStreamPausesWithItsOverlayAndChangesByDrawerDigitsAndZero() throws Exception {
        Host.startStandIn();
        Host.playMedia();
        Host host = new Host();
        GridView grid = host.launch(LiveGridActivity.class).findViewById(R.id.gridview);
        assertTrue(host.runUntil(() -> grid.getCount() == 4, 20));
        // Position 1 is "2.TV Two"; no view is needed since only the position and id are read.
        grid.performItemClick(null, 1, 1);
        // The detail screen's intent was only recorded, so Host launches it itself from the
        // application's next started activity.
        DetailLiveActivity details = host.launch(DetailLiveActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The playback screen counts as ready once its loading layout has turned INVISIBLE.
        assertTrue(host.runUntil(() -> host.current() instanceof PlaybackSurfaceOverlayActivity
                && host.current().findViewById(R.id.linearLayout_loading).getVisibility() == View.INVISIBLE, 10));
        PlaybackSurfaceOverlayActivity playback = (PlaybackSurfaceOverlayActivity) host.current();
        assertEquals("2.TV Two", playing(host));

        // A null id gives an empty u= parameter in the pattern below.
        String id = User.SharedInstance(playback).getID();
        String url = (String) ReflectionHelpers.getField(player(playback).getDataSource(), "dataSource");
        // Group 1 is the URL up to and including v=1, group 2 the expiry in seconds and group 3 a
        // 32-digit hex hash appended after it.
        Matcher signed = Pattern.compile("(http://127\\.0\\.0\\.1:18080/calmetec2/live/tvtwo\\.m3u8\\?e=(\\d+)&ip=127\\.0\\.0\\.1&u="
                + (id == null ? "" : id) + "&v=1)&h=([0-9a-f]{32})").matcher(url);
        assertTrue(url, signed.matches());
        // The expiry is now plus the 3600-second TTL, allowing 5 seconds of drift: at 1000 seconds
        // past the epoch e must be within 4595 to 4605.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, Long.parseLong(signed.group(2)), 5);
        // The hash is the MD5 of a fixed secret prefix followed by group 1, printed as 32
        // lowercase hex digits with leading zeros kept by %032x.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("stand-in-secret" + signed.group(1)).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), signed.group(3));
        assertTrue(player(playback).isReallyPlaying());

        press(host, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Fragment overlayFragment = playback.getFragmentManager().findFragmentById(R.id.fragment_overlay);
        View overlay = overlayFragment.getView();
        assertTrue(overlay.isShown());
        assertFalse(player(playback).isReallyPlaying());
        // 5.1 units later the overlay has hidden itself again.
        host.run(5.1);
        assertFalse(overlay.isShown());

        DrawerLayout drawer = playback.findViewById(R.id.frameLayout_root);
        ListView channels = playback.findViewById(R.id.left_drawer);
        press(host, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(host.runUntil(() -> drawer.isDrawerOpen(channels), 2));
        assertEquals(Arrays.asList("1.TV One", "2.TV Two", "3.Music", "4.News"), Host.items(channels.getAdapter()));
        press(host, KeyEvent.KEYCODE_BACK);
        assertTrue(host.runUntil(() -> !drawer.isDrawerOpen(channels), 2));

        // The digit 4 on its own switches to channel 4 once the 3.2 wait has passed. The switch
        // stores it as the user's last channel and finishes both the old playback screen and its
        // detail screen.
        press(host, KeyEvent.KEYCODE_4);
        host.run(3.2);
        assertEquals("4.News", playing(host));
        assertEquals(4, User.SharedInstance(playback).getLastChannel());
        assertTrue(playback.isDestroyed());
        assertFalse(host.current() instanceof DetailLiveActivity);
        assertTrue(details.isDestroyed());
        // None of the finished screens, nor the old overlay fragment, may stay registered on the
        // EventBus.
        for (Object left : new Object[] {details, playback, overlayFragment}) {
            assertFalse(left.toString(), EventBus.getDefault().isRegistered(left));
        }

        // Zero leaves playback and returns to the live grid.
        press(host, KeyEvent.KEYCODE_0);
        host.run(3.2);
        assertTrue(host.current() instanceof LiveGridActivity);
    }

    @Test
    public void replayPlaysSeeksByAMinuteChangesReplayOffersTheNextOnesAndBackLeaves() throws Exception {
        Host.startStandIn();
        Host.playMedia();
        Host host = new Host();
        GridView grid = host.launch(ReplayGridActivity.class).findViewById(R.id.gridview);
        // Channel 1 today has seven replays; position 2 is "Cooking".
        assertTrue(host.runUntil(() -> grid.getCount() == 7, 20));
        grid.performItemClick(null, 2, 2);
        DetailReplayActivity details = host.launch(DetailReplayActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(host.runUntil(() -> host.current() instanceof PlaybackSurfaceOverlayActivity, 10));
        // The extra 0.5 lets the detail screen finish after handing over to playback.
        host.run(0.5);
        assertEquals("Cooking", playing(host));
        assertTrue(host.current() instanceof PlaybackSurfaceOverlayActivity);
        PlaybackSurfaceOverlayActivity playback = (PlaybackSurfaceOverlayActivity) host.current();

        assertTrue(details.isDestroyed());
        assertFalse(EventBus.getDefault().isRegistered(details));

        ShadowMediaPlayer first = player(playback);
        int before = first.getCurrentPositionRaw();
        // Replay playback starts deep in the stream, at least 9 hours in, that is 32,400,000 ms.
        assertTrue(before >= 9 * 3600 * 1000);
        // Fast-forward moves the position by one minute, between 60,000 and 60,999 ms. It does so
        // on a new player, since the first one is left in the END state.
        press(host, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        int forward = player(playback).getCurrentPositionRaw() - before;
        assertTrue("moved " + forward, forward >= 60000 && forward < 61000);
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // Rewind moves back a minute, landing within a second of the position before the
        // fast-forward.
        press(host, KeyEvent.KEYCODE_MEDIA_REWIND);
        int back = player(playback).getCurrentPositionRaw() - before;
        assertTrue("moved " + back, back >= 0 && back < 1000);

        // Away from the app for a moment, then back: the position is broadcast again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stopping for 1.1 and then restarting simulates leaving the app for a moment.
        instrumentation.callActivityOnStop(playback);
        host.run(1.1);
        instrumentation.callActivityOnRestart(playback);
        instrumentation.callActivityOnStart(playback);
        // The collector is registered only after the restart, so a Position event it sees was
        // posted after returning.
        Events events = Events.listen();
        host.run(1.5);
        EventBus.getDefault().unregister(events);
        assertTrue(events.posted.contains("Position"));

        // NextEvent steps to the following replay of the day and PreviousEvent steps back, both
        // handled at once on the posting thread.
        EventBus.getDefault().post(new NextEvent());
        assertEquals("Midday News", playing(host));
        EventBus.getDefault().post(new PreviousEvent());
        assertEquals("Cooking", playing(host));

        ObjectAdapter rows = ((VideoOverlayFragment) playback.getFragmentManager().findFragmentById(R.id.fragment_overlay)).getAdapter();
        // The overlay's second row lists the replays after "Cooking", in order.
        assertEquals(Arrays.asList("Midday News", "Afternoon Series", "Quiz Night", "Late Film"), Host.items(((ListRow) rows.get(1)).getAdapter()));
        press(host, KeyEvent.KEYCODE_DPAD_UP);
        // After DPAD_UP shows the overlay, clicking its first card replaces the playback screen
        // with one playing that replay.
        Host.views(playback.getWindow().getDecorView(), ImageCardView.class).get(0).performClick();
        host.run(0.5);
        assertEquals("Midday News", playing(host));
        assertTrue(playback.isDestroyed());
        assertFalse(host.current() instanceof DetailReplayActivity);

        PlaybackSurfaceOverlayActivity next = (PlaybackSurfaceOverlayActivity) host.current();
        press(host, KeyEvent.KEYCODE_DPAD_UP);
        View overlay = next.getFragmentManager().findFragmentById(R.id.fragment_overlay).getView();
        assertTrue(overlay.isShown());
        // The first Back only hides the overlay and keeps the screen; the second leaves playback
        // for the replay grid.
        press(host, KeyEvent.KEYCODE_BACK);
        assertFalse(overlay.isShown());
        assertFalse(next.isFinishing());
        press(host, KeyEvent.KEYCODE_BACK);
        assertTrue(host.current() instanceof ReplayGridActivity);
    }
}
