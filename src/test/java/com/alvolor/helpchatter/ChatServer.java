/*
 * Starts the Node chat server in stubs/chat-server as a child process and learns its base URL from
 * the line it prints on start. The rest of its output is drained on a daemon thread. call() then
 * sends plain HTTP requests against that URL. shared() keeps one lazily made instance per JVM and
 * stops its process at exit, while close() stops a separately built one.
 */
package com.alvolor.helpchatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Runs the chat server stand-in (stubs/chat-server) on a free port, for tests and examples. */
public final class ChatServer implements AutoCloseable
{
    /**
     * Created on first use inside the synchronized shared(), so parallel callers get the same
     * instance.
     */
    private static ChatServer s_shared;
    public final String url;
    private final Process m_process;

    /** One server for all tests of a run, stopped when the JVM ends. */
    public static synchronized ChatServer shared() throws Exception
    {
        if (s_shared == null)
        {
            s_shared = new ChatServer();
            // The shared instance is not closed by its users, so the hook destroys the node
            // process when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(s_shared::close));
        }
        return s_shared;
    }

    public ChatServer() throws Exception
    {
        File dir = new File("stubs/chat-server");
        // Checked before starting node, so a missing install fails here with what to run.
        if (!new File(dir, "node_modules").isDirectory())
        {
            throw new IllegalStateException("stubs/chat-server/node_modules is missing: run `npm ci` there");
        }
        // Merging stderr into stdout lets the single reader below see every line and keeps either
        // stream from filling up.
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true);
        // Port 0 asks for any free port, so the URL is only known from the output line read below.
        builder.environment().put("PORT", "0");
        m_process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(m_process.getInputStream()));
        String prefix = "chat server listening on ", line;
        // Blocks until the server prints the prefix; a null line means its output ended first.
        while ((line = out.readLine()) != null && !line.startsWith(prefix))
        {
        }
        if (line == null)
        {
            throw new IllegalStateException("chat server did not start");
        }
        // The text after the prefix, trimmed, is the base URL that call() and tests prepend to
        // paths.
        url = line.substring(prefix.length()).trim();
        // Keeps reading and discarding output, so a full pipe buffer cannot stall the server.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    /** An HTTP call to the server (the agent side or admin); answers the body. */
    public String call(String method, String path, String json) throws Exception
    {
        // The path is appended as is, so it must start with "/" and carry any query string.
        HttpURLConnection c = (HttpURLConnection)new URL(url + path).openConnection();
        c.setRequestMethod(method);
        if (json != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream o = c.getOutputStream())
            {
                o.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The "\A" delimiter makes next() return the whole body, and an empty body gives "". On an
        // error status, HttpURLConnection throws from getInputStream.
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A"))
        {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Override
    public void close()
    {
        m_process.destroy();
    }
}
