package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host app's part of the support chat: it starts the chat server stand-in, inits the chat
 * against it and opens the chat screen. The user then writes a message, the support side (the
 * server's agent API) types and replies, and the list is printed each time it changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample
{
    private static final String APP = "com.example.game";
    private static final String DEVICE = "example-device";
    private String m_shown = "";

    @Test
    public void chat() throws Exception
    {
        try (ChatServer server = new ChatServer())
        {
            System.out.println("chat server: " + server.url);
            Application app = RuntimeEnvironment.getApplication();
            Helpchatter.getInstance().init(app, server.url, APP, DEVICE);

            ActivityController<HelpchatterActivity> screen =
                    Robolectric.buildActivity(HelpchatterActivity.class).setup();
            HelpchatterActivity activity = screen.get();
            RecyclerView list = activity.findViewById(R.id.recycler_view_message_list);
            list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onChanged()
                {
                    printList();
                }
            });
            waitFor(() -> SocketManager.getInstance().connected && activity.findViewById(R.id.progressBar_loading).getVisibility() == View.GONE);
            System.out.println("screen open; company: " + Helpchatter.getInstance().getCompanyName());

            System.out.println("user sends: Hello, I lost my save game");
            ((EditText)activity.findViewById(R.id.edittext_chatbox)).setText("Hello, I lost my save game");
            activity.findViewById(R.id.layout_chatbox_send).performClick();
            waitFor(() -> m_shown.contains("Hello, I lost my save game [sent"));

            String ids = "\"bundleId\":\"" + APP + "\",\"deviceId\":\"" + DEVICE + "\"";
            server.call("POST", "/agent/typing", "{" + ids + ",\"accountName\":\"Ann\"}");
            waitFor(() -> activity.findViewById(R.id.textView_typing).isShown());
            System.out.println("typing indicator: " + ((TextView)activity.findViewById(R.id.textView_typing)).getText());

            server.call("POST", "/agent/messages", "{" + ids + ",\"accountName\":\"Ann\",\"message\":\"Hi! Which level were you on?\"}");
            waitFor(() -> m_shown.contains("Which level"));

            screen.pause().stop().destroy();
            System.out.println("screen closed");
        }
    }

    private void printList()
    {
        StringBuilder b = new StringBuilder();

        for (Message m : MessageStore.getInstance().messages)
        {
            b.append("  ").append(m.isFromUser() ? "user" : m.getAccountName()).append(": ").append(m.getText())
                    .append(m.getUrl().isEmpty() ? "" : " " + m.getUrl())
                    .append(m.getState() == Message.STATE_SENT ? " [sent " + m.getTimestamp() + "]" : " [sending]")
                    .append('\n');
        }

        if (!b.toString().equals(m_shown))
        {
            m_shown = b.toString();
            System.out.print("list:\n" + m_shown);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
