/*
 * Holds a short index that starts at -1 and a byte level that starts at 2.
 */
package com.tt365;

public final class Marker {
	
	public short index = -1;
	public byte level = 2;
}
