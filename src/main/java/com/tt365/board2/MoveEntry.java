/*
 * A move list entry, holding a type byte and payload bytes, or null when none.
 */
package com.tt365.board2;

public final class MoveEntry {
    public byte type = 0;
    public byte[] payload = null;
}
