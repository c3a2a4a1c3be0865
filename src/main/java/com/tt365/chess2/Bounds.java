/*
 * Mutable rectangle plus a mode value, held in public fields with no behavior.
 */
package com.tt365.chess2;

public final class Bounds {
    public int left;
    public int top;
    public int width;
    public int height;
    public int mode = 0;
}
