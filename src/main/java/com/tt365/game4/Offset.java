/*
 * Holds an x, y position plus an inset starting at zero.
 */
package com.tt365.game4;

public final class Offset {

    public int x;

    public int y;

    public int inset = 0;
}
