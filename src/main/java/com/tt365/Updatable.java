/*
 * Interface with one update method.
 */
package com.tt365;

public interface Updatable {
	public void update();
}
