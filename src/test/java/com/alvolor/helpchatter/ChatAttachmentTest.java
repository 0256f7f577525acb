/*
 * Tests photo and video sending on the chat screen, and the ImageUtilities rules behind it, with
 * real JPEG data decoded under native graphics. Helpers build a JPEG with an optional EXIF
 * orientation, serve bytes at a content URI, and register gallery pickers along with storage state
 * and permission. Other helpers press a button to open the chooser, return a picked URI as the
 * activity result, and read a message row's thumbnail bitmap. The tests walk through the storage
 * permission flow, an upload that is turned upright and scaled, video when the app settings allow
 * it, the size limit, the one-file-at-a-time lock, a shake photo sent after history, and thumbnail
 * sizing, caching and download retries.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import imageutils.ImageUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Photo and video sending and the image rules they rest on; real bitmaps. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAttachmentTest extends ChatTest
{
    /**
     * Compresses a blank w by h bitmap at quality 90 and writes it to a temp file, because
     * ExifInterface saves attributes to a file path; an orientation of 0 or less leaves no
     * orientation tag. For example orientation 6, the EXIF value for a 90 degree clockwise turn,
     * makes a 1200 by 600 image come out upright as 600 by 1200 before any scaling.
     */
    static byte[] jpeg(int w, int h, int orientation) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        File f = File.createTempFile("photo", ".jpg");
        Files.write(f.toPath(), out.toByteArray());
        if (orientation > 0)
        {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return Files.readAllBytes(f.toPath());
    }

    static Uri file(ContentResolver cr, String name, byte[] data)
    {
        Uri uri = Uri.parse("content://media/" + name);
        // The supplier builds a new stream on the same bytes for each open, so the URI can be read
        // more than once, for example to measure and then decode.
        shadowOf(cr).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        return uri;
    }

    /** Opens the screen twice, so it starts from the app info the first open loaded. */
    void openWithPickers() throws Exception
    {
        open();
        close();
        open();
        // Mounted storage and a granted read permission let a photo click go straight to the
        // chooser; sendsPhotoAndShowsThumbnails revokes the permission to test the request path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        for (String type : new String[] {"image/*", "video/*"})
        {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "gallery";
            info.activityInfo.name = "Picker";
            // One picker for each MIME type, so GET_CONTENT for images and for videos both resolve
            // to an activity.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType(type), info);
        }
    }

    Intent chooser(int button)
    {
        view(button).performClick();
        // The button must start a chooser for a result; that request is taken off the queue so
        // pick can answer it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    void pick(Intent chooser, Uri uri)
    {
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    Bitmap thumbnail(int position)
    {
        RecyclerView list = view(R.id.recycler_view_message_list);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        Object d = ((ImageButton)row.findViewById(R.id.image_message_thumbnail)).getDrawable();
        // null until the row's button holds a bitmap drawable.
        return d instanceof BitmapDrawable ? ((BitmapDrawable)d).getBitmap() : null;
    }

    @Test
    public void sendsPhotoAndShowsThumbnails() throws Exception
    {
        openWithPickers();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.button_chatbox_photo).performClick();
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // The first refusal toasts one text and a second refusal a different one, and granting
        // then opens the chooser.
        activity.onRequestPermissionsResult(111, read, new int[] {PackageManager.PERMISSION_DENIED});
        String first = ShadowToast.getTextOfLatestToast();
        activity.onRequestPermissionsResult(111, read, new int[] {PackageManager.PERMISSION_DENIED});
        assertNotEquals(first, ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(111, read, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A 1200 by 600 JPEG tagged with orientation 6 reaches the server's uploads upright and
        // scaled to 300 by 600.
        pick(chooser, file(activity.getContentResolver(), "p1", jpeg(1200, 600, 6)));
        waitFor(() -> texts().equals("(photo),"));
        String url = store().messages.get(0).getUrl();
        assertTrue(url.startsWith(server.url + "/uploads/"));
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(url).openStream());
        assertEquals(300, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        waitFor(() -> thumbnail(0) != null);
        // The local thumbnail is drawn 220 pixels wide.
        assertEquals(220, thumbnail(0).getWidth());

        // An agent image message that points at the same URL is also shown as a 220 wide
        // thumbnail.
        agent("POST", "/agent/messages", "\"accountName\":\"Ann\",\"message\":\"(photo)\",\"type\":\"image\",\"url\":\"" + url + "\"");
        waitFor(() -> store().getMessageCount() == 2 && thumbnail(1) != null);
        assertEquals(220, thumbnail(1).getWidth());
    }

    @Test
    public void sendsVideoWhenEnabled() throws Exception
    {
        // A separate server whose app settings enable video, closed again at the end of the block.
        try (ChatServer own = new ChatServer())
        {
            server = own;
            own.call("PUT", "/admin/apps/" + APP, "{\"companyName\":\"Example Games\",\"enableImage\":true,\"enableVideo\":true}");
            openWithPickers();
            assertEquals(View.VISIBLE, view(R.id.layout_chatbox_video).getVisibility());
            // 5000 zero bytes stand as the picked video.
            pick(chooser(R.id.button_chatbox_video), file(activity.getContentResolver(), "v1", new byte[5000]));
            waitFor(() -> texts().equals("(video),"));
            JSONObject sent = agent("GET", "/agent/messages", null).getJSONArray("list").getJSONObject(0);
            assertEquals("video", sent.getString("type"));
            // The sent message names the stored video key, its URL points at /uploads/ plus that
            // key, and all 5000 bytes arrive there.
            assertEquals(store().messages.get(0).getVideoKey(), sent.getString("video"));
            assertTrue(sent.getString("url").contains("/uploads/" + sent.getString("video")));
            assertEquals(5000, new URL(sent.getString("url")).openStream().readAllBytes().length);
        }
    }

    @Test
    public void sizeLimitAndSingleFileLock() throws Exception
    {
        openWithPickers();
        ContentResolver cr = activity.getContentResolver();
        // One byte over MAX_PHOTO_SIZE is refused with a toast, and no message is stored.
        pick(chooser(R.id.button_chatbox_photo), file(cr, "big", new byte[(int)Attachment.MAX_PHOTO_SIZE + 1]));
        assertEquals("This photo is too large to send.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, store().getMessageCount());

        pick(chooser(R.id.button_chatbox_photo), file(cr, "p", jpeg(100, 100, 0)));
        // While the first photo is still sending, another click only toasts and starts no chooser.
        view(R.id.button_chatbox_photo).performClick();
        assertEquals("Please wait until the current file has been sent.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        waitFor(() -> texts().equals("(photo),"));
        // Once the photo is sent the chooser opens again, and a cancelled pick leaves the button
        // usable, so the next click still opens a chooser.
        Intent chooser = chooser(R.id.button_chatbox_photo);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        chooser(R.id.button_chatbox_photo);
    }

    @Test
    public void shakePhotoIsSentAfterHistory() throws Exception
    {
        // A photo waiting from the shake popup is sent once the screen opens and gets a non-empty
        // upload URL, and the pending field is cleared.
        ShakePopup.pendingPhoto = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        open();
        waitFor(() -> texts().equals("(photo),") && !store().messages.get(0).getUrl().isEmpty());
        assertNull(ShakePopup.pendingPhoto);
    }

    @Test
    public void imageRules() throws Exception
    {
        ImageUtilities images = ImageUtilities.getInstance();
        images.initDensity(RuntimeEnvironment.getApplication());
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Decoding turns the orientation 6 image upright and scales it to 300 by 600, while the
        // untagged 1200 by 600 comes back 256 high.
        Bitmap upright = images.uriToBitmap(file(cr, "r", jpeg(1200, 600, 6)), cr);
        assertEquals(300, upright.getWidth());
        assertEquals(600, upright.getHeight());
        assertEquals(256, images.uriToBitmap(file(cr, "s", jpeg(1200, 600, 0)), cr).getHeight());
        // A 2048 by 1536 bitmap with no rotation comes back 384 high.
        assertEquals(384, images.rotateBitmap(Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888), 0).getHeight());
        // A 4000 by 100 image is estimated as 1000 by 25 pixels at 4 bytes each, a quarter of each
        // side, while 600 by 10 is counted at full size.
        assertEquals(1000 * 25 * 4, images.getUriMemoryEstimate(file(cr, "w", jpeg(4000, 100, 0)), cr));
        assertEquals(600 * 10 * 4, images.getUriMemoryEstimate(file(cr, "n", jpeg(600, 10, 0)), cr));

        String data = Base64.encodeToString(jpeg(30, 20, 0), Base64.DEFAULT);
        assertEquals(30, images.decodeBase64Image(data).getWidth());
        // Both bare base64 and a data URI with a base64 prefix decode; a data URI without image
        // data gives null.
        assertEquals(30, images.decodeBase64Image("data:image/jpeg;base64," + data).getWidth());
        assertNull(images.decodeBase64Image("data:,not an image"));
    }

    @Test
    public void thumbnailWidthCacheAndDownloadRetries() throws Exception
    {
        ImageUtilities images = ImageUtilities.getInstance();
        images.initDensity(RuntimeEnvironment.getApplication());
        ImageButton button = new ImageButton(RuntimeEnvironment.getApplication());
        String wide = Base64.encodeToString(jpeg(440, 200, 0), Base64.DEFAULT);
        // A 440 by 200 image is shown 100 high.
        images.loadThumbnail(null, new ChatAttachment("t1", wide), button, 0);
        Bitmap shown = ((BitmapDrawable)button.getDrawable()).getBitmap();
        assertEquals(100, shown.getHeight());
        // Same key, other data: the cached bitmap for t1 is shown again, so the cache is keyed by
        // the attachment key.
        images.loadThumbnail(null, new ChatAttachment("t1", "other"), button, 0);
        assertSame(shown, ((BitmapDrawable)button.getDrawable()).getBitmap());
        // A 100 by 50 image keeps its 100 pixel width.
        images.loadThumbnail(null, new ChatAttachment("t2", Base64.encodeToString(jpeg(100, 50, 0), 0)), button, 0);
        assertEquals(100, ((BitmapDrawable)button.getDrawable()).getBitmap().getWidth());
        // Loading another image leaves the bitmap now on the button usable, not recycled.
        images.loadThumbnail(null, new ChatAttachment("t4", Base64.encodeToString(jpeg(220, 50, 0), 0)), button, 0);
        assertFalse(((BitmapDrawable)button.getDrawable()).getBitmap().isRecycled());

        AtomicInteger hits = new AtomicInteger();
        // A local server that answers 404 to every path and counts requests.
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        missing.createContext("/", e -> {
            hits.incrementAndGet();
            e.sendResponseHeaders(404, -1);
            e.close();
        });
        missing.start();
        String url = "http://127.0.0.1:" + missing.getAddress().getPort() + "/gone.jpg";
        // With 3 as the last argument the failing download is tried exactly 3 times.
        images.loadThumbnail(null, new ChatAttachment("t3", url), button, 3);
        waitFor(() -> hits.get() == 3);
        // Waiting, then draining the looper, gives any further delayed retry the chance to run
        // before the count is checked.
        Thread.sleep(500);
        idleFor(0);
        missing.stop(0);
        assertEquals(3, hits.get());
    }
}
