package de.vellenia.heally.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import de.vellenia.heally.usb.stubs.HeallyApp;
import de.vellenia.heally.usb.stubs.MasterStart;
import de.vellenia.heally.usb.stubs.UsbMaster;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Plug in, bridge and unplug, with the stand-in master. */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance per test, so each test plugs in a fresh master under the same
     * device name.
     */
    private final UsbMaster master = UsbMaster.plugIn("/dev/bus/usb/001/002", "MASTER01", 0);

    @After
    public void unplug() throws Exception {
        master.unplug();
        // Fails the test if the port is still bound ten seconds after the unplug, since every test
        // binds the same port.
        assertTrue("the bridge frees port 31759 once unplugged", MasterStart.portFree(10000));
    }

    private MasterUSBService startBridge() throws InterruptedException {
        // The package must exist before the service starts, or it has no launch intent to find.
        HeallyApp.install();
        Intent intent = new Intent(app, MasterUSBService.class)
                .putExtra(UsbManager.EXTRA_DEVICE, master.device).putExtra(MasterUSBService.USB_DIF_EXTRA, 0);
        MasterUSBService service = Robolectric.buildService(MasterUSBService.class, intent).create().startCommand(0, 1).get();
        // peek does not consume the intent, so a test can still take it with
        // getNextStartedActivity; there is no timeout, so a bridge that never launches hangs here.
        while (shadowOf(app).peekNextStartedActivity() == null)
            Thread.sleep(20);
        return service;
    }

    private void detach(UsbDevice device) {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plugInToastsTheNameAndStartsTheBridgeOnTheDataInterface() {
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, master.device);
        MasterUSBActivity activity = Robolectric.buildActivity(MasterUSBActivity.class, attached).create().get();
        assertNotNull(activity.findViewById(R.id.tvMain));
        assertEquals("Connected: MASTER01", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MasterUSBService.class.getName(), service.getComponent().getClassName());
        assertEquals(master.device, service.getParcelableExtra(UsbManager.EXTRA_DEVICE));
        // This master's data interface is at index 0, and -1 as the default tells a missing extra
        // apart from it.
        assertEquals(0, service.getIntExtra(MasterUSBService.USB_DIF_EXTRA, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeLaunchesTheMainAppAndEchoesEachClientThroughTheDevice() throws Exception {
        startBridge();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(HeallyApp.PACKAGE, launch.getComponent().getPackageName());
        assertEquals("socket://127.0.0.1:31759", launch.getStringExtra("master_address"));
        assertEquals("MASTER01", launch.getStringExtra("master_name"));
        // Two clients in turn check that the bridge accepts a new connection after the first one
        // closes.
        for (String text : new String[] {"first client", "second client"}) {
            try (Socket client = new Socket("127.0.0.1", 31759)) {
                client.setSoTimeout(5000);
                client.getOutputStream().write(text.getBytes());
                // readFully waits for every byte, because the echo can arrive in several chunks;
                // the 5 s socket timeout keeps a lost echo from hanging the test.
                byte[] back = new byte[text.length()];
                new DataInputStream(client.getInputStream()).readFully(back);
                assertEquals(text, new String(back));
            }
        }
    }

    @Test
    public void aClientThatResetsWhileTheDeviceIsBusyCrashesNoThread() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions from any thread, including the bridge's own, land in this list and are
        // required to be empty at the end; the handler is reset in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            startBridge();
            // While busy, requestWait on the stub connection keeps waiting, so a bulk OUT write
            // does not complete.
            master.busy = true;
            Socket client = new Socket("127.0.0.1", 31759);
            client.setSoTimeout(5000);
            client.getOutputStream().write('a');
            assertEquals('a', client.getInputStream().read());
            // A linger time of 0 makes close send a reset instead of a normal close.
            client.setSoLinger(true, 0);
            client.close();
            Thread.sleep(100);
            // The master sends bytes by itself, which the bridge may try to pass on to the reset
            // client.
            master.send("b".getBytes());
            // Waits, with no timeout, until the service has logged a message starting with "Wait
            // for next".
            while (ShadowLog.getLogsForTag(MasterUSBService.TAG).stream().noneMatch(log -> log.msg.startsWith("Wait for next")))
                Thread.sleep(20);
            // Clearing busy lets the pending requestWait return; each thread named "USB WRITE" is
            // joined for up to 5 s so its crash, if any, is recorded first.
            master.busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("USB WRITE"))
                    thread.join(5000);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void onlyTheBridgedDevicesDetachStopsTheServiceAndLetsGoOfItsClient() throws Exception {
        MasterUSBService service = startBridge();
        try (Socket client = new Socket("127.0.0.1", 31759)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write('a');
            assertEquals('a', client.getInputStream().read());
            // Another device, with a different name and its data interface at index 1, is detached
            // first and must leave the service running.
            detach(UsbMaster.plugIn("/dev/bus/usb/001/003", "OTHER001", 1).device);
            assertFalse(shadowOf(service).isStoppedBySelf());
            detach(master.device);
            assertTrue(shadowOf(service).isStoppedBySelf());
            // -1 is end of stream: the bridge closed this client's connection when it stopped.
            assertEquals(-1, client.getInputStream().read());
        }
    }
}
