/*
 * Stand-in for the card reader's firmware, shared by the audio-jack and Bluetooth stand-ins.
 * It keeps each request it gets and answers it with the reply a test queued (data then SW1 SW2,
 * with any MESSAGE payloads to send first), 90 00 when none is queued, or nothing when silent.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ReaderResponder {
	public static class Reply {
		public final List<byte[]> messages;
		public final byte[] data;

		Reply(List<byte[]> messages, byte[] data) {
			this.messages = messages;
			this.data = data;
		}
	}

	private static final ReaderResponder sInstance = new ReaderResponder();

	private final List<byte[]> mRequests = new ArrayList<byte[]>();
	private final LinkedList<Reply> mReplies = new LinkedList<Reply>();
	private boolean mSilent = false;

	public static ReaderResponder get() {
		return sInstance;
	}

	public synchronized void reset() {
		mRequests.clear();
		mReplies.clear();
		mSilent = false;
	}

	/** Queues the answer to the next request: data then SW1 SW2, after the given MESSAGE payloads. */
	public synchronized void queueReply(byte[] dataAndSw, byte[]... messages) {
		mReplies.add(new Reply(Arrays.asList(messages), dataAndSw));
	}

	public synchronized void setSilent(boolean silent) {
		mSilent = silent;
	}

	public synchronized List<byte[]> getRequests() {
		return new ArrayList<byte[]>(mRequests);
	}

	public synchronized byte[] lastRequest() {
		return mRequests.isEmpty() ? null : mRequests.get(mRequests.size() - 1);
	}

	/** Keeps the request; returns the reply to send, or null when the reader stays silent. */
	public synchronized Reply answer(byte[] request) {
		mRequests.add(request.clone());
		if (mSilent) {
			return null;
		}
		Reply reply = mReplies.poll();
		return reply != null ? reply : new Reply(new ArrayList<byte[]>(), new byte[] { (byte) 0x90, 0x00 });
	}
}
