/*
 * Exercises the audio modem inside Robolectric. PlayThread.EncodeData turns bytes into a wave,
 * Decode reads the wave back, and CCommControllerEx opens the jack link with JackReaderStandIn
 * answering. The decoder tests share one CSetting, one Decode built from it, and a Random seeded
 * with 7 that both fills the messages and sizes the chunks fed, so every run sees the same data
 * and the same cuts. The controller tests, with ShadowJackAudioTrack, check a failed open, Close
 * during a retrying send, and replies spread over several frames.
 */
package com.landicorp.robert.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.JackReaderStandIn;
import standin.ReaderResponder;
import standin.ShadowJackAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AudioModemTest {

	private final CSetting mSetting = CSettingFactory.create(null);
	private final Decode mDecode = mSetting.getDecode();
	private final Random mRandom = new Random(7);

	private byte[] message() {
		byte[] data = new byte[300];
		mRandom.nextBytes(data);
		// Bytes 10 and 11 are forced to 0x00 and 0xFF, so every message holds both extreme byte
		// values whatever the seed produces.
		data[10] = 0;
		data[11] = (byte)0xFF;
		return data;
	}

	/** Feeds the wave in chunks of uneven size; returns the last complete result. */
	private byte[] feed(short[] wave) {
		byte[] result = null;
		for (int pos = 0; pos < wave.length; ) {
			// Chunks run from 1 to 2000 samples, clipped to what is left, so frames and bits are
			// split at varying points across DecodeDataStream calls.
			int len = Math.min(wave.length - pos, 1 + mRandom.nextInt(2000));
			short[] chunk = new short[len];
			System.arraycopy(wave, pos, chunk, 0, len);
			byte[] bytes = mDecode.DecodeDataStream(chunk);
			// Only a call that leaves the decoder in DECODE_COMPLETE stores its bytes, so null
			// means that no chunk completed a message.
			if (mDecode.GetCurrentDecodeState() == Decode.DecodeState.DECODE_COMPLETE) {
				result = bytes;
			}
			pos += len;
		}
		return result;
	}

	private short[] silence() {
		// The array is zeros for a hundredth of a second; for example, a record rate of 44100
		// gives 441 samples.
		return new short[mSetting.getRecordSampleRate() / 100];
	}

	@Test
	public void playedBytesDecodeBackOnceSilenceFollows() {
		byte[] data = message();
		short[] wave = new PlayThread(mSetting).EncodeData(data);
		mDecode.InitDecoder(mSetting);

		// The wave alone leaves the decoder in DECODE_DECODING. Only the silence that follows lets
		// it detect the end and hand back the bytes.
		assertNull(feed(wave));
		assertEquals(Decode.DecodeState.DECODE_DECODING, mDecode.GetCurrentDecodeState());
		assertArrayEquals(data, feed(silence()));
		assertEquals(Decode.DecodeState.DECODE_COMPLETE, mDecode.GetCurrentDecodeState());
	}

	@Test
	public void wrongParityIsRefusedAndNextFrameDecodes() {
		PlayThread play = new PlayThread(mSetting);
		short[] bad = play.EncodeData(message());
		// parity bit of byte 3, after the 0.1 s of mute that EncodeData puts first
		long bit = 3 * 11 + 9, rate = mSetting.getPlaySampleRate(), baud = mSetting.getPlayBaudRate();
		int mute = (int)(rate * 0.1f);
		// bit is 3*11+9 = 42, since each byte spans 11 bit periods. The loop negates the samples
		// from mute + 42*rate/baud up to mute + 43*rate/baud, inverting that one bit of the wave.
		// The products are taken in long before dividing.
		for (int i = mute + (int)(bit * rate / baud); i < mute + (int)((bit + 1) * rate / baud); i++) {
			bad[i] = (short)-bad[i];
		}
		mDecode.InitDecoder(mSetting);

		// After the bad frame and its silence, the decoder reports DECODE_ERROR and gives nothing
		// back. The next wave is fed to the same decoder without another InitDecoder, so the
		// decoder must recover on its own.
		assertNull(feed(bad));
		assertNull(feed(silence()));
		assertEquals(Decode.DecodeState.DECODE_ERROR, mDecode.GetCurrentDecodeState());

		byte[] data = message();
		feed(play.EncodeData(data));
		assertArrayEquals(data, feed(silence()));
	}

	@Test
	@Config(shadows = ShadowJackAudioTrack.class)
	public void playResumesAtTheVolumeSet() throws Exception {
		PlayThread play = new PlayThread(mSetting);
		play.start();
		try {
			play.ResumePlay();
			play.SetSoftMute();
			play.SuspendPlay();
			play.ResumePlay();
			// The volume is read back by reflection: PlayThread's private audioTrack field, and
			// mLeftVolume declared in AudioTrack's superclass. The soft mute set before
			// SuspendPlay must still hold after the second ResumePlay.
			Field track = PlayThread.class.getDeclaredField("audioTrack");
			Field volume = AudioTrack.class.getSuperclass().getDeclaredField("mLeftVolume");
			track.setAccessible(true);
			volume.setAccessible(true);
			assertEquals(AudioTrack.getMinVolume(), volume.getFloat(track.get(play)), 0f);
		} finally {
			// Stop runs in finally so that the play thread does not outlive a failed assertion.
			play.Stop();
		}
	}

	@Test
	public void recordThatCannotStartFailsOpen() {
		AudioCommParam param = new AudioCommParam();
		// With a record rate that AudioRecord cannot start with, Open must return
		// ERROR_CTRL_AUDIORECORD_INIT and leave the controller unopened.
		param.XCP_setRecordSampleFrequency(2822400);
		CCommController controller = new CCommControllerEx();

		assertEquals(CCommController.ERROR_CTRL_AUDIORECORD_INIT,
				controller.Open(param, RuntimeEnvironment.getApplication(), new Listener()));
		assertFalse(controller.isOpened());
	}

	@Test
	@Config(shadows = ShadowJackAudioTrack.class)
	public void closeEndsASendThatIsRetrying() throws Exception {
		CCommController controller = openOnTheJack(new Listener());
		try {
			ReaderResponder.get().setSilent(true);
			assertEquals(0, controller.SendData(new byte[10]));
			long start;
			// held as Close holds it, while the send thread checks the device and, past its first wait, retries
			synchronized (controller) {
				// The 3 s sleep under the controller's monitor gives the send thread time to reach
				// its retry. Close is then called while the lock is still held.
				Thread.sleep(3000);
				start = System.currentTimeMillis();
				controller.Close();
			}
			// Close must return within 5 s even though the silent reader never answers the send.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			// Close runs again in finally in case an assertion failed first. ReaderResponder is
			// reset so that the silent flag does not carry into later tests.
			controller.Close();
			ReaderResponder.get().reset();
		}
	}

	@Test
	@Config(shadows = ShadowJackAudioTrack.class)
	public void repliesOfSeveralFramesReachTheListenerWhole() throws Exception {
		final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
		CCommController controller = openOnTheJack(new Listener() {
			public void onParameter(byte[] data) { replies.add(data); }
			public void onCancel(byte[] data) { replies.add(data); }
		});
		try {
			byte[] reply = message();	// two frames of 256
			JackReaderStandIn.get().setControlReply(reply);
			assertEquals(0, controller.SendParameter());
			// Each of SendParameter and SendCancel must deliver the whole 300-byte reply in one
			// listener call. poll waits up to 10 s and gives null when no call came.
			assertArrayEquals(reply, replies.poll(10, TimeUnit.SECONDS));
			assertEquals(0, controller.SendCancel());
			assertArrayEquals(reply, replies.poll(10, TimeUnit.SECONDS));
		} finally {
			controller.Close();
		}
	}

	private CCommController openOnTheJack(Listener listener) {
		Context context = RuntimeEnvironment.getApplication();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		JackReaderStandIn.get().reset();
		CCommController controller = new CCommControllerEx();
		assertEquals(0, controller.Open(null, context, listener));
		return controller;
	}

	/**
	 * Ignores every event; tests override only the callbacks they check.
	 */
	private static class Listener implements CCommController.ICommControllerListener {
		public void onSend(byte bPackType) { }
		public void onParameter(byte[] data) { }
		public void onData(byte[] data) { }
		public void onCancel(byte[] data) { }
		public void onShutdown(byte[] data) { }
		public void onMessage(byte[] data) { }
		public void onError(int errorCode, String msg) { }
		public void onDevicePlugged() { }
		public void onDeviceUnplugged() { }
	}
}
