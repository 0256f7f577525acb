/*
 * Runs one support-chat conversation end to end in a Robolectric test against a local ChatServer
 * and prints the message list whenever its contents change. An adapter observer calls printList,
 * which rebuilds the list text from MessageStore and prints it only when it differs from m_shown.
 * waitFor polls m_shown or the views while turning the main looper, because the chat's answers
 * arrive asynchronously. galleryFile registers a picker and a file's contents before pick taps a
 * button and answers the resulting intent with that file.
 */
package com.alvolor.helpchatter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host app's part of the support chat: it starts the chat server stand-in, inits the chat
 * against it and opens the chat screen. The user then writes a message, the support side (the
 * server's agent API) types and replies, and the list is printed each time it changes. Then the
 * user sends a photo and a video from the device's gallery (content URIs registered with
 * Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatExample
{
    /**
     * The same app and device ids go to init and into each agent API call, so the agent's typing
     * and reply reach this conversation.
     */
    private static final String APP = "com.example.game";
    private static final String DEVICE = "example-device";
    /**
     * The list text as last printed; printList compares against it to skip repeats, and the
     * waitFor conditions search it.
     */
    private String m_shown = "";

    @Test
    public void chat() throws Exception
    {
        // The try-with-resources block closes the server when the block ends, including when a
        // wait times out.
        try (ChatServer server = new ChatServer())
        {
            System.out.println("chat server: " + server.url);
            // The support side's settings for this app: photos and videos on. The screen shows
            // their buttons from the app info of its previous opening.
            server.call("PUT", "/admin/apps/" + APP, "{\"companyName\":\"Example Games\",\"enableImage\":true,\"enableVideo\":true}");
            Application app = RuntimeEnvironment.getApplication();
            // init comes before the screen is built, so the chat is set up against this server
            // when the screen opens.
            Helpchatter.getInstance().init(app, server.url, APP, DEVICE);

            ActivityController<HelpchatterActivity> screen =
                    Robolectric.buildActivity(HelpchatterActivity.class).setup();
            HelpchatterActivity activity = screen.get();
            RecyclerView list = activity.findViewById(R.id.recycler_view_message_list);
            // Only changes after registration print, and onChanged fires for whole-data-set
            // changes, not for item-range notifications.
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
            // The wait matches the "[sent" marker, which printList writes only once the message
            // reaches STATE_SENT.
            activity.findViewById(R.id.layout_chatbox_send).performClick();
            waitFor(() -> m_shown.contains("Hello, I lost my save game [sent"));

            String ids = "\"bundleId\":\"" + APP + "\",\"deviceId\":\"" + DEVICE + "\"";
            // The agent calls identify the conversation by bundleId and deviceId, built once in
            // ids.
            server.call("POST", "/agent/typing", "{" + ids + ",\"accountName\":\"Ann\"}");
            // isShown is true only when the view and all its ancestors are visible, so this waits
            // until the indicator is actually on screen.
            waitFor(() -> activity.findViewById(R.id.textView_typing).isShown());
            System.out.println("typing indicator: " + ((TextView)activity.findViewById(R.id.textView_typing)).getText());

            server.call("POST", "/agent/messages", "{" + ids + ",\"accountName\":\"Ann\",\"message\":\"Hi! Which level were you on?\"}");
            waitFor(() -> m_shown.contains("Which level"));

            // Destroying the first screen means the second starts from scratch and must reconnect,
            // which the next wait checks.
            screen.pause().stop().destroy();
            System.out.println("screen closed");

            screen = Robolectric.buildActivity(HelpchatterActivity.class).setup();
            HelpchatterActivity again = screen.get();
            // The new screen has its own adapter, so printList needs a fresh observer on it to
            // keep printing.
            waitFor(() -> SocketManager.getInstance().connected && again.findViewById(R.id.progressBar_loading).getVisibility() == View.GONE);
            ((RecyclerView)again.findViewById(R.id.recycler_view_message_list)).getAdapter()
                    .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
                    {
                        @Override
                        public void onChanged()
                        {
                            printList();
                        }
                    });
            System.out.println("screen reopened; photo button shown: " + again.findViewById(R.id.layout_chatbox_photo).isShown()
                    + ", video button shown: " + again.findViewById(R.id.layout_chatbox_video).isShown());

            // What the device provides: storage, the permission and a gallery app with two files.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Mounted storage and the read permission are in place before any pick.
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            Uri photo = galleryFile(again, "image/*", "content://media/external/images/1", photoBytes());
            // The video is 20000 zero bytes rather than an encoded file.
            Uri video = galleryFile(again, "video/*", "content://media/external/video/2", new byte[20000]);

            System.out.println("user picks a photo: " + photo);
            pick(again, R.id.button_chatbox_photo, photo);
            // Done when an entry shows a photo URL and no entry is still sending; the thumbnail is
            // waited for separately because the list text says nothing about the image.
            waitFor(() -> m_shown.contains("(photo) http") && !m_shown.contains("[sending]"));
            waitFor(() -> thumbnailShown(again));
            System.out.println("photo thumbnail shown in the list");

            System.out.println("user picks a video: " + video);
            pick(again, R.id.button_chatbox_video, video);
            waitFor(() -> m_shown.contains("(video) http") && !m_shown.contains("[sending]"));
            // The last message in the store is taken as the video just sent, since nothing is sent
            // after it.
            Message sentVideo = MessageStore.getInstance().messages.get(MessageStore.getInstance().getMessageCount() - 1);
            System.out.println("video key from the acknowledgement: " + sentVideo.getVideoKey());
            // Prints the conversation as the server stores it, for comparison with the list shown
            // on the device.
            System.out.println("server conversation: " + server.call("GET", "/agent/messages?bundleId=" + APP + "&deviceId=" + DEVICE, null));

            screen.pause().stop().destroy();
            System.out.println("screen closed");
        }
    }

    /** A 1600x1200 JPEG, as a phone camera might leave it. */
    private static byte[] photoBytes()
    {
        // 1600 by 1200 pixels at four bytes each is 7680000 bytes before JPEG compression at
        // quality 90.
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Uri galleryFile(Activity activity, String type, String uri, byte[] data)
    {
        // A ResolveInfo for ACTION_GET_CONTENT with this MIME type makes the package manager
        // report an app that can answer the screen's pick intent.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType(type), gallery);
        Uri contentUri = Uri.parse(uri);
        // The supplier creates a new stream for each open, so the file can be read more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(contentUri, () -> new ByteArrayInputStream(data));
        return contentUri;
    }

    /** The user taps the button and the gallery answers with the file. */
    private static void pick(Activity activity, int button, Uri uri)
    {
        activity.findViewById(button).performClick();
        // The tap started an activity for result; this takes its intent and answers it with
        // RESULT_OK and the file's URI, as the gallery would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static boolean thumbnailShown(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.recycler_view_message_list);

        // Only rows currently attached to the RecyclerView are checked.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            ImageButton thumbnail = list.getChildAt(i).findViewById(R.id.image_message_thumbnail);

            // A drawable on a visible thumbnail means the image itself has been set, not just the
            // row laid out.
            if (thumbnail.isShown() && thumbnail.getDrawable() != null)
            {
                return true;
            }
        }
        return false;
    }

    private void printList()
    {
        StringBuilder b = new StringBuilder();

        for (Message m : MessageStore.getInstance().messages)
        {
            // One line per message: sender, text, the URL when present, then the sent timestamp,
            // or [sending] for any other state.
            b.append("  ").append(m.isFromUser() ? "user" : m.getAccountName()).append(": ").append(m.getText())
                    .append(m.getUrl().isEmpty() ? "" : " " + m.getUrl())
                    .append(m.getState() == Message.STATE_SENT ? " [sent " + m.getTimestamp() + "]" : " [sending]")
                    .append('\n');
        }

        // Printing only on change keeps repeated change notifications from printing the same list
        // twice.
        if (!b.toString().equals(m_shown))
        {
            m_shown = b.toString();
            System.out.print("list:\n" + m_shown);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception
    {
        // A ten-second deadline; once it passes, the wait fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;

        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            // Each turn runs the main looper's pending tasks, then sleeps 10 ms so other threads
            // can post results before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
