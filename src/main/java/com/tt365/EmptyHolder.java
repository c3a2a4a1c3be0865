/*
 * Final class with no fields or methods, so its instances carry no state.
 */
package com.tt365;

public final class EmptyHolder {
}
