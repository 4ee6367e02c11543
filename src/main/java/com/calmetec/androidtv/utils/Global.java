/*
 * Application subclass whose onCreate prepares shared settings before any activity runs. Config is
 * initialized from string resources, the library REST API is given Config.BASE_URL, and static
 * hooks on library playback classes are filled in. Shared_Picasso is a static field meant to hold
 * one Picasso instance.
 */
package com.calmetec.androidtv.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calmetec.androidtv.R;
import com.calmetec.androidtv.activity.LiveGridActivity;
import com.pritatec.activity.PlaybackSurfaceOverlayActivity;
import com.pritatec.fragment.VideoOverlayFragment;
import com.pritatec.handler.CustomHandler;
import com.pritatec.handler.CustomReplayArrayObjectInstancier;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.pritatec.utils.Config;
import com.squareup.picasso.Picasso;

/**
 * Use to retain Picasso
 */

public class Global extends Application {

    public static Picasso Shared_Picasso;

    @Override
    public void onCreate() {
        super.onCreate();
        Config.init(this, R.string.base_url, R.string.base_cdn, R.string.base_live, R.string.base_replay_today,
                R.string.base_replay, R.string.mediavault_secret, R.string.base_login, R.string.admin_token);
        // Runs after Config.init, so it receives whatever base URL init has set.
        LaTVDFRestAPI.initRestAPI(Config.BASE_URL);
        // Static fields, so these replace any earlier factory or handler for the whole process.
        VideoOverlayFragment.sReplayArrayObjectInstancier = new CustomReplayArrayObjectInstancier();
        // Digit 0 in playback returns to the live grid.
        PlaybackSurfaceOverlayActivity.mLiveHandler = new CustomHandler() {
            @Override
            public void start(Context pContext) {
                // Launches the live grid from whatever Context the playback screen hands in.
                pContext.startActivity(new Intent(pContext, LiveGridActivity.class));
            }
        };
    }
}
