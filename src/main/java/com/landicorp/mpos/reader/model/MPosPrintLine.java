/*
 * One line of text for the device to print.
 */
package com.landicorp.mpos.reader.model;

public class MPosPrintLine {
	public String text;
}
