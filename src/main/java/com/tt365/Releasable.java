/*
 * Declares two no-argument hooks, reset and release2, that implementers provide.
 */
package com.tt365;

public interface Releasable
{
	public abstract void reset();
	public abstract void release2();
}//interface end
