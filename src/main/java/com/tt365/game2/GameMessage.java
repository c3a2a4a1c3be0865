/*
 * A Packet subtype that adds no members, so it behaves exactly as a Packet does.
 */
package com.tt365.game2;

import com.tt365.Packet;

public final class GameMessage extends Packet{
}
