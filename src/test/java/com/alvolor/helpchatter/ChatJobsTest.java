/*
 * Runs one test per chat job on HelpchatterActivity, pressing its views against ChatServer test
 * servers. The agent endpoints on those servers both post as an agent and report what the device
 * sent. The jobs are opening only after init, sending text, receiving over the socket, typing both
 * ways, the input limit and send tint, loading older history, and revealing hidden messages ten at
 * a time. Further jobs are offline retries, resending failed messages, opening from a push click,
 * history kept on disk, and hiding the chat box. Several tests clear singletons through reflection
 * so the screen has to rebuild its state as after a fresh launch.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.socket.emitter.Emitter;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One test per chat job, through the screen as the host opens it. */
public class ChatJobsTest extends ChatTest
{
    static void forgetInit() throws Exception
    {
        // Clearing the Helpchatter singleton makes the next open behave as if init had never run.
        Field f = Helpchatter.class.getDeclaredField("s_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void opensOnlyAfterInitAndShowsHistory() throws Exception
    {
        forgetInit();
        ActivityController<HelpchatterActivity> c = Robolectric.buildActivity(HelpchatterActivity.class).create();
        // Without init the activity finishes during create.
        assertTrue(c.get().isFinishing());
        c.destroy();

        server = ChatServer.shared();
        say("Welcome");
        open();
        assertEquals("Welcome,", texts());
        assertEquals(1, this.<RecyclerView>view(R.id.recycler_view_message_list).getAdapter().getItemCount());
        assertEquals("Example Games", Helpchatter.getInstance().getCompanyName());
        // Opening reports the device as online to the server.
        assertTrue(agent("GET", "/agent/devices", null).getJSONObject("metadata").getBoolean("online"));
    }

    @Test
    public void sendsTextAndBlankIsNotSent() throws Exception
    {
        open();
        EditText input = view(R.id.edittext_chatbox);
        input.setText("  ");
        view(R.id.layout_chatbox_send).performClick();
        // Whitespace-only input is cleared and not sent.
        assertEquals("", input.getText().toString());
        input.setText("Hello");
        view(R.id.layout_chatbox_send).performClick();
        // The trailing ? marks a message still pending; it goes once the server confirms it.
        assertEquals("Hello?,", texts());
        waitFor(() -> texts().equals("Hello,"));
        JSONObject sent = agent("GET", "/agent/messages", null).getJSONArray("list").getJSONObject(0);
        assertEquals(1, agent("GET", "/agent/messages", null).getJSONArray("list").length());
        // Both the stored message and the store's last timestamp take the server's timestamp.
        assertEquals(sent.getLong("timestamp"), store().messages.get(0).getTimestamp());
        assertEquals(sent.getLong("timestamp"), store().getLastTimestamp());
    }

    @Test
    public void receivesMessageOverSocket() throws Exception
    {
        open();
        say("Hi there");
        waitFor(() -> texts().equals("Hi there,"));
        RecyclerView list = view(R.id.recycler_view_message_list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Hi there", ((TextView)list.getChildAt(0).findViewById(R.id.text_message_body)).getText().toString());
    }

    @Test
    public void typingBothWaysAndFilter() throws Exception
    {
        open();
        TextView typing = view(R.id.textView_typing);
        // The private listener is fetched so hand-made events can be fed to it directly.
        Emitter.Listener onTyping = (Emitter.Listener)field(activity, "onTyping");
        // Wrong device, wrong bundle and a missing account name are each ignored, so no typing
        // timer starts.
        onTyping.call(new JSONObject().put("accountName", "Ann").put("bundleId", APP).put("deviceId", "other"));
        onTyping.call(new JSONObject().put("accountName", "Ann").put("bundleId", "other").put("deviceId", device));
        onTyping.call(new JSONObject().put("bundleId", APP).put("deviceId", device));
        assertNull(field(activity, "m_typingTimer"));

        // Agent typing shows the indicator, and the agent's next message hides it.
        agent("POST", "/agent/typing", "\"accountName\":\"Ann\"");
        waitFor(() -> typing.getVisibility() == View.VISIBLE);
        assertTrue(typing.getText().toString().startsWith("Ann | Example Games is typing"));
        say("Done");
        waitFor(() -> typing.getVisibility() == View.GONE);

        // Local typing is reported to the server, which records typingAt.
        this.<EditText>view(R.id.edittext_chatbox).setText("x");
        waitFor(() -> agent("GET", "/agent/devices", null).optLong("typingAt") > 0);
    }

    @Test
    public void inputLimitAndSendTint() throws Exception
    {
        open();
        EditText input = view(R.id.edittext_chatbox);
        ImageButton send = view(R.id.button_chatbox_send);
        input.setText(new String(new char[400]).replace('\0', 'a'));
        // 400 letters are cut to 363, but 200 apostrophes to 181.
        assertEquals(363, input.length());
        input.setText(new String(new char[200]).replace('\0', '\''));
        assertEquals(181, input.length());
        // Text that is not blank gets the highlight tint, and a single space gets the plain one.
        assertEquals(tint(R.color.colorSendButtonHighlight), send.getColorFilter());
        input.setText(" ");
        assertEquals(tint(R.color.colorSendButton), send.getColorFilter());
    }

    static PorterDuffColorFilter tint(int color)
    {
        // Built the same way as the screen's filter, so equality compares both colour and mode.
        return new PorterDuffColorFilter(RuntimeEnvironment.getApplication().getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void pullToRefreshLoadsOlderHistory() throws Exception
    {
        server = ChatServer.shared();
        say("one");
        say("two");
        JSONObject three = say("three");
        // The store is seeded with only the newest message before the screen opens, so it shows
        // three with refresh enabled, and refreshing then fetches the two older ones.
        init(server.url);
        store().init();
        store().appendMessage(three, () -> { });
        start(null, true);
        assertEquals("three,", texts());
        assertTrue(this.<SwipeRefreshLayout>view(R.id.swipe_container).isEnabled());
        call(activity, "refreshMessages");
        waitFor(() -> texts().equals("one,two,three,"));
    }

    @Test
    public void revealsHiddenMessagesTenAtATime() throws Exception
    {
        server = ChatServer.shared();
        for (int i = 1; i <= 25; i++)
        {
            say("m" + i);
        }
        // 25 messages are loaded from the server; reopening shows the last 10, m16 to m25, and
        // hides 15, with refresh disabled while any stay hidden.
        open();
        assertEquals(25, store().getMessageCount());
        close();
        start(null, true);
        SwipeRefreshLayout swipe = view(R.id.swipe_container);
        assertEquals(15, store().getHiddenMessageCount());
        assertTrue(texts().startsWith("m16,") && !swipe.isEnabled());
        // Each reveal adds up to ten: 20 shown starting at m6, then the last 5, after which
        // refresh is enabled again.
        call(activity, "showHiddenMessages");
        waitFor(() -> store().getMessageCount() == 20);
        assertTrue(texts().startsWith("m6,m7,") && !swipe.isEnabled());
        call(activity, "showHiddenMessages");
        waitFor(() -> store().getHiddenMessageCount() == 0);
        assertTrue(texts().startsWith("m1,m2,") && texts().endsWith("m24,m25,") && swipe.isEnabled());
    }

    @Test
    public void offlineRetriesMetadataAndShowsNoInternet() throws Exception
    {
        // Against an unreachable server, retry handlers are queued and the no-internet banner
        // starts hidden; after 5 seconds of looper time it shows while retries go on.
        init(DEAD);
        start(null, false);
        TextView noInternet = view(R.id.textView_no_internet);
        java.util.List<?> retries = (java.util.List<?>)field(activity, "m_listHandlers");
        waitFor(() -> !retries.isEmpty());
        assertEquals(View.GONE, noInternet.getVisibility());
        idleFor(5000);
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE && !retries.isEmpty());

        try (ChatServer own = new ChatServer())
        {
            server = own;
            // A live server at the retried address lets the next retry connect and hide the
            // banner.
            init(own.url);
            idleFor(5000);
            waitFor(() -> agent("GET", "/agent/devices", null).optInt("connected") > 0);
            waitFor(() -> noInternet.getVisibility() == View.GONE);
        }
        // Closing that server brings the banner back, and the socket reports itself disconnected.
        waitFor(() -> noInternet.getVisibility() == View.VISIBLE);
        assertFalse(SocketManager.getInstance().connected);
    }

    /** Sends while the server cannot be reached; leaving the screen counts them as failed. */
    void sendOffline(String... texts) throws Exception
    {
        init(DEAD);
        start(null, false);
        for (String text : texts)
        {
            this.<EditText>view(R.id.edittext_chatbox).setText(text);
            view(R.id.layout_chatbox_send).performClick();
        }
        close();
    }

    @Test
    public void resendsFailedMessagesInOrder() throws Exception
    {
        // Both failed messages are resent in their original order on the next open.
        sendOffline("first", "second");
        assertEquals("first?,second?,", texts());
        open();
        waitFor(() -> texts().equals("first,second,"));
        assertEquals("first", agent("GET", "/agent/messages", null).getJSONArray("list").getJSONObject(0).getString("message"));
    }

    @Test
    public void pushClickOpensChatFromSavedInit() throws Exception
    {
        server = ChatServer.shared();
        init(server.url);
        // Init is saved and then the singleton forgotten; the hcClick extra makes the activity
        // restore init instead of finishing, and the server counts one push open.
        forgetInit();
        Intent click = new Intent(RuntimeEnvironment.getApplication(), HelpchatterActivity.class)
                .putExtra("hcClick", new Bundle());
        start(click, true);
        assertFalse(activity.isFinishing());
        waitFor(() -> agent("GET", "/agent/devices", null).optInt("pushOpened") == 1);
    }

    @Test
    public void historyFromDiskWhenServerAndMemoryHaveNone() throws Exception
    {
        sendOffline("kept");
        String own = device;
        // Reinitialising under another device id against the dead server leaves the in-memory
        // store empty, so the later open can only show kept from what was saved on disk.
        device = "elsewhere";
        init(DEAD);
        store().init();
        assertEquals(0, store().getMessageCount());
        device = own;
        open();
        waitFor(() -> texts().equals("kept,"));
    }

    @Test
    public void historyDownloadedAgainStandsOnceOnDisk() throws Exception
    {
        server = ChatServer.shared();
        say("alpha");
        say("beta");
        // The MessageStore singleton is cleared before each run; runs 0 and 1 use the shared
        // server's history, and run 2 a fresh server with none.
        Field store = MessageStore.class.getDeclaredField("s_instance");
        store.setAccessible(true);
        for (int run = 0; run < 3; run++)
        {
            store.set(null, null);
            // try-with-resources accepts a null resource and simply skips closing it.
            try (ChatServer empty = run == 2 ? new ChatServer() : null)
            {
                server = empty == null ? server : empty;
                open();
                // History shows once each time, never duplicated by downloading it again.
                assertEquals("alpha,beta,", texts());
                close();
            }
        }
    }

    @Test
    public void chatBoxHiddenAndBack() throws Exception
    {
        open();
        View box = view(R.id.layout_chatbox);
        TextView typing = view(R.id.textView_typing);
        agent("POST", "/agent/typing", "\"accountName\":\"Ann\"");
        waitFor(() -> typing.getVisibility() == View.VISIBLE);
        // A message with hideChatBox set hides both the chat box and the typing indicator.
        agent("POST", "/agent/messages", "\"accountName\":\"Ann\",\"message\":\"Closed\",\"hideChatBox\":true");
        waitFor(() -> box.getVisibility() == View.GONE && typing.getVisibility() == View.GONE);
        // The next agent message shows the chat box again.
        say("Reopened");
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        view(R.id.layout_chat_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
