/*
 * Holder for one packet: a type byte, data bytes, a length and optional extras.
 */
package com.tt365.call;

import java.util.ArrayList;

public final class Packet {
    public byte type;
    public byte[] data;
    public int length = 0;
    public ArrayList extras = null;
}
