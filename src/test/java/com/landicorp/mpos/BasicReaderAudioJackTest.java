/*
 * Runs a few BasicReader jobs over the audio jack channel, with ShadowJackAudioTrack replacing
 * AudioTrack. setUp reports a wired headset, resets the JackReaderStandIn singleton and opens the
 * channel with a null identifier. The requests, replies and events match those in the Bluetooth
 * test, which shows the command bytes don't depend on the channel.
 */
package com.landicorp.mpos;

import android.content.Context;
import android.media.AudioManager;

import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.JackReaderStandIn;
import standin.ShadowJackAudioTrack;

/** Reader jobs through BasicReader over the audio jack, against the reader stand-in on the jack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJackAudioTrack.class)
public class BasicReaderAudioJackTest extends ReaderTestSupport {
	@Before
	public void setUp() {
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		JackReaderStandIn.get().reset();
		open(DeviceCommunicationChannel.AUDIOJACK, null);
	}

	@Test
	public void device() throws Exception {
		BasicReader r = mReader;
		job(r::resetDevice, "05010100", "9000", "onResetDevice:");
		job(r::getDateTime, "05010400", ascii("20261216") + "9000", "onGetDateTime:20261216");
		// The event lists fields by name, not in the reply's tag order FF21, FF28, FF6A.
		job(r::getDeviceInfo, "05010600", tlv("FF21", ascii("SN1")) + tlv("FF28", ascii("B2")) + tlv("FF6A", "0A0B") + "9000",
				"onGetDeviceInfo:{bootSoftVer=B2, deviceSN=SN1, publicKeyVersion=0A0B}");
		// An FF54 value of 05 maps to FULL_BATTERY, the same as over Bluetooth.
		job(r::getDeviceElectricity, "05070300", tlv("FF54", "05") + "9000", "onGetDeviceElectricity:FULL_BATTERY");
	}
}
