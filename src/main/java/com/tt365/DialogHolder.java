/*
 * Mutable holder pairing an integer state, starting at zero, with an AlertDialog reference.
 */
package com.tt365;

import android.app.AlertDialog;

public final class DialogHolder {
	public int state = 0;
	public AlertDialog dialog = null;
}
