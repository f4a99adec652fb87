/*
 * Merchant and terminal numbers, held as strings.
 */
package com.landicorp.mpos.reader.model;

public class MPosTerminalInfo {
	public String merchantNo;
	public String terminalNo;
}
