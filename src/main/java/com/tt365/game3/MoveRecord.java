package com.tt365.game3;

/**
 * The encoded move record.
 */
public final class MoveRecord {
	/**
	 * Record kind.
	 */
	public byte kind = 0;
	/**
	 * Encoded name bytes.
	 */
	public byte[] name = null;
	/**
	 * X-coordinates.
	 */
	public byte[] xs = null;
	/**
	 * Y-coordinates.
	 */
	public byte[] ys = null;
}
