/*
 * Bridges the bulk endpoints of a USB device's CDC data interface to one TCP client at a time on a
 * loopback port. onHandleIntent runs on the IntentService worker thread, stores the device and
 * interface index, closes sockets left from an earlier intent and calls run. run claims the
 * interface, binds the server socket and launches the companion app with the socket address. It
 * then loops: a watchdog polls the device while accept blocks, a second thread copies TCP to the
 * OUT endpoint, and this thread copies the IN endpoint to TCP. The detach receiver, registered in
 * onCreate, closes the client socket and stops the service when this device is unplugged.
 */
package de.vellenia.heally.usb;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class MasterUSBService extends IntentService implements Runnable {


	public static final String TAG = "MasterUSBService";
    public static final String USB_DIF_EXTRA = "USB_CDC_DIFNUM";
    /**
     * Capacity of both copy buffers, so one TCP read or one bulk IN transfer moves at most this
     * many bytes.
     */
    public static final int USB_BUFFER_BYTES = 32768;
    /**
     * Set by onHandleIntent before run; the detach receiver compares against it, so only this
     * device's removal stops the service.
     */
    private UsbDevice device;
    private int cdcDifIntfId;
	private ServerSocketChannel serverChannel;
	private int portNumber = 31759;
	/**
	 * Current client socket, assigned in run after accept and set to null after run closes it; the
	 * detach receiver also closes it from another thread.
	 */
	private SocketChannel channel;

    BroadcastReceiver receiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
		    Log.d("USB", "USB Detach event received");
		    String action = intent.getAction();
		    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			    if (dev != null) {
			    	if(dev.equals(device)){
				        Log.i("USB", "USB Detach: Stop USB Service");
				        try {
				            // Closing the client socket makes the copy loop in run see a closed
				            // channel and end the session.
				            if (channel != null)
				                channel.close();
				        } catch (IOException e) {
				            e.printStackTrace();
				        }
			            stopSelf();
			        }
			    }
		    }
	    }
    };


    public MasterUSBService() {
		super("USB Service");
		// With redelivery on, if the process is killed while onHandleIntent runs, the system later
		// restarts the service with the same intent, so run starts over for that device.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Falls back to interface 1, the same default the activity uses.
        cdcDifIntfId = intent.getIntExtra(USB_DIF_EXTRA, 1);
		Log.i(TAG, "Start/handle USB Service");

        // Closes any sockets an earlier intent left referenced before run opens new ones; failures
        // are only logged.
        try {
            if (channel != null)
                channel.close();

            if (serverChannel != null)
                serverChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
		run();
	}
	@Override
	public void onCreate() {
		super.onCreate();

	    IntentFilter filter = new IntentFilter();
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	    // Registered here and unregistered in onDestroy, so detach events are seen for the whole
	    // life of the service.
	    registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
	    unregisterReceiver(receiver);
	    super.onDestroy();
	}

    @Override
    public void run() {
	    UsbManager usbman = (UsbManager)getSystemService(Context.USB_SERVICE);

	    UsbInterface intf = device.getInterface(cdcDifIntfId);
	    final UsbDeviceConnection connection = usbman.openDevice(device);
	    if(connection==null){
	    	Log.w(TAG, "USB Connection is null");
	    }
	    else {
		    // With force set to true, a kernel driver bound to the interface is detached first; if
		    // the claim still fails, the connection is closed and run returns without opening a
		    // port.
		    if (connection.claimInterface(intf, true)) {
			    Log.i(TAG, "Claimed Interface " + cdcDifIntfId);
			    UsbEndpoint epIn = null, epOut = null;
			    // Only endpoints 0 and 1 are checked, matching the activity's choice of an
			    // interface with exactly two endpoints.
			    for (int i = 0; i < 2; i++) {
				    UsbEndpoint ep = intf.getEndpoint(i);
				    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
					    epIn = ep;
				    }
				    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
					    epOut = ep;
				    }
			    }

                //Open Server port
                try {
                    serverChannel = ServerSocketChannel.open();
                    // Binds to loopback only with a backlog of 1, so only processes on this device
                    // can connect.
                    serverChannel.socket().bind(new InetSocketAddress("127.0.0.1", portNumber), 1);
                    Log.i(TAG, "Opened Port " + portNumber);


                    //request name
	                try {
		                int reqName = 0xF0;
		                // vendor request, device to host, recipient: interface
		                int usbRequestType = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | 0x01;
		                int Value = 0;
		                int Index = 0;
		                byte[] data = new byte[8];
		                int len = connection.controlTransfer(usbRequestType, reqName, Value, Index, data, 8, 2000);
			                if (len < 0) {
				                Log.e(TAG, "USB get master Name failed");
			                }

                        // Any failure while reading the name or launching the app is caught here,
                        // so the bridge still starts; this includes a null launch intent when that
                        // package is not installed.
                        PackageManager pm = getPackageManager();
                        Intent i = pm.getLaunchIntentForPackage("de.vellenia.heally");
                        i.putExtra("master_address", "socket://127.0.0.1:" + portNumber);
                        i.putExtra("master_name", new String(data));
                        startActivity(i);
	                } catch (Throwable e1) {
                        e1.printStackTrace();
	                }




                    // usbopen becomes false only when the device probe after a session fails;
                    // otherwise the loop serves the next client on the same server socket.
                    boolean usbopen = true;
                    do {
                        //start a watchdog for the usb connection...
                        Thread connectWatchDog = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    do {
                                        synchronized (this) {
                                            this.wait(1000);
                                        }

					                    int reqName = 0xF0;
					                    int usbRequestType = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | 0x01;
					                    int Value = 0;
					                    int Index = 0;
					                    byte[] data = new byte[8];
					                    int len = connection.controlTransfer(usbRequestType, reqName, Value, Index, data, 8, 2000);
					                    if (len >= 0) {
						                    continue;
					                    } else
						                    Log.i(TAG, "USB get master Name failed");

                                        connection.close();
                                        serverChannel.close();

                                        return;
                                    } while (true);
                                } catch (InterruptedException e) {
                                    //Should be okay...
                                } catch (IOException e) {
                                    //Should be okay...
                                }
                            }
                        }, "USB Watchdog");
                        connectWatchDog.start();

                        //wait for client connection
                        channel = serverChannel.accept();
                        // Stops the watchdog so it cannot close the USB connection during a client
                        // session.
                        connectWatchDog.interrupt();
	                    Log.i(TAG, "Accepted Connection");

	                    //start USB WRITE Thread
	                    final UsbRequest req = new UsbRequest();
	                    // One request on the OUT endpoint is reused for every chunk and closed in
	                    // the write thread's finally block.
	                    req.initialize(connection, epOut);
	                    // Copied into a final local so the write thread keeps this client's socket
	                    // after run sets the field to null.
	                    final SocketChannel clientChannel = channel;
	                    Thread writeUsb = new Thread(new Runnable() {
		                    @Override
		                    public void run() {
			                    ByteBuffer buffer = ByteBuffer.allocate(USB_BUFFER_BYTES);
			                    buffer.limit(USB_BUFFER_BYTES);
			                    int numBytes = 0;
			                    try {
				                    do {
					                    // read blocks until the client sends data, and a zero
					                    // count simply loops again. For example, reading 100 bytes
					                    // leaves position 100, so the position is reset to 0 and
					                    // the limit set to 100 before exactly those bytes are
					                    // queued.
					                    numBytes = clientChannel.read(buffer);
					                    if(numBytes>0){
						                    //prepare the received bytes for sending
						                    buffer.position(0);
						                    buffer.limit(numBytes);

						                    //queue the data on the OUT endpoint and wait for completion
						                    req.queue(buffer, numBytes);
						                    // requestWait blocks until a queued request completes;
						                    // a null result ends the session by closing the client
						                    // socket.
						                    UsbRequest ureq = connection.requestWait();
						                    if(ureq==null){
							                    Log.i(TAG, "RequestWait null");
							                    clientChannel.close();
							                    return;
						                    }

						                    // Restores the full window so the next read can fill
						                    // up to USB_BUFFER_BYTES again.
						                    buffer.position(0);
						                    buffer.limit(USB_BUFFER_BYTES);
					                    } else if (numBytes < 0) {
						                    clientChannel.close();
						                    return;
					                    }
				                    } while (true);
			                    } catch (IOException e1) {
				                    e1.printStackTrace();
			                    } finally {
				                    req.close();
			                    }
		                    }
	                    }, "USB WRITE");
	                    writeUsb.start();


	                    //push the data to USB (wait max 250ms for a complete package)
	                    ByteBuffer buf = ByteBuffer.allocate(USB_BUFFER_BYTES);
	                    try {
		                    // The loop runs while the client socket is open and the write thread
		                    // is alive, and the 250 ms timeout limits how long each check waits
		                    // when the device sends nothing. For example, a transfer returning 512
		                    // sets position 0 and limit 512. write is then repeated until all 512
		                    // bytes are gone, since one call may send only part of them.
		                    while (channel.isOpen() && writeUsb.getState() != Thread.State.TERMINATED) {
	                            int len = connection.bulkTransfer(epIn, buf.array(), buf.capacity(), 250);
			                    if (len > 0) {
				                    buf.position(0);
				                    buf.limit(len);

				                    //write all bytes to the TCP channel
	                                while (buf.remaining() > 0){
	                                    channel.write(buf);
	                                }
			                    }
		                    }
	                    } catch (IOException e1) {
		                    e1.printStackTrace();
	                    }

                        //TCP Connection was closed, close TCP socket
                        if (channel.isOpen()) {
	                        Log.i(TAG, "Close TCP channel");
	                        channel.close();
                            channel = null;
                        }

	                    //Test usb connection
	                    int reqName = 0xF0;
	                    int usbRequestType = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | 0x01;
	                    int Value = 0;
	                    int Index = 0;
	                    byte[] data = new byte[8];
	                    int len = connection.controlTransfer(usbRequestType, reqName, Value, Index, data, 8, 2000);
	                    if (len < 0) {
		                    Log.i(TAG, "USB get master Name failed");
		                    usbopen = false;
	                    }

	                    //Wait for new client
                        Log.i(TAG, "Wait for next connection: " + usbopen);
                        
                    } while(usbopen);
                    
                    //Close everything
                    connection.close();
                    serverChannel.close();
                    serverChannel = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                    connection.close();
                    try {
                        if (serverChannel != null)
                            serverChannel.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }


		    } else {
			    // Without the interface there is nothing to bridge, so the connection is closed
			    // and no port is opened.
			    Log.e(TAG, "Claim Interface failed for interface " + cdcDifIntfId);
			    connection.close();
		    }
	    }
    }
}
