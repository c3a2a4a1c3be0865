/*
 * Empty final class with no fields, methods or constructors.
 */
package com.tt365.board;

public final class Sentinel {
}
