/*
 * Drives BluetoothManager and CommunicationManagerBase under Robolectric, with the shadow classes
 * named in @Config replacing the platform Bluetooth socket and device. Each callback and each
 * search event is turned into a string and put on one queue, so the tests check the order of
 * events by reading that queue. setUp grants the Bluetooth permissions, enables the adapter,
 * resets ReaderResponder and gets the manager. tearDown closes the device and stops discovery so
 * the next test starts idle.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;

import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.robert.comm.api.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.BluetoothPrinterStandIn;
import standin.BluetoothReaderStandIn;
import standin.ReaderResponder;
import standin.ShadowStandInBluetoothDevice;
import standin.ShadowStandInBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowStandInBluetoothSocket.class, ShadowStandInBluetoothDevice.class })
public class BluetoothManagerTest {
	private static final String READER = "00:11:22:33:44:55";
	private static final String PRINTER = "66:77:88:99:AA:BB";

	private final Application mApp = RuntimeEnvironment.getApplication();
	// Callbacks can arrive after the call that caused them has returned, so next() waits on this
	// blocking queue instead of reading it at once.
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();
	private BluetoothManager mManager;

	// Each callback becomes one string; onError keeps only the code, so assertions compare it
	// against the manager's error constants.
	private final CommunicationCallBack mCallBack = new CommunicationCallBack() {
		public void onSendOK() {
			mEvents.add("sent");
		}

		public void onProgress(byte[] message) {
			mEvents.add("progress:" + Arrays.toString(message));
		}

		public void onReceive(byte[] data) {
			mEvents.add("receive:" + Arrays.toString(data));
		}

		public void onError(int code, String msg) {
			mEvents.add("error:" + code);
		}

		public void onTimeout() {
			mEvents.add("timeout");
		}
	};

	// Devices are written as channel/name/identifier; the audio jack device has neither name nor
	// identifier, so it appears as AUDIOJACK/null/null.
	private final DeviceSearchListener mListener = new DeviceSearchListener() {
		public void discoverOneDevice(DeviceInfo devInfo) {
			mEvents.add(devInfo.getDevChannel() + "/" + devInfo.getName() + "/" + devInfo.getIdentifier());
		}

		public void discoverComplete() {
			mEvents.add("complete");
		}
	};

	@Before
	public void setUp() {
		shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ReaderResponder.get().reset();
		mManager = BluetoothManager.getInstance(mApp);
	}

	@After
	public void tearDown() {
		mManager.closeDevice();
		mManager.stopDiscovery();
		ReaderResponder.get().reset();
	}

	// Waits up to five seconds and fails the test if poll returns null, instead of blocking
	// forever on a missing event.
	private String next() throws InterruptedException {
		String event = mEvents.poll(5, TimeUnit.SECONDS);
		assertNotNull(event);
		return event;
	}

	// Narrows each int to a byte, so 0x90 becomes -112, which is the List<Byte> form the manager's
	// exchange methods take.
	private static List<Byte> list(int... values) {
		List<Byte> list = new ArrayList<Byte>();
		for (int v : values) {
			list.add((byte) v);
		}
		return list;
	}

	// Fakes one discovered device by naming it on its shadow and sending the ACTION_FOUND
	// broadcast that the search reports from.
	private void found(String address, String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void searchDevices() throws Exception {
		((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		assertEquals(0, CommunicationManagerBase.searchDevices(mListener, true, true, 10000, mApp));
		found(READER, "Reader");
		found(PRINTER, "Printer");
		mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Idling the main looper for 11 seconds, longer than the 10000 timeout given, runs every
		// posted callback, so the queue can be compared whole.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(Arrays.asList("AUDIOJACK/null/null", "BLUETOOTH/Reader/" + READER,
				"BLUETOOTH/Printer/" + PRINTER, "complete"), new ArrayList<String>(mEvents));

		DeviceInfo info = new DeviceInfo();
		info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
		info.setName("Reader");
		info.setIdentifier(READER);
		// Checks that DeviceInfo survives a Parcel round trip; without setDataPosition(0),
		// createFromParcel would start reading at the end of the written data.
		Parcel parcel = Parcel.obtain();
		info.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		DeviceInfo back = DeviceInfo.CREATOR.createFromParcel(parcel);
		assertEquals(DeviceCommunicationChannel.BLUETOOTH, back.getDevChannel());
		assertEquals("Reader", back.getName());
		assertEquals(READER, back.getIdentifier());
		mEvents.clear();

		// the timeout ends a search too; none starts with Bluetooth off
		assertEquals(0, CommunicationManagerBase.searchDevices(mListener, false, true, 1000, mApp));
		// Idling for one second matches the 1000 timeout, so the search ends on its own and
		// reports complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("complete", next());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertNotEquals(0, CommunicationManagerBase.searchDevices(mListener, false, true, 1000, mApp));
	}

	@Test
	public void printer() {
		BluetoothPrinterStandIn printer = BluetoothPrinterStandIn.install(PRINTER);
		CommunicationManagerBase manager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, mApp);
		// The printer receives the text with a newline appended, so "Hello" arrives as "Hello\n".
		assertEquals(0, manager.printer(PRINTER, "Hello".getBytes()));
		assertArrayEquals("Hello\n".getBytes(), printer.getReceived());
		// An address that is not complete is refused with -1.
		assertEquals(-1, manager.printer("00:11:22", "Hello".getBytes()));
	}

	@Test
	public void exchangeWithReader() throws Exception {
		BluetoothReaderStandIn reader = BluetoothReaderStandIn.install(READER);
		// A name that isn't an address is rejected as illegal before any connection is tried; a
		// well-formed address with no installed device fails at connect instead.
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_ADDRESS_ILLEGAL, mManager.openDevice("reader", mCallBack));
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_CONNECT_FAIL, mManager.openDevice("00:00:00:00:00:01", mCallBack));
		assertEquals(0, mManager.openDevice(READER, mCallBack));
		assertTrue(mManager.isConnected());

		// The queued reply answers the next request, and the events come in the order sent,
		// progress carrying the {0x01} array, then receive; -112 in the event is 0x90.
		ReaderResponder.get().queueReply(new byte[] { 0x12, (byte) 0x90, 0x00 }, new byte[] { 0x01 });
		assertEquals(0, mManager.exchangeData(list(0x05, 0x01), 2000, mCallBack));
		assertEquals("sent", next());
		assertEquals("progress:[1]", next());
		assertEquals("receive:[18, -112, 0]", next());
		assertArrayEquals(new byte[] { 0x05, 0x01 }, ReaderResponder.get().lastRequest());

		// With the reader silent, the call without a callback still reports through the callback
		// given to openDevice. A second exchange while the first is pending is refused with
		// ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE, and only the first one reports sent and then a
		// timeout after 200.
		ReaderResponder.get().setSilent(true);
		assertEquals(0, mManager.exchangeData(list(0x07), 200));
		assertEquals(BluetoothManager.ERROR_BLUETOOTH_EXCHANGE_NOT_COMPLETE, mManager.exchangeData(list(0x07), 200));
		assertEquals("sent", next());
		assertEquals("timeout", next());

		// The reader is still silent, so this exchange stays pending until cancelExchange.
		// Cancelling returns 0 and is reported through onError with
		// ERROR_BLUETOOTH_CANCEL_SUCCESS.
		assertEquals(0, mManager.exchangeData(list(0x08), 5000, mCallBack));
		assertEquals("sent", next());
		assertEquals(0, mManager.cancelExchange());
		assertEquals("error:" + BluetoothManager.ERROR_BLUETOOTH_CANCEL_SUCCESS, next());

		mManager.closeDevice();
		assertFalse(mManager.isConnected());
		// The PIN passed to openDeviceWithSetpin must reach the device unchanged.
		assertEquals(0, mManager.openDeviceWithSetpin(READER, "1234", mCallBack));
		assertEquals("1234", reader.getPin());
	}

	@Test
	public void downLoad() throws Exception {
		BluetoothReaderStandIn.install(READER);
		// Opened without a CommunicationCallBack; the download reports only through its
		// DownloadCallback.
		assertEquals(0, mManager.openDevice(READER));
		// The 1300 bytes repeat 0..255, so a lost, doubled or reordered block shows up in the
		// final comparison.
		byte[] file = new byte[1300];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) i;
		}
		File path = File.createTempFile("firmware", ".bin");
		Files.write(path.toPath(), file);
		DownloadCallback callback = new DownloadCallback() {
			public void onProgress(double rate) {
				mEvents.add("progress:" + rate);
			}

			public void onComplete(int result) {
				mEvents.add("complete:" + result);
			}
		};

		mManager.downLoad(path.getPath(), callback);
		// Blocks are 512 bytes: progress is 512/1300, then 1024/1300, then 1.0 after the last 276
		// bytes, and only then complete with result 0.
		assertEquals("progress:" + 512.0 / 1300, next());
		assertEquals("progress:" + 1024.0 / 1300, next());
		assertEquals("progress:1.0", next());
		assertEquals("complete:0", next());
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// The requests the reader received, joined in order, must equal the file byte for byte, so
		// nothing but file data is sent.
		for (byte[] request : ReaderResponder.get().getRequests()) {
			got.write(request);
		}
		assertArrayEquals(file, got.toByteArray());

		// the reader refuses the second block: the download stops there
		ReaderResponder.get().reset();
		// The first block is acknowledged with 90 00 and the second is answered 6A 80. The
		// download therefore reports one progress step, then ERROR_BLUETOOTH_DOWNLOAD_FAIL, having
		// sent exactly two requests.
		ReaderResponder.get().queueReply(new byte[] { (byte) 0x90, 0x00 });
		ReaderResponder.get().queueReply(new byte[] { 0x6A, (byte) 0x80 });
		mManager.downLoad(path.getPath(), callback);
		assertEquals("progress:" + 512.0 / 1300, next());
		assertEquals("complete:" + BluetoothManager.ERROR_BLUETOOTH_DOWNLOAD_FAIL, next());
		assertEquals(2, ReaderResponder.get().getRequests().size());

		// A missing file fails before anything is sent: complete comes with
		// ERROR_BLUETOOTH_FILE_READ_FAIL and no progress events.
		mManager.downLoad(path.getPath() + ".missing", callback);
		assertEquals("complete:" + BluetoothManager.ERROR_BLUETOOTH_FILE_READ_FAIL, next());
		path.delete();
	}
}
