/*
 * Single callback that QiPuPanel invokes when its back button is pressed and released.
 */
package com.tt365;

public interface QiPuListener {
	void onBack2();
}
