/*
 * Declares one callback, reset, taking no arguments and returning nothing.
 */
package com.tt365;

public interface UpdateListener {
	
	void reset();
	
}
