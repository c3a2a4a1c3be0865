/*
 * Single-method callback interface whose refresh2 takes no arguments and returns nothing.
 */
package com.tt365;

public interface Refreshable
{
	public abstract void refresh2();
}
