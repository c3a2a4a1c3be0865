/*
 * Holds one color as separate red, green, blue and alpha bytes, with alpha starting at zero.
 */
package com.tt365.game4;

public final class Argb {

    public byte red;
    public byte green;
    public byte blue;
    public byte alpha = 0;
}
