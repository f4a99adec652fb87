/*
 * Fixed codes share the int range with status words, so getDescription names the four known codes
 * and shows anything else in hex.
 */
package com.landicorp.mpos.reader.model;

/** Error codes given to BasicReaderDelegate.onError; any other code is the reader's status word. */
public class MPosResultCode {
	public static final int TIMEOUT				= 3;
	public static final int INVALID_RESPONSE	= 19;
	public static final int EMV_START_FAILED	= 20;
	public static final int COMM_ERROR			= 4095;

	public static String getDescription(int code) {
		switch (code) {
			case TIMEOUT:
				return "Timeout waiting for the device";
			case INVALID_RESPONSE:
				return "Invalid response from the device";
			case EMV_START_FAILED:
				return "EMV process failed to start";
			case COMM_ERROR:
				return "Communication channel error";
			default:
				// %04X pads to at least four digits: 0x9000 gives "Device status 9000". A negative
				// int prints as eight digits in two's complement.
				return "Device status " + String.format("%04X", code);
		}
	}
}
