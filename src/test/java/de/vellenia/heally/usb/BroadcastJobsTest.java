/*
 * Tests the app's broadcast handling under Robolectric: the main app's server-state broadcast, the
 * Wi-Fi lock service, and the USB attach receiver. Each broadcast goes through the application and
 * the main looper is idled, so receivers have run before anything is asserted. Service starts and
 * stops are read from the shadow application's queues, which each read consumes. Locks are counted
 * with ShadowWifiManager, and toasts are read with ShadowToast.
 */
package de.vellenia.heally.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

/** The server state, the Wi-Fi lock and the USB receiver. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper, so without idling it the
        // receivers would not yet have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serverState(boolean connected, boolean lock) {
        broadcast(new Intent("de.vellenia.heally.SERVERCONNECTED")
                .putExtra("server_is_connected", connected).putExtra("wifi_lock_enable", lock));
    }

    @Test
    public void serverStateStartsAndStopsTheWifiLockService() {
        serverState(true, true);
        assertEquals(WifiLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        serverState(true, false);
        // The previous read took the first start, so null here shows that a connected state with
        // the lock disabled started nothing new.
        assertNull(shadowOf(app).getNextStartedService());
        serverState(false, true);
        // A disconnected state stops the service even though the lock flag is still true.
        assertEquals(WifiLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wifiLockIsTakenOnEachStartAndLetGoOnDestroy() {
        ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        ServiceController<WifiLockService> service = Robolectric.buildService(WifiLockService.class).create().startCommand(0, 1);
        assertEquals(1, wifi.getActiveLockCount());
        service.startCommand(0, 2);
        // A second start command must not take a second lock, so the count stays at 1 and one
        // release on destroy brings it to 0.
        assertEquals(1, wifi.getActiveLockCount());
        service.destroy();
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void usbAttachBroadcastToasts() {
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The attach intent carries no device extra, so the receiver's toast cannot depend on a
        // device.
        assertEquals("USB Receiver Test", ShadowToast.getTextOfLatestToast());
    }
}
