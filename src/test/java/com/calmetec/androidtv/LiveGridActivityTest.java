package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.calmetec.androidtv.activity.DetailLiveActivity;
import com.calmetec.androidtv.activity.LiveGridActivity;
import com.pritatec.structure.Channel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveGridActivityTest {

    @Test
    public void showsTheStandInsChannelsWithTheirRunningProgrammeAndOpensTheClickedOne() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        LiveGridActivity activity = host.launch(LiveGridActivity.class);
        GridView grid = activity.findViewById(R.id.gridview);

        assertTrue(host.runUntil(() -> grid.getCount() == 4 && Channel.getChannel(4).getCurrentLive() != null, 20));
        assertEquals(Arrays.asList("1.TV One", "2.TV Two", "3.Music", "4.News"), Host.items(grid.getAdapter()));
        for (int number = 1; number <= 4; number++) {
            assertNotNull(Channel.getChannel(number).getCurrentLive());
        }

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailLiveActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("2.TV Two", ((Channel) details.getSerializableExtra(DetailLiveActivity.STREAM)).getTitle());
    }
}
