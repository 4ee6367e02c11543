package com.pritatec.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {

    /**
     * The package's version code, 0 when the package manager does not know it.
     */
    public static int getAppVersion(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int convertDpToPixel(Context pContext, int pDp) {
        return Math.round(pDp * pContext.getResources().getDisplayMetrics().density);
    }
}
