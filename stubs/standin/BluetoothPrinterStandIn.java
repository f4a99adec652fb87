/*
 * Stand-in for a Bluetooth printer: it keeps every byte the phone sends it.
 * API: install(address) attaches a new printer at that address and returns it; getReceived() is
 * all it got so far.
 * Use with @Config(shadows = {ShadowStandInBluetoothSocket.class, ShadowStandInBluetoothDevice.class}).
 */
package standin;

import java.io.ByteArrayOutputStream;

public class BluetoothPrinterStandIn implements ShadowStandInBluetoothSocket.Peer {
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();

	public static BluetoothPrinterStandIn install(String address) {
		BluetoothPrinterStandIn printer = new BluetoothPrinterStandIn();
		ShadowStandInBluetoothSocket.attach(address, printer);
		return printer;
	}

	public synchronized byte[] getReceived() {
		return mReceived.toByteArray();
	}

	@Override
	public void connected(ShadowStandInBluetoothSocket socket) {
	}

	@Override
	public synchronized void received(ShadowStandInBluetoothSocket socket, byte[] bytes) {
		mReceived.write(bytes, 0, bytes.length);
	}
}
