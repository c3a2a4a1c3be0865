/*
 * Pairs a command byte with its payload bytes. It starts as zero and null.
 */
package com.tt365.board;

public final class PacketData
{
    public byte command;
    public byte[] payload;

    public PacketData()
    {
        this.command = (byte) 0x00;
        this.payload = null;
    }
}
