package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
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

	@After
	public void tearDown() {
		FrameUtil.init(0, (short) 0, (short) 0, (byte) 0);
	}

	@Test
	public void packAndUnpack() throws Exception {
		List<Byte> msg = list(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 0xF0 });

		FrameUtil.init(4, (short) 0, (short) 0, (byte) 0);
		List<CommFrame> frames = FrameUtil.PackFrame(new CommData((byte) 68, msg));
		assertEquals(1, frames.size());
		CommData out = new CommData();
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(list(frames.get(0).toBytes()), out));
		assertEquals(68, out.getType());
		assertEquals(msg, out.getData());

		// protocol 1: 4-byte frames, two ending in ETB, joined again on the last
		FrameUtil.init(4, (short) 0, (short) 0, (byte) 1);
		FrameUtil.resetRecvDataFlag();
		frames = FrameUtil.PackFrame(new CommData((byte) 68, msg));
		assertEquals(3, frames.size());
		out = new CommData();
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(list(frames.get(0).toBytes()), out));
		assertEquals(FrameUtil.FRAME_NOT_OVER, FrameUtil.UnPackFrame(list(frames.get(1).toBytes()), out));
		assertEquals(FrameUtil.SUCCESS, FrameUtil.UnPackFrame(list(frames.get(2).toBytes()), out));
		assertEquals(msg, out.getData());

		byte[] wire = FrameUtil.PackBluetoothFrame(new CommData((byte) 68, msg)).toBytes();
		wire[wire.length - 2] ^= 0x01;
		try {
			FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(wire), 1000);
			fail();
		} catch (FrameParseException e) {
			assertEquals(FrameUtil.FRAME_LRC_ERROR, e.getErrorType());
		}
	}
}
