/*
 * Reacts to the server-connection broadcast by starting or stopping WifiLockService. A connected
 * report starts the service only when the lock flag is also set, a disconnected report always
 * stops it, and a connected report without the flag leaves any running lock untouched.
 */
package de.vellenia.heally.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MasterServerReceiver extends BroadcastReceiver {

    public final static String TAG = MasterServerReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(TAG, "Action: " + intent.getAction());
        if ("de.vellenia.heally.SERVERCONNECTED".equals(intent.getAction())) {
            boolean isConnected = intent.getBooleanExtra("server_is_connected", false);
            boolean lockTheWifi = intent.getBooleanExtra("wifi_lock_enable", false);
            if (isConnected){
                Log.v(TAG, "Server connected");
                if (lockTheWifi) {
                    Intent lockServiceIntent = new Intent(context, WifiLockService.class);
                    context.startService(lockServiceIntent);
                }

            } else {
                Intent lockServiceIntent = new Intent(context, WifiLockService.class);
                context.stopService(lockServiceIntent);
            }
        }
    }
}
