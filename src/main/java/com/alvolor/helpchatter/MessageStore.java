package com.alvolor.helpchatter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import callbacks.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversation of this app and device. `messages` is what the list shows, oldest first; older
 * messages that are kept but not shown yet sit in the hidden list, also oldest first, and are
 * revealed from its end. Every message is also kept on disk, so the history outlives the process.
 * The lists are changed on the main thread only, where the list view reads them; the calls with a
 * callback may come from other threads and run their callback on the main thread.
 */
public class MessageStore
{
    // How many of the newest messages a screen shows at first.
    private static final int SHOWN_AT_OPEN = 10;

    private static MessageStore s_instance;

    public final List<Message> messages = new ArrayList<Message>();
    private final List<Message> m_hidden = new ArrayList<Message>();
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private String m_conversation;
    private Context m_context;
    private Database m_database;

    public static synchronized MessageStore getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new MessageStore();
        }
        return s_instance;
    }

    /**
     * Called as a screen opens: only the newest messages stay shown, older ones are hidden until
     * the user scrolls up. Another app or device id starts another conversation.
     */
    public void init()
    {
        Context context = Helpchatter.getContext();
        String conversation = Helpchatter.getInstance().getBundleId() + ":" + Helpchatter.getUDID();

        if (!conversation.equals(m_conversation))
        {
            messages.clear();
            m_hidden.clear();
            m_conversation = conversation;
        }

        if (context != m_context)
        {
            if (m_database != null)
            {
                m_database.close();
            }
            m_context = context;
            m_database = new Database(context);
        }

        hideOlder();
    }

    public int getMessageCount()
    {
        return messages.size();
    }

    public int getHiddenMessageCount()
    {
        return m_hidden.size();
    }

    public boolean isLastMessage(Message message)
    {
        return !messages.isEmpty() && messages.get(messages.size() - 1) == message;
    }

    public boolean isChatBoxHidden()
    {
        return !messages.isEmpty() && messages.get(messages.size() - 1).hidesChatBox();
    }

    /**
     * Moves the newest `count` hidden messages to the top of the shown list.
     */
    public void revealHidden(final int count, final Callback callback)
    {
        onMain(() -> {
            int from = Math.max(0, m_hidden.size() - count);
            List<Message> newest = m_hidden.subList(from, m_hidden.size());
            messages.addAll(0, newest);
            newest.clear();
            callback.run();
        });
    }

    /**
     * The newest server timestamp known, shown or hidden; messages not yet acknowledged carry the
     * device's clock and do not count. 0 when there is none.
     */
    public long getLastTimestamp()
    {
        long last = 0;

        for (Message message : all())
        {
            if (message.getState() == Message.STATE_SENT)
            {
                last = Math.max(last, message.getTimestamp());
            }
        }
        return last;
    }

    /**
     * The oldest message whose send failed, or null.
     */
    public Message getFailedMessage()
    {
        for (Message message : all())
        {
            if (message.getState() == Message.STATE_FAILED)
            {
                return message;
            }
        }
        return null;
    }

    public Message createMessage(long timestamp, String text, Attachment attachment)
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("timestamp", timestamp);
            json.put("message", text);
            json.put("fromUser", true);
            json.put("type", attachment == null ? Message.TYPE_TEXT : attachment.getType());

            if (attachment != null && attachment.getImageData() != null)
            {
                json.put("imageData", attachment.getImageData());
            }
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("MessageStore.createMessage: error=" + e);
        }

        Message message = new Message(json, Message.STATE_SENDING);
        message.setAttachment(attachment);
        messages.add(message);
        save(message);
        return message;
    }

    /**
     * The server acknowledged the message with its timestamp (and a video's key).
     */
    public void markSent(Message message, long timestamp, String videoKey)
    {
        message.markSent(timestamp, videoKey);
        save(message);
    }

    /**
     * A resent message takes the server's new timestamp, so it moves to the end of the list.
     */
    public void markResent(Message message, long timestamp)
    {
        message.markSent(timestamp, null);

        if (!m_hidden.remove(message))
        {
            messages.remove(message);
        }
        messages.add(message);
        save(message);
    }

    /**
     * Marks a message whose upload failed, so it is resent later.
     */
    public void markFailed(Message message)
    {
        message.setState(Message.STATE_FAILED);
        save(message);
    }

    public void appendMessage(JSONObject json, Callback callback)
    {
        onMain(() -> {
            add(json, false);
            callback.run();
        });
    }

    /**
     * An older message from history goes on top of the list.
     */
    public void insertMessage(JSONObject json, Callback callback)
    {
        onMain(() -> {
            add(json, true);
            callback.run();
        });
    }

    /**
     * A message that arrived over the socket.
     */
    public void receiveMessage(JSONObject json, Callback callback)
    {
        appendMessage(json, callback);
    }

    /**
     * Loads the conversation kept on disk: the newest messages shown, the rest hidden. A message
     * that was still waiting for its acknowledgement then is counted as failed.
     */
    public void loadFromDisk(Context context)
    {
        messages.clear();
        m_hidden.clear();

        if (m_database == null)
        {
            m_context = context;
            m_database = new Database(context);
        }

        try (Cursor cursor = m_database.getReadableDatabase().query("messages",
                new String[] {"_id", "state", "json"}, "bundle_id = ? AND device_id = ?",
                new String[] {Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID()},
                null, null, "timestamp, _id"))
        {
            while (cursor.moveToNext())
            {
                int state = cursor.getInt(1);
                Message message = new Message(new JSONObject(cursor.getString(2)),
                        state == Message.STATE_SENDING ? Message.STATE_FAILED : state);
                message.setRowId(cursor.getLong(0));
                messages.add(message);
            }
        }
        catch (Exception e)
        {
            Helpchatter.getInstance().logError("MessageStore.loadFromDisk: error=" + e);
        }

        hideOlder();
    }

    /**
     * Called as the screen goes away: a message still waiting for its acknowledgement is counted
     * as failed from now on, so the next open resends it.
     */
    public void clearState()
    {
        for (Message message : all())
        {
            if (message.getState() == Message.STATE_SENDING)
            {
                markFailed(message);
            }
        }
    }

    /**
     * Only the newest messages stay shown; older ones go to the end of the hidden list.
     */
    private void hideOlder()
    {
        int toHide = messages.size() - SHOWN_AT_OPEN;

        if (toHide > 0)
        {
            List<Message> older = messages.subList(0, toHide);
            m_hidden.addAll(older);
            older.clear();
        }
    }

    private List<Message> all()
    {
        List<Message> all = new ArrayList<Message>(m_hidden);
        all.addAll(messages);
        return all;
    }

    private void add(JSONObject json, boolean atTop)
    {
        long timestamp = json.optLong("timestamp", -1);

        // Server timestamps are unique within a conversation, so a known one is a repeat.
        for (Message message : all())
        {
            if (message.getState() == Message.STATE_SENT && message.getTimestamp() == timestamp)
            {
                return;
            }
        }

        Message message = Message.fromServer(json);

        if (atTop)
        {
            messages.add(0, message);
        }
        else
        {
            messages.add(message);
        }
        save(message);
    }

    private void save(Message message)
    {
        if (m_database == null)
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("timestamp", message.getTimestamp());
        values.put("state", message.getState());
        values.put("json", message.toJson().toString());

        try
        {
            SQLiteDatabase db = m_database.getWritableDatabase();
            String[] conversation = {Helpchatter.getInstance().getBundleId(), Helpchatter.getUDID()};

            // A message with the server's timestamp that is downloaded again keeps its row on disk.
            if (message.getRowId() < 0 && message.getState() == Message.STATE_SENT)
            {
                try (Cursor cursor = db.query("messages", new String[] {"_id"},
                        "bundle_id = ? AND device_id = ? AND timestamp = ? AND state = ?",
                        new String[] {conversation[0], conversation[1], String.valueOf(message.getTimestamp()),
                                String.valueOf(Message.STATE_SENT)}, null, null, null))
                {
                    if (cursor.moveToFirst())
                    {
                        message.setRowId(cursor.getLong(0));
                    }
                }
            }

            if (message.getRowId() < 0)
            {
                values.put("bundle_id", conversation[0]);
                values.put("device_id", conversation[1]);
                message.setRowId(db.insert("messages", null, values));
            }
            else
            {
                db.update("messages", values, "_id = ?", new String[] {String.valueOf(message.getRowId())});
            }
        }
        catch (Exception e)
        {
            Helpchatter.getInstance().logError("MessageStore.save: error=" + e);
        }
    }

    private void onMain(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            m_mainHandler.post(runnable);
        }
    }

    private static class Database extends SQLiteOpenHelper
    {
        Database(Context context)
        {
            super(context, "helpchatter.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "bundle_id TEXT NOT NULL, device_id TEXT NOT NULL, timestamp INTEGER, "
                    + "state INTEGER, json TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
