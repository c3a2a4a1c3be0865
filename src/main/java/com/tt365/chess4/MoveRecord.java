/*
 * Holds one recorded move: a kind byte and its raw payload bytes, as GameLoader reads them.
 */
package com.tt365.chess4;

/**
 * 走法对象
 */
public final class MoveRecord {

	public byte kind = 0;

	public byte[] payload = null;
}
