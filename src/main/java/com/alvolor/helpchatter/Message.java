package com.alvolor.helpchatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat message. It keeps the server's JSON as it came (extra fields included) and adds the
 * local send state. A message the user writes carries the local time until the server's
 * acknowledgement gives it the server's timestamp.
 */
public class Message
{
    public static final int STATE_SENDING = 0;
    public static final int STATE_SENT = 1;
    public static final int STATE_FAILED = 2;

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";

    private final JSONObject m_json;
    private long m_rowId = -1;
    private int m_state;
    private Attachment m_attachment;
    private ChatAttachment m_chatAttachment;

    public Message(JSONObject json, int state)
    {
        m_json = json;
        m_state = state;
    }

    static Message fromServer(JSONObject json)
    {
        return new Message(json, STATE_SENT);
    }

    public JSONObject toJson()
    {
        return m_json;
    }

    public String getId()
    {
        return m_json.optString("id", "");
    }

    public long getTimestamp()
    {
        return m_json.optLong("timestamp", 0);
    }

    public String getText()
    {
        return m_json.optString("message", "");
    }

    public boolean isFromUser()
    {
        return m_json.optBoolean("fromUser", false);
    }

    public String getAccountName()
    {
        return m_json.optString("accountName", "");
    }

    public String getType()
    {
        return m_json.optString("type", TYPE_TEXT);
    }

    public String getUrl()
    {
        return m_json.optString("url", "");
    }

    public void setUrl(String url)
    {
        put("url", url);
    }

    public String getVideoKey()
    {
        return m_json.optString("video", "");
    }

    /**
     * A message may carry "hideChatBox": true, for instance when the support side has closed the
     * conversation; while it is the newest, the chat box is hidden.
     */
    public boolean hidesChatBox()
    {
        return m_json.optBoolean("hideChatBox", false);
    }

    public int getState()
    {
        return m_state;
    }

    void setState(int state)
    {
        m_state = state;
    }

    long getRowId()
    {
        return m_rowId;
    }

    void setRowId(long rowId)
    {
        m_rowId = rowId;
    }

    void markSent(long timestamp, String videoKey)
    {
        put("timestamp", timestamp);

        if (videoKey != null && !videoKey.isEmpty())
        {
            put("video", videoKey);
        }
        m_state = STATE_SENT;
    }

    /**
     * The attachment being sent; set only until the send is over.
     */
    public Attachment getAttachment()
    {
        return m_attachment;
    }

    void setAttachment(Attachment attachment)
    {
        m_attachment = attachment;
    }

    /**
     * The picture an image message shows: its own data while it is local, else its URL, which
     * is downloaded when shown.
     */
    public ChatAttachment getChatAttachment()
    {
        if (m_chatAttachment == null && TYPE_IMAGE.equals(getType()))
        {
            String data = m_json.optString("imageData", "");
            m_chatAttachment = new ChatAttachment(m_rowId >= 0 ? "row" + m_rowId : getId(),
                    data.isEmpty() ? getUrl() : data);
        }
        return m_chatAttachment;
    }

    void put(String key, Object value)
    {
        try
        {
            m_json.put(key, value);
        }
        catch (JSONException e)
        {
            Helpchatter.getInstance().logError("Message.put: error=" + e);
        }
    }
}
