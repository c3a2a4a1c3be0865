/*
 * Runs on its own thread against one BurnImageWidget, changing its counter, state and file
 * directly and repainting it each second.
 */
package com.tt365.chat.msg;

// Counts down the time left to open the image and destroys it when the time runs out.
final class CountdownThread extends Thread {
  final BurnImageWidget owner;

  CountdownThread(BurnImageWidget owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    try {
      // The loop also stops once the widget leaves state 0, as opening or burning does.
      while(this.owner.state == 0 && this.owner.openSecondsLeft > 0) {
        try {
          Thread.sleep(1000L);
        } catch (Throwable ignored) {
          ;
        }

        this.owner.openSecondsLeft--;
        if(this.owner.openSecondsLeft == 0) {
          this.owner.readSecondsLeft = 0;
          this.owner.state = 1000;

          try {
            if(this.owner.file != null) {
              this.owner.file.delete();
            }
          } catch (Throwable ignored) {
            ;
          }

          this.owner.file = null;
        }

        // No repaint while the preview overlay is open.
        if(this.owner.pendingTransfer == null) {
          this.owner.drawToSurface();
        }
      }
    } catch (Throwable ignored) {
      ;
    }

    this.owner.countdownThread = null;
  }
}
