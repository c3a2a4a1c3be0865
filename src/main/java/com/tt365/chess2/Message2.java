/*
 * Pairs a command byte with an optional payload array, which is null by default.
 */
package com.tt365.chess2;

public final class Message2 {
    public byte command = 0;
    public byte[] payload = null;
}
