/*
 * Does the same as the live details screen, but for a ReplayItem. It shows the replay details
 * layout, starts the playback overlay with the intent's STREAM extra, and finishes when a
 * StreamStopEvent is posted. It subscribes to the event bus in onCreate and unsubscribes in
 * onDestroy.
 */
package com.calmetec.androidtv.activity;

import android.app.Activity;
import android.os.Bundle;

import com.calmetec.androidtv.R;
import com.pritatec.activity.PlaybackSurfaceOverlayActivity;
import com.pritatec.structure.ReplayItem;
import com.pritatec.event.StreamStopEvent;

import de.greenrobot.event.EventBus;

public class DetailReplayActivity extends Activity {
	
	public static final String SHARED_ELEMENT_NAME = "hero";
	public static final String STREAM = "Stream";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay_details);
		EventBus.getDefault().register(this);
		PlaybackSurfaceOverlayActivity.start(this, (ReplayItem) getIntent().getSerializableExtra(STREAM));
	}
	
       public void onEvent(StreamStopEvent pEvent) {
           finish();
       }

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
