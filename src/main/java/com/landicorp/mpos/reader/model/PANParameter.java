/*
 * Names the key index for a PAN request.
 */
package com.landicorp.mpos.reader.model;

public class PANParameter {
	public byte keyIndex;
}
