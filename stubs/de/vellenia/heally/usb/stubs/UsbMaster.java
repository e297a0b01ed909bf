/*
 * Stand-in for the USB master device, which is hardware and not here. It is a CDC device with a
 * communication interface and a data interface (bulk IN 0x81, bulk OUT 0x02) at a given index. It answers
 * the vendor request 0xF0 (request type 0xC1) with its 8-byte name, lets its interfaces be claimed, sends
 * back on bulk IN what it got on bulk OUT, can send on bulk IN by itself, can be busy (its bulk OUT requests
 * complete only once it is not), and can be unplugged, after which it answers nothing.
 * The app reaches it through UsbManager.openDevice: the shadows Connection and Request, registered in
 * robolectric.properties, carry the app's USB calls to it in place of Robolectric's own.
 */
package de.vellenia.heally.usb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public class UsbMaster {

    private static final Map<String, UsbMaster> DEVICES = new ConcurrentHashMap<>();
    public final UsbDevice device;
    private final byte[] name;
    private final LinkedBlockingDeque<byte[]> echo = new LinkedBlockingDeque<>();
    private volatile boolean plugged = true;
    /** While busy, the master completes no bulk OUT request: requestWait waits. */
    public volatile boolean busy;

    private UsbMaster(UsbDevice device, String name) {
        this.device = device;
        this.name = Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 8);
    }

    /** Plugs a master in under that device name, with its CDC data interface at dataIndex (0 or 1). */
    public static UsbMaster plugIn(String deviceName, String name, int dataIndex) {
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbInterface comm = new UsbInterface(1 - dataIndex, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)});
        UsbInterface data = new UsbInterface(dataIndex, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, bulk, 64, 0), new UsbEndpoint(0x02, bulk, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
        config.setInterfaces(dataIndex == 0 ? new Parcelable[] {data, comm} : new Parcelable[] {comm, data});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x1209, 0x0001, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Vellenia", "USB Master", "1.0", new UsbConfiguration[] {config}, name, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbMaster master = new UsbMaster(device, name);
        DEVICES.put(deviceName, master);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return master;
    }

    /** Unplugs the master: from now on it answers no request. */
    public void unplug() {
        plugged = false;
        shadowOf(usbManager()).removeUsbDevice(device);
    }

    /** The master sends these bytes on bulk IN by itself. */
    public void send(byte[] bytes) {
        echo.add(bytes);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private int control(int requestType, int request, byte[] buffer, int length) {
        if (!plugged || requestType != 0xC1 || request != 0xF0)
            return -1;
        int n = Math.min(length, name.length);
        System.arraycopy(name, 0, buffer, 0, n);
        return n;
    }

    private int bulk(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (!plugged)
                return -1;
            echo.add(Arrays.copyOf(buffer, length));
            return length;
        }
        byte[] chunk;
        try {
            // A timeout of 0 makes poll return at once here, while Android's bulkTransfer treats 0
            // as no time limit.
            chunk = echo.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (chunk == null || !plugged)
            return -1;
        int n = Math.min(length, chunk.length);
        System.arraycopy(chunk, 0, buffer, 0, n);
        if (n < chunk.length)
            echo.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
        return n;
    }

    /** The connection that UsbManager.openDevice gives: its calls go to the master that was opened. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject private UsbDeviceConnection real;
        private final BlockingQueue<UsbRequest> done = new LinkedBlockingQueue<>();

        private UsbMaster master() {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return DEVICES.get(device.getDeviceName());
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // The interface and force are ignored: any interface counts as claimed while the
            // master is plugged, while Android claims only the interface given.
            return master().plugged;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // value, index and timeout are ignored here, unlike Android, which sends value and
            // index to the device in the setup packet.
            return master().control(requestType, request, buffer, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return master().bulk(endpoint, buffer, length, timeout);
        }

        @Implementation
        protected UsbRequest requestWait() {
            while (master().busy && master().plugged)
                LockSupport.parkNanos(20000000L);
            // With no request queued this returns null at once, while Android's requestWait blocks
            // until a queued request completes.
            return master().plugged ? done.poll() : null;
        }
    }

    /** A request on the bulk OUT endpoint: queue sends the buffer's bytes, requestWait then hands it back. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject private UsbRequest real;
        private UsbDeviceConnection connection;
        private UsbEndpoint endpoint;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            Connection shadow = Shadow.extract(connection);
            byte[] bytes = new byte[length];
            // The transfer runs at once inside queue, where Android only submits the request, and
            // an IN request's buffer is never filled here.
            buffer.get(bytes);
            if (shadow.master().bulk(endpoint, bytes, length, 0) < 0)
                return false;
            shadow.done.add(real);
            return true;
        }
    }
}
