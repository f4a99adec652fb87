/*
 * Input for a MAC calculation: the key index to use and the data the MAC covers.
 */
package com.landicorp.mpos.reader.model;

public class MPocCalculateMacDataIn {
	public byte keyIndex;
	public byte[] data;
}
