package com.alvolor.helpchatter;

import android.os.Handler;
import android.os.Looper;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The socket.io connection to the chat server. The activity registers its listeners through on(),
 * which opens the socket; connect() then joins this device's conversation. Send results are
 * handed over on the main thread, where the store's lists live.
 */
public class SocketManager
{
    public interface UploadCallback
    {
        void onUploaded(String url, boolean success);
    }

    public interface AckCallback
    {
        void onAck(Object[] data);
    }

    private static SocketManager s_instance;

    /**
     * Set by the activity's connect, disconnect and reconnect handlers.
     */
    public volatile boolean connected;

    private Socket m_socket;
    private boolean m_paused;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized SocketManager getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new SocketManager();
        }
        return s_instance;
    }

    public synchronized void on(Emitter.Listener onConnect)
    {
        socket().on(Socket.EVENT_CONNECT, onConnect);
    }

    /**
     * Registers the remaining listeners and opens the socket, so no event is missed.
     */
    public synchronized void on(Emitter.Listener onMessage, Emitter.Listener onTyping,
                                Emitter.Listener onDisconnect, Emitter.Listener onReconnect)
    {
        Socket socket = socket();
        socket.on("message", onMessage);
        socket.on("typing", onTyping);
        socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        // Reconnection is the manager's event in this client version.
        socket.io().on(Manager.EVENT_RECONNECT, onReconnect);
        socket.connect();
    }

    /**
     * Joins the room of this app and device, where the server sends its messages and typing.
     */
    public synchronized void connect()
    {
        if (m_socket != null)
        {
            m_socket.emit("join", ServerApiHelper.conversation());
        }
    }

    /**
     * Sends a message. An attachment is uploaded first; the upload's result goes to the first
     * callback, and only a successful upload is followed by the message itself. The server's
     * acknowledgement goes to the second callback.
     */
    public void send(final Message message, final UploadCallback uploadCallback,
                     final AckCallback ackCallback)
    {
        final Attachment attachment = message.getAttachment();

        if (attachment == null || attachment.getData() == null)
        {
            emitMessage(message, null, ackCallback);
            return;
        }

        ServerApiHelper.getInstance().upload(attachment.getData(), attachment.getType(),
                attachment.getContentType(), (isSuccess, data) -> {
                    String url = null;
                    String key = null;

                    try
                    {
                        if (isSuccess)
                        {
                            JSONObject answer = new JSONObject(data);
                            url = answer.getString("url");
                            key = answer.optString("key", null);
                        }
                    }
                    catch (JSONException e)
                    {
                        Helpchatter.getInstance().logError("SocketManager.upload: error=" + e);
                    }

                    uploadCallback.onUploaded(url, url != null);

                    if (url != null)
                    {
                        emitMessage(message, key, ackCallback);
                    }
                });
    }

    /**
     * Tells the support side that the user is typing; not while the screen is paused.
     */
    public synchronized void emitTyping()
    {
        if (m_socket != null && connected && !m_paused)
        {
            m_socket.emit("typing", ServerApiHelper.conversation());
        }
    }

    public synchronized void setPaused(boolean paused)
    {
        m_paused = paused;
    }

    public synchronized void disconnect()
    {
        if (m_socket != null)
        {
            m_socket.off();
            m_socket.io().off();
            m_socket.disconnect();
            m_socket = null;
        }
        connected = false;
    }

    private synchronized void emitMessage(Message message, String key, final AckCallback ackCallback)
    {
        // The screen closed while the upload ran; the message stays failed and is resent later.
        if (m_socket == null)
        {
            return;
        }

        JSONObject json = ServerApiHelper.conversation();

        try
        {
            json.put("message", message.getText());
            json.put("type", message.getType());

            if (!message.getUrl().isEmpty())
            {
                json.put("url", message.getUrl());
            }

            if (key != null)
            {
                json.put("key", key);
            }
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("SocketManager.send: error=" + e);
        }

        m_socket.emit("message", json, (Ack)args -> m_mainHandler.post(() -> ackCallback.onAck(args)));
    }

    private Socket socket()
    {
        if (m_socket == null)
        {
            try
            {
                IO.Options options = new IO.Options();
                options.forceNew = true;
                m_socket = IO.socket(Helpchatter.getInstance().getServerUrl(), options);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Helpchatter: bad chat server address", e);
            }
        }
        return m_socket;
    }
}
