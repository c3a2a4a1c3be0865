package com.tt365.util;

/**
 * Checked exception for a received body that cannot be decoded.
 */
public final class DecodeException extends Exception
{
}
