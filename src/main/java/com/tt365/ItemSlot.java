/*
 * Holds an id, a kind and four parallel per-entry arrays. The constructor sets every target to -1,
 * every count to 0 and every flag to false, and leaves levels at zero and kind at -1.
 */
package com.tt365;

public final class ItemSlot {
    public short id = -1;
    public short[] targets = new short[4];
    public byte[] levels = new byte[4];
    public byte[] counts = new byte[4];
    public boolean[] flags = new boolean[4];
    public byte kind = -1;

    public ItemSlot(short id) {
        super();
        this.id = id;
        for (int i = 0; i < 4; i++) {
            targets[i] = -1;
            counts[i] = 0;
            flags[i] = false;
        }
    }

}
