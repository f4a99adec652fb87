/*
 * One line of text to show on the device screen.
 */
package com.landicorp.mpos.reader.model;

public class MPosScreenLine {
	public String text;
}
