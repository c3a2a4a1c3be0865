package com.tt365.chess3;

/**
 * Plain byte fields with no logic; each is signed, range -128 to 127.
 */
public final class ByteRecord {
    public byte pieceCode;
    public byte pieceRow;
    public byte pieceCol;
    public byte targetRow;
    public byte targetCol;
    public byte flags;
}
