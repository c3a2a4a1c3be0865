/*
 * When started, runs the owner's retryLoop on its own thread.
 */
package com.tt365;

final class RetryThread extends Thread {
   final TT365 owner;

   RetryThread(TT365 owner) {
      this.owner = owner;
   }

   public final void run() {
	   this.owner.retryLoop();
   }
}
