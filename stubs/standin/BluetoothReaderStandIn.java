/*
 * Stand-in for the card reader reached over Bluetooth. It reads frames in FrameUtil's Bluetooth
 * layout (STX, type, number hi/lo, length hi/lo, data, LRC, ETX; frames with a wrong LRC are
 * dropped). Each DATA frame goes to ReaderResponder; its reply comes back as MESSAGE frames then a
 * DATA frame (nothing when the responder is silent). CANCEL is answered with CANCEL.
 * API: install(address) attaches a new reader at that address and returns it; getPin() is the
 * pin the phone set on the device before it connected (null when none).
 * Use with @Config(shadows = {ShadowStandInBluetoothSocket.class, ShadowStandInBluetoothDevice.class}).
 */
package standin;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BluetoothReaderStandIn implements ShadowStandInBluetoothSocket.Peer {
	private static final byte STX = 0x02, ETX = 0x03, DATA = 68, MESSAGE = 77, CANCEL = 67;

	private volatile String mPin;
	private byte[] mPending = new byte[0];
	private int mNumber = 0;

	public static BluetoothReaderStandIn install(String address) {
		BluetoothReaderStandIn reader = new BluetoothReaderStandIn();
		ShadowStandInBluetoothSocket.attach(address, reader);
		return reader;
	}

	public String getPin() {
		return mPin;
	}

	@Override
	public void connected(ShadowStandInBluetoothSocket socket) {
		byte[] pin = ((ShadowBluetoothDevice) Shadow.extract(socket.getDevice())).getPin();
		mPin = pin == null ? null : new String(pin);
		mPending = new byte[0];
	}

	@Override
	public void received(ShadowStandInBluetoothSocket socket, byte[] bytes) throws IOException {
		byte[] all = Arrays.copyOf(mPending, mPending.length + bytes.length);
		System.arraycopy(bytes, 0, all, mPending.length, bytes.length);
		int start = 0;
		while (all.length - start >= 8) {
			int length = ((all[start + 4] & 0xFF) << 8) | (all[start + 5] & 0xFF);
			if (all.length - start < length + 8) {
				break;
			}
			byte[] frame = Arrays.copyOfRange(all, start, start + length + 8);
			start += length + 8;
			if (frame[0] == STX && frame[length + 7] == ETX && lrc(frame, length) == frame[length + 6]) {
				answer(socket, frame[1], Arrays.copyOfRange(frame, 6, 6 + length));
			}
		}
		mPending = Arrays.copyOfRange(all, start, all.length);
	}

	private void answer(ShadowStandInBluetoothSocket socket, byte type, byte[] data) throws IOException {
		if (type == CANCEL) {
			send(socket, CANCEL, new byte[0]);
		} else if (type == DATA) {
			ReaderResponder.Reply reply = ReaderResponder.get().answer(data);
			if (reply != null) {
				for (byte[] message : reply.messages) {
					send(socket, MESSAGE, message);
				}
				send(socket, DATA, reply.data);
			}
		}
	}

	private void send(ShadowStandInBluetoothSocket socket, byte type, byte[] data) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		mNumber = (mNumber + 1) & 0x7FFF;
		frame.write(STX);
		frame.write(type);
		frame.write(mNumber >> 8);
		frame.write(mNumber);
		frame.write(data.length >> 8);
		frame.write(data.length);
		frame.write(data);
		byte[] bytes = frame.toByteArray();
		frame.write(lrc(bytes, data.length));
		frame.write(ETX);
		socket.writeToHost(frame.toByteArray());
	}

	/** XOR of type, number, length and data. */
	private static byte lrc(byte[] frame, int length) {
		byte lrc = 0;
		for (int i = 1; i < length + 6; i++) {
			lrc ^= frame[i];
		}
		return lrc;
	}
}
