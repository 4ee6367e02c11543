/*
 * Finds the device's public IP address and keeps it in private SharedPreferences named after this
 * class. It reports the address through LaTVDFRestAPI.UpdateIP only when it differs from the
 * stored value. getCurrentIP asks the backend's node parameters service, and from the same reply
 * it also takes the video TTL for User and a new CDN base. _getCurrentIP asks a plain-text public
 * service instead. Both calls are asynchronous, and GetIP reads the stored value.
 */
package com.pritatec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pritatec.R;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.structure.User;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    private static String TAG = NetworkUtils.class.getSimpleName();
    /**
     * Holds the last fetched address in memory only; GetIP returns the saved copy instead.
     */
    private static String IP_ADRESS = null;

    public static String GetIP(Context pContext) {
        // Returns null until an address has been saved.
        return pContext.getSharedPreferences(NetworkUtils.class.getSimpleName(), Context.MODE_PRIVATE).getString("IP_ADRESS", null);
    }

    public static void getCurrentIP(final Context pContext) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Needs Config.init to have run first. Without it BASE_URL is null, and string
        // concatenation would make the URL start with "null".
        String url = Config.BASE_URL + pContext.getString(R.string.service_nodeparameters);
        RequestParams lParams = new RequestParams("node_host_name", "calmetec");
        client.get(pContext, url, lParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The reply must hold nodeparameters.data.client_ip. A missing key throws
                    // JSONException, which skips the IP update, the TTL and the CDN change below.
                    IP_ADRESS = response.getJSONObject("nodeparameters").getJSONObject("data").getString("client_ip");

                    // Sends an address only if it has changed. The first success always sends,
                    // because nothing is saved yet.
                    if (GetIP(pContext) == null || !GetIP(pContext).equals(IP_ADRESS)) {
                        LaTVDFRestAPI.UpdateIP(IP_ADRESS, pContext);
                        SharedPreferences.Editor lEditor = pContext.getSharedPreferences(NetworkUtils.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                        lEditor.putString("IP_ADRESS", IP_ADRESS);
                        lEditor.apply();
                    }

                    User.SharedInstance(pContext).setTTl(response.getJSONObject("nodeparameters").getJSONObject("data").getInt("video_ttl"));
                    // Replaces the CDN base from resources with the host from the reply, followed
                    // by a path that contains a %d placeholder.
                    Config.BASE_CDN = response.getJSONObject("nodeparameters").getJSONObject("data").getString("node_host_name") + "/calmetec%d/";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // These failure overrides only pass on to the library's default handling; nothing is
            // saved or changed.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void _getCurrentIP(final Context pContext) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = "http://ifcfg.me/ip";
        client.get(pContext, url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Strips newline characters so the same address compares equal to the saved
                    // one on later fetches.
                    IP_ADRESS = new String(responseBody, "UTF-8").replace("\n", "");

                    if (GetIP(pContext) == null || !GetIP(pContext).equals(IP_ADRESS)) {
                        LaTVDFRestAPI.UpdateIP(IP_ADRESS, pContext);

                        SharedPreferences.Editor lEditor = pContext.getSharedPreferences(NetworkUtils.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                        lEditor.putString("IP_ADRESS", IP_ADRESS);
                        lEditor.apply();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // Failures are ignored, so the saved address stays as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

}
