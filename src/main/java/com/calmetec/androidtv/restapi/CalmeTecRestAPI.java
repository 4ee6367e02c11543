/*
 * Builds the channel list, replay search, running-program, sign-in and permissions requests and
 * sends each as an asynchronous HTTP call whose JSON reply goes to the caller's handler. The
 * EPG-style calls prefix Config.BASE_URL, while sign-in and permissions start from the
 * base_calmetec_url string resource. Each method creates its own AsyncHttpClient, so no state is
 * shared between calls and they may be made in any order.
 */
package com.calmetec.androidtv.restapi;

import android.content.Context;

import com.pritatec.utils.Config;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.calmetec.androidtv.R;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class CalmeTecRestAPI {

    /**
     * Two placeholders, filled channel first and date second: channel "A" with date "D" gives
     * "/epg/searchajax/channel/A/date/D/filter/false".
     */
    private static final String SEARCH_BASE = "/epg/searchajax/channel/%s/date/%s/filter/false";

    public static void RequestReplay(String pChannel, String pDate, final Context pContext, JsonHttpResponseHandler pHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        // String.format inserts channel and date exactly as passed, with no encoding of their
        // characters.
        String url = Config.BASE_URL + String.format(SEARCH_BASE, pChannel, pDate);
        client.get(url, pHandler);
    }

    public static void RequestChannelList(final Context pContext, JsonHttpResponseHandler pHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = Config.BASE_URL + pContext.getString(R.string.url_channel_list);
        client.get(url, pHandler);
    }

    public static void RequestSignIn(final Context pContext, String pMail, String pPassword, final JsonHttpResponseHandler pHandler) throws UnsupportedEncodingException, JSONException {
        // Sign-in and permissions use base_calmetec_url, while the EPG calls use
        // Config.BASE_URL.
        String url = pContext.getString(R.string.base_calmetec_url) + pContext.getString(R.string.service_calmetec_session);
        // With post, these pairs travel as form fields in the request body rather than in the URL.
        RequestParams params = new RequestParams();
        params.add("session[username]", pMail);
        params.add("session[password]", pPassword);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, pHandler);
    }

    public static void RequestCurrentProgram(String pChannelName, final Context pContext, JsonHttpResponseHandler pHandler) {
        // The resource string acts as a format template whose placeholder takes the channel name;
        // formatting runs on the full URL after the base has been prefixed.
        String url = Config.BASE_URL + pContext.getString(R.string.service_epg_runningprogramajax);
        url = String.format(url, pChannelName);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, pHandler);
    }

    public static void RequestPermissions(final Context pContext, String pApiKey, JsonHttpResponseHandler pHandler) {
        String url = pContext.getString(R.string.base_calmetec_url) + pContext.getString(R.string.service_calmetec_permissions_tv);
        RequestParams params = new RequestParams();
        // With get, the key is appended to the URL as a query parameter.
        params.add("api_key", pApiKey);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, params, pHandler);
    }
}
