/*
 * Single-method callback invoked once some operation has finished.
 */
package com.tt365.net;

public interface Callback {
  void onFinished();
}
