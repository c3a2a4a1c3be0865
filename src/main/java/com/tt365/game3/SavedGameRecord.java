package com.tt365.game3;

import com.tt365.Packet;

/**
 * Packet type without extra fields.
 */
public final class SavedGameRecord extends Packet {
}
