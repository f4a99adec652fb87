/*
 * Stand-in for a remote Bluetooth device's socket factory: unlike Robolectric's shadow, which hands
 * out one shared socket, each createRfcommSocketToServiceRecord() gives a new socket that knows its
 * device, so a connect() reaches the stand-in at that address (see ShadowStandInBluetoothSocket).
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice mRealDevice;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		// The uuid is ignored, unlike BluetoothDevice, whose RFCOMM socket looks up the service by
		// that UUID when it connects.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		((ShadowStandInBluetoothSocket) Shadow.extract(socket)).mDevice = mRealDevice;
		return socket;
	}
}
