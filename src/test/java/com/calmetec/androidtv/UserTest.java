/*
 * Covers User sign-in against the server: a valid user is filled in, logged in, survives a restart
 * through save and is logged out. A wrong password changes nothing, while expired or invalid
 * accounts post NeedLogin before Update. A new demo account must expire four days on. Before each
 * test the static USER is cleared and Host.startStandIn is called.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.structure.User;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserTest {

    private final Host mHost = new Host();
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A new process: no user in memory. */
    @Before
    public void newProcess() throws Exception {
        // Clearing the static USER makes the next SharedInstance call load the user as a freshly
        // started process would.
        ReflectionHelpers.setStaticField(User.class, "USER", null);
        Host.startStandIn();
    }

    /**
     * Sets the credentials, asks the server to update the user and returns the collector of events
     * posted meanwhile.
     */
    private Events signIn(String pLogin, String pPassword) throws Exception {
        Events events = Events.listen();
        User user = User.SharedInstance(mApp);
        user.setInformations(pLogin, pPassword);
        user.Update(mApp);
        // The wait's result is ignored: a wrong password posts nothing, so the wait just runs out
        // and the empty list is returned. The extra 0.3 catches an event posted after the first
        // one.
        mHost.runUntil(() -> !events.posted.isEmpty(), 5);
        mHost.run(0.3);
        return events;
    }

    @Test
    public void aValidUserIsFilledLoggedInKeptAcrossARestartAndLoggedOut() throws Exception {
        Events events = signIn("alice", "secret1");
        User user = User.SharedInstance(mApp);
        assertEquals(Collections.singletonList("Update"), events.posted);
        assertTrue(user.isLogIn());
        assertEquals("101", user.getID());
        assertEquals("token-alice", user.getToken());
        assertFalse(user.isExpired());

        user.save(mApp);
        // After save, clearing USER forces SharedInstance to rebuild the user from what was saved,
        // so restored proves persistence.
        ReflectionHelpers.setStaticField(User.class, "USER", null);
        User restored = User.SharedInstance(mApp);
        assertEquals("alice", restored.getLogin());
        assertTrue(restored.isLogIn());

        restored.logOut();
        assertNull(User.SharedInstance(mApp).getLogin());
        // Login stays null after another reload, so logOut also cleared the saved copy.
        ReflectionHelpers.setStaticField(User.class, "USER", null);
        assertNull(User.SharedInstance(mApp).getLogin());
    }

    @Test
    public void aWrongPasswordChangesNothingAndAnExpiredOrInvalidUserNeedsLogin() throws Exception {
        assertEquals(Collections.emptyList(), signIn("alice", "wrong").posted);
        assertFalse(User.SharedInstance(mApp).isLogIn());
        assertNull(User.SharedInstance(mApp).getID());

        // NeedLogin then Update are posted for both bob and carol, but only bob is checked as
        // expired and only carol as not logged in.
        assertEquals(Arrays.asList("NeedLogin", "Update"), signIn("bob", "secret2").posted);
        assertTrue(User.SharedInstance(mApp).isExpired());
        assertEquals(Arrays.asList("NeedLogin", "Update"), signIn("carol", "secret3").posted);
        assertFalse(User.SharedInstance(mApp).isLogIn());
    }

    @Test
    public void aCreatedDemoUserExpiresFourDaysOnAndCanSignIn() throws Exception {
        // nanoTime makes the login unique, so each run creates a new account.
        String login = "demo" + System.nanoTime() + "@example.com";
        JSONObject[] created = new JSONObject[1];
        LaTVDFRestAPI.CreateUser(mApp, "CalmeTec", login, "pass", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                created[0] = response;
            }
        });
        assertTrue(mHost.runUntil(() -> created[0] != null, 5));
        assertTrue(created[0].getBoolean("response"));

        assertEquals(Collections.singletonList("Update"), signIn(login, "pass").posted);
        assertTrue(User.SharedInstance(mApp).isLogIn());
        String answer;
        // The server's login answer is read directly to see the account data it stored.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/user/login/" + login + "/password/pass").openStream()) {
            answer = new String(in.readAllBytes(), "UTF-8");
        }
        Calendar expiry = Calendar.getInstance();
        // The expected expiry is today plus four days, formatted yyyy-MM-dd.
        expiry.add(Calendar.DATE, 4);
        String data = new JSONObject(answer).getJSONObject("userauth").getJSONObject("data").toString();
        assertTrue(data, data.contains("\"dateexp\":\"" + new SimpleDateFormat("yyyy-MM-dd").format(expiry.getTime())));
        assertTrue(data, data.contains("\"offer\":\"demo\"") && data.contains("\"status\":\"waiting\""));
    }
}
