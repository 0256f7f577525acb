/*
 * Builds chat-server requests, runs each on a fresh thread with HttpURLConnection, and posts the
 * outcome to the main looper. The public calls only put together a method, a path and an optional
 * body; request() does the I/O, records in m_connected whether the server answered, and hands back
 * a success flag plus the response text. conversation() supplies the bundleId and deviceId pair
 * that the JSON bodies here and SocketManager's socket events share. Callers need no thread of
 * their own, but each callback runs later on the main thread, in no fixed order between concurrent
 * requests.
 */
package com.alvolor.helpchatter;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls to the chat server. Each call runs on its own background thread and answers on the
 * main thread, where the activity may create Handlers and the store keeps its lists.
 */
public class ServerApiHelper
{
    /**
     * Called once per request, on the main thread. isSuccess is true only for a 2xx status. data
     * is the response body, or the error body for other statuses, and it is null when the
     * connection failed or no stream came back.
     */
    public interface ResponseCallback
    {
        void onResponse(boolean isSuccess, String data);
    }

    private static final int TIMEOUT_MS = 10000;
    /**
     * Created lazily by getInstance; the synchronized getter keeps two threads from creating two
     * instances.
     */
    private static ServerApiHelper s_instance;

    // Whether the last request reached the server, whatever its answer.
    private volatile boolean m_connected;
    /**
     * Bound to the main looper so callbacks land on the UI thread whichever worker thread
     * finished.
     */
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ServerApiHelper getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new ServerApiHelper();
        }
        return s_instance;
    }

    public boolean isConnected()
    {
        return m_connected;
    }

    public void logMetaData(boolean online, ResponseCallback callback)
    {
        JSONObject body = conversation();

        // A JSON error here is only logged; the request still goes out with whatever fields were
        // added before it.
        try
        {
            body.put("online", online);
            body.put("platform", "android");
            body.put("osVersion", Build.VERSION.RELEASE);
            body.put("model", Build.MODEL);
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("ServerApiHelper.logMetaData: error=" + e);
        }

        request("POST", "/api/metadata", body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json", callback);
    }

    public void getAppInfo(ResponseCallback callback)
    {
        // The bundle id is URL-encoded so characters such as & or = cannot split the query string.
        request("GET", "/api/appinfo?bundleId=" + Uri.encode(Helpchatter.getInstance().getBundleId()),
                null, null, callback);
    }

    /**
     * Messages with a timestamp from the given one on, oldest first.
     */
    public void getNewMessages(long timestamp, ResponseCallback callback)
    {
        request("GET", messagesPath() + "&after=" + timestamp, null, null, callback);
    }

    /**
     * The newest page of messages older than the given timestamp, oldest first.
     */
    public void getOldMessages(long timestamp, ResponseCallback callback)
    {
        request("GET", messagesPath() + "&before=" + timestamp, null, null, callback);
    }

    public void openPush()
    {
        // Fire-and-forget: the result only goes to the debug log.
        request("POST", "/api/push/opened", conversation().toString().getBytes(StandardCharsets.UTF_8),
                "application/json",
                (isSuccess, data) -> Helpchatter.getInstance().debugLog("openPush: isSuccess=" + isSuccess));
    }

    /**
     * Uploads an attachment's bytes. The answer carries the file's "url" and "key".
     */
    public void upload(byte[] data, String type, String contentType, ResponseCallback callback)
    {
        // type is appended as given, unlike the two encoded ids, so it has to be a query-safe word
        // already.
        request("POST", "/api/upload?bundleId=" + Uri.encode(Helpchatter.getInstance().getBundleId())
                + "&deviceId=" + Uri.encode(Helpchatter.getUDID()) + "&type=" + type,
                data, contentType, callback);
    }

    private String messagesPath()
    {
        return "/api/messages?bundleId=" + Uri.encode(Helpchatter.getInstance().getBundleId())
                + "&deviceId=" + Uri.encode(Helpchatter.getUDID());
    }

    /**
     * The ids of this app and device, which name the conversation on the server.
     */
    static JSONObject conversation()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("bundleId", Helpchatter.getInstance().getBundleId());
            json.put("deviceId", Helpchatter.getUDID());
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("ServerApiHelper.conversation: error=" + e);
        }
        return json;
    }

    private void request(String method, String path, byte[] body, String contentType,
                         ResponseCallback callback)
    {
        // Read on the calling thread, so a later change to the server URL does not affect a
        // request that has already started.
        final String serverUrl = Helpchatter.getInstance().getServerUrl();

        new Thread(() -> {
            boolean isSuccess = false;
            String data = null;
            HttpURLConnection connection = null;

            try
            {
                connection = (HttpURLConnection)new URL(serverUrl + path).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);

                if (body != null)
                {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    // Fixed-length mode sends Content-Length up front and streams the body without
                    // buffering it a second time.
                    connection.setFixedLengthStreamingMode(body.length);

                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(body);
                    }
                }

                // getResponseCode performs the exchange. Reaching the next line means the server
                // answered, so m_connected turns true even for a 4xx or 5xx.
                int code = connection.getResponseCode();
                m_connected = true;
                isSuccess = code >= 200 && code < 300;
                // Non-2xx answers are read from the error stream, which may be null; readAll then
                // returns null and data stays null. Example: a 404 with a JSON body gives
                // isSuccess false and that body as data.
                byte[] bytes = readAll(isSuccess ? connection.getInputStream() : connection.getErrorStream());
                data = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
            }
            catch (Exception e)
            {
                // Any failure, including a connect or read that runs past 10 s, leaves isSuccess
                // false and data null.
                m_connected = false;
                Helpchatter.getInstance().logError("ServerApiHelper " + method + " " + path + ": error=" + e);
            }
            finally
            {
                if (connection != null)
                {
                    connection.disconnect();
                }
            }

            // Copied into finals because the lambda posted below cannot capture the reassigned
            // locals.
            final boolean success = isSuccess;
            final String answer = data;
            m_mainHandler.post(() -> callback.onResponse(success, answer));
        }).start();
    }

    /**
     * Reads a stream to its end and closes it; null for no stream.
     */
    static byte[] readAll(InputStream in) throws IOException
    {
        if (in == null)
        {
            return null;
        }

        try (InputStream stream = in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;

            // read returns -1 at the end of the stream, which ends the loop; try-with-resources
            // closes the stream even when read throws.
            while ((n = stream.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
