/*
 * Input for loading a key: the key index and the key bytes.
 */
package com.landicorp.mpos.reader.model;

public class LoadKeyParameter {
	public byte keyIndex;
	public byte[] keyData;
}
