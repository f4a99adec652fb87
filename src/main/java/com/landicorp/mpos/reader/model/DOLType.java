/*
 * Two values naming the data object lists a command can refer to.
 */
package com.landicorp.mpos.reader.model;

/** Which data object list: the one sent with an online request, or the one after EMV complete. */
public enum DOLType {
	ONLINE_REQUEST_DOL, COMPLETE_DOL
}
