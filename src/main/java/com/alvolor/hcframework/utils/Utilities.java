/*
 * Process-wide helper, reached through a lazily created singleton, that links Android services to
 * a Unity host. init must run first: it stores the Context and reads Unity's current activity by
 * reflection. Most later calls, including the static ones, read those two fields through
 * getInstance(), so init has to have been called on that same instance. It covers device queries
 * (id, browser, refresh rate, storage, memory, network), comma-joined list conversion, building
 * and posting notifications, a delayed restart, stored tap flags and a cached Firebase messaging
 * token.
 */
package com.alvolor.hcframework.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alvolor.hcframework.core.UserDefaults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class Utilities {
    private static final String NOTIFICATION_CHANNEL_ID = "HCFrameworkNotificationChannel";
    private static final CharSequence CHANNEL_NAME = "HCFramework";
    private static final String TAG = "HCFramework";
    private static final String USER_UDID = "userUdid";
    /**
     * Shared instance, created on the first getInstance() call and kept for the life of the
     * process.
     */
    private static Utilities instance = null;
    /**
     * Set only by init; stays null if the reflective lookup there fails.
     */
    private Activity unityActivity;
    private Context context;
    /**
     * Last token from a successful Firebase fetch; starts empty and is only replaced on success,
     * which hasPushNotification relies on.
     */
    private String firebaseToken;
    /**
     * Tap flags are only stored here; the static setters write them and the static getters read
     * them back.
     */
    private boolean isTapLocalNotification;
    private boolean isTapPush;

    /**
     * Objects built directly with this constructor do not share state with the static methods,
     * which always use the getInstance() object.
     */
    public Utilities() {
        firebaseToken = "";
    }

    public static Utilities getInstance() {
        if (instance == null) {
            instance = new Utilities();
        }

        return instance;
    }



    public void init(Context context) {
        this.context = context;
        try {
            // UnityPlayer is looked up by name at runtime, so this class has no compile-time tie
            // to Unity; any failure is caught and logged and leaves unityActivity unchanged.
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = unityPlayerClass.getDeclaredField("currentActivity");
            // Captures the activity at this moment only; a later change of Unity's current
            // activity is not seen unless init runs again.
            unityActivity = (Activity) field.get(unityPlayerClass);
        }
        catch (Exception e) {
            Log.e(TAG, "Get UnityActivity error! error=" + e.getMessage());
        }
    }

    public Activity getUnityActivity() {
        return unityActivity;
    }

    /**
     * Sends a string to a named Unity game object through the reflected three-argument method;
     * failures are only logged and nothing is reported to the caller.
     */
    public void UnitySendMessage(String gameObject, String methodName, String value) {
        try {
            Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(unityActivity, gameObject, methodName, value);
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage error! error=" + e.getMessage());
        }
    }

    public void printStacktrace() {
        Log.i(TAG, "Printing stack trace:");
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Starts at index 2 to skip the getStackTrace and printStacktrace frames, so the first
        // printed line is this method's caller.
        for (int i = 2; i < elements.length; i++) {
            StackTraceElement s = elements[i];
            Log.i(TAG, "\tat " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
        }
    }

    public String getAndroidId() {
        // The cached value comes first; Settings.Secure is read only when nothing is stored, and
        // the result is saved so later calls and later launches reuse it.
        String udid = UserDefaults.getString(USER_UDID, "");
        if(udid.isEmpty()) {
            if(unityActivity != null) {
                udid = Settings.Secure.getString(unityActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                UserDefaults.putString(USER_UDID, udid);
                UserDefaults.synchronize();
            } else {
                // With no activity, the method returns the empty string and stores nothing, so the
                // next call tries again.
                Log.e(TAG, "getAndroidId: error failed to get id context is missing");
                printStacktrace();
            }
        }

        return udid;
    }

    public static String getAndroidBrowser() {
        String name = "unknown";
        try {
            // Asks the package manager which activity would open a plain web link; if resolution
            // throws, for example on a null ResolveInfo, the name stays "unknown".
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            ResolveInfo resolveInfo = getInstance().context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            name = resolveInfo.loadLabel(getInstance().context.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }

    public static float getRefreshRate() {
        // Reads the refresh rate of the default display through the Unity activity's window
        // manager, in frames per second, for example 60.0.
        WindowManager manager = (WindowManager)getInstance().unityActivity.getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay().getRefreshRate();
    }

    public static long getFreeSpaceMB(boolean external) {
        StatFs stats = getStats(external);
        long availableBlocks;
        long blockSize;
        // Below API 18 only the int-returning StatFs getters exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stats.getAvailableBlocks();
            blockSize = stats.getBlockSize();
        } else {
            availableBlocks = stats.getAvailableBlocksLong();
            blockSize = stats.getBlockSizeLong();
        }

        // Multiplying as BigInteger keeps blocks times block size from overflowing before the
        // division: 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, divided by 1,048,576
        // gives 3906 MB.
        return BigInteger.valueOf(availableBlocks).multiply(BigInteger.valueOf(blockSize)).divide(BigInteger.valueOf(1024*1024)).intValue();
    }

    private static StatFs getStats(boolean external) {
        // External means the shared external storage directory; otherwise the system root
        // directory is measured.
        String path = external ? Environment.getExternalStorageDirectory().getAbsolutePath() : Environment.getRootDirectory().getAbsolutePath();
        return new StatFs(path);
    }

    public static long getMemoryUsed() {
        long usedMemoryMB = 0;

        try
        {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) getInstance().context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Used equals total minus available, in whole megabytes by integer division: 4096 MB
            // total with 1536 MB available gives 2560; on any exception the result stays 0.
            usedMemoryMB = (memoryInfo.totalMem - memoryInfo.availMem) / (1024 * 1024);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return usedMemoryMB;
    }

    public List<String> stringToList(String str) {
        // A limit of -1 keeps trailing empty pieces, which the loop then drops along with every
        // other empty piece: "a,,b," gives [a, b] and "" gives an empty list.
        String[] items = str.split(",", -1);
        List<String> result = new ArrayList<>();
        for (String item : items) {
            if (!item.isEmpty()) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Reverses stringToList only for items that are non-empty and contain no comma; an item with a
     * comma comes back as two items.
     */
    public String listToString(List<String> list) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                strBuilder.append(",");
            }

            strBuilder.append(list.get(i));
        }

        return strBuilder.toString();
    }

    public boolean isDebug() {
        try
        {
            // Reads the DEBUG constant of the BuildConfig class named after the activity's
            // package; any lookup or cast failure yields false.
            Class<?> buildConfigClass = Class.forName(unityActivity.getPackageName() + ".BuildConfig");
            Field field = buildConfigClass.getField("DEBUG");
            return (boolean)field.get(null);
        } catch (Exception e) {
            Log.e(TAG, "Get BuildConfig.DEBUG error! error=" + e.getMessage());
        }

        return false;
    }

    public PendingIntent getNotificationPendingIntent(Context context, String appLaunchType, int reqID) {
        String packageName = null;
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "getPackageName error=" + e.getMessage());
        }

        // A null return means no package info or no launch intent could be found, so callers get
        // no PendingIntent.
        if (packageName == null) return null;

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return null;

        // The extra tells the launched activity how the app was opened; SINGLE_TOP reuses the
        // activity already on top instead of stacking another.
        intent.putExtra("appLaunchType", appLaunchType);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // reqID is the request code, so each id gets its own PendingIntent; reusing an id updates
        // its extras through FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE is added only from API 23.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqID, intent,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : (PendingIntent.FLAG_UPDATE_CURRENT));

        return pendingIntent;
    }

    public static void buildNotification(Context context,String title,String content, PendingIntent pendingIntent, int reqId) {
        boolean isOverLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Resources resources = context.getResources();
        // From Lollipop the drawable "notification_icon" is used; older versions use the
        // "app_icon" mipmap.
        int smallIconId = isOverLollipop ? resources.getIdentifier("notification_icon","drawable",context.getPackageName()) :
                resources.getIdentifier("app_icon", "mipmap", context.getPackageName());

        // From Android O a notification needs a channel, so it is built by getNotification with
        // the shared channel id; notifying again with the same reqId replaces the earlier
        // notification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification n = getNotification( context, title, content, pendingIntent, NOTIFICATION_CHANNEL_ID);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Called before every post; creating a channel whose id already exists does not add a
            // second channel.
            setNotificationChannel(notificationManager);

            if (null != notificationManager) {
                notificationManager.notify(reqId, n);
            }
        } else {
            // Before O the compat builder is used without a channel, with the default sound and
            // auto-cancel on tap.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            setNotificationChannel(notificationManager);

            if (null != notificationManager) {
                notificationManager.notify(reqId, builder.build());
            }
        }
    }

    public static Notification getNotification(Context context,String title,String content,PendingIntent pendingIntent, String channelId) {
        boolean isOverLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        Resources resources = context.getResources();
        int smallIconId = isOverLollipop ? resources.getIdentifier("notification_icon","drawable",context.getPackageName()) :
                resources.getIdentifier("app_icon", "mipmap", context.getPackageName());

        // The P and O branches build the same notification; below O this returns null, and
        // buildNotification calls it only on O or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return new Notification.Builder( context, channelId)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder( context, channelId)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        return null;
    }

    private static void setNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance, so the channel's notifications make sound but do not pop up over
            // other apps.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public static void setIsTapLocalNotification(boolean isTapLocalNotification) {
        getInstance().isTapLocalNotification = isTapLocalNotification;
    }

    public static boolean isTapLocalNotification() {
        return getInstance().isTapLocalNotification;
    }

    public static void setIsTapPushNotification(boolean isTap) {
        getInstance().isTapPush = isTap;
    }

    public static boolean isTapPushNotificcation() {
        return getInstance().isTapPush;
    }

    public String getString(int id) {
        return unityActivity.getResources().getString(id);
    }

    public static void doRestart(int restartDelay) {
        Context c = getInstance().unityActivity;
        // Schedules the app's launch intent with an RTC alarm at now plus restartDelay
        // milliseconds (500 means half a second), then finishes the activity and kills the
        // process, so the alarm starts the app fresh.
        PendingIntent mainIntent = PendingIntent.getActivity(c, 0, c.getPackageManager().getLaunchIntentForPackage( c.getPackageName() ), PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
                System.currentTimeMillis() + restartDelay, mainIntent);
        getInstance().unityActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // True when the package manager knows the package; NameNotFoundException means it is
            // not installed.
            getInstance().unityActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // False when there is no connectivity service or no active network, or when the active
        // network is not connected.
        return cm != null && cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnected();
    }

    public void getFirebaseToken(StringCallbackListener listener) {
        // Without Google Play services the listener gets the cached token at once, which is empty
        // unless an earlier fetch succeeded.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            listener.onCallback(firebaseToken);
            return;
        }

        // The fetch is asynchronous: the listener runs later on completion, not before this method
        // returns.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getFirebaseToken: Fetching FCM registration token failed", task.getException());
                            // On failure the listener still gets a value, namely the previously
                            // cached token.
                            listener.onCallback(firebaseToken);
                            return;
                        }

                        // Caching the token here is what makes hasPushNotification return true
                        // afterwards.
                        firebaseToken = task.getResult();
                        listener.onCallback(firebaseToken);
                    }
                });
    }

    public static boolean hasPushNotification() {
        // True only once a fetch has produced a non-empty token.
        return getInstance().firebaseToken != null && getInstance().firebaseToken.length() > 0;
    }
}
