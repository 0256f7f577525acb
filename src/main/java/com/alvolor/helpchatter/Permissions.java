package com.alvolor.helpchatter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * The run-time permissions the chat asks for before it opens a picker.
 */
public class Permissions
{
    public enum Permission
    {
        READ(Manifest.permission.READ_EXTERNAL_STORAGE);

        private final String m_name;

        Permission(String name)
        {
            m_name = name;
        }
    }

    // HelpchatterActivity.onRequestPermissionsResult answers this request code.
    private static final int REQUEST_CODE = 111;

    public static boolean check(Context context, Permission permission)
    {
        return context.checkSelfPermission(permission.m_name) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity, Permission permission)
    {
        activity.requestPermissions(new String[] {permission.m_name}, REQUEST_CODE);
    }

    /**
     * Shown when the storage a picked file would come from is not available.
     */
    public static void showMountError()
    {
        Toast.makeText(Helpchatter.getContext(), R.string.hc_storage_not_mounted, Toast.LENGTH_SHORT).show();
    }
}
