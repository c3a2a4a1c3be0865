/*
 * Declares a final subclass of Packet that adds no members of its own.
 */
package com.tt365.app;

import com.tt365.Packet;

public final class AppBaseImpl extends Packet
{
}
