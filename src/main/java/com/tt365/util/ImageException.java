/*
 * Checked exception that carries only a message passed to Exception.
 */
package com.tt365.util;

public final class ImageException extends Exception
{

	public ImageException(final String message)
	{
		super(message);
	}
	
}
