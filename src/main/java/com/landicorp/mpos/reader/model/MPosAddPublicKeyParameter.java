/*
 * Input for adding a public key: RID, index, modulus and exponent.
 */
package com.landicorp.mpos.reader.model;

public class MPosAddPublicKeyParameter {
	public byte[] rid;
	public byte index;
	public byte[] modulus;
	public byte[] exponent;
}
