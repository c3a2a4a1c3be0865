/*
 * Pairs a text with a count, both set by the constructor.
 */
package com.tt365;

public final class MoveType {
	public String text = "";
	public int    count = 1;
	public MoveType(String text, int count) {
		this.text = text;
		this.count = count;
	}
}
