/*
 * Declares an empty Packet subtype with no fields or behavior of its own.
 */
package com.tt365.chess2;

import com.tt365.Packet;

public final class PlainRecord extends Packet
{
	//构造
	public PlainRecord()
	{
	}//构造
}
