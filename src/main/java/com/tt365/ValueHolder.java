/*
 * Interface for an object that stores and returns one int value.
 */
package com.tt365;

public abstract interface ValueHolder {
  public abstract void setValue(int value);

  public abstract int getValue();
}
