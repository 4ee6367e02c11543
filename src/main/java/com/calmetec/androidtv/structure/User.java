/*
 * Keeps one process-wide User holding login, password, API key and a login flag, restored lazily
 * from private SharedPreferences where it is stored as Gson JSON under USER_KEY. SharedInstance
 * records the Context that logOut later uses, so it must be called before logOut. save writes the
 * static instance rather than the receiver.
 */
package com.calmetec.androidtv.structure;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class User {

    private static final String TEST_USER = "Demouser";
    private static final String USER_KEY = "USER2";

    /**
     * Overwritten on each SharedInstance call; logOut saves through whichever Context was passed
     * last.
     */
    private static Context CONTEXT;
    private String mLogin;
    private String mPassword;

    private String mApiKey;
    private static User USER;

    /**
     * Not static, so it is written to and read back from the stored JSON along with the other
     * fields.
     */
    private Boolean isLogin = false;

    public static User SharedInstance(Context pContext) {
        CONTEXT = pContext;
        if (USER == null) {
            SharedPreferences prefs = pContext.getSharedPreferences(User.class.getSimpleName(), Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = prefs.getString(USER_KEY, "");
            USER = gson.fromJson(json, User.class);
        }
        // Fallback when no stored user could be read.
        if (USER == null) {
            USER = new User();
        }
        return USER;
    }

    public boolean isTestUser() {
        // Case-insensitive, so "demouser" also matches; a null login gives false.
        return (TEST_USER != null) && (mLogin != null) && TEST_USER.toUpperCase().equals(mLogin.toUpperCase());
    }

    public void setInformations(String pLogin, String pPassword) {
        mLogin = pLogin;
        mPassword = pPassword;
    }

    public boolean isLogIn() {
        return isLogin;
    }

    public void logOut() {
        // Clearing the static instance before saving means the stored entry no longer describes
        // this user, and the next SharedInstance starts from a fresh User.
        USER = null;
        save(CONTEXT);
    }

    public void save(Context pContext) {
        SharedPreferences prefs = pContext.getSharedPreferences(User.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        // Gson skips static fields, so CONTEXT and USER are not part of the JSON.
        String json = gson.toJson(USER);

        prefsEditor.putString(USER_KEY, json);
        prefsEditor.commit();
    }

    public void setLogin(Boolean login) {
        isLogin = login;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getLogin () { return mLogin; }

    public String getPassword () { return mPassword; }
}
