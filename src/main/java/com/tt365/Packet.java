/*
 * Mutable message holder with a type byte, a payload, a retry counter starting at zero and an
 * enabled flag that defaults to true.
 */
package com.tt365;

public class Packet
{

	public byte type;
	public byte[] payload;
	public int retryCount = 0;
	public boolean enabled = true;

	public Packet()
	{
	}

	public Packet(byte type, byte[] payload)
	{
		this.type = type;
		this.payload = payload;
	}
}
