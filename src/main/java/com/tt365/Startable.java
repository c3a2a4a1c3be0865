/*
 * Contract whose implementers supply both release2 and reset.
 */
package com.tt365;

public interface Startable {
    void release2();

    void reset();
}
