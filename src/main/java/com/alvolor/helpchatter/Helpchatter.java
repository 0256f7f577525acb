package com.alvolor.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat's entry point for the host app. The host calls init with the chat server's address,
 * its bundle id and the device's UDID before it opens HelpchatterActivity. The settings are also
 * saved, so that a push click can open the chat in a process where init has not run yet.
 */
public class Helpchatter
{
    private static final String TAG = "Helpchatter";
    private static final String PREFS = "helpchatter";
    private static final String KEY_SERVER_URL = "serverUrl";
    private static final String KEY_BUNDLE_ID = "bundleId";
    private static final String KEY_UDID = "udid";
    private static final String KEY_APP_INFO = "appInfo";

    private static Helpchatter s_instance;

    private Context m_context;
    private String m_serverUrl;
    private String m_bundleId;
    private String m_udid;
    private boolean m_isInit;
    private String m_companyName = "";
    private boolean m_canSendingImage;
    private boolean m_canSendingVideo;

    public static synchronized Helpchatter getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new Helpchatter();
        }
        return s_instance;
    }

    /**
     * serverUrl is the chat server's base address, e.g. "http://host:port"; it is a setting of
     * the host app.
     */
    public void init(Context context, String serverUrl, String bundleId, String udid)
    {
        m_context = context.getApplicationContext();
        m_serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        m_bundleId = bundleId;
        m_udid = udid;
        m_isInit = true;

        m_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SERVER_URL, m_serverUrl)
                .putString(KEY_BUNDLE_ID, m_bundleId)
                .putString(KEY_UDID, m_udid)
                .apply();

        // The screen sets up its photo and video buttons before this run's app info arrives, so
        // it starts from the last app info the server gave.
        String appInfo = m_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_APP_INFO, null);

        if (appInfo != null)
        {
            updateAppInfo(appInfo);
        }
    }

    public boolean isInit()
    {
        return m_isInit;
    }

    /**
     * A push click may start the chat in a fresh process. The chat then runs with what the last
     * init saved.
     */
    public void handleClickIntent(Activity activity, Bundle bundle)
    {
        debugLog("handleClickIntent: " + bundle);

        if (m_isInit)
        {
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String serverUrl = prefs.getString(KEY_SERVER_URL, null);

        if (serverUrl == null)
        {
            logError("Helpchatter.handleClickIntent: init never ran on this device");
            return;
        }

        init(activity, serverUrl, prefs.getString(KEY_BUNDLE_ID, ""), prefs.getString(KEY_UDID, ""));
    }

    /**
     * Takes the company name and the photo and video switches from the server's app info.
     */
    public void updateAppInfo(String json)
    {
        try
        {
            JSONObject info = new JSONObject(json);
            m_companyName = info.optString("companyName", m_companyName);
            m_canSendingImage = info.optBoolean("enableImage", false);
            m_canSendingVideo = info.optBoolean("enableVideo", false);

            if (m_context != null)
            {
                m_context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_APP_INFO, json).apply();
            }
        }
        catch (JSONException e)
        {
            logError("Helpchatter.updateAppInfo: error=" + e);
        }
    }

    public String getServerUrl()
    {
        return m_serverUrl;
    }

    public String getBundleId()
    {
        return m_bundleId;
    }

    public static String getUDID()
    {
        return getInstance().m_udid;
    }

    public static Context getContext()
    {
        return getInstance().m_context;
    }

    public String getCompanyName()
    {
        return m_companyName;
    }

    public boolean canSendingImage()
    {
        return m_canSendingImage;
    }

    public boolean canSendingVideo()
    {
        return m_canSendingVideo;
    }

    public void logError(String message)
    {
        Log.e(TAG, message);
    }

    public void debugLog(String message)
    {
        Log.d(TAG, message);
    }
}
