/*
 * Checks how Channel numbers and looks up channels and builds replays. Each test starts from a
 * list built out of 40 generated JSON channels plus one extra file channel. The static channel
 * cache is cleared before and after, so each test and any later test in the process starts fresh.
 * Replay checks cover hourly day collections, lookup by offset within the day, previous and next
 * links, and progress of a programme that crosses midnight.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {

    private List<Channel> mChannels;

    /** A new process whose channel list is 40 CDN channels and one extra file channel. */
    @Before
    public void setUpChannels() throws Exception {
        // setupChannel builds the list anew only after the static cache is cleared.
        ReflectionHelpers.setStaticField(Channel.class, "CHANNELS", null);
        JSONArray list = new JSONArray();
        for (int i = 1; i <= 40; i++) {
            list.put(new JSONObject().put("name", "ch" + i).put("label", "Channel " + i).put("logo", "ch" + i + ".png")
                    .put("provider", "cdn").put("server", "stream" + (i % 3 + 1)));
        }
        // The extra channel must be set before setupChannel, which puts it last, at index 40.
        Channel.setExtraChannel(Collections.singletonList(new Channel("extra", "http://127.0.0.1:18080/extra.png", "http://127.0.0.1:18080/extra.m3u8")));
        mChannels = Channel.setupChannel(list, RuntimeEnvironment.getApplication());
    }

    /** Other tests in this process fetch their own channels. */
    @After
    public void forgetChannels() {
        ReflectionHelpers.setStaticField(Channel.class, "CHANNELS", null);
        ReflectionHelpers.setStaticField(Channel.class, "ExtrasChannel", null);
    }

    @Test
    public void channelsAreNumberedFoundByNumberAndExcludedFromReplayByNumber() {
        assertEquals(41, mChannels.size());
        assertEquals("extra", mChannels.get(40).getName());
        assertEquals("38.Channel 38", Channel.getChannel(38).getTitle());
        assertEquals("39.Channel 39 BETA", Channel.getChannel(39).getTitle());
        // Channel 4 has server 4 % 3 + 1 = 2, i.e. stream2, which is expected to map to the
        // calmetec2 path on the local server.
        assertEquals("http://127.0.0.1:18080/calmetec2/", Channel.getChannel(4).getBaseCanal());
        // Number 0 gives the extra channel, and an out-of-range 99 falls back to the first
        // channel.
        assertSame(mChannels.get(40), Channel.getChannel(0));
        assertSame(mChannels.get(0), Channel.getChannel(99));

        // After exclusion, only channel 7 loses replay and its neighbour 8 keeps it.
        Channel.addExcludeFromReplay(7);
        assertFalse(Channel.getChannel(7).isAvailableForReplay());
        assertTrue(Channel.getChannel(8).isAvailableForReplay());
    }

    @Test
    public void replaysAreGeneratedHourlyFoundByTimeAndChainedInOrder() {
        Channel channel = Channel.getChannel(5);
        // The day is given as yyyyMMdd.
        List<ReplayItem> day = channel.generateCustomReplayCollection("20261217");
        assertEquals(24, day.size());
        assertEquals("0h - 1h", day.get(0).getTitle());
        // The last hour starts at 23 * 3600 * 1000 = 82,800,000 ms into the day.
        assertEquals(23 * 3600 * 1000, day.get(23).getSeekPosition());
        assertEquals(3600 * 1000, day.get(23).getDurationInMillisec());
        for (ReplayItem item : day) {
            channel.addReplay(item);
        }

        // Start is inclusive and end exclusive: 36,000,001 ms falls in hour 10, 86,399,999 in hour
        // 23, and exactly 86,400,000 in none.
        assertSame(day.get(10), Channel.getReplay(10 * 3600 * 1000 + 1, channel));
        assertSame(day.get(23), Channel.getReplay(24 * 3600 * 1000 - 1, channel));
        assertNull(Channel.getReplay(24 * 3600 * 1000, channel));

        assertSame(day.get(6), day.get(5).getNextReplay());
        assertSame(day.get(4), day.get(5).getPreviousReplay());
        assertNull(day.get(0).getPreviousReplay());
        assertNull(day.get(23).getNextReplay());
        // Asking for 5 after hour 20 gives only hours 21 to 23, because the list stops at the
        // day's end.
        assertEquals(day.subList(21, 24), day.get(20).getNextReplay(5));
    }

    @Test
    public void aProgrammeAcrossMidnightRunsIntoTheNextDayAndAChannelWithoutImageHasReplays() throws Exception {
        Channel channel = Channel.getChannel(5);
        ReplayItem late = new ReplayItem("20261217230000", "20261218010000", channel);
        // 23:00 to 01:00 the next day is 2 hours, 7,200,000 ms.
        assertEquals(2 * 3600 * 1000, late.getDurationInMillisec());
        channel.setCurrentLive(late);
        // At 00:30, 90 minutes have passed since the 23:00 start, giving 5,400,000 ms.
        assertEquals(90 * 60 * 1000, channel.getProgress(new DateTime(2026, 12, 18, 0, 30, DateTimeZone.UTC), 0));
        // Ten seconds before the start, progress is negative, -10,000 ms.
        assertEquals(-10 * 1000, channel.getProgress(new DateTime(2026, 12, 17, 22, 59, 50, DateTimeZone.UTC), 0));

        // A channel built with a null context is expected to yield no image URI for its replays.
        Channel noContext = new Channel(new JSONObject().put("name", "ch").put("label", "No image").put("logo", "ch.png")
                .put("provider", "cdn").put("server", "stream1"), null);
        assertNull(new ReplayItem("20261217090000", "20261217100000", noContext).getChannelImageURI());
    }
}
