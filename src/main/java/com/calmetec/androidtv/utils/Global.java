package com.calmetec.androidtv.utils;

import android.app.Application;

import com.squareup.picasso.Picasso;

/**
 * Use to retain Picasso
 */

public class Global extends Application {

    /**
     * Process-wide holder, null until something assigns it.
     */
    public static Picasso Shared_Picasso;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
