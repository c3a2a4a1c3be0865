package com.tt365;

/**
 * A ValueHolder under another name.
 */
public interface Sizable extends ValueHolder {
}
