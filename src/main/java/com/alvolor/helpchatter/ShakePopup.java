package com.alvolor.helpchatter;

import android.graphics.Bitmap;

/**
 * Holds a photo taken for a shake report (a picture of the screen the user shook the device on).
 * The chat sends it as an image message once the history has loaded, then clears it.
 */
public class ShakePopup
{
    public static Bitmap pendingPhoto;

    public static void clear()
    {
        pendingPhoto = null;
    }
}
