/*
 * Holds a type byte, a byte payload, a count and an optional list of children.
 */
package com.tt365.net;

public final class DataBlock {

    public byte type;
    public byte[] data;
    public int count = 0;
    public java.util.ArrayList children = null;

}
