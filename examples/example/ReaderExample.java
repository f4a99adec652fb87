/*
 * Drives BasicReader through one Bluetooth session under Robolectric, with shadow classes
 * registered for the Bluetooth socket and device. Both reply payloads are queued first, and only
 * then is the reader opened, asked for its device info and its battery level, and closed. The
 * delegate is a dynamic proxy that pushes each result into mResults. next() drains that queue
 * while idling the main looper. Each request must get its next() answer before the following
 * request is sent, because BluetoothManager refuses a second exchange while one is still marked in
 * progress.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderDelegate;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothReaderStandIn;
import standin.ReaderResponder;
import standin.ShadowStandInBluetoothDevice;
import standin.ShadowStandInBluetoothSocket;

/**
 * What a calling app does: open the reader over Bluetooth, ask for its device info and battery
 * level, print what the delegate heard, close. Robolectric is the Android host here, and the
 * reader is the stand-in from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowStandInBluetoothSocket.class, ShadowStandInBluetoothDevice.class })
public class ReaderExample {
	private static final String MAC = "00:11:22:33:44:55";
	// The status word pair appended after every reply's TLVs; BasicPacker.unpacketCmd takes the
	// last two bytes of a reply as SW1 and SW2.
	private static final byte[] OK = { (byte) 0x90, 0x00 };

	// Unbounded; filled from whichever thread calls the delegate and read by next(), holding
	// either a delegate argument or a formatted error string.
	private final LinkedBlockingQueue<Object> mResults = new LinkedBlockingQueue<Object>();

	// The delegate keeps only the two answers this example asks for.
	private final BasicReaderDelegate mDelegate = (BasicReaderDelegate) Proxy.newProxyInstance(
			BasicReaderDelegate.class.getClassLoader(), new Class<?>[] { BasicReaderDelegate.class },
			(proxy, method, args) -> {
				// Any other delegate method falls through and returns null, which a proxy can only
				// return for methods declared void or returning an object.
				if (method.getName().equals("onGetDeviceInfo") || method.getName().equals("onGetDeviceElectricity")) {
					// args[0] is the first argument of the callback, the result object that run()
					// inspects.
					mResults.add(args[0]);
				} else if (method.getName().equals("onError")) {
					// Errors are queued as plain strings, so next() returns them in place of a
					// result and the instanceof check below just prints them.
					mResults.add("error " + args[0] + ": " + args[1]);
				}
				return null;
			});

	@Test
	public void run() throws Exception {
		// The reader's part: a reader at MAC with the two replies it will give (TLVs, then 90 00).
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothReaderStandIn.install(MAC);
		ReaderResponder.get().reset();
		ByteArrayOutputStream deviceInfo = new ByteArrayOutputStream();
		deviceInfo.write(new BERTLV("FF21", "SN-0042".getBytes()).getBytes());
		deviceInfo.write(new BERTLV("FF26", "U1.2".getBytes()).getBytes());
		deviceInfo.write(new BERTLV("FF28", "B0.9".getBytes()).getBytes());
		deviceInfo.write(OK);
		// Replies are queued in the same order as the requests below: device info first, then
		// battery.
		ReaderResponder.get().queueReply(deviceInfo.toByteArray());
		ByteArrayOutputStream battery = new ByteArrayOutputStream();
		// The battery reply carries a single one-byte value under its tag, followed by 90 00.
		battery.write(new BERTLV("FF54", new byte[] { 4 }).getBytes());
		battery.write(OK);
		ReaderResponder.get().queueReply(battery.toByteArray());

		BasicReader reader = BasicReader.getInstance();
		// Prints the channel's open code; 0 means the RFCOMM socket connected.
		System.out.println("openDevice: " + reader.openDevice(DeviceCommunicationChannel.BLUETOOTH,
				RuntimeEnvironment.getApplication(), MAC, mDelegate));

		reader.getDeviceInfo();
		// Waits at most about 10 seconds; the result may also be an error string or "no answer".
		Object result = next();
		if (result instanceof MPosDeviceInfo) {
			MPosDeviceInfo info = (MPosDeviceInfo) result;
			System.out.println("device SN: " + info.deviceSN);
			System.out.println("user software: " + info.userSoftVer);
			System.out.println("boot software: " + info.bootSoftVer);
		} else {
			System.out.println(result);
		}

		reader.getDeviceElectricity();
		System.out.println("battery: " + next());

		// Closes the socket and shuts down the connection's read thread.
		reader.closeDevice();
	}

	// Each round first runs anything posted to the main looper and then waits 100 ms on the queue,
	// so 100 rounds give up after about 10 seconds with "no answer".
	private Object next() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object result = mResults.poll(100, TimeUnit.MILLISECONDS);
			if (result != null) {
				return result;
			}
		}
		return "no answer";
	}
}
