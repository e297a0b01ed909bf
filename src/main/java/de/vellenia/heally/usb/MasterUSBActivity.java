/*
 * Runs when a USB device is attached and hands it on to MasterUSBService. It scans the device's
 * interfaces for a CDC data interface with two endpoints and reads the device's name with a vendor
 * control request on a short-lived connection. It then shows the name in a toast, starts the
 * service with the device and the chosen interface index, and finishes at once.
 */
package de.vellenia.heally.usb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class MasterUSBActivity extends Activity {

	public static final String TAG = "USB.MasterUSBActivity";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);

		// Defaults to interface 1 when no CDC data interface with exactly two endpoints is found;
		// when several match, the last one in the loop wins.
		int cdcDifNum = 1;
		StringBuilder builder = new StringBuilder();
		for(int i=0;i<device.getInterfaceCount();i++) {
			UsbInterface di=device.getInterface(i);
			builder.append("I ")
			       .append(i)
			       .append(":")
			       .append(di.getEndpointCount())
			       .append(" EPs: ");
			for(int e=0;e<di.getEndpointCount();e++) {
				builder.append(di.getEndpoint(e).getAddress()).append(" ");
			}

			if(di.getInterfaceClass()== UsbConstants.USB_CLASS_CDC_DATA && di.getEndpointCount()==2){
				cdcDifNum = i;

				builder.append(String.format(" Data %d: ", cdcDifNum));
				for(int e=0;e<2;e++) {
					UsbEndpoint ep = di.getEndpoint(e);
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
						builder.append("Bulk ");
					// Bit 7 of the endpoint address gives the direction, so address 0x81 counts as
					// In and 0x02 as Out.
					if ((ep.getAddress() & UsbConstants.USB_ENDPOINT_DIR_MASK) > 0)
						builder.append("In ");
					else
						builder.append("Out ");
					builder.append(String.format("0x%x ", ep.getAddress()));
				}
			}

			builder.append("\n");
		}

		UsbManager usbman = (UsbManager)getSystemService(Context.USB_SERVICE);
		// This connection serves only the name request and is closed before the service opens its
		// own connection to the same device.
		UsbDeviceConnection con = usbman.openDevice(device);

		//request name
		int reqName = 0xF0;

		// vendor request, device to host, recipient: interface
		int usbRequestType = UsbConstants.USB_DIR_IN|UsbConstants.USB_TYPE_VENDOR|0x01;
		int Value = 0;
		int Index = 0;
		byte[] data = new byte[8];
		// Reads up to 8 bytes with a 2000 ms timeout; a negative length is only logged, and the
		// buffer is turned into the name either way.
		int len = con.controlTransfer(usbRequestType,reqName,Value,Index,data,8,2000);
		if (len < 0) {
		    Log.e(TAG, "USB get master Name failed");
		}

		con.close();

		String name = new String(data);

		builder.append("Master Name:").append(name);


		setContentView(R.layout.main);
		Toast.makeText(this, "Connected: " + name, Toast.LENGTH_LONG).show();

		// The service needs both the device and the interface index, because it claims that
		// interface and uses its two endpoints.
		Intent usbserviceIntent = new Intent(this, MasterUSBService.class );
		usbserviceIntent.putExtra(UsbManager.EXTRA_DEVICE, device);
	 	usbserviceIntent.putExtra(MasterUSBService.USB_DIF_EXTRA, cdcDifNum);
		startService(usbserviceIntent);

		finish();
	}
	
}
