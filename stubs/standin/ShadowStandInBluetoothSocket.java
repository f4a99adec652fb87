/*
 * Stand-in for the Bluetooth RFCOMM link to a remote device: a connect() reaches the stand-in
 * device attached at the socket's remote address (BluetoothReaderStandIn, BluetoothPrinterStandIn),
 * or fails with IOException when none is attached there. It needs ShadowStandInBluetoothDevice too,
 * which gives each socket its device:
 *   @Config(shadows = {ShadowStandInBluetoothSocket.class, ShadowStandInBluetoothDevice.class})
 * API: Peer (connected(socket), received(socket, bytes)); attach(address, peer);
 * getDevice(); isClosed(); writeToHost(bytes): waits until the phone has taken what was sent
 * before, then sends, so the phone reads one frame at a time.
 * After connect() a thread hands each run of bytes the phone writes to peer.received(...), until
 * the socket is closed.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothSocket.class)
public class ShadowStandInBluetoothSocket extends ShadowBluetoothSocket {
	public interface Peer {
		void connected(ShadowStandInBluetoothSocket socket);

		void received(ShadowStandInBluetoothSocket socket, byte[] bytes) throws IOException;
	}

	private static final Map<String, Peer> sPeers = new ConcurrentHashMap<String, Peer>();

	BluetoothDevice mDevice;
	private volatile boolean mClosed = false;

	public static void attach(String address, Peer peer) {
		sPeers.put(address, peer);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public boolean isClosed() {
		return mClosed;
	}

	@Implementation
	protected void connect() throws IOException {
		if (mDevice == null) {
			// A real BluetoothSocket gets its device when it is made. Here a socket knows its
			// device only if ShadowStandInBluetoothDevice created it, so any other socket fails
			// with IllegalStateException rather than an IOException.
			throw new IllegalStateException("list ShadowStandInBluetoothDevice in @Config(shadows) too");
		}
		final Peer peer = sPeers.get(mDevice.getAddress());
		if (peer == null) {
			throw new IOException("no device answers at " + mDevice.getAddress());
		}
		super.connect();
		peer.connected(this);
		Thread pump = new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream fromHost = getOutputStreamSink();
				try {
					while (true) {
						int n = fromHost.available();
						if (n > 0) {
							byte[] bytes = new byte[n];
							n = fromHost.read(bytes);
							peer.received(ShadowStandInBluetoothSocket.this, Arrays.copyOf(bytes, n));
						} else if (mClosed) {
							return;
						} else {
							Thread.sleep(1);
						}
					}
				} catch (IOException | InterruptedException e) {
					// the link is gone
				}
			}
		}, "standin-" + mDevice.getAddress());
		pump.setDaemon(true);
		pump.start();
	}

	@Implementation
	protected void close() throws IOException {
		mClosed = true;
		super.close();
	}

	public void writeToHost(byte[] bytes) throws IOException {
		try {
			while (getInputStream().available() > 0 && !mClosed) {
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		getInputStreamFeeder().write(bytes);
		getInputStreamFeeder().flush();
	}
}
