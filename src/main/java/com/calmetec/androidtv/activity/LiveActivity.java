/*
 * Empties the app cache directory and the image handler's cache before showing the live layout, so
 * each creation starts from a cleared cache.
 */
package com.calmetec.androidtv.activity;

import android.app.Activity;
import android.os.Bundle;

import com.calmetec.androidtv.R;
import com.pritatec.utils.ImageHandler;

public class LiveActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        ImageHandler.deleteDirectoryTree(this.getCacheDir());
        ImageHandler.clearCache(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
	}
}
