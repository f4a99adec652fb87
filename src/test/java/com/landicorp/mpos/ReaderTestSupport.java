/*
 * Gives reader tests a BasicReader opened over a chosen channel, with a proxy delegate that turns
 * every callback into a string queued in mCalls. A test calls open first and then job or next. job
 * queues a reply on ReaderResponder, runs a command, and compares the next recorded callback and
 * the last request seen, both in hex. close runs after each test: it closes the reader and resets
 * the ReaderResponder singleton. The static helpers build the expected hex and callback strings.
 */
package com.landicorp.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderDelegate;
import com.landicorp.mpos.reader.model.MPosResultCode;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.ReaderResponder;

/**
 * Drives BasicReader over a channel to the reader stand-in and records each delegate callback
 * as "name:arg,arg" (bytes as hex, result objects as {property=value} of what is set).
 */
public abstract class ReaderTestSupport {
	public interface Command {
		void run() throws Exception;
	}

	private final LinkedBlockingQueue<String> mCalls = new LinkedBlockingQueue<String>();
	/**
	 * Every delegate method, whatever its name, records its name, a colon and its arguments
	 * formatted by fmt and joined with commas, then returns null. A callback with no arguments
	 * records just "name:".
	 */
	protected final BasicReaderDelegate mDelegate = (BasicReaderDelegate) Proxy.newProxyInstance(
			BasicReaderDelegate.class.getClassLoader(), new Class<?>[] { BasicReaderDelegate.class },
			(proxy, method, args) -> {
				StringBuilder sb = new StringBuilder(method.getName()).append(':');
				for (int i = 0; args != null && i < args.length; i++) {
					sb.append(i > 0 ? "," : "").append(fmt(args[i]));
				}
				mCalls.add(sb.toString());
				return null;
			});
	protected BasicReader mReader;

	protected void open(DeviceCommunicationChannel channel, String identifier) {
		// ReaderResponder is one shared instance, so it is reset before the reader opens and not
		// only after the previous test.
		ReaderResponder.get().reset();
		mReader = BasicReader.getInstance();
		assertEquals(0, mReader.openDevice(channel, RuntimeEnvironment.getApplication(), identifier, mDelegate));
	}

	@After
	public void close() {
		if (mReader != null) {
			mReader.closeDevice();
		}
		ReaderResponder.get().reset();
	}

	/** Queues the reader's reply (hex, data then SW), runs the command, checks request and callback. */
	protected void job(Command command, String request, String reply, String callback) throws Exception {
		// The reply is queued before the command runs so that it is already in place when the
		// request arrives. The callback is awaited before the request is checked, because the
		// callback comes only after the exchange, and by then lastRequest holds this job's
		// request.
		ReaderResponder.get().queueReply(hex(reply));
		command.run();
		assertEquals(callback, next());
		assertEquals(request, hex(ReaderResponder.get().lastRequest()));
	}

	protected String next() throws InterruptedException {
		String call = null;
		// The loop runs up to 200 rounds of idling the main looper and then waiting 50 ms, about
		// 10 s in all. Idling runs whatever the reader posted to the main looper, which
		// Robolectric runs only when asked; when no call arrives, the assertion fails.
		for (int i = 0; call == null && i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			call = mCalls.poll(50, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no delegate callback", call);
		return call;
	}

	protected static String err(int code) {
		return "onError:" + code + "," + MPosResultCode.getDescription(code);
	}

	protected static String tlv(String tag, String hexValue) {
		// The length is the value's byte count as two hex digits: tlv("9F02", "000000000100") has
		// 12 hex chars, which is 6 bytes, giving "9F0206000000000100".
		return tag + String.format("%02X", hexValue.length() / 2) + hexValue;
	}

	protected static String ascii(String text) {
		// Uses String.getBytes(), so the bytes follow the platform's default charset.
		return hex(text.getBytes());
	}

	protected static byte[] hex(String hex) {
		return StringUtil.hexStringToBytes(hex);
	}

	protected static String hex(byte[] data) {
		return StringUtil.bytesToHexString(data, data.length);
	}

	/**
	 * Nulls, Strings, numbers, booleans and enums print with String.valueOf, and byte arrays print
	 * as hex. Any other object becomes a TreeMap, shown as {name=value, ...} sorted by name. The
	 * map is built from the object's public non-static fields and its own zero-argument get
	 * methods whose values are not null, each formatted recursively. A getter getResult gives the
	 * key result. When a field and a getter share a key, the getter wins because it is put last.
	 * getDeclaredMethods skips inherited getters, while getFields includes inherited public
	 * fields.
	 */
	private static String fmt(Object o) throws Exception {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Enum) {
			return String.valueOf(o);
		}
		if (o instanceof byte[]) {
			return hex((byte[]) o);
		}
		TreeMap<String, String> set = new TreeMap<String, String>();
		for (Field f : o.getClass().getFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && f.get(o) != null) {
				set.put(f.getName(), fmt(f.get(o)));
			}
		}
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.invoke(o) != null) {
				set.put(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4), fmt(m.invoke(o)));
			}
		}
		return set.toString();
	}
}
