package com.tt365;

public class Speex {
	public native int open(int compression);

	public native int decode(byte[] data, short[] lin, int size);

	public native int encode(short[] lin, int offset, byte[] encoded, int size);

	public native void close();

	/**
	 * Loads the native library before the first native call. If loading fails, the error is
	 * printed and rethrown. open(6) opens the codec with compression 6.
	 */
	public final void init() {
		try {
			System.loadLibrary("speex");
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
			throw new RuntimeException(localThrowable);
		}

		open(6);
	}
}
