/*
 * Keeps one shared user account, stored as Gson JSON in private SharedPreferences and loaded
 * lazily by SharedInstance, which also records the context later saves use. Update signs in with
 * the stored login and password, refreshes the shared instance from the response, sets the login
 * flag from isValid and posts UpdateEvent; setting the flag to false posts NeedLoginEvent. An
 * account counts as valid with status "valid", or "waiting" with offer "demo", and an expiry date
 * still ahead. Saving always serialises the static instance, whichever object save is called on.
 */
package com.pritatec.structure;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pritatec.event.NeedLoginEvent;
import com.pritatec.event.UpdateEvent;
import com.pritatec.restapi.LaTVDFRestAPI;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class User
{

    private String mLogin, mPassword, mToken, mStatus, mID, mOffer, mApiKey;
    private Calendar mExpireDate;
    private Boolean isLogin = false;
    private static User USER;
    private static final String USER_KEY = "USER2";
    private static Context CONTEXT;
    private int mLastChannelNumber;
    private int mTTL = 0;


    public static User SharedInstance(Context _context)
	{
		// Overwritten on every call; logOut and setLastSelectedChannel save through it, so
		// SharedInstance must run before them.
		CONTEXT = _context;
		if (USER == null) {
			SharedPreferences mPrefs = _context.getSharedPreferences(
                    User.class.getSimpleName(), Context.MODE_PRIVATE);
            Gson gson = new Gson ();
            String json = mPrefs.getString (USER_KEY, "");
			USER = gson.fromJson(json, User.class);
		}
		// Nothing stored gives null from Gson, so a blank User is created; it is not persisted
		// until save.
		if (USER == null)
			USER = new User();
		return USER;
	}

    public void setTTl (int _time)
    {
        // Zero or negative values are ignored; the default 0 means live URLs get no end time.
        if (_time > 0)
        {
            mTTL = _time;
        }
    }

    public boolean isValid ()
    {
        boolean returnValue = false;
        returnValue |= mStatus != null && mStatus.equals ("valid");
        returnValue |= mStatus != null && mOffer != null && mStatus.equals ("waiting") && mOffer.equals ("demo");
        // Calendar.before returns false for a null expiry date, so a user without one is never
        // valid.
        return returnValue & Calendar.getInstance ().before (mExpireDate);
    }

    public void setInformations (String _login, String _password)
    {
        mLogin = _login;
        mPassword = _password;
    }

    public void setInformations (JSONObject _response) throws JSONException
    {
        mLogin = _response.getString ("login");
        mPassword = _response.getString ("password");
        mToken = _response.getString ("token");
        mStatus = _response.getString ("status");
        mID = _response.getString ("id");
        mOffer = _response.getString("offer");
        // Parsed with fixed character positions, so the date must follow the layout shown in
        // extractDate.
        mExpireDate = extractDate (_response.getString ("dateexp"));
    }

    private Calendar extractDate (String _date)
    {
        Calendar returnedDate = Calendar.getInstance ();
        // Example : 2015-09-16 09:54:09
        // Calendar attend un mois commençant à 0.
        returnedDate.set (Integer.parseInt (_date.substring (0, 4)), Integer.parseInt (_date.substring (5, 7)) - 1,
                Integer.parseInt (_date.substring (8, 10)), Integer.parseInt (_date.substring (11, 13)),
                Integer.parseInt (_date.substring (14, 16)), Integer.parseInt (_date.substring (17, 19)));
        return returnedDate;
    }

    public String getID ()
    {
        return mID;
    }

    public boolean isLogIn ()
    {
        return isLogin;
    }


    public void logOut ()
    {
        USER = null;
        // USER is already null here, so the stored JSON becomes null and the next SharedInstance
        // starts a blank User.
        save(CONTEXT);
    }

    public void save(Context _context)
    {
        SharedPreferences mPrefs = _context.getSharedPreferences(
                User.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(USER);
        prefsEditor.putString(USER_KEY, json);
        prefsEditor.commit();
    }

    public void setLogin(Boolean _login) {
        // True only records the flag; false also asks the app to show the login screen.
        isLogin = _login;
        if (!isLogin)
        {
                EventBus.getDefault ().post (new NeedLoginEvent ());
        }
    }

    public void setApiKey(String _apiKey) {
        mApiKey = _apiKey;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getToken() {
        return mToken;
    }

    public void Update(final Context _context) throws UnsupportedEncodingException, JSONException {
        // Asynchronous; when "userauth.response" is false nothing changes and no event is posted.
        // The refreshed data are not saved to preferences here.
        LaTVDFRestAPI.RequestSignIn (mLogin, mPassword, new JsonHttpResponseHandler ()
        {
            @Override
            public void onSuccess (int _statusCode, Header[] _headers, JSONObject _response)
            {
                try
                {
                    if (_response.getJSONObject ("userauth").getBoolean ("response"))
                    {
                        User.SharedInstance (_context).setInformations (_response.getJSONObject ("userauth").getJSONObject ("data"));
                        User.SharedInstance (_context).setLogin (User.SharedInstance (_context).isValid ());
                        EventBus.getDefault().post(new UpdateEvent());
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace ();
                }
                super.onSuccess (_statusCode, _headers, _response);
            }
        });
    }

    public void setLastSelectedChannel (Channel _ch)
    {
        // Saved through the context recorded by the last SharedInstance call.
        mLastChannelNumber = _ch.getChannelNumber ();
        save(CONTEXT);
    }

    public void setLastSelectedChannel (int _ch)
    {
        mLastChannelNumber = _ch;
        save(CONTEXT);
    }


    public int getLastChannel ()
    {
        return mLastChannelNumber;
    }

    public boolean isExpired ()
    {
        // True when the expiry date is null or has passed.
        return !Calendar.getInstance ().before (mExpireDate);
    }

    public long getTTL ()
    {
        return (long) mTTL;
    }

    public void setID (String _id)
    {
        mID = _id;
    }
}
