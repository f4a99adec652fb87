/*
 * Names the key index for a track data request.
 */
package com.landicorp.mpos.reader.model;

public class MPosTrackParameter {
	public byte keyIndex;
}
