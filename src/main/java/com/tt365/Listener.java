/*
 * Callback with one no-argument onEvent method.
 */
package com.tt365;

public interface Listener {
	public void onEvent();
}
