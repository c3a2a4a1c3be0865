/*
 * Plain holder of six byte fields: a piece code and row, plus a from and a to coordinate pair.
 */
package com.tt365.chess3;

public final class ByteRecord {
    public byte pieceCode;
    public byte pieceRow;
    public byte fromX;
    public byte fromY;
    public byte toX;
    public byte toY;
}
