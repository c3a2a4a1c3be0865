/*
 * Pins the shared byte codecs: numbers and a length-prefixed UTF-8 string survive a round trip,
 * the shuffled and plain hex forms keep their length and layout, and stream reads skip a header
 * and then demand exact counts.
 */
package com.tt365.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

/** The byte layouts every connection rests on. */
public class CodecTest {

	@Test
	public void numbersAndStringsRoundTrip() {
		assertEquals(-2, ByteCodec.decodeShort(ByteCodec.encodeShort((short) -2), 0));
		assertEquals(0x12345678, ByteCodec.decodeInt(ByteCodec.encodeInt(0x12345678), 0));
		assertEquals(-5L, ByteCodec.decodeLong(ByteCodec.encodeLong(-5L), 0));
		byte[] b = ByteCodec.encodeUtf8Prefixed("象棋a\0");
		// Two big-endian length bytes precede the UTF-8 body, so the prefix equals the total minus
		// two.
		assertEquals(b.length - 2, ((b[0] & 0xff) << 8) | (b[1] & 0xff));
		int[] n = new int[1];
		assertEquals("象棋a\0", ShuffleCodec.decodeUtf8Prefixed(b, 0, n));
		assertEquals(b.length, n[0]);
	}

	@Test
	public void shuffledHexCarriesDataAndMask() {
		String s = HexCodec.encodeShuffled(new byte[] { 1, 2 });
		assertEquals(4 + 16 + 8, s.length());
		assertEquals("0008", s.substring(0, 4));
		assertEquals("0aff", new String(HexCodec.toHexBytes(new byte[] { 10, -1 })));
	}

	@Test
	public void streamReadsHeaderThenExactBody() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream("HTTP/1.1 200\r\nX: y\r\n\r\nabc".getBytes());
		// One call must consume the whole header through the blank line, since the next three
		// bytes read are abc.
		StreamUtils.skipLine(in);
		byte[] buf = new byte[3];
		StreamUtils.readFully(in, buf, 3);
		assertEquals("abc", new String(buf));
		try {
			StreamUtils.readFully(in, buf, 1);
			throw new AssertionError("no EOF");
		} catch (EOFException expected) {
		}
	}
}
