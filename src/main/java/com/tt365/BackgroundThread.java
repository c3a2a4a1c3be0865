/*
 * Minimum-priority thread that runs TT365.cleanOldFiles once and ignores any error; constructing
 * it sets running.
 */
package com.tt365;

public final class BackgroundThread extends Thread {
  public static boolean running = false;

  public BackgroundThread() {
    running = true;
    this.setPriority(1);
  }

  @Override
  public final void run() {
    try {
      TT365.cleanOldFiles();
    } catch (Throwable ignored) {
    }
  }
}
