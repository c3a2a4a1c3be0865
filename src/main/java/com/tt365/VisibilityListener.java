/*
 * Callback reporting a visibility change with isOpened and isSigned flags.
 */
package com.tt365;

public abstract interface VisibilityListener 
{
	public abstract void onVisibilityChanged(boolean isOpened, boolean isSigned);
}
