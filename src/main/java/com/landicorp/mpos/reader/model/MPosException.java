/*
 * A checked exception with no fields or message of its own.
 */
package com.landicorp.mpos.reader.model;

public class MPosException extends Exception {
	private static final long serialVersionUID = 1L;
}
