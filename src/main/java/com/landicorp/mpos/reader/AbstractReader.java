/*
 * Base class for readers. openDevice picks the channel manager and registers one shared callback,
 * and request sends a packet's bytes through exchangeData. Each channel callback is forwarded to
 * an abstract processResultOn... method that a subclass implements. openDevice must come first,
 * since it is the only place mChannel is set.
 */
package com.landicorp.mpos.reader;

import android.content.Context;

import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.robert.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.robert.comm.control.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a reader to a communication channel and a delegate: requests go out through the channel,
 * and the channel's callbacks come back to the processResultOn... methods.
 */
public abstract class AbstractReader {
	private static final String LOG_FILENAME = "I-AbstractReader.txt";
	/**
	 * The timeout in milliseconds that request(packet) uses when none is given.
	 */
	private static final int DEFAULT_TIMEOUT = 30000;

	protected int mCommandId;
	protected BasicReaderDelegate mReaderDelegate;
	private CommunicationManagerBase mChannel;

	/**
	 * One instance serves the reader's whole life and is passed both at open and with every
	 * exchange; its methods run on whatever thread the channel reports from.
	 */
	private final CommunicationCallBack mCallBack = new CommunicationCallBack() {
		@Override
		public void onSendOK() {
			processResultOnSendOK();
		}

		@Override
		public void onProgress(byte[] data) {
			processResultOnProgress(data);
		}

		@Override
		public void onReceive(byte[] data) {
			processResultOnReceive(data);
		}

		@Override
		public void onError(int code, String message) {
			processResultOnError(code, message);
		}

		@Override
		public void onTimeout() {
			processResultOnTimeout();
		}
	};

	/**
	 * Opens the channel to the device (identifier is its MAC, or null on the audio jack) and
	 * keeps the delegate that hears of every later command. Returns the channel's code, 0 on
	 * success.
	 */
	public int openDevice(DeviceCommunicationChannel channel, Context context, String identifier, BasicReaderDelegate delegate) {
		mReaderDelegate = delegate;
		mChannel = CommunicationManagerBase.getInstance(channel, context);
		return mChannel.openDevice(identifier, mCallBack, CommunicationMode.MODE_MASTERSLAVE);
	}

	public void closeDevice() {
		mChannel.closeDevice();
	}

	protected void request(AbstractPacket packet) {
		request(packet, DEFAULT_TIMEOUT);
	}

	protected void request(AbstractPacket packet, int timeout) {
		exchangeData(packet.getBytes(), timeout);
	}

	/** Sends data and waits up to timeout ms for the reply; a send the channel refuses is an error. */
	protected void exchangeData(byte[] data, int timeout) {
		// The channel API takes boxed bytes, so each byte is copied into the list in order.
		List<Byte> list = new ArrayList<Byte>(data.length);
		for (byte b : data) {
			list.add(b);
		}
		int ret = mChannel.exchangeData(list, timeout, mCallBack);
		// A refusal, such as BluetoothManager's -5 while an exchange is running, is reported at
		// once on the caller's thread with the channel's code.
		if (ret != 0) {
			Logger.shareInstance().writeLog(LOG_FILENAME, "exchangeData refused: " + ret);
			processResultOnError(ret, "exchangeData refused");
		}
	}

	protected abstract BasicPacker createInstructionPacker();

	protected abstract void processResultOnReceive(byte[] data);

	protected abstract void processResultOnError(int code, String message);

	protected abstract void processResultOnProgress(byte[] progress);

	protected abstract void processResultOnSendOK();

	protected abstract void processResultOnTimeout();
}
