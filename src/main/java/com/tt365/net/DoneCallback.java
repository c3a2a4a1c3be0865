/*
 * Callback interface with one method, onDone, that takes and returns nothing.
 */
package com.tt365.net;

public interface DoneCallback{
	public void onDone();
}
