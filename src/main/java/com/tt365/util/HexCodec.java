/*
 * Turns bytes into hex text, either directly or in shuffled form. Each byte becomes two HEX_DIGITS
 * entries, high nibble first. encodeShuffled encodes the input plus as many random bytes, then
 * writes the permutation length, the permutation and the characters in permuted order.
 */
package com.tt365.util;

import java.util.Random;

public final class HexCodec {
	private static final byte[] HEX_DIGITS = { 48, 49, 50, 51, 52, 53, 54, 55,
			56, 57, 97, 98, 99, 100, 101, 102 };

	public static byte[] toHexBytes(byte[] aByteArray) {
		int i = aByteArray.length;
		byte[] data = new byte[i * 2];

		int index = 0;
		for (int k = 0; k < i; k++) {
			int leftBytes = aByteArray[k] & 0xF;
			int rightBytes = (aByteArray[k] & 0xF0) >> 4;
			data[(index++)] = HEX_DIGITS[rightBytes];
			data[(index++)] = HEX_DIGITS[leftBytes];
		}
		return data;
	}

	/**
	 * Appends random bytes to the input, hex-encodes it, and writes a
	 * random permutation header followed by the permuted characters.
	 */
	public static String encodeShuffled(byte[] aByteArray) {
		Random generator = new Random();
		int dataSize = aByteArray.length;
		// One random byte per input byte; nextInt is made non-negative before the modulo 256.
		byte[] mask = new byte[dataSize];
		for (int i = 0; i < dataSize; i++) {
			int num = generator.nextInt();
			if (num < 0)
				num = -num;
			mask[i] = (byte) (num % 256);
		}
		byte[] fusedBytes = new byte[dataSize * 2];
		System.arraycopy(aByteArray, 0, fusedBytes, 0, dataSize);
		System.arraycopy(mask, 0, fusedBytes, dataSize, dataSize);
		byte[] hexEncoded = new byte[fusedBytes.length * 2];
		for (int i = 0; i < fusedBytes.length; i++) {
			int leftBytes = fusedBytes[i] & 0xF;
			int rightBytes = (fusedBytes[i] & 0xF0) >> 4;
			hexEncoded[(i * 2)] = HEX_DIGITS[rightBytes];
			hexEncoded[(i * 2 + 1)] = HEX_DIGITS[leftBytes];
		}

		int[] indexArray = new int[hexEncoded.length];
		for (int i1 = 0; i1 < indexArray.length; i1++) {
			indexArray[i1] = i1;
		}

		// Each step takes a random remaining index and shifts the later ones down, giving a
		// permutation of 0..n-1 where n is the hex length.
		byte[] randomizedArray = new byte[indexArray.length];
		int i1 = 0;
		int remaining = randomizedArray.length;
		while (remaining > 0) {
			int rand = generator.nextInt();
			if (rand < 0)
				rand = -rand;
			int pick = rand % remaining;
			randomizedArray[(i1++)] = (byte) indexArray[pick];

			for (int i5 = pick; i5 < remaining - 1; i5++) {
				indexArray[i5] = indexArray[(i5 + 1)];
			}
			remaining--;
		}

		// Layout: 4 chars of length, 2 chars per permutation entry, then the n shuffled chars; a
		// 1-byte input gives n = 4 and 4 + 8 + 4 = 16 chars.
		int totalBytes = randomizedArray.length * 2 + 4 + hexEncoded.length;
		byte[] resultBytes = new byte[totalBytes];
		byte[] sizeBytes = ByteCodec
				.encodeShort((short) randomizedArray.length);

		// The length is written from the two bytes of ByteCodec.encodeShort in their array order.
		int leftBytes2 = sizeBytes[0] & 0xF;
		int rightBytes2 = (sizeBytes[0] & 0xF0) >> 4;
		resultBytes[0] = HEX_DIGITS[rightBytes2];
		resultBytes[1] = HEX_DIGITS[leftBytes2];

		int lowNibble = sizeBytes[1] & 0xF;
		int highNibble = (sizeBytes[1] & 0xF0) >> 4;
		resultBytes[2] = HEX_DIGITS[highNibble];
		resultBytes[3] = HEX_DIGITS[lowNibble];

		int destIndex = 4;
		for (int i6 = 0; i6 < randomizedArray.length; i6++) {
			int leftNibble = randomizedArray[i6] & 0xF;
			int rightNibble = (randomizedArray[i6] & 0xF0) >> 4;
			resultBytes[(destIndex + i6 * 2)] = HEX_DIGITS[rightNibble];
			resultBytes[(destIndex + i6 * 2 + 1)] = HEX_DIGITS[leftNibble];
		}

		destIndex += randomizedArray.length * 2;

		// Text position i holds the hex char whose unshuffled index is permutation entry i.
		for (int i7 = 0; i7 < randomizedArray.length; i7++) {
			resultBytes[(destIndex++)] = hexEncoded[randomizedArray[i7] & 0xFF];
		}

		if (hexEncoded.length > randomizedArray.length) {
			for (int i8 = randomizedArray.length; i8 < hexEncoded.length; i8++) {
				resultBytes[(destIndex++)] = hexEncoded[i8];
			}
		}

		String str = new String(resultBytes);

		return str;
	}
}
