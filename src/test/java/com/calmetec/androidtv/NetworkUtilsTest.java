/*
 * Signs in the demo user, opens LiveGridActivity and waits until the client IP is saved as
 * 127.0.0.1. The server must also report that IP for user 102. After that the user's TTL and the
 * CDN base URL must match what the server sent back.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calmetec.androidtv.activity.LiveGridActivity;
import com.pritatec.structure.User;
import com.pritatec.utils.Config;
import com.pritatec.utils.NetworkUtils;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    /**
     * Reads user 102's record through the edit endpoint. Any error is returned as its text, which
     * never contains the IP field, so the polling condition stays false.
     */
    private static String standInIp() {
        try (InputStream in = new URL("http://127.0.0.1:18080/api/user/edit/token/token-demo/id/102").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    public void anActivitySavesTheNewClientIpSendsItForTheUserAndSetsTtlAndCdn() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        User user = User.SharedInstance(app);
        user.setInformations("demouser", "demo");
        user.Update(app);
        // ID 102 is the demo user's id on this server, so the sign-in has finished before the
        // activity starts.
        assertTrue(host.runUntil(() -> "102".equals(user.getID()), 10));

        host.launch(LiveGridActivity.class);
        assertTrue(host.runUntil(() -> "127.0.0.1".equals(NetworkUtils.GetIP(app)) && standInIp().contains("\"ip\":\"127.0.0.1\""), 10));
        assertEquals(3600, user.getTTL());
        assertEquals("http://127.0.0.1:18080/calmetec%d/", Config.BASE_CDN);
    }
}
