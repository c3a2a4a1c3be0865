package com.tt365;

/**
 * An Updatable under another name.
 */
public interface Timed extends Updatable {
}
