package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.calmetec.androidtv.activity.LiveActivity;
import com.calmetec.androidtv.activity.ReplayActivity;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.utils.ImageHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Test
    public void theLiveScreenEmptiesTheCacheFolderAndTheImageCacheAndTheReplayScreenOpens() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        // A file placed under picasso-cache gives LiveActivity something it must delete from the
        // cache folder.
        File cached = new File(app.getCacheDir(), "picasso-cache/old");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1});
        Picasso picasso = ImageHandler.getSharedInstance(app);
        // The target ignores every callback: the load only has to put an image into Picasso's
        // memory cache.
        Target target = new Target() {
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {}
            public void onBitmapFailed(Drawable errorDrawable) {}
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        picasso.load("http://127.0.0.1:18080/public/gallery/channels/tvone.png").into(target);
        // A snapshot size above zero means the logo is now held in the memory cache, so a later
        // size of 0 proves it was cleared.
        assertTrue(host.runUntil(() -> picasso.getSnapshot().size > 0, 10));

        host.launch(LiveActivity.class);
        assertFalse(cached.exists());
        assertEquals(0, picasso.getSnapshot().size);
        // isFinishing being false means ReplayActivity opened and stayed open instead of closing
        // itself at once.
        assertFalse(host.launch(ReplayActivity.class).isFinishing());
    }

    @Test
    public void postedLogLinesReachTheEventLog() throws Exception {
        Host.startStandIn();
        // The nanoTime suffix makes the parameter unique, so a line left in the log by an earlier
        // run cannot satisfy the check.
        String param = "line-" + System.nanoTime();
        LaTVDFRestAPI.sharedInstance(RuntimeEnvironment.getApplication()).postLog("TEST-KEY-PRESS", param);
        // The log line must carry the type and the parameter as tab-separated fields, with a tab
        // after the parameter.
        assertTrue(new Host().runUntil(() -> eventLog().contains("\tTEST-KEY-PRESS\t" + param + "\t"), 5));
    }

    /**
     * Joins the server's JSON array of log lines with newlines. On any error it returns the
     * exception text, which never holds the expected line, so the caller simply keeps polling.
     */
    private static String eventLog() {
        try (InputStream in = new URL("http://127.0.0.1:18080/clientlog/logevents/logtype/apk").openStream()) {
            JSONArray lines = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
            StringBuilder log = new StringBuilder();
            for (int i = 0; i < lines.length(); i++) {
                log.append(lines.getString(i)).append('\n');
            }
            return log.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
