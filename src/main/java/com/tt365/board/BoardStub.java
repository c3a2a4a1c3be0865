/*
 * Empty final subclass of Packet that declares no fields or methods of its own.
 */
package com.tt365.board;

import com.tt365.Packet;

public final class BoardStub extends Packet {
}
