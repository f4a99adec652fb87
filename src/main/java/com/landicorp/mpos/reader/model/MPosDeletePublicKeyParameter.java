/*
 * Identifies the public key to delete by its RID plus index.
 */
package com.landicorp.mpos.reader.model;

public class MPosDeletePublicKeyParameter {
	public byte[] rid;
	public byte index;
}
