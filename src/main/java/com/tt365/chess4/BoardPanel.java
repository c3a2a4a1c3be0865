/*
 * Declares a final, memberless subclass of Packet in the chess package.
 */
package com.tt365.chess4;

import com.tt365.Packet;

public final class BoardPanel extends Packet {}
