/*
 * Notifies one stored listener when the device gains a network connection, using a route chosen by
 * OS version. On Lollipop and newer, registerNetworkCallback asks ConnectivityManager for Wi-Fi or
 * cellular networks, binds the process to each one that becomes available, and fires the listener
 * if binding succeeds. Below Lollipop, the nested receiver checks the active network type on each
 * connectivity broadcast and calls onNetworkConnected on the shared instance. Both routes only
 * reach a listener after registerNetworkCallback has stored one; until then onNetworkConnected
 * just logs.
 */
package com.alvolor.hcframework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.utils.CallbackListener;

public class NetworkChangeHandler {

    private static final String TAG = "HCFramework";

    private static NetworkChangeHandler instance = null;

    /**
     * Lazily creates the shared instance on first use; the nested receiver reaches the stored
     * listener through it.
     */
    public static NetworkChangeHandler getInstance(){
        if(instance == null){
            instance = new NetworkChangeHandler();
        }
        return instance;
    }

    private CallbackListener onConnectedListener;

    public void registerNetworkCallback(CallbackListener onConnectedListener) {
        // Only the first non-null listener is kept: once the field is set, later calls return
        // without replacing it or registering a second callback.
        if (this.onConnectedListener != null) {
            return;
        }

        this.onConnectedListener = onConnectedListener;

        // Below Lollipop the listener is stored but no callback is registered, so connection
        // events arrive only through NetworkChangeReceiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        // A request with several transport types is satisfied by a network having any one of them,
        // so either Wi-Fi or cellular triggers onAvailable.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        // The context comes from the shared HCFramework instance, which must already hold one when
        // this runs.
        Context context = HCFramework.getInstance().getContext();
        final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "on network available");
                boolean success = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    success = cm.bindProcessToNetwork(network);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    success = ConnectivityManager.setProcessDefaultNetwork(network);
                }
                // The listener fires only after the process is bound to the new network, so a
                // network that fails to bind produces no callback.
                if (success && onConnectedListener != null) {
                    onConnectedListener.onCallback();
                }
            }
        });
    }

    /**
     * Fires the listener every time it is called, so repeated broadcasts while connected fire it
     * repeatedly.
     */
    public void onNetworkConnected() {
        Log.d(TAG, "on network connected");
        if (onConnectedListener != null) {
            onConnectedListener.onCallback();
        }
    }

    public static class NetworkChangeReceiver extends BroadcastReceiver{

        public static final int TYPE_NOT_CONNECTED = 0;
        public static final int TYPE_WIFI = 1;
        public static final int TYPE_MOBILE = 2;

        public static final int NETWORK_STATUS_NOT_CONNECTED = 0;
        public static final int NETWORK_STATUS_WIFI = 1;
        public static final int NETWORK_STATUS_MOBILE = 2;

        public void onReceive(final Context context, final Intent intent) {
            // Newer versions are handled by the registered network callback
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                int status = this.getNetworkStatus(context);
                String action = intent.getAction();
                // Needs both the connectivity action and a connected status; for example, active
                // Wi-Fi gives TYPE_WIFI (1), then NETWORK_STATUS_WIFI (1), which is non-zero, so
                // the listener is notified, while a disconnect gives 0 and is ignored.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && status != NetworkChangeReceiver.NETWORK_STATUS_NOT_CONNECTED) {
                    getInstance().onNetworkConnected();
                }
            }
        }
        private int getConnectivityStatus(final Context context) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or an active network that is neither Wi-Fi nor mobile (such as
            // Ethernet), both map to TYPE_NOT_CONNECTED.
            if (null != activeNetwork) {
                if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)){
                    return TYPE_WIFI;
                }
                if((activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)){
                    return TYPE_MOBILE;
                }

            }
            return TYPE_NOT_CONNECTED;
        }
        /**
         * Maps TYPE_* to NETWORK_STATUS_* with equal numbers, so TYPE_WIFI (1) gives
         * NETWORK_STATUS_WIFI (1).
         */
        int getNetworkStatus(final Context context) {
            final int conn = getConnectivityStatus(context);
            int status = NETWORK_STATUS_NOT_CONNECTED;
            if (conn == TYPE_WIFI) {
                status = NETWORK_STATUS_WIFI;
            } else if (conn == TYPE_MOBILE) {
                status = NETWORK_STATUS_MOBILE;
            }
            return status;
        }

    }

}
