/*
 * Checks the account flow against the local server. A wrong password fails with 401, while a right
 * one returns an api_key that is stored and saved on the User. After the User singleton is reset,
 * the new instance is still logged in, and its key is granted the live and replay permissions
 * while an unknown key gets 401. Logging out clears the key, and the DEMOUSER login counts as the
 * test user. Each request's handler is awaited by running the host's looper.
 */
package com.calmetec.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calmetec.androidtv.restapi.CalmeTecRestAPI;
import com.calmetec.androidtv.structure.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CalmeTecAccountTest {

    /** What one request answered: the JSON object, or the failure's status code. */
    static class Answer extends JsonHttpResponseHandler {
        /**
         * Stays null until a successful answer arrives.
         */
        JSONObject json;
        /**
         * 0 means no failure yet, so a failure reported without a status code leaves it at 0 and
         * await times out.
         */
        int failure;

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            json = response;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            failure = statusCode;
        }
    }

    private static Answer await(Host pHost, Answer pAnswer) throws Exception {
        // 5 seconds allows up to 100 looper steps of 50 ms before the assertion fails.
        assertTrue(pHost.runUntil(() -> pAnswer.json != null || pAnswer.failure != 0, 5));
        return pAnswer;
    }

    @Test
    public void signInGivesAnApiKeyThatTheUserKeepsAndThatOpensTvPermissions() throws Exception {
        Host.startStandIn();
        Host host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes the next SharedInstance call build a new User.
        ReflectionHelpers.setStaticField(User.class, "USER", null);

        assertEquals(401, await(host, signIn(app, "alice", "wrong")).failure);
        Answer session = await(host, signIn(app, "alice", "secret1"));
        User user = User.SharedInstance(app);
        user.setInformations("Alice", "secret1");
        user.setApiKey(session.json.getString("api_key"));
        user.setLogin(true);
        user.save(app);
        assertFalse(user.isTestUser());

        // Reset again after save, so the assertions below check a newly built User rather than the
        // one just changed.
        ReflectionHelpers.setStaticField(User.class, "USER", null);
        User restored = User.SharedInstance(app);
        assertTrue(restored.isLogIn());
        Answer permissions = new Answer();
        CalmeTecRestAPI.RequestPermissions(app, restored.getApiKey(), permissions);
        // JSONArray.toString gives the compact form, so the order "live" then "replay" must match
        // exactly.
        assertEquals("[\"live\",\"replay\"]", await(host, permissions).json.getJSONArray("permissions").toString());
        Answer refused = new Answer();
        CalmeTecRestAPI.RequestPermissions(app, "unknown", refused);
        assertEquals(401, await(host, refused).failure);

        restored.logOut();
        // After logOut, a newly built User must have no api key.
        ReflectionHelpers.setStaticField(User.class, "USER", null);
        assertNull(User.SharedInstance(app).getApiKey());
        User.SharedInstance(app).setInformations("DEMOUSER", "demo");
        assertTrue(User.SharedInstance(app).isTestUser());
    }

    private static Answer signIn(Application pApp, String pLogin, String pPassword) throws Exception {
        Answer answer = new Answer();
        CalmeTecRestAPI.RequestSignIn(pApp, pLogin, pPassword, answer);
        return answer;
    }
}
