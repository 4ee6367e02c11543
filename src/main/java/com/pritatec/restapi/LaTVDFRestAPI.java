package com.pritatec.restapi;

import android.content.Context;
import android.util.Log;

import com.pritatec.R;
import com.pritatec.structure.User;
import com.pritatec.utils.Config;
import com.pritatec.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * Class LaTVDFRestAPI
 * Used to send specific request to the API
 */
public class LaTVDFRestAPI {

    private static LaTVDFRestAPI INSTANCE;
    private static String BASE_URL;
    private final static String TAG = LaTVDFRestAPI.class.getSimpleName();
    private Context mContext;

    private final static String SEARCH_BASE = "/epg/searchajax/channel/%s/date/%s/filter/false";

    /**
     * Method used to set the API BASE_URL
     * @param pBaseUrl value to be setted
     */
    public static void initRestAPI(String pBaseUrl) {

        BASE_URL = pBaseUrl;
    }

    /**
     * Method used to send a request to the API and receive the replays of a channel for a date
     * @param pChannel Value specified in the url of the request
     * @param pDate Value specified in the url of the request
     * @param pContext Context of the application
     * @param pHandler Handler of the response; nothing is sent if null
     */
    public static void RequestReplay(String pChannel, String pDate, Context pContext, JsonHttpResponseHandler pHandler) {

        AsyncHttpClient client = new AsyncHttpClient();
        String url = BASE_URL + String.format(SEARCH_BASE, pChannel, pDate);

        if (pHandler != null) {
            client.get(url, pHandler);
        }
    }

    /**
     * Method used to send a request for the channel list
     * @param pContext Context used to read the url
     * @param pHandler Handler of the response
     */
    public static void RequestChannelList(Context pContext, JsonHttpResponseHandler pHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = BASE_URL + pContext.getString(R.string.url_channel_list);
        client.get(url, pHandler);
    }

    /**
     * Method used to sign in a user with User information
     * @param pMail User profil information
     * @param pPassword User profil information
     * @param pHandler Handler of the response
     */
    public static void RequestSignIn(String pMail, String pPassword, JsonHttpResponseHandler pHandler) throws UnsupportedEncodingException, JSONException {

        String url = Config.BASE_URL + Config.BASE_LOGIN;
        url = String.format(url, URLEncoder.encode(pMail, "utf-8"), URLEncoder.encode(pPassword, "utf-8"));

        RequestParams params = new RequestParams() ;

        params.add("login", URLEncoder.encode(pMail, "utf-8"));
        params.add("password", URLEncoder.encode(pPassword, "utf-8"));

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, pHandler);
    }

    /**
     * Method used to send a running program request
     * @param pChannelName Channel that the requested running program will provide
     * @param pContext Context used to read the url
     * @param pHandler Handler of the response
     */
    public static void RequestCurrentProgram( String pChannelName, Context pContext, JsonHttpResponseHandler pHandler) {

        AsyncHttpClient client = new AsyncHttpClient();
        String url = BASE_URL + pContext.getString(R.string.service_epg_runningprogramajax);
        url = String.format(url, pChannelName);
        client.get(url, pHandler);
    }

    /**
     * Method used to update the current ip adress
     * @param ipAdress New ip adress
     * @param pContext Context of access to information
     */
    public static void UpdateIP(String ipAdress, Context pContext) {

        if (ipAdress != null){
            String url = Config.BASE_URL + pContext.getString(R.string.service_useredit);
            url = String.format(url, User.SharedInstance(pContext).getToken(), User.SharedInstance(pContext).getID());

            RequestParams params = new RequestParams() ;

            params.add("ip", ipAdress);

            AsyncHttpClient client = new AsyncHttpClient();
            client.post(url, params, new JsonHttpResponseHandler());
        }


    }

    /**
     * Method used to create a new user
     * @param pContext Context used to read the url
     * @param pBrandName Brand name of the new user
     * @param pMail User mail
     * @param pPassword User password
     * @param pHandler Handler of the response
     */
    public static void CreateUser(Context pContext, String pBrandName, String pMail, String pPassword, JsonHttpResponseHandler pHandler) {

        String url = Config.BASE_URL + pContext.getString(R.string.service_usercreate);
        url = String.format(url, Config.ADMIN_TOKEN);

        RequestParams params = new RequestParams() ;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 4);

        params.add("dateexp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime()));
        params.add("brandname", pBrandName);
        params.add("offer", "demo");
        params.add("status", "waiting");
        params.add("profil", "user");
        params.add("login", pMail);
        params.add("email", pMail);
        params.add("password", pPassword);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, pHandler);
    }

    /**
     * Getter of Instance LaTVDFRestAPI
     * @param pContext Context of the LaTVDFRestAPI
     * @return Instance of LaTVDFRestAPI
     */
    public static LaTVDFRestAPI sharedInstance(Context pContext) {

        if (INSTANCE == null)
            INSTANCE = new LaTVDFRestAPI();

        INSTANCE.mContext = pContext;
        return INSTANCE;
    }

    /**
     * Method used to send a log request
     * @param pType Type information of the log
     * @param pParam Value of this type
     */
    public void postLog(final String pType, final String pParam) {

        String url = "http://" + mContext.getString(R.string.log_host) + "/clientlog/logevents/logtype/apk/version/1.00/userid/THEUSERID";

        RequestParams params = new RequestParams() ;

        params.add("version", "1.0");
        params.add("aver", Utils.getAppVersion(mContext) + "");
        params.add("userid", User.SharedInstance(mContext).getID());
        params.add("authlogin", User.SharedInstance(mContext).getID());
        params.add("authpassword", User.SharedInstance(mContext).getPassword());
        params.add("lines", System.currentTimeMillis() + "\t" + pType + "\t" + pParam + "\t");

        AsyncHttpClient client = new AsyncHttpClient();

        client.post(mContext, url, params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String reponse = "";
                try {
                    reponse = new String(responseBody, "UTF-8");
                    Log.d(TAG, reponse);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });

    }

    public void forgetPassword() {

    }

    /**
     * Method used to request the background images
     * @param pHandler Handler of the response
     */
    public void getBackgroundImages(JsonHttpResponseHandler pHandler) {

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        client.get(Config.BASE_URL + mContext.getString(R.string.get_event_slider), params, pHandler);
    }

}
