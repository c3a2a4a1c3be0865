/*
 * Plain holder for three byte arrays, each null until assigned.
 */
package com.tt365.net;

public final class MessageBundle{
	public byte[] firstPart=null;
	public byte[] secondPart=null;
	public byte[] thirdPart=null;
}
