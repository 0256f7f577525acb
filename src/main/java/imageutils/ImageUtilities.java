/*
 * Loads, orients, scales and encodes images for chat attachments, and estimates their memory cost.
 * Decoding from a URI or an HTTP stream ends in rotateBitmap, whose matrix applies the EXIF
 * orientation and caps the horizontal side at 512 pixels. The shared instance from getInstance
 * needs initDensity first: density sets the thumbnail width, pixelScale multiplies the memory
 * estimates, and context must be an Activity for getViewMemoryEstimate. Thumbnails are cached by
 * attachment id, and a failed decode of a URL downloads the attachment and retries with one fewer
 * retry left.
 */
package imageutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ImageButton;

import androidx.exifinterface.media.ExifInterface;

import com.alvolor.helpchatter.ChatAttachment;
import com.alvolor.helpchatter.Helpchatter;

import cache.BitmapCache;
import compression.BitmapCompressor;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageUtilities {
    private static ImageUtilities instance;
    private Context context;
    private float density = 1.0f;
    /**
     * Ceiling of density squared, used only as a multiplier in the memory estimates; density 2.625
     * gives 6.890625, which rounds up to 7.
     */
    private int pixelScale = 1;

    private void retryLoadThumbnail(Context context, ChatAttachment attachment, ImageButton imageButton, int retries) {
        loadThumbnail(context, attachment, imageButton, retries - 1);
    }

    public static ImageUtilities getInstance() {
        if (instance == null) {
            instance = new ImageUtilities();
        }
        return instance;
    }

    /**
     * A null bitmap or any other failure is caught and returns null.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, createRotationMatrix(orientation, width, height), true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Builds the EXIF orientation transform, scaled down so the side that ends up horizontal is at most 512px
    private Matrix createRotationMatrix(int orientation, int width, int height) {
        float scale;
        Matrix matrix = new Matrix();
        // For the four orientations that swap axes, the original height ends up horizontal, so a
        // 2000x1000 image with ROTATE_90 gets scale 0.512 and comes out 512x1024. Any other value,
        // including -1 from readOrientation, only scales.
        if (orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            if (height > 512) {
                scale = 512.0f / height;
            } else {
                scale = 1.0f;
            }
        } else {
            if (width > 512) {
                scale = 512.0f / width;
            } else {
                scale = 1.0f;
            }
        }
        // createBitmap moves the transformed bounds back to the origin, so mirroring with a
        // negative x scale or rotating needs no translation.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setScale(scale, scale);
                matrix.postRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180.0f);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setScale(scale, scale);
                matrix.postRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-scale, scale);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setScale(scale, scale);
                matrix.postRotate(-90.0f);
                break;
            default:
                matrix.setScale(scale, scale);
                break;
        }
        return matrix;
    }

    public Bitmap captureView(View view, int orientation) {
        int x = (int) view.getX();
        int y = (int) view.getY();
        int width = view.getWidth();
        int height = view.getHeight();
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        // When orientation is 1 and the view is wider than tall, or 2 and taller than wide, the
        // measured sizes are swapped for the layout. Otherwise width and height are swapped, and
        // measure takes height as its width. For example, a 600x1000 view under orientation 1 is
        // re-measured at 600x1000, and because 600 exceeds 512 it is captured at 512x853.
        if ((orientation == 1 && width > height) || (orientation == 2 && height > width)) {
            int swap = measuredHeight;
            measuredHeight = measuredWidth;
            measuredWidth = swap;
        } else {
            int swap = height;
            height = width;
            width = swap;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY));
        view.layout(x, y, measuredWidth + x, measuredHeight + y);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        Bitmap drawingCache = view.getDrawingCache();
        Bitmap capture = drawingCache != null ? height > 512 ? Bitmap.createScaledBitmap(drawingCache, 512, (int) Math.floor(width * (512.0d / height)), true) : Bitmap.createBitmap(drawingCache) : null;
        // The copy above is made first because turning the cache off discards the drawing cache.
        view.setDrawingCacheEnabled(false);
        return capture;
    }

    public String httpUrlToBase64(HttpURLConnection httpURLConnection, Bitmap.CompressFormat compressFormat, String prefix) {
        try {
            // Orientation 0 means no rotation, only the 512px width cap. The prefix is prepended
            // unchanged. Base64.DEFAULT inserts line breaks. Returns "" on a failed decode or any
            // error.
            Bitmap bitmap = rotateBitmap(BitmapFactory.decodeStream(httpURLConnection.getInputStream()), 0);
            if (bitmap != null) {
                BitmapCompressor bitmapCompressor = new BitmapCompressor(bitmap, compressFormat);
                bitmap.recycle();
                return prefix + Base64.encodeToString(bitmapCompressor.toByteArray(), Base64.DEFAULT);
            }
            return "";
        } catch (Exception e) {
            Helpchatter.getInstance().logError("ImageUtilities.httpUrlToBase64: error=" + e);
            return "";
        }
    }

    public Bitmap decodeBase64Image(String data) {
        try {
            // Everything up to the first comma is dropped, so a data URI prefix goes. With no
            // comma, indexOf gives -1 and the whole string is decoded. Bytes that are not an image
            // give null, and a null string is caught as an exception.
            byte[] bytes = Base64.decode(data.substring(data.indexOf(",") + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void initDensity(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.pixelScale = (int) Math.ceil(density * density);
    }

    public Bitmap uriToBitmap(Uri uri, ContentResolver contentResolver) {
        try {
            // The URI is opened three times, for the bounds pass, the sampled decode and the EXIF
            // read, because each read uses up its stream. A failed EXIF read gives -1, which still
            // applies the 512px cap.
            InputStream boundsStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            InputStream imageStream = contentResolver.openInputStream(uri);
            options.inSampleSize = calculateInSampleSize(options);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            try (InputStream exifStream = contentResolver.openInputStream(uri)) {
                return rotateBitmap(bitmap, readOrientation(exifStream));
            }
        } catch (Exception e) {
            Helpchatter.getInstance().logError("ImageUtilities.uriToBitmap: error=" + e);
            return null;
        }
    }

    public void loadThumbnail(final Context context, final ChatAttachment attachment, final ImageButton imageButton, final int retries) {
        // A cache hit is shown at once. Otherwise the base64 data is decoded, and an image
        // narrower than 220 density-scaled pixels is shown and cached as it is.
        String cacheKey = String.valueOf(attachment.getId());
        Bitmap bitmap = BitmapCache.getInstance().get(cacheKey);
        if (bitmap != null) {
            imageButton.setImageBitmap(bitmap);
            return;
        }
        try {
            Bitmap decoded = decodeBase64Image(attachment.getImageData());
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            int targetWidth = Math.round(this.density * 220.0f);
            if (width < targetWidth) {
                imageButton.setImageBitmap(decoded);
                BitmapCache.getInstance().put(cacheKey, decoded);
                return;
            }
            // Keeps the aspect: 1000x800 at density 3 becomes 660x528. At exactly the target width
            // the same bitmap comes back, and it is shown, so it is not recycled.
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, targetWidth, (int) Math.floor(height * ((double) targetWidth / width)), true);
            if (scaled != decoded) {
                decoded.recycle();
            }
            imageButton.setImageBitmap(scaled);
            BitmapCache.getInstance().put(cacheKey, scaled);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null decode that throws at getWidth, downloads and retries
            // only while retries is positive and the data is a valid URL. retryLoadThumbnail
            // subtracts one, so a start value of 2 allows at most two downloads.
            if (retries <= 0 || !URLUtil.isValidUrl(attachment.getImageData())) {
                return;
            }
            attachment.download(() -> retryLoadThumbnail(context, attachment, imageButton, retries));
        }
    }

    /**
     * Only width counts. Above 512 the width is halved first, then the power-of-two factor doubles
     * while the halved width divided by it is still at least 512. So 3000 wide goes 1500, 750 and
     * stops at 4, decoding 750 wide; widths of 512 or less give 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        int inSampleSize = 1;
        int halfWidthDivisor = options.outWidth > 512 ? 2 : 1;
        if (options.outWidth > 512) {
            while ((options.outWidth / halfWidthDivisor) / inSampleSize >= 512) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private int readOrientation(InputStream inputStream) {
        try {
            return new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Takes the decor view size, capped at 512 wide with height scaled to match, at 4 bytes a
     * pixel times pixelScale, then adds half. A 1080x2340 window at density 3 (pixelScale 9) gives
     * 512x1109 and 20,441,088 bytes, reported as 30,661,632.
     */
    public long getViewMemoryEstimate() {
        Window window = ((Activity) this.context).getWindow();
        int width = window.getDecorView().getWidth();
        int height = window.getDecorView().getHeight();
        long scaledWidth = width;
        long scaledHeight = height;
        if (width > 512) {
            scaledHeight = (int) Math.floor(height * (512.0 / width));
            scaledWidth = 512;
        }
        long bytes = scaledWidth * scaledHeight * 4 * this.pixelScale;
        return bytes + (bytes / 2);
    }

    public long getUriMemoryEstimate(Uri uri, ContentResolver contentResolver) {
        try {
            InputStream inputStream = contentResolver.openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // This is the same sample size as uriToBitmap, with integer division per side, so it
            // sizes the decode before the rotation cap. For 4000x3000 at pixelScale 4 the sample
            // is 4, giving 1000x750x16 = 12,000,000; any error gives 0.
            int inSampleSize = calculateInSampleSize(options);
            return (long) (options.outWidth / inSampleSize) * (options.outHeight / inSampleSize) * 4L * this.pixelScale;
        } catch (Exception e) {
            e.printStackTrace();
            return 0L;
        }
    }
}
