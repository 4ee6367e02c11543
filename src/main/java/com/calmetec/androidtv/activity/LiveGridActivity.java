/*
 * Shows channels in a grid and fills in each channel's current program. onCreate builds the date
 * spinner and a click handler that opens DetailLiveActivity for the tapped channel. Each resume
 * and each date pick calls loadChannels, which fetches the channel list, swaps in a new
 * LiveAdapter, restores the earlier selection and sends one current-program request per channel.
 * Each reply sets that channel's current live item. When all requests of one load have finished, a
 * ReloadReplayAdapterEvent is posted, and this subscribed activity refreshes the adapter.
 */
package com.calmetec.androidtv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;

import com.pritatec.activity.AbstractActivity;
import com.pritatec.structure.Channel;
import com.pritatec.structure.ReplayItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.calmetec.androidtv.R;
import com.calmetec.androidtv.adapter.LiveAdapter;
import com.calmetec.androidtv.adapter.ReplayAdapter;
import com.pritatec.event.ReloadReplayAdapterEvent;
import com.calmetec.androidtv.restapi.CalmeTecRestAPI;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveGridActivity extends AbstractActivity {

        private static final String TAG = LiveGridActivity.class.getSimpleName();
        private ArrayAdapter<String> mDateAdapter;
        /**
         * Holds the chosen day: yyyyMMdd at start and for the Today and Yesterday picks, and the
         * spinner's own dd/MM/yyyy text for the older entries.
         */
        public String mSelectedDate;

        /**
         * Stays null until the first channel list arrives, and is replaced by a new adapter on
         * every load.
         */
        LiveAdapter mAdapter;
        GridView mGridView;
        List<Channel> mChannelList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Registers before any load starts, so the reload event from the first load
                // already reaches onEvent.
                EventBus.getDefault().register(this);
                setContentView(R.layout.activity_gridview);
                findViewById(R.id.linearLayout_header).setVisibility(View.GONE);
                Spinner lDateSpinner = (Spinner) findViewById(R.id.spinner_date);
                // Must run before setAdapter, because it is what creates mDateAdapter.
                generateDateRow();
                lDateSpinner.setAdapter(mDateAdapter);

                Spinner lSpinnerChannel = (Spinner) findViewById(R.id.spinner_channel);
                lSpinnerChannel.setAdapter(mDateAdapter);

                lDateSpinner.setOnItemSelectedListener(new DateSelectedListner());
                mGridView = (GridView) findViewById(R.id.gridview);

                ReplayAdapter lReplayAdapter = new ReplayAdapter(getApplicationContext(), 0);
                // A placeholder adapter that is empty until loadChannels sets a LiveAdapter in its
                // place.
                mGridView.setAdapter(lReplayAdapter);
                mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                                Intent lSimpleIntent = new Intent(LiveGridActivity.this, DetailLiveActivity.class);
                                // Takes the channel from mAdapter, the LiveAdapter that
                                // loadChannels set. The key has the same "Stream" value that
                                // DetailLiveActivity reads.
                                lSimpleIntent.putExtra(DetailReplayActivity.STREAM, mAdapter.getItem(position));
                                startActivity(lSimpleIntent, null);
                        }
                });

                mSelectedDate = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        }

        @Override
        protected void onResume() {
                super.onResume();
                // Channels reload on every resume, so coming back from playback fetches the
                // current programs again.
                loadChannels();
        }

        /**
         * Builds 15 entries: Today, Yesterday, then 13 dates in dd/MM/yyyy. The calendar starts
         * two days back and steps back one day after each entry, so the dates run from 2 to 14
         * days ago.
         */
        private void generateDateRow() {
                mDateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item);
                mDateAdapter.add(getResources().getString(R.string.grid_view_date_today));
                mDateAdapter.add(getResources().getString(R.string.grid_view_date_yesterday));

                Calendar lCalendar = Calendar.getInstance();
                lCalendar.add(Calendar.DATE, -2);

                for (int indice = 0; indice < 13; indice++) {
                        String lDate = new SimpleDateFormat("dd/MM/yyyy").format(lCalendar.getTime());
                        mDateAdapter.add(lDate);
                        lCalendar.add(Calendar.DATE, -1);
                }
        }

        public void onEvent(ReloadReplayAdapterEvent pEvent) {
                // Posted after the last program request of a load finishes, or by another screen,
                // which may come before this screen's first channel list and its adapter.
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onDestroy() {
                EventBus.getDefault().unregister(this);
                super.onDestroy();
        }

        private void loadChannels() {
                // Captured before the request so the same position can be selected again after the
                // adapter is replaced.
                final int lSelectedPosition = mGridView.getSelectedItemPosition();

                CalmeTecRestAPI.RequestChannelList(this, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                // An object reply only goes to the library default; only an array
                                // reply builds the grid.
                                super.onSuccess(statusCode, headers, response);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                                mChannelList = Channel.setupChannel(response, LiveGridActivity.this);

                                mAdapter = new LiveAdapter(LiveGridActivity.this, 0);
                                mAdapter.addAll(mChannelList);
                                mGridView.setAdapter(mAdapter);

                                // If the new list is shorter than the old position, the grid view
                                // decides what setSelection does.
                                mGridView.setSelection(lSelectedPosition);

                                // Counts finished program requests for this load only
                                AtomicInteger lCountUpdate = new AtomicInteger();
                                // With an empty list no program request is sent, so no reload
                                // event is posted for that load.
                                for (int i = 0; i < mChannelList.size(); i++) {
                                        requestLiveInformations(mChannelList.get(i), lCountUpdate);
                                }

                                super.onSuccess(statusCode, headers, response);
                        }

                });
        }

        /**
         * Asks for the channel's current program by name. Only the first element of a non-empty
         * array becomes the channel's current live ReplayItem. An empty array leaves the earlier
         * value, and a parse error is logged with the raw reply.
         */
        private void requestLiveInformations(final Channel pChannel, final AtomicInteger pCountUpdate) {
                CalmeTecRestAPI.RequestCurrentProgram(pChannel.getName(), this, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                try {
                                        if (response.length() > 0) {
                                                ReplayItem lItem = new ReplayItem(response.getJSONObject(0), pChannel);
                                                pChannel.setCurrentLive(lItem);
                                        }
                                } catch (JSONException e) {
                                        Log.e(TAG, response.toString());
                                        e.printStackTrace();
                                }
                        }

                        // Failures are ignored, so the channel keeps its earlier current live
                        // item, and onFinish still counts the request.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

                        }

                        @Override
                        public void onFinish() {

                                // onFinish runs after success and failure alike, so failed
                                // requests still count toward the total. Each load has its own
                                // counter, so loads that overlap each post their event.
                                if (pCountUpdate.incrementAndGet() == mChannelList.size()) {
                                        // For example, with 4 channels the fourth finished
                                        // request, whether it succeeded or failed, brings the
                                        // counter to 4 and posts the event.
                                        EventBus.getDefault().post(new ReloadReplayAdapterEvent());
                                }
                                super.onFinish();
                        }
                });
        }

        /**
         * Turns the localized Today and Yesterday labels into yyyyMMdd for the current day or the
         * day before. Other entries keep their dd/MM/yyyy text. Then it reloads the channels.
         */
        class DateSelectedListner implements AdapterView.OnItemSelectedListener {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        mSelectedDate = mDateAdapter.getItem(i);

                                Calendar lCalendar = Calendar.getInstance();

                                // The check matches against the same string resources that
                                // generateDateRow added, so the labels always compare equal.
                                if (mSelectedDate.equals(getString(R.string.grid_view_date_today))) {
                                        mSelectedDate = new SimpleDateFormat("yyyyMMdd").format(lCalendar.getTime());
                                }
                                else if (mSelectedDate.equals(getString(R.string.grid_view_date_yesterday))) {
                                        lCalendar.add(Calendar.DATE, -1);
                                        mSelectedDate = new SimpleDateFormat("yyyyMMdd").format(lCalendar.getTime());
                                }

                                loadChannels();

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
        }

}
