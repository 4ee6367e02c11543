/*
 * Shows the live details layout and at once opens the playback overlay for the Channel passed in
 * the intent under STREAM. It then waits on the event bus and closes when a stream stops or
 * presenter screens are told to finish. It subscribes in onCreate and unsubscribes in onDestroy.
 */
package com.calmetec.androidtv.activity;

import android.app.Activity;
import android.os.Bundle;

import com.calmetec.androidtv.R;
import com.pritatec.activity.PlaybackSurfaceOverlayActivity;
import com.pritatec.structure.Channel;
import com.pritatec.event.FinishPresenterActivityEvent;
import com.pritatec.event.StreamStopEvent;

import de.greenrobot.event.EventBus;

public class DetailLiveActivity extends Activity {
	
	public static final String SHARED_ELEMENT_NAME = "hero";
	public static final String STREAM = "Stream";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_details);
		EventBus.getDefault().register(this);
		// The STREAM extra must be a Channel, or the cast throws before playback starts.
		PlaybackSurfaceOverlayActivity.start(this, (Channel) getIntent().getSerializableExtra(STREAM));
	}

       public void onEvent(StreamStopEvent pEvent) {
           finish();
       }

    public void onEvent(FinishPresenterActivityEvent pEvent) {
        finish();
    }

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
