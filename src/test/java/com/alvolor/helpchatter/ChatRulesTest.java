/*
 * Checks two chat rules with one unsent pair of messages: unsent messages leave the last timestamp
 * at 0, and a resend reply without a timestamp sends nothing further, while one with a timestamp
 * lets the rest go out.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the chat jobs rest on that the job tests do not already reach. */
public class ChatRulesTest extends ChatTest
{
    @Test
    public void resendStopsOnReplyWithoutTimestampAndUnsentDoNotCount() throws Exception
    {
        open();
        Message a = store().createMessage(System.currentTimeMillis() + 60000, "a", null);
        store().createMessage(System.currentTimeMillis(), "b", null);
        assertEquals(0, store().getLastTimestamp());
        store().clearState();
        call(activity, "onResendResult", a, new Object[] {new JSONObject()});
        // The sleep gives background work time to act, and idleFor(0) then runs whatever it
        // posted, so the asserts below see any send that followed.
        Thread.sleep(300);
        idleFor(0);
        assertEquals("a?,b?,", texts());
        assertEquals(0, agent("GET", "/agent/messages", null).getJSONArray("list").length());

        call(activity, "onResendResult", a, new Object[] {new JSONObject().put("timestamp", 5)});
        waitFor(() -> texts().equals("a,b,"));
        // Message a was only marked sent by the faked reply, so b is the first message the server
        // lists.
        assertEquals("b", agent("GET", "/agent/messages", null).getJSONArray("list").getJSONObject(0).getString("message"));
    }
}
