/*
 * Packet subclass that adds no members of its own.
 */
package com.tt365.chess3;

import com.tt365.Packet;

public final class BoardTask extends Packet {
}
