/*
 * Shows a grid of replay items for one channel on one day, chosen with a date spinner and a
 * channel spinner. mSelectedDate always holds the day as eight digits (year, month, day).
 * mSelectedChannel holds the position of the last channel accepted for replay. Every date or
 * channel change calls loadChannels. That method fetches the channel list over the REST API,
 * refills the channel spinner, puts a fresh ReplayAdapter on the grid and requests that channel's
 * replays for that day. A ReloadReplayAdapterEvent on the EventBus redraws the grid; the activity
 * is registered from onCreate until onDestroy.
 */
package com.calmetec.androidtv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pritatec.activity.AbstractReplayActivity;
import com.pritatec.structure.Channel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.calmetec.androidtv.R;
import com.pritatec.adapter.ChannelSpinnerAdapter;
import com.calmetec.androidtv.adapter.ReplayAdapter;
import com.pritatec.event.ReloadReplayAdapterEvent;
import com.pritatec.jsonhandler.ChannelReplayJSONHandler;
import com.calmetec.androidtv.restapi.CalmeTecRestAPI;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplayGridActivity extends AbstractReplayActivity {

    /**
     * Replaced on each successful loadChannels; the click listener reads this field at click time,
     * so it uses the adapter that is on the grid then.
     */
    ReplayAdapter mAdapter;
    GridView mGridView;
    private ArrayAdapter<String> mDateAdapter;
    public String mSelectedDate ;
    /**
     * Index into mChannelList, reused as is after each reload of the list; starts at the first
     * channel.
     */
    private int mSelectedChannel = 0;
    List<Channel> mChannelList;
    private Spinner mChannelSpinner;
    private ChannelSpinnerAdapter mChannelAdapter;

    /**
     * L'activité est cree
     * @param savedInstanceState pas encore utilise
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onEvent to receive ReloadReplayAdapterEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_gridview);
        final Spinner dateSpinner = (Spinner) findViewById(R.id.spinner_date);
        // Must run before setAdapter, because it is what creates mDateAdapter.
        generateDateRow();
        dateSpinner.setAdapter(mDateAdapter);
        final Spinner channelSpinner = (Spinner) findViewById(R.id.spinner_channel);

        channelSpinner.setAdapter(mDateAdapter);
        dateSpinner.setOnItemSelectedListener(new DateSelectedListner());

        mGridView = (GridView) findViewById(R.id.gridview);
        mAdapter	= new ReplayAdapter(getApplicationContext(), 0);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent intent = new Intent(ReplayGridActivity.this, DetailReplayActivity.class);
                // Hands the tapped replay item to the detail screen under the STREAM key.
                intent.putExtra(DetailReplayActivity.STREAM, mAdapter.getItem(position));
                startActivity(intent, null);

            }
        });
        // Starts on today in the same eight-digit form DateSelectedListner produces, so the first
        // load asks for today's replays.
        SimpleDateFormat rSDFormat  = new SimpleDateFormat("yyyyMMdd");
        Calendar rCalendar = Calendar.getInstance();
        mSelectedDate = rSDFormat.format(rCalendar.getTime());
        // Must come before loadChannels, whose callback fills mChannelAdapter.
        initChannelSpinner();
        loadChannels();
    }

    private void initChannelSpinner() {
        mChannelAdapter = new ChannelSpinnerAdapter(this, 0);
        mChannelSpinner = (Spinner) findViewById(R.id.spinner_channel);
        mChannelSpinner.setAdapter(mChannelAdapter);
        mChannelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Channel channel = (Channel)adapterView.getItemAtPosition(i);
                // A channel without replay is refused: a toast is shown and the spinner goes back
                // to the last accepted position, so mSelectedChannel is unchanged.
                if(channel.isAvailableForReplay()) {
                    mSelectedChannel = i;
                    loadChannels();
                    findViewById(R.id.spinner_channel).requestFocus();
                }
                else{
                    Toast.makeText(ReplayGridActivity.this,R.string.toast_replay_unvailable,Toast.LENGTH_SHORT).show();
                    adapterView.setSelection(mSelectedChannel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
    }

    private void generateDateRow(){

        // Rows are position 0 the today label, 1 the yesterday label, then 2 to 14 as dd/MM/yyyy
        // dates, fifteen in all.
        mDateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
        mDateAdapter.add(getResources().getString(R.string.grid_view_date_today));
        mDateAdapter.add(getResources().getString(R.string.grid_view_date_yesterday));

        Calendar rCal = Calendar.getInstance();

        // Starts two days back because the two label rows already cover today and yesterday.
        rCal.add(Calendar.DATE, -2);


        // Iteration 0 adds the date two days ago and iteration 12 the date fourteen days ago.
        for(int i=0; i<13; i++) {
            SimpleDateFormat rSDFormat = new SimpleDateFormat("dd/MM/yyyy");
            String rFormatedDate = rSDFormat.format(rCal.getTime());
            mDateAdapter.add(rFormatedDate);
            rCal.add(Calendar.DATE, -1);
        }
    }

    //^Event that all  data when put have been change
    public void onEvent(ReloadReplayAdapterEvent pEvent){

        // Only redraws; the adapter's contents are changed elsewhere before this event arrives.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    private void loadChannels() {

        // Each call fetches the channels again and rebuilds the grid, so items from the previous
        // date or channel are dropped.
        CalmeTecRestAPI.RequestChannelList(this, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // An object response only goes to the base handler; the grid is reloaded only for
                // an array.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                mChannelList = Channel.setupChannel(response, ReplayGridActivity.this);

                mChannelAdapter.clear();
                mChannelAdapter.addAll(mChannelList);
                mChannelAdapter.notifyDataSetChanged();

                // The replay handler below gets this new adapter, so it fills only the adapter now
                // on the grid.
                mAdapter	= new ReplayAdapter(ReplayGridActivity.this, 0);
                mGridView.setAdapter(mAdapter);

                // An empty channel list leaves the grid empty.
                if (mSelectedChannel < mChannelList.size()) {
                    // Asks for the replays of the channel at mSelectedChannel on mSelectedDate.
                    CalmeTecRestAPI.RequestReplay(mChannelList.get(mSelectedChannel).getName(),mSelectedDate
                            , ReplayGridActivity.this, new ChannelReplayJSONHandler(mAdapter, mChannelList.get(mSelectedChannel)));
                }
                super.onSuccess(statusCode, headers, response);
            }
        });

    }

    class DateSelectedListner implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The row text is either one of the two labels or a dd/MM/yyyy date; it is turned into
            // eight digits below.
            mSelectedDate = mDateAdapter.getItem(i);
            Calendar rCal = Calendar.getInstance();
            // Matched against the label text, so the labels must not look like a dd/MM/yyyy date.
            if(mSelectedDate.equals(getString(R.string.grid_view_date_today))){
                SimpleDateFormat rSDFormat = new SimpleDateFormat("yyyyMMdd");
                mSelectedDate = rSDFormat.format(rCal.getTime());


            }
            else if(mSelectedDate.equals(getString(R.string.grid_view_date_yesterday))){
                rCal.add(Calendar.DATE, -1);
                SimpleDateFormat rSDFormat = new SimpleDateFormat("yyyyMMdd");
                mSelectedDate = rSDFormat.format(rCal.getTime());
            }
            else {
                // Splitting on "/" gives day, month and year at indexes 0, 1 and 2; joining them
                // as year + month + day gives the eight-digit form.
                String year = mSelectedDate.split("/")[2];
                String month = mSelectedDate.split("/")[1];
                String day = mSelectedDate.split("/")[0];
                mSelectedDate = year + month + day;
            }
            loadChannels();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
