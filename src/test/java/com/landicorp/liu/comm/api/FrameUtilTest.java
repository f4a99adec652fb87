/*
 * Checks FrameUtil packing and unpacking of CommData. Frames must round-trip under protocol 0 and
 * protocol 1, a corrupted Bluetooth frame must be rejected with FRAME_LRC_ERROR, and
 * UnPackBluetoothFrame must read correctly whether a stream delivers two frames in one read or one
 * frame in pieces. FrameUtil keeps the init settings and receive state between calls. For that
 * reason tearDown resets init to zeros, and the protocol 1 case calls resetRecvDataFlag before it
 * starts unpacking.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameUtilTest {
	private static List<Byte> list(byte[] bytes) {
		List<Byte> list = new ArrayList<Byte>();
		for (byte b : bytes) {
			list.add(b);
		}
		return list;
	}

	private static byte[] packBluetooth(byte... data) {
		// Every frame built here uses type 68, which the round-trip checks against.
		return FrameUtil.PackBluetoothFrame(new CommData((byte) 68, list(data))).toBytes();
	}

	/** Hands bytes out as a socket does: a read takes what has come, up to the next cut. */
	private static InputStream arriving(final byte[] bytes, final int... cuts) {
		return new InputStream() {
			private int mPos = 0;

			@Override
			public int available() {
				int end = bytes.length;
				for (int cut : cuts) {
					if (cut > mPos) {
						end = cut;
						break;
					}
				}
				return end - mPos;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				int n = Math.min(len, available());
				System.arraycopy(bytes, mPos, b, off, n);
				mPos += n;
				return n;
			}

			@Override
			public int read() {
				// Single-byte reads throw, so the test fails if FrameUtil reads one byte at a
				// time.
				throw new UnsupportedOperationException();
			}
		};
	}

	@After
	public void tearDown() {
		// Resets the static settings so a later test doesn't inherit frame length 4 or protocol 1.
		FrameUtil.init(0, (short) 0, (short) 0, (byte) 0);
	}

	@Test
	public void packAndUnpack() throws Exception {
		List<Byte> msg = list(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0xF0 });

		// Under protocol 0 the length 4 does not split the 10-byte message: it packs into one
		// frame.
		FrameUtil.init(4, (short) 0, (short) 0, (byte) 0);
		List<CommFrame> frames = FrameUtil.PackFrame(new CommData((byte) 68, msg));
		assertEquals(1, frames.size());
		CommData out = new CommData();
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(list(frames.get(0).toBytes()), out));
		assertEquals(68, out.getType());
		assertEquals(msg, out.getData());

		// protocol 1: 4-byte frames, two ending in ETB, joined again on the last
		FrameUtil.init(4, (short) 0, (short) 0, (byte) 1);
		// Clears receive state left by an earlier UnPackFrame call, so the first frame begins a
		// new message.
		FrameUtil.resetRecvDataFlag();
		frames = FrameUtil.PackFrame(new CommData((byte) 68, msg));
		assertEquals(3, frames.size());
		out = new CommData();
		// The same out object must be passed each time: it collects data from frames returning
		// FRAME_NOT_OVER until the last one returns SUCCESS with all 10 bytes.
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(list(frames.get(0).toBytes()), out));
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(list(frames.get(1).toBytes()), out));
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(list(frames.get(2).toBytes()), out));
		assertEquals(msg, out.getData());

		byte[] wire = FrameUtil.PackBluetoothFrame(new CommData((byte) 68, msg)).toBytes();
		// Flipping the low bit of the second-to-last byte must be detected by the LRC check.
		wire[wire.length - 2] ^= 0x01;
		try {
			// A parse failure arrives as FrameParseException, so reaching fail() means the damaged
			// frame was accepted.
			FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(wire), 1000);
			fail();
		} catch (FrameParseException e) {
			assertEquals(FrameUtil.FRAME_LRC_ERROR, e.getErrorType());
		}
	}

	@Test
	public void unpackBluetoothFramesAsTheyArrive() throws Exception {
		byte[] first = packBluetooth((byte) 1, (byte) 2, (byte) 3);
		byte[] second = packBluetooth((byte) 4, (byte) 5);

		// one read brings both frames
		InputStream in = arriving(ByteBuffer.allocate(first.length + second.length).put(first).put(second).array());
		assertEquals(list(new byte[] { 1, 2, 3 }), FrameUtil.UnPackBluetoothFrame(in, 500).getData());
		// The second frame must be found in bytes left over from the first read, so unpacking may
		// not discard data past the end of a frame.
		assertEquals(list(new byte[] { 4, 5 }), FrameUtil.UnPackBluetoothFrame(in, 500).getData());

		// the first read brings seven bytes
		in = arriving(first, 7);
		assertEquals(list(new byte[] { 1, 2, 3 }), FrameUtil.UnPackBluetoothFrame(in, 500).getData());
	}
}
