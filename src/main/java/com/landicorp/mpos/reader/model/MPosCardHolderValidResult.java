/*
 * A single public result byte, with no range check on what it holds.
 */
package com.landicorp.mpos.reader.model;

/** The outcome of the cardholder verification the device asked for in EMV process. */
public class MPosCardHolderValidResult {
	public byte result;
}
