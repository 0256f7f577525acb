/*
 * Binds the shared list of messages to RecyclerView rows and picks one of two layouts by whether
 * the user wrote the message. Each bind fills the name, the body and a status line, and shows a
 * thumbnail only for an image message that has image data. Changes go back to the activity through
 * onMessageChanged: from updateMessage after an upload, and from a thumbnail's download hook. The
 * list is the caller's own object and is read by position, so a change to it shows on the next
 * bind.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import imageutils.ImageUtilities;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the store's shown messages: the user's on one side, the support side's on the other, an
 * image message with its thumbnail. It tells the activity whenever what a message shows changes
 * (an upload result, a downloaded thumbnail).
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder>
{
    private static final int VIEW_TYPE_SENT = 0;
    private static final int VIEW_TYPE_RECEIVED = 1;
    // How often a thumbnail whose image data is a URL is downloaded before the list gives up.
    private static final int THUMBNAIL_RETRIES = 3;

    private final Context m_context;
    private final HelpchatterActivity m_activity;
    private final List<Message> m_messages;

    public MessageAdapter(Context context, HelpchatterActivity activity, List<Message> messages)
    {
        m_context = context;
        m_activity = activity;
        m_messages = messages;
        // Set up once here, before any bind asks ImageUtilities for a thumbnail.
        ImageUtilities.getInstance().initDensity(context);
    }

    /**
     * The result of an attachment's upload: a failed one marks the message for resending.
     */
    public void updateMessage(Message message, boolean success)
    {
        // Only a failure changes state here. The activity is told either way.
        if (!success)
        {
            MessageStore.getInstance().markFailed(message);
        }
        m_activity.onMessageChanged(message);
    }

    @Override
    public int getItemCount()
    {
        return m_messages.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Messages from the user use the sent layout and all others use the received one;
        // onCreateViewHolder gets this value as viewType.
        return m_messages.get(position).isFromUser() ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        int layout = viewType == VIEW_TYPE_SENT ? R.layout.item_message_sent : R.layout.item_message_received;
        return new MessageHolder(LayoutInflater.from(m_context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position)
    {
        final Message message = m_messages.get(position);

        // findViewById gives null when a layout has no name view, so the name is set only where
        // the view exists.
        if (holder.name != null)
        {
            holder.name.setText(message.getAccountName());
        }

        String text = message.getText();

        // A video message shows its URL below its text: text "Hi" with URL u becomes "Hi\nu".
        if (Message.TYPE_VIDEO.equals(message.getType()) && !message.getUrl().isEmpty())
        {
            text += "\n" + message.getUrl();
        }
        holder.body.setText(text);
        holder.time.setText(statusText(message));

        ChatAttachment attachment = message.getChatAttachment();

        // Rows are recycled, so a row without a picture must clear and hide the thumbnail an
        // earlier message may have left. Only image messages have a chat attachment.
        if (attachment == null || attachment.getImageData().isEmpty())
        {
            holder.thumbnail.setImageDrawable(null);
            holder.thumbnail.setVisibility(View.GONE);
            return;
        }

        holder.thumbnail.setVisibility(View.VISIBLE);
        // The hook is replaced on every bind, so after a download it reports the message now
        // bound.
        attachment.setOnDownloaded(() -> m_activity.onMessageChanged(message));
        ImageUtilities.getInstance().loadThumbnail(m_context, attachment, holder.thumbnail, THUMBNAIL_RETRIES);
    }

    private String statusText(Message message)
    {
        switch (message.getState())
        {
            case Message.STATE_SENDING:
                return m_context.getString(R.string.hc_message_sending);
            case Message.STATE_FAILED:
                return m_context.getString(R.string.hc_message_failed);
            default:
                // A sent message shows its timestamp, in milliseconds, as a short local time.
                return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(message.getTimestamp()));
        }
    }

    static class MessageHolder extends RecyclerView.ViewHolder
    {
        final TextView name;
        final TextView body;
        final TextView time;
        final ImageButton thumbnail;

        MessageHolder(View view)
        {
            super(view);
            name = view.findViewById(R.id.text_message_name);
            body = view.findViewById(R.id.text_message_body);
            time = view.findViewById(R.id.text_message_time);
            thumbnail = view.findViewById(R.id.image_message_thumbnail);
        }
    }
}
