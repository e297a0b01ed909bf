/*
 * The start: a stand-in for Android, the app's host, played by Robolectric. Run it with
 *   mvn -q test -Dtest=MasterStart [-Dmaster.name=NAME] [-Dbridge.seconds=N]
 * It plugs the stand-in master in and does what Android does: it hands USB_DEVICE_ATTACHED to
 * MasterUSBActivity and its broadcast to the receivers, runs the services that the app starts, sends the
 * main app's server state, keeps the bridge open for a while (nc 127.0.0.1 31759), then unplugs the master.
 */
package de.vellenia.heally.usb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import de.vellenia.heally.usb.MasterUSBActivity;
import de.vellenia.heally.usb.MasterUSBService;
import de.vellenia.heally.usb.WifiLockService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MasterStart {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        HeallyApp.install();
        UsbMaster master = UsbMaster.plugIn("/dev/bus/usb/001/002", System.getProperty("master.name", "MASTER01"), 1);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, master.device);
        broadcast(attached);
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        // Only onCreate runs here; Android would go on to onStart and onResume unless the activity
        // finished during onCreate.
        ActivityController<MasterUSBActivity> activity = Robolectric.buildActivity(MasterUSBActivity.class, attached).create();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        if (activity.get().isFinishing())
            activity.destroy();

        ServiceController<MasterUSBService> bridge = Robolectric
                .buildService(MasterUSBService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent launch;
        while ((launch = shadowOf(app).getNextStartedActivity()) == null)
            Thread.sleep(50);
        System.out.println("Launched " + launch.getComponent().getPackageName() + " with master_address="
                + launch.getStringExtra("master_address") + ", master_name=" + launch.getStringExtra("master_name"));

        broadcast(serverState(true));
        ServiceController<WifiLockService> lock = Robolectric
                .buildService(WifiLockService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        printWifiLock();
        int seconds = Integer.getInteger("bridge.seconds", 30);
        System.out.println("Bridge open for " + seconds + " s: connect with nc 127.0.0.1 31759, what you type comes back");
        // The test thread is the main looper here, so nothing posted to the main thread runs
        // during this sleep, unlike Android, whose main thread keeps working.
        Thread.sleep(seconds * 1000L);

        broadcast(serverState(false));
        if (shadowOf(app).getNextStoppedService() != null)
            lock.destroy();
        printWifiLock();
        master.unplug();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, master.device));
        System.out.println("Master unplugged; MasterUSBService stopped itself: " + shadowOf(bridge.get()).isStoppedBySelf());
        if (shadowOf(bridge.get()).isStoppedBySelf())
            bridge.destroy();
        System.out.println("Port 31759 closed: " + portFree(10000));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent serverState(boolean connected) {
        return new Intent("de.vellenia.heally.SERVERCONNECTED")
                .putExtra("server_is_connected", connected).putExtra("wifi_lock_enable", true);
    }

    private void printWifiLock() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        System.out.println("Wi-Fi lock held: " + (shadowOf(wifi).getActiveLockCount() > 0));
    }

    /** Whether port 31759 on 127.0.0.1 is free, or becomes free within that time. */
    public static boolean portFree(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(100)) {
            try (ServerSocket probe = new ServerSocket()) {
                probe.bind(new InetSocketAddress("127.0.0.1", 31759));
                return true;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    return false;
            }
        }
    }
}
