/*
 * Stand-in for the card reader on the audio jack. It hears what the phone plays (through
 * ShadowJackAudioTrack) with the audio-modem design at the play baud, and speaks into the phone's
 * AudioRecord, at the record baud and frame length the PARAMETER frame gave it, silence while it
 * has nothing to say. Frames: PARAMETER, CANCEL and SHUTDOWN are answered in kind, with the
 * control reply as data if one is set; each DATA frame ending in ETB with ACK (frame number + 1);
 * a whole DATA message goes to ReaderResponder, whose reply goes back as MESSAGE frames then DATA
 * frames.
 * API: get(); reset() (before each test: clears its state and becomes the AudioRecord source);
 * setControlReply(data).
 */
package standin;

import com.landicorp.robert.comm.decode.SquareDecode;
import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.SquareEncode;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.PackageTool;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

public class JackReaderStandIn implements ShadowAudioRecord.AudioRecordSource {
	/** Sound runs this many times faster than real time, both ways. */
	public static final int SPEED = 8;
	private static final int PLAY_BAUD = 3750;

	private static final JackReaderStandIn sInstance = new JackReaderStandIn();

	private volatile int mRecordRate = 44100;
	private int mRecordBaud = 3675;
	private int mFrameLength = 256;
	private short mNumber = 1;
	private long mRecordClock = 0;
	private final LinkedList<short[]> mSpeech = new LinkedList<short[]>();
	private int mSpeechPos = 0;
	private byte[] mControlReply = null;
	private PackageTool mUnpack = new PackageTool();
	// hearing: the level being held, for how many samples, and the bits so far
	private int mLevel = 0;
	private int mRun = 0;
	private int[] mBits = new int[1024];
	private int mBitCount = 0;

	public static JackReaderStandIn get() {
		return sInstance;
	}

	public synchronized void reset() {
		mSpeech.clear();
		mSpeechPos = 0;
		mControlReply = null;
		mUnpack = new PackageTool();
		mLevel = 0;
		mRun = 0;
		mBitCount = 0;
		ShadowAudioRecord.setSourceProvider(record -> {
			mRecordRate = record.getSampleRate();
			return this;
		});
	}

	/** The data of the answers to PARAMETER, CANCEL and SHUTDOWN; null (the default) for none. */
	public synchronized void setControlReply(byte[] data) {
		mControlReply = data;
	}

	/** Waits until samples at rate have passed after clock (System.nanoTime); returns the new clock. */
	static long pace(long clock, int samples, int rate) {
		long end = Math.max(clock, System.nanoTime()) + samples * 1000000000L / rate / SPEED;
		for (long left; (left = end - System.nanoTime()) > 0;) {
			LockSupport.parkNanos(left);
		}
		return end;
	}

	@Override
	public int readInShortArray(short[] buf, int offset, int size, boolean isBlocking) {
		// The isBlocking flag is ignored: every read waits out the time its samples would take and
		// then fills all size samples, with zeros when nothing is queued. A real non-blocking
		// AudioRecord read instead returns at once with only what is available.
		mRecordClock = pace(mRecordClock, size, mRecordRate);
		synchronized (this) {
			for (int i = offset; i < offset + size; i++) {
				short[] head = mSpeech.peek();
				buf[i] = head == null ? 0 : head[mSpeechPos++];
				if (head != null && mSpeechPos == head.length) {
					mSpeech.poll();
					mSpeechPos = 0;
				}
			}
		}
		return size;
	}

	/** Square wave to bits; a frame ends when the line is silent for more than two bit times. */
	synchronized void hear(short[] data, int offset, int size, int sampleRate) {
		double samplesPerBit = (double) sampleRate / PLAY_BAUD;
		for (int i = offset; i < offset + size; i++) {
			int level = Integer.signum(data[i]);
			if (level == mLevel) {
				if (++mRun > 2 * samplesPerBit && level == 0 && mBitCount > 0) {
					List<Byte> frame = new ArrayList<Byte>();
					if (SquareDecode.Bit2Frame(mBits, mBitCount, frame) == SquareDecode.SUCCESS) {
						byte[] bytes = new byte[frame.size()];
						for (int j = 0; j < bytes.length; j++) {
							bytes[j] = frame.get(j);
						}
						onFrame(new CommPackage(bytes));
					}
					mBitCount = 0;
				}
				continue;
			}
			if (mLevel != 0) {
				for (long n = Math.round(mRun / samplesPerBit); n > 0; n--) {
					if (mBitCount == mBits.length) {
						mBits = Arrays.copyOf(mBits, mBitCount * 2);
					}
					mBits[mBitCount++] = mLevel > 0 ? 1 : 0;
				}
			}
			mLevel = level;
			mRun = 1;
		}
	}

	private void onFrame(CommPackage pack) {
		if (pack.GetLastError() != CommPackage.FRAME_SUCCESS && pack.GetLastError() != CommPackage.FRAME_NOT_OVER) {
			return;
		}
		byte type = pack.getFrameType();
		if (type == CommPackage.DATA && pack.getETX() == CommPackage.ETB) {
			say(CommPackage.ACK, (short) (pack.getFrameNumber() + 1), null);
		}
		if (mUnpack.AddPack(pack) != 0) {
			return;
		}
		byte[] data = mUnpack.UnPackData();
		switch (type) {
		case CommPackage.PARAMATER:
			mRecordBaud = (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
			mFrameLength = (data[8] & 0xFF) << 8 | (data[9] & 0xFF);
			reply(type, mControlReply);
			break;
		case CommPackage.CANCEL:
		case CommPackage.SHUTDOWN:
			reply(type, mControlReply);
			break;
		case CommPackage.DATA:
			ReaderResponder.Reply answer = ReaderResponder.get().answer(data);
			if (answer != null) {
				for (byte[] message : answer.messages) {
					reply(CommPackage.MESSAGE, message);
				}
				reply(CommPackage.DATA, answer.data);
			}
			break;
		default:
			break;
		}
	}

	private void reply(byte type, byte[] data) {
		mNumber = (short) (say(type, mNumber, data) + 1);
	}

	/** Queues the frames of one message as sound, each after a short silence; returns the next frame number. */
	private short say(byte type, short number, byte[] data) {
		PackageTool pack = new PackageTool(mFrameLength);
		pack.SetPackNum(number);
		Encode encode = new SquareEncode(mRecordRate, mRecordBaud);
		int gap = mRecordRate / 100;
		int frames = pack.PackData(type, data);
		for (int i = 0; i < frames; i++) {
			byte[] frame = pack.GetPackByIndex(i).getPackData();
			short[] wave = new short[gap + encode.LengthOfEncodeData(frame)];
			encode.EncodeData(wave, encode.EncodeMuteStream(wave, 0, gap), frame, frame.length);
			mSpeech.add(wave);
		}
		return pack.GetPackNum();
	}
}
