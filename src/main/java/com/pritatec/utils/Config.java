/*
 * Holds app-wide endpoint settings in static fields that init reads from string resources. init
 * must run before code builds URLs from these fields; NetworkUtils, for one, joins BASE_URL with a
 * service path. The overload that takes a token id does all the shorter one does, then reads the
 * admin token. NetworkUtils.getCurrentIP may later overwrite BASE_CDN at runtime. A base color is
 * kept apart, behind a setter and a getter.
 */
package com.pritatec.utils;

import android.content.Context;

public class Config {

    public static String ADMIN_TOKEN;
    public static String BASE_URL;
    public static String BASE_CDN;
    public static String BASE_LIVE;
    public static String BASE_REPLAY_TODAY;
    public static String BASE_REPLAY;
    public static String MEDIAVAULT_SECRET;
    public static String BASE_LOGIN;

    /**
     * Stays 0 until setBaseColor is called.
     */
    private static int BASE_COLOR;

    public static void init(Context pContext,
                            int pResourceId,
                            int pResourceCdn,
                            int pLiveResourceId,
                            int pReplayTodayResourceId,
                            int pReplayResourceId,
                            int pMediaVaultSecretId,
                            int pLoginId,
                            int pTokenId) {

        init(pContext, pResourceId, pResourceCdn, pLiveResourceId, pReplayTodayResourceId, pReplayResourceId, pMediaVaultSecretId, pLoginId);
        ADMIN_TOKEN = pContext.getString(pTokenId);
    }

    public static void init(Context pContext,
                            int pResourceId,
                            int pResourceCdn,
                            int pLiveResourceId,
                            int pReplayTodayResourceId,
                            int pReplayResourceId,
                            int pMediaVaultSecretId,
                            int pLoginId) {
        BASE_URL = pContext.getString(pResourceId);
        BASE_CDN = pContext.getString(pResourceCdn);
        BASE_LIVE = pContext.getString(pLiveResourceId);
        BASE_REPLAY_TODAY = pContext.getString(pReplayTodayResourceId);
        BASE_REPLAY = pContext.getString(pReplayResourceId);
        MEDIAVAULT_SECRET = pContext.getString(pMediaVaultSecretId);

        // A login id of 0 means there is no login resource. BASE_LOGIN then keeps its earlier
        // value, which is null if it was never set.
        if (pLoginId != 0) {
            BASE_LOGIN = pContext.getString(pLoginId);
        }
    }

    public static void setBaseColor(int pColor) {
        BASE_COLOR = pColor;
    }

    public static int getBaseColor() {
        return BASE_COLOR;
    }
}
