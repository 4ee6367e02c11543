package com.calmetec.androidtv.activity;

import android.app.Activity;
import android.os.Bundle;

import com.calmetec.androidtv.R;

/**
 * Replay screen. Its content comes entirely from the activity_replay layout.
 */
public class ReplayActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay);
	}
}
