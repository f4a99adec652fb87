/*
 * Stand-in for the phone's headphone output: what the phone plays through AudioTrack reaches the
 * card reader plugged into the jack (JackReaderStandIn). Use with
 * @Config(shadows = ShadowJackAudioTrack.class). write(short[], ...) returns after the samples
 * would have played (at JackReaderStandIn.SPEED times real time).
 */
package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowJackAudioTrack extends ShadowAudioTrack {
	@RealObject
	private AudioTrack mTrack;
	private long mClock = 0;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
		// The format and isBlocking arguments are ignored. Every write waits as a blocking write
		// would and reports all samples written.
		mClock = JackReaderStandIn.pace(mClock, size, mTrack.getSampleRate());
		JackReaderStandIn.get().hear(data, offset, size, mTrack.getSampleRate());
		return size;
	}
}
