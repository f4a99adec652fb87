/*
 * One application offered for selection: its AID bytes and label.
 */
package com.landicorp.mpos.reader.model;

public class MPosCandidateAID {
	public byte[] aid;
	public String label;
}
