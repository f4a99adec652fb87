/*
 * Input to start an EMV trade: the amount as a string and a transaction type byte.
 */
package com.landicorp.mpos.reader.model;

public class MPosEMVStartParameter {
	public String amount;
	public byte transactionType;
}
