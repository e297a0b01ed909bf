/*
 * Broadcast receiver that only shows a fixed toast whenever it receives any intent.
 */
package de.vellenia.heally.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MasterUSBReceiver extends BroadcastReceiver {
@Override
public void onReceive(Context context, Intent intent) {
	Toast.makeText(context, "USB Receiver Test", Toast.LENGTH_LONG).show();
}
}
