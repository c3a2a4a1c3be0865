/*
 * Single-method contract whose implementers supply tick.
 */
package com.tt365;

public interface Tickable {
    void tick();
}
