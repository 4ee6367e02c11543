package com.pritatec.jsonhandler;

import androidx.leanback.widget.ArrayObjectAdapter;

import com.pritatec.adapter.ReplayAdapter;
import com.pritatec.event.ReloadReplayAdapterEvent;
import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChannelReplayJSONHandler extends JsonHttpResponseHandler
 * Used to handle replays of a channel
 */
public class ChannelReplayJSONHandler extends JsonHttpResponseHandler{

    private ArrayObjectAdapter mListRowAdapter;
    private final Channel mChannel;
    private ReplayAdapter mAdapter;

    /**
     * Constructor used to fill an ArrayObjectAdapter in reply to the request
     * @param pListRowAdapter ArrayObjectAdapter where instance will be added
     * @param pChannel Corresponds to the Channel
     */
    public ChannelReplayJSONHandler(ArrayObjectAdapter pListRowAdapter, Channel pChannel) {

        mListRowAdapter = pListRowAdapter;
        mChannel = pChannel;
    }

    /**
     * Constructor used to fill a ReplayAdapter in reply to the request
     * @param pAdapter ReplayAdapter where instance will be added
     * @param pChannel Corresponds to the Channel
     */
    public ChannelReplayJSONHandler(ReplayAdapter pAdapter, Channel pChannel) {

        mChannel = pChannel;
        mAdapter = pAdapter;

    }

    /**
     * Method called when web request is successfully processed
     * @param statusCode The status code of the response
     * @param headers HTTP response headers
     * @param response The parsed response
    */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {

            mChannel.clearReplays();

            for( int indice = 0; indice < response.getJSONObject(response.keys().next()).getJSONArray("programs").length(); indice++){
                ReplayItem item = new ReplayItem(response.getJSONObject(response.keys().next()).getJSONArray("programs").getJSONObject(indice), mChannel);
                if (mListRowAdapter != null){
                    mListRowAdapter.add(item);
                }
                if (mAdapter != null){
                    mAdapter.add(item);
                }
                mChannel.addReplay(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        EventBus.getDefault().post(new ReloadReplayAdapterEvent());
        super.onSuccess(statusCode, headers, response);
    }
}
