/*
 * Lifecycle callback covering start, byte-array data that returns a boolean, QiPuFile events, and
 * stop.
 */
package com.tt365;

public interface ViewCallback {
	void onStart();

	boolean onData(byte[] bArr);

	void onEvent(QiPuFile qiPuFile);

	void onStop();
}
