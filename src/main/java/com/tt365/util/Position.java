package com.tt365.util;

/**
 * Mutable pair of integer x and y coordinates.
 */
public final class Position {
	public int posX = 0;
	public int posY = 0;
}
