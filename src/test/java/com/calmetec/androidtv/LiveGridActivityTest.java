/*
 * Drives LiveGridActivity through a create, start, resume, pause and resume cycle and waits until
 * the grid shows four channels and channel 4 has a running programme. It then checks that exactly
 * two Reload events were posted and that clicking the second cell starts DetailLiveActivity with
 * that channel. Last, destroying the screen must take the activity off the EventBus.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.calmetec.androidtv.activity.DetailLiveActivity;
import com.calmetec.androidtv.activity.LiveGridActivity;
import com.pritatec.structure.Channel;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveGridActivityTest {

    @Test
    public void showsTheStandInsChannelsWithTheirRunningProgrammeAndOpensTheClickedOne() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        // Events.listen registers a collector on the EventBus whose posted list records the names
        // of events seen, compared below as strings.
        Events events = Events.listen();
        // Back on the grid before its first load is in: both loads have their channel list before
        // the screen handles either, and each refreshes the grid once its own programmes are in.
        ActivityController<LiveGridActivity> screen = Robolectric.buildActivity(LiveGridActivity.class)
                .create().start().resume().pause().resume().visible();
        LiveGridActivity activity = screen.get();
        GridView grid = activity.findViewById(R.id.gridview);
        Thread.sleep(500);

        // Channel 4 is the last channel, so its programme being set is taken as both loads having
        // finished.
        assertTrue(host.runUntil(() -> grid.getCount() == 4 && Channel.getChannel(4).getCurrentLive() != null, 20));
        host.run(0.5);
        // Unregistering before the checks freezes the list, so events posted later cannot change
        // it.
        EventBus.getDefault().unregister(events);
        assertEquals(Arrays.asList("Reload", "Reload"), events.posted);
        assertEquals(Arrays.asList("1.TV One", "2.TV Two", "3.Music", "4.News"), Host.items(grid.getAdapter()));
        for (int number = 1; number <= 4; number++) {
            assertNotNull(Channel.getChannel(number).getCurrentLive());
        }

        // Position 1 with id 1 is the second cell, "2.TV Two"; the view is built from the adapter
        // only so the click has a view to pass.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // Robolectric records started intents instead of launching them, so the intent is read
        // back from the activity's shadow.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailLiveActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2.TV Two", ((Channel) details.getSerializableExtra(DetailLiveActivity.STREAM)).getTitle());

        screen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }
}
