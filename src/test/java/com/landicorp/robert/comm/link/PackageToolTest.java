/*
 * Checks PackageTool's framing in both directions. A 600-byte message packed for frames of 256
 * yields three frames, and a receiver joins them back. A frame with one corrupted byte is refused
 * with FRAME_LRC_ERROR, and resending it good completes the message, so the frames before it were
 * kept. An 8-byte frame whose length field reads 0x8000 gets FRAME_LENGTH_ERROR.
 */
package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackageToolTest {

	@Test
	public void framesOfAMessageJoinBackAndBadFramesAreRefused() {
		byte[] message = new byte[600];
		new Random(7).nextBytes(message);
		PackageTool sender = new PackageTool(256);
		sender.SetPackNum((short)1);	// a fresh receiver counts frame 0 as already seen
		assertEquals(3, sender.PackData(CommPackage.COMMPACKTYPE_DATA, message));

		PackageTool receiver = new PackageTool();
		assertEquals(CommPackage.FRAME_NOT_OVER, receiver.AddPack(sender.GetPackByIndex(0).getPackData()));
		assertEquals(CommPackage.FRAME_NOT_OVER, receiver.AddPack(sender.GetPackByIndex(1).getPackData()));

		byte[] last = sender.GetPackByIndex(2).getPackData().clone();
		// The XOR with 0x5A changes the byte before the last one and leaves the length intact, so
		// only the check fails. UnPackData then still has no whole message and returns null.
		last[last.length - 2] ^= 0x5A;
		assertEquals(CommPackage.FRAME_LRC_ERROR, receiver.AddPack(last));
		assertEquals(null, receiver.UnPackData());

		assertEquals(CommPackage.FRAME_SUCCESS, receiver.AddPack(sender.GetPackByIndex(2).getPackData()));
		assertArrayEquals(message, receiver.UnPackData());

		// noise whose length reads 0x8000: longer than what was heard
		byte[] noise = { CommPackage.STX, CommPackage.DATA, 0, 4, (byte)0x80, 0, 0, CommPackage.ETX };
		assertEquals(CommPackage.FRAME_LENGTH_ERROR, receiver.AddPack(noise));
	}
}
