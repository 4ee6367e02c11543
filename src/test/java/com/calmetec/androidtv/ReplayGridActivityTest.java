/*
 * Tests ReplayGridActivity: the 15-entry date spinner, the grid of replays for the chosen channel
 * and day, and the refusal of a channel excluded from replay. The last test covers a Reload posted
 * before the screen starts while the channel list is empty, and requires the screen to leave the
 * EventBus when destroyed.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.Spinner;

import com.calmetec.androidtv.activity.ReplayGridActivity;
import com.pritatec.event.ReloadReplayAdapterEvent;
import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReplayGridActivityTest {

    /**
     * Entries 2 to 14 count back from two days ago to fourteen days ago (-2 then -12 days),
     * written as dd/MM/yyyy.
     */
    @Test
    public void dateSpinnerOffersTodayYesterdayThenThirteenDates() throws Exception {
        Host.startStandIn();
        ReplayGridActivity activity = new Host().launch(ReplayGridActivity.class);
        Spinner dates = activity.findViewById(R.id.spinner_date);

        assertEquals(15, dates.getAdapter().getCount());
        assertEquals("Today", dates.getAdapter().getItem(0));
        assertEquals("Yesterday", dates.getAdapter().getItem(1));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), dates.getAdapter().getItem(2));
        day.add(Calendar.DATE, -12);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(day.getTime()), dates.getAdapter().getItem(14));
    }

    /**
     * The first load shows channel 1's seven replays for today. Choosing channel 2 and the date
     * two days back must reload the grid with that day's five replays, whose stream URLs carry
     * that date.
     */
    @Test
    public void showsTheChosenChannelsReplaysOfTheChosenDay() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        ReplayGridActivity activity = host.launch(ReplayGridActivity.class);
        GridView grid = activity.findViewById(R.id.gridview);
        Spinner channels = activity.findViewById(R.id.spinner_channel);

        assertTrue(host.runUntil(() -> grid.getCount() == 7, 20));
        assertEquals("Night Films", ((ReplayItem) grid.getAdapter().getItem(0)).getTitle());
        assertEquals(7, Channel.getChannel(1).getReplays().size());
        assertEquals(Arrays.asList("1.TV One", "2.TV Two", "3.Music", "4.News"), Host.items(channels.getAdapter()));

        channels.setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_date)).setSelection(2);
        // The URL check rejects a grid still holding a list of five from today, so only the reload
        // for the chosen day passes.
        assertTrue(host.runUntil(() -> grid.getCount() == 5 && !((ReplayItem) grid.getAdapter().getItem(0)).getStreamUrl(activity).contains("/today/"), 20));
        assertEquals(Arrays.asList("Documentaries", "Cartoons", "Sports", "Magazine", "Concert"), Host.items(grid.getAdapter()));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -2);
        String url = ((ReplayItem) grid.getAdapter().getItem(1)).getStreamUrl(activity);
        // The replay URL names the chosen day as eight digits, year then month then day, under the
        // channel's CDN folder.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/calmetec2/replay/" + new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + "/tvtwo.m3u8?"));
    }

    /**
     * Channel 4 is marked excluded only after the spinner has four entries; selecting it must show
     * the unavailable toast instead of loading replays.
     */
    @Test
    public void aChannelExcludedFromReplayIsRefused() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        ReplayGridActivity activity = host.launch(ReplayGridActivity.class);
        Spinner channels = activity.findViewById(R.id.spinner_channel);
        assertTrue(host.runUntil(() -> channels.getCount() == 4, 20));

        Channel.addExcludeFromReplay(4);
        channels.setSelection(3);
        host.run(0.5);
        assertEquals(activity.getString(R.string.toast_replay_unvailable), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts with an empty channel list and posts a ReloadReplayAdapterEvent after create() but
     * before start(). The grid must stay empty and no other event may be posted. Destroying the
     * screen must remove it from the EventBus.
     */
    @Test
    public void anEarlyReloadAndAnEmptyChannelListLeaveTheGridEmptyAndAClosedGridLeavesTheBus() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        // The server's channel list had no channel.
        ReflectionHelpers.setStaticField(Channel.class, "CHANNELS", new ArrayList<Channel>());
        ActivityController<ReplayGridActivity> screen = Robolectric.buildActivity(ReplayGridActivity.class).create();
        Events events = Events.listen();
        EventBus.getDefault().post(new ReloadReplayAdapterEvent());
        ReplayGridActivity activity = screen.start().resume().visible().get();
        host.run(1);
        EventBus.getDefault().unregister(events);
        // CHANNELS goes back to null before any assertion, so a failing check cannot leave the
        // empty list to later tests in this JVM.
        ReflectionHelpers.setStaticField(Channel.class, "CHANNELS", null);
        assertEquals(Collections.singletonList("Reload"), events.posted);
        assertEquals(0, ((GridView) activity.findViewById(R.id.gridview)).getCount());

        screen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }
}
