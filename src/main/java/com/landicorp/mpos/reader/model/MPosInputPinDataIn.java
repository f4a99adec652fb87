/*
 * Input for PIN entry: key index, PAN, amount and timeout.
 */
package com.landicorp.mpos.reader.model;

public class MPosInputPinDataIn {
	public byte keyIndex;
	public String pan;
	public String amount;
	public int timeout;
}
