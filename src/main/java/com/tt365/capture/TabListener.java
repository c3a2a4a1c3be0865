/*
 * Callbacks the tab pages use: an open-state query, page and item updates, and closing.
 */
package com.tt365.capture;

import com.tt365.util.BitmapHolder;

public interface TabListener {
   boolean isOpen();

   void setPage(FrameInfo frame, boolean flag);

   void close();

   void setItem(BitmapHolder item, int index, boolean flag);
}
