/*
 * After each text change, sets the surface view's minFrames to 1 and frameCounter to 0, then wakes
 * the main view's thread. The before-change and on-change callbacks do nothing.
 */
package com.tt365;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher implements TextWatcher {
   final TT365 owner;

   SearchTextWatcher(TT365 owner) {
      this.owner = owner;
   }

   public final void afterTextChanged(Editable s) {
	  TT365.surfaceView.minFrames = 1;
      TT365.surfaceView.frameCounter = 0;
      
      TT365.mainView.wakeUpThread();
   }

   public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   public final void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}
