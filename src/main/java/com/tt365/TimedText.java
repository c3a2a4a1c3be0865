/*
 * Pairs a text with a time, null and 0 until assigned.
 */
package com.tt365;

// timed text
public final class TimedText 
{
	public String text;
	public long   time;

	public TimedText() 
	{
		text = null;
		time = 0;
	}
}
