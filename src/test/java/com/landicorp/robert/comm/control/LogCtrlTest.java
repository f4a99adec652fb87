/*
 * Checks that CCommControllerEx and its threads write their text and PCM logs under
 * LogFile.LOG_FOLDER on external storage only after a level is set through
 * CommunicationManagerBase.getLogCtrl. ShadowAudioRecord gets a source that takes 20 ms per read
 * and counts reads, so the test knows recording has run. openRecordThenUnplug opens a controller,
 * waits for five more reads, sends an unplug broadcast, and closes once the listener sees
 * onDeviceUnplugged. tearDown sets the level back to LOG_NONE and clears the source, because both
 * are static and outlive the test.
 */
package com.landicorp.robert.comm.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.util.LogFile;

@RunWith(RobolectricTestRunner.class)
public class LogCtrlTest {
	private final File mDir = new File(Environment.getExternalStorageDirectory(), LogFile.LOG_FOLDER);
	private final AtomicInteger mReads = new AtomicInteger();

	@After
	public void tearDown() {
		CommunicationManagerBase.getLogCtrl().setDebugLevel(ICommDebug.LOG_NONE);
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void onlyALevelSetThroughLogCtrlWritesTheCommLogs() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				mReads.incrementAndGet();
				return size;
			}
		});
		openRecordThenUnplug();
		// At the default level nothing is written, not even the folder.
		assertFalse(mDir.exists());

		CommunicationManagerBase.getLogCtrl().setDebugLevel(ICommDebug.LOG_TEXT | ICommDebug.LOG_AUDIO);
		openRecordThenUnplug();
		assertTrue(new File(mDir, "I-CCommControllerEx.txt").length() > 0);
		assertTrue(new File(mDir, "I-CCommController.txt").length() > 0);
		assertTrue(new File(mDir, "DecodeThread_RecordFile.pcm").length() > 0);
	}

	// Records a few chunks, then the unplug broadcast makes the controller and its listen thread log.
	private void openRecordThenUnplug() throws Exception {
		final CountDownLatch unplugged = new CountDownLatch(1);
		Application app = RuntimeEnvironment.getApplication();
		CCommControllerEx ctrl = new CCommControllerEx();
		assertEquals(0, ctrl.Open(null, app, (CCommController.ICommControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {CCommController.ICommControllerListener.class},
				(proxy, method, args) -> {
					if (method.getName().equals("onDeviceUnplugged")) {
						unplugged.countDown();
					}
					return null;
				})));
		int reads = mReads.get();
		// Waits up to 500 times 10 ms, about 5 s, for five reads beyond the count at the start.
		// mReads keeps counting across both calls, hence the baseline.
		for (int i = 0; i < 500 && mReads.get() < reads + 5; i++) {
			Thread.sleep(10);
		}
		// A state of 0 means unplugged. The proxy listener ignores every other callback.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", 0).putExtra("name", "h").putExtra("microphone", 1));
		assertTrue(unplugged.await(5, TimeUnit.SECONDS));
		ctrl.Close();
	}
}
