/*
 * Base for Robolectric tests of the chat screen. It inits the Helpchatter singleton against the
 * shared chat server with a fresh device id per test. It builds HelpchatterActivity and can wait
 * until it is ready, then tears it down after each test. Helpers read the MessageStore, query the
 * server's agent endpoints, run the main looper until a condition holds and reach private members
 * by reflection.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the chat tests: the server, the chat's init, the screen and waiting on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTest
{
    static final String APP = "com.example.game";
    static final String DEAD = "http://127.0.0.1:9";
    ChatServer server;
    /**
     * JUnit makes a new instance per test, so each test gets its own device id and the server's
     * state for one device does not carry over.
     */
    String device = "d" + System.nanoTime();
    ActivityController<HelpchatterActivity> controller;
    HelpchatterActivity activity;

    void init(String url) throws Exception
    {
        Helpchatter.getInstance().init(RuntimeEnvironment.getApplication(), url, APP, device);
    }

    /** Inits against the server and opens the screen until history is shown and the room joined. */
    HelpchatterActivity open() throws Exception
    {
        if (server == null)
        {
            server = ChatServer.shared();
        }
        init(server.url);
        return start(null, true);
    }

    HelpchatterActivity start(Intent intent, boolean ready) throws Exception
    {
        // setup() drives the activity through create, start and resume; a null intent gives the
        // default one.
        controller = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup();
        activity = controller.get();
        if (ready)
        {
            // Ready means the loading bar is gone and the server counts a connected client for
            // this device.
            waitFor(() -> view(R.id.progressBar_loading).getVisibility() == View.GONE);
            waitFor(() -> agent("GET", "/agent/devices", null).optInt("connected") > 0);
        }
        return activity;
    }

    void close()
    {
        // The null check lets tearDown run after tests that never opened the screen or already
        // closed it.
        if (controller != null)
        {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    @After
    public void tearDown()
    {
        close();
    }

    <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    MessageStore store()
    {
        return MessageStore.getInstance();
    }

    String texts()
    {
        StringBuilder b = new StringBuilder();
        for (Message m : store().messages)
        {
            // Each text gets "?" unless sent, then a comma: sent "a" and unsent "b" give "a,b?,".
            b.append(m.getText()).append(m.getState() == Message.STATE_SENT ? "" : "?").append(',');
        }
        return b.toString();
    }

    /** The agent side; a GET answers an array as {"list": [...]}. */
    JSONObject agent(String method, String path, String json)
    {
        try
        {
            String ids = "bundleId=" + APP + "&deviceId=" + device;
            // With a body, bundleId and deviceId come first and json is spliced in as the
            // remaining members, so json carries no braces: "\"x\":1" gives
            // {"bundleId":..,"deviceId":..,"x":1}. Without a body the ids go in the query string.
            String body = json == null ? null : "{\"bundleId\":\"" + APP + "\",\"deviceId\":\"" + device + "\"," + json + "}";
            String answer = server.call(method, path + (json == null ? "?" + ids : ""), body);
            // A JSON array answer is wrapped under "list"; any other answer must be a JSON object.
            return answer.startsWith("[") ? new JSONObject().put("list", new JSONArray(answer)) : new JSONObject(answer);
        }
        catch (Exception e)
        {
            // An unchecked AssertionError lets waitFor lambdas call this and still fails the test.
            throw new AssertionError(e);
        }
    }

    JSONObject say(String text) throws Exception
    {
        // The text goes into the JSON unescaped, so it must hold no quote or backslash.
        return agent("POST", "/agent/messages", "\"accountName\":\"Ann\",\"message\":\"" + text + "\"");
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        // Each round runs due main-looper tasks, then sleeps 10 ms so other threads can post
        // results, failing after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static void idleFor(long ms)
    {
        // Advances the looper clock by ms and runs tasks falling due; 0 runs only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Object call(Object target, String name, Object... args) throws Exception
    {
        // Only the class's own declared methods are searched, and the first with the name and
        // argument count wins, so same-count overloads are not told apart.
        for (Method m : target.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, String name)
    {
        try
        {
            // Only fields declared on the target's own class are found, not inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
