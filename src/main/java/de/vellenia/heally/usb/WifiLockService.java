/*
 * Keeps Wi-Fi in high-performance mode for as long as this service runs. Each start releases any
 * lock it already holds and takes a fresh one, and destroying the service releases it.
 */
package de.vellenia.heally.usb;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

public class WifiLockService extends Service {

    public final static String TAG = WifiLockService.class.getName();
    private WifiManager.WifiLock wifiLock = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
	    if (wifiLock != null){
		    Log.v(TAG, "Release Wifi Lock");
		    if (wifiLock.isHeld())
		        wifiLock.release();
	    }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

	    if (wifiLock != null){
		    Log.v(TAG, "Release Wifi Lock");
		    if (wifiLock.isHeld())
		        wifiLock.release();
	    }

        Log.v(TAG, "Lock WLAN high perf");
        WifiManager wifiman = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiman.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        // Without reference counting, one release frees the lock however many times acquire ran.
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();

        // START_NOT_STICKY means the system does not restart the service on its own after the
        // process is killed, so the lock returns only with a new start command.
        return START_NOT_STICKY;
    }

}
