/*
 * Drives the AUDIOJACK manager from CommunicationManagerBase.getInstance through opening,
 * exchanges, cancelling, plug and audio focus events, and parameter calibration, with
 * JackReaderStandIn and ReaderResponder answering. Every callback lands as a string in an Events
 * queue, which tests read in order with next or skip through with await. setUp marks a wired
 * headset present and resets both singletons before each test. tearDown stops any calibration and
 * then closes the device, so a test may leave either running.
 */
package com.landicorp.robert.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.JackReaderStandIn;
import standin.ReaderResponder;
import standin.ShadowJackAudioTrack;

/** AudioJackManager's jobs against the reader stand-in on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJackAudioTrack.class)
public class AudioJackManagerTest {
	private Context mContext;
	private AudioJackManager mJack;
	private final Events mEvents = new Events();

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		headset(true);
		JackReaderStandIn.get().reset();
		ReaderResponder.get().reset();
		mJack = (AudioJackManager) CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, mContext);
	}

	@After
	public void tearDown() {
		mJack.stopCalibrate();
		mJack.closeDevice();
	}

	@Test
	public void opensInBothModesAndClosesWithShutdown() throws Exception {
		headset(false);
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_NO_DEVICE_DETECTED, mJack.openDevice(null, mEvents));
		headset(true);
		assertEquals(0, mJack.openDevice(null, mEvents));
		// closeDevice is timed. Per the assertion text, finishing within 5 s means the reader
		// answered its SHUTDOWN.
		long start = System.currentTimeMillis();
		mJack.closeDevice();
		assertTrue("SHUTDOWN answered", System.currentTimeMillis() - start < 5000);
		assertEquals(AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN, mJack.exchangeData(bytes(10), 5000, mEvents));

		// Opening through openDevcie with a new CommParameter must also succeed. With
		// ReaderResponder silent, the exchange is accepted with 0 and then ends in onTimeout after
		// its 1000 ms.
		assertEquals(0, mJack.openDevcie(null, new CommParameter()));
		ReaderResponder.get().setSilent(true);
		assertEquals(0, mJack.exchangeData(bytes(10), 1000, mEvents));
		assertEquals("timeout", mEvents.next());
	}

	@Test
	public void exchangesLongMessagesAndCancels() throws Exception {
		assertEquals(0, mJack.openDevice(null, mEvents));
		// A 600-byte request and a 400-byte reply test messages longer than one frame. bytes(n)
		// seeds Random with n, so equal lengths give equal bytes. The extra queued message arrives
		// as onProgress between onSendOK and onReceive.
		List<Byte> request = bytes(600);
		byte[] reply = array(bytes(400));
		byte[] message = { 0x01, 0x02 };
		ReaderResponder.get().queueReply(reply, message);
		assertEquals(0, mJack.exchangeData(request, 10000, mEvents));
		assertEquals("sendOK", mEvents.next());
		assertEquals("progress " + Arrays.toString(message), mEvents.next());
		assertEquals("receive " + Arrays.toString(reply), mEvents.next());
		assertArrayEquals(array(request), ReaderResponder.get().lastRequest());

		ReaderResponder.get().setSilent(true);
		assertEquals(0, mJack.exchangeData(bytes(20), 10000, mEvents));
		// The wait is for two logged requests, the earlier one and this one, so that the cancel
		// hits an exchange in flight. cancelExchange returns 0, and the callback gets
		// ERROR_AUDIOJACK_CANCEL_SUCCESS with STR_CANCEL_SUCCESS.
		awaitRequests(2);
		assertEquals(0, mJack.cancelExchange());
		assertEquals("error " + AudioJackManager.ERROR_AUDIOJACK_CANCEL_SUCCESS + " " + AudioJackManager.STR_CANCEL_SUCCESS, mEvents.next());
	}

	@Test
	public void reportsUnplugAndAudioFocusLoss() throws Exception {
		assertEquals(0, mJack.openDevice(null, mEvents));
		headset(false);
		// An unplug broadcast with no headset makes the manager report
		// ERROR_AUDIOJACK_NODEVICEDETECT. Replugging restores the device, and then the focus loss
		// is simulated by calling the listener of the last focus request directly.
		plug(0);
		assertEquals("error " + AudioJackManager.ERROR_AUDIOJACK_NODEVICEDETECT + " No device detected.", mEvents.next());
		headset(true);
		plug(1);
		// the controller asked the AudioManager of the context the manager was first made with
		AudioManager am = (AudioManager) ((Context) field(AudioJackManager.class, "mContext").get(mJack)).getSystemService(Context.AUDIO_SERVICE);
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertEquals("error " + AudioJackManager.ERROR_AUDIOJACK_AUDIOFOCUSLOSS + " Can't keep holding the AudioFocus.", mEvents.next());
	}

	@Test
	public void calibratesToTheParametersThatPassAndStops() throws Exception {
		// the reader stays silent through the first frame length tried and the first trial of the
		// next one, which still passes
		ReaderResponder.get().setSilent(true);
		assertTrue(mJack.calibrateCommParameter(null, mEvents));
		// The reader speaks again only after four requests have gone unanswered. The run must
		// still end with result 0, reporting progress and information on the way.
		awaitRequests(4);
		ReaderResponder.get().setSilent(false);
		assertEquals("complete 0", mEvents.await("complete"));
		assertTrue(mEvents.mSeen.contains("rate") && mEvents.mSeen.contains("info"));
		// The parameters that pass must use frames of 256. They are saved, loaded and opened with
		// openDevcie to show that the calibrated set works.
		assertEquals(256, mEvents.mParam.getAudioCommParam().XCP_getFrameLength());
		String file = new File(mContext.getFilesDir(), "audio.param").getPath();
		assertTrue(mEvents.mParam.save(file));
		CommParameter loaded = new CommParameter();
		assertTrue(loaded.load(file));
		assertEquals(0, mJack.openDevcie(null, loaded));
		mJack.closeDevice();

		// a stopped run reports nothing more, not even to the next run's callback
		List<Events> runs = new ArrayList<Events>();
		// Six runs are each stopped once they are exchanging, after a further 0 to 250 ms in steps
		// of 50, so each stop lands at a different point. The seventh run, reporting to mEvents,
		// keeps going until tearDown. None of them may have reported complete, whether in mSeen or
		// still queued, which toString shows.
		for (int i = 0; i < 6; i++) {
			runs.add(new Events());
			assertTrue(mJack.calibrateCommParameter(null, runs.get(i)));
			runs.get(i).awaitExchanging();
			Thread.sleep(i * 50);
			mJack.stopCalibrate();
		}
		assertTrue(mJack.calibrateCommParameter(null, mEvents));
		mEvents.awaitExchanging();
		runs.add(mEvents);
		for (Events run : runs) {
			assertFalse(run.mSeen + " " + run, (run.mSeen + " " + run).contains("complete"));
		}
	}

	@Test
	public void stopDoesNotWaitOutARunThatEndsMeanwhile() throws Exception {
		headset(false);	// the run ends as soon as it asks for the device
		Object adapter = field(AudioJackManager.class, "mAudioCommAdapter").get(mJack);
		long start;
		// held as stopCalibrate holds it, from before the run ends
		synchronized (adapter) {
			assertTrue(mJack.calibrateCommParameter(null, mEvents));
			// The calibration thread is read from the adapter's mCommAdaptThread. The loop waits
			// up to 10 s for that thread to block on the adapter monitor held here.
			Thread run = (Thread) field(AudioCommAdapter.class, "mCommAdaptThread").get(adapter);
			for (int i = 0; i < 1000 && run.getState() != Thread.State.BLOCKED; i++) {
				Thread.sleep(10);
			}
			start = System.currentTimeMillis();
			// Java monitors are reentrant, so stopCalibrate can take the held lock again. The 5 s
			// bound fails if stopCalibrate waits for a run thread that cannot continue while this
			// block holds the lock.
			mJack.stopCalibrate();
		}
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Polls every 10 ms for up to 2000 rounds, about 20 s. It returns quietly on timeout, so the
	 * next assertion is what fails.
	 */
	private static void awaitRequests(int count) throws InterruptedException {
		for (int i = 0; i < 2000 && ReaderResponder.get().getRequests().size() < count; i++) {
			Thread.sleep(10);
		}
	}

	private void headset(boolean on) {
		((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(on);
	}

	private void plug(int state) {
		mContext.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
				.putExtra("name", "h2w").putExtra("microphone", 1));
		// The broadcast reaches receivers through the main looper, which Robolectric runs only
		// when idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Byte> bytes(int length) {
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		List<Byte> list = new ArrayList<Byte>();
		for (byte b : data) {
			list.add(b);
		}
		return list;
	}

	private static byte[] array(List<Byte> list) {
		byte[] data = new byte[list.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = list.get(i);
		}
		return data;
	}

	/**
	 * Both callback interfaces feed this one queue. The two onProgress overloads differ by
	 * argument: the byte[] one is for exchange messages, and the double one is for calibration,
	 * which records only "rate".
	 */
	private static class Events extends LinkedBlockingQueue<String> implements CommunicationCallBack, CalibrateParamCallback {
		final List<String> mSeen = new ArrayList<String>();
		/**
		 * Set in onComplete, possibly on another thread, and read by the test thread, hence
		 * volatile.
		 */
		volatile CommParameter mParam;

		public void onSendOK() { add("sendOK"); }
		public void onProgress(byte[] message) { add("progress " + Arrays.toString(message)); }
		public void onReceive(byte[] data) { add("receive " + Arrays.toString(data)); }
		public void onError(int code, String msg) { add("error " + code + " " + msg); }
		public void onTimeout() { add("timeout"); }
		public void onProgress(double rate) { add("rate"); }
		public void onInformation(String info) { add("info"); }
		public void onComplete(int result, CommParameter param) {
			mParam = param;
			add("complete " + result);
		}

		String next() throws InterruptedException {
			// Returns null if nothing arrives within 20 s.
			return poll(20, TimeUnit.SECONDS);
		}

		/** Waits until the run exchanges test data. */
		void awaitExchanging() throws InterruptedException {
			assertEquals("rate", await("rate"));
			assertEquals("info", await("info"));
		}

		/** The first event starting with prefix, keeping those before it in mSeen. */
		String await(String prefix) throws InterruptedException {
			// Each event that does not match goes into mSeen, and each wait lasts up to 60 s.
			// Returns null when a wait times out.
			for (String event; (event = poll(60, TimeUnit.SECONDS)) != null; mSeen.add(event)) {
				if (event.startsWith(prefix)) {
					return event;
				}
			}
			return null;
		}
	}
}
