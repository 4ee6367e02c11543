/*
 * Base activity that refreshes the current live program of every known channel through the REST
 * API. Once all requests of a round have ended, it posts a ReloadReplayAdapterEvent on the default
 * EventBus. updateChannelInfo starts a round by resetting a shared counter and issuing one request
 * per channel. Each response callback counts itself in onFinish, so the event fires once per
 * round, when the counter reaches the channel count.
 */
package com.pritatec.activity;

import android.app.Activity;
import android.os.Bundle;

import com.pritatec.event.ReloadReplayAdapterEvent;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;
import com.pritatec.utils.NetworkUtils;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractActivity extends Activity
{
    public static final String STREAM = "Stream";

    private int mCountUpdate = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NetworkUtils.getCurrentIP(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    private void updateChannelInfo()
    {
        // Reset before any request goes out, otherwise the total from an earlier round would carry
        // over and the equality check in onFinish would never match again.
        mCountUpdate = 0;
        if (Channel.getChannels() != null)
        {
            for (final Channel channel : Channel.getChannels())
            {
                requestLiveInformations(channel);
            }
        }
    }

    private void requestLiveInformations(final Channel pChannel)
    {

        LaTVDFRestAPI.RequestCurrentProgram(pChannel.getName(), this, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)
            {
                try
                {
                    // Only the first element of the response array is used; an empty array makes
                    // getJSONObject throw JSONException, which is caught, so the channel keeps its
                    // previous live item.
                    ReplayItem item = new ReplayItem(response.getJSONObject(0), pChannel);
                    pChannel.setCurrentLive(item);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Failures are ignored here; onFinish still runs and counts the request.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
            {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
            }

            @Override
            public void onFinish()
            {
                // Once every channel has answered, the replay list is refreshed
                mCountUpdate++;
                if (mCountUpdate == Channel.getChannels().size())
                {
                    EventBus.getDefault().post(new ReloadReplayAdapterEvent());
                }

                super.onFinish();
            }
        });
    }

}
