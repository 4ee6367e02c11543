package com.pritatec.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stream URL and the fields that its MediaVault signature covers; only the fields that are set
 * go into the signed URL.
 */
public class MediaVaultRequest {

    private final String mUrl;
    private final Map<String, String> mFields = new LinkedHashMap<>();

    public MediaVaultRequest(String pUrl) {
        mUrl = pUrl;
    }

    public void setStartTime(long pStartTime) {
        mFields.put("s", Long.toString(pStartTime));
    }

    public void setEndTime(long pEndTime) {
        mFields.put("e", Long.toString(pEndTime));
    }

    public void setIPAddress(String pIPAddress) {
        mFields.put("ip", pIPAddress);
    }

    public void setUserID(String pUserID) {
        mFields.put("u", pUserID);
    }

    public void setVersionNumber(int pVersionNumber) {
        mFields.put("v", Integer.toString(pVersionNumber));
    }

    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getFields() {
        return mFields;
    }
}
