/*
 * Checks that CommParameter round-trips a set of audio jack values through a file in the app's
 * files directory. save writes the file, and a fresh CommParameter loads it back with an equal
 * toString and the same receive baud. load of a path that does not exist returns false.
 */
package com.landicorp.robert.comm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.landicorp.robert.comm.setting.AudioCommParam;

@RunWith(RobolectricTestRunner.class)
public class CommParameterTest {

	@Test
	public void saveThenLoadGivesTheSameValues() {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		AudioCommParam acp = new AudioCommParam();
		acp.XCP_setPlaySampleFrequency(48000);
		acp.XCP_setRecordSampleFrequency(22050);
		acp.XCP_setFrameLength((short)128);
		acp.XCP_setAudioSource(6);
		acp.XCP_setRecvBaud((short)1837);
		acp.XCP_setVoltage((short)500);
		CommParameter saved = new CommParameter(acp, CommParameter.CommParamType.TYPE_AUDIOJACK);
		String url = new File(dir, "audio.param").getPath();
		assertTrue(saved.save(url));

		CommParameter loaded = new CommParameter();
		assertTrue(loaded.load(url));
		// Comparing the toString results checks every value they print at once. The baud is also
		// read back directly through getAudioCommParam.
		assertEquals(saved.toString(), loaded.toString());
		assertEquals(1837, loaded.getAudioCommParam().XCP_getRecvBaud());

		assertFalse(new CommParameter().load(new File(dir, "missing.param").getPath()));
	}
}
