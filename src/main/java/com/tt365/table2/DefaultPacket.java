package com.tt365.table2;

import com.tt365.Packet;

/**
 * ダミー パケット
 */
public final class DefaultPacket extends Packet {
}
