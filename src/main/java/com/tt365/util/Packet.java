package com.tt365.util;

import java.util.ArrayList;

/**
 * Mutable message node with a type, name, code, raw data, item and child lists, and a creation
 * time in milliseconds.
 */
public final class Packet {

	public byte type = 0;

	public String name = "";

	public ArrayList items = new ArrayList();

	public ArrayList children = new ArrayList();

	public byte[] data = null;

	public short code = -1;

	public long timestamp = System.currentTimeMillis();

	public boolean valid = true;

}
