/*
 * Mutable holder for three int values, all starting at zero.
 */
package com.tt365;

public final class IntTriple {
    public int first = 0;
    public int second = 0;
    public int third = 0;
}
