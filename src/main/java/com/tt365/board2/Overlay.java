/*
 * Empty final subtype of Packet that adds no fields or behaviour.
 */
package com.tt365.board2;

import com.tt365.Packet;

public final class Overlay extends Packet {}
