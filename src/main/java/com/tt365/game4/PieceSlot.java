/*
 * Declares a Packet subtype that adds no members.
 */
package com.tt365.game4;

import com.tt365.Packet;

public final class PieceSlot extends Packet {
}
