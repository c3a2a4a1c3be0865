/*
 * Callback receiving a result string and whether it succeeded.
 */
package com.tt365;

public abstract interface ResultListener {
  public abstract void onResult(String result, boolean success);
}
