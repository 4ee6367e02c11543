/*
 * Keeps the user's time offset choices in one process-wide instance, stored as Gson JSON in
 * private SharedPreferences. SharedInstance loads it once and keeps the latest context, which save
 * needs. Each setter saves at once with commit. getOffset turns the stored choices into a
 * correction in the same milliseconds as the time zone's raw offset.
 */
package com.pritatec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserConfiguration {
    private Integer mGMTOffset = null;
    private boolean isAutoGMT = false;
    private boolean isDropGMT = true;
    private int mGMTSpinnerPosition;

    private static final String USER_KEY = "UserConfiguration";
    private static Context CONTEXT = null;
    private static UserConfiguration INSTANCE = null;


    /**
     * Reads the JSON only on the first call. If nothing is stored, or parsing yields null, a
     * default instance is made, with drop on, auto off and no manual offset. Each call replaces
     * the saved context.
     */
    public static UserConfiguration SharedInstance(Context pContext) {
        CONTEXT = pContext;
        if (INSTANCE == null) {

            SharedPreferences prefs = pContext.getSharedPreferences(UserConfiguration.class.getSimpleName(), Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = prefs.getString(USER_KEY, "");
            INSTANCE = gson.fromJson(json, UserConfiguration.class);
        }
        if (INSTANCE == null) {

            INSTANCE = new UserConfiguration();
        }

        return INSTANCE;
    }

    /**
     * True only when the device's raw offset is not 3600000 and no manual offset, auto mode or
     * drop has been set.
     */
    public boolean isGMTOffDetected() {
        return getAutoGMTOffset() != 3600000 && (mGMTOffset == null && isAutoGMT == false && isDropGMT == false);
    }

    /**
     * Worked cases: with a manual offset of 7200000 and auto off, the result is 3600000 - 7200000
     * = -3600000. With auto on and a raw offset of 3600000, it is 0. Drop, which is on by default,
     * forces 0 over both.
     */
    public int getOffset() {
        int returnedValue = 3600000;

        if (mGMTOffset != null && isAutoGMT == false) {
            returnedValue -= mGMTOffset;
        } else if (isAutoGMT) {
            returnedValue -= getAutoGMTOffset();

        }


        if (isDropGMT) {
            returnedValue = 0;
        }

        return returnedValue;
    }

    private int getAutoGMTOffset() {
        Calendar calendar = new GregorianCalendar();
        TimeZone timeZone = calendar.getTimeZone();
        return timeZone.getRawOffset();
    }

    public void setDropGMT(boolean pIsDrop) {
        isDropGMT = pIsDrop;
        save();
    }

    public void setAutoGMT(boolean pIsAuto) {
        isAutoGMT = pIsAuto;
        save();
    }

    public boolean isAutoGMT() {
        return isAutoGMT;
    }

    public void setGMTOffset(int pFinalOffset) {

        mGMTOffset = pFinalOffset;
        save();
    }

    /**
     * Writes INSTANCE, not this. Gson leaves out static fields, so only the four choice fields are
     * stored. CONTEXT must already be set by SharedInstance.
     */
    public void save() {
        SharedPreferences prefs = CONTEXT.getSharedPreferences(UserConfiguration.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(INSTANCE);
        prefsEditor.putString(USER_KEY, json);
        prefsEditor.commit();
    }

    public int getGMTSpinnerPOsition() {
        return mGMTSpinnerPosition;
    }

    public void setGMTSpinnerPosition(int pPosition) {
        mGMTSpinnerPosition = pPosition;
        save();
    }
}
