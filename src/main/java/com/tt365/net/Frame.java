/*
 * Plain holder of a kind byte, an item list, a size count and raw bytes.
 */
package com.tt365.net;

import java.util.ArrayList;

public final class Frame {
    public byte kind;
    public ArrayList items = null;
    public int size = 0;
    public byte[] data;
}
