/*
 * Callback interface with one method receiving a DataItem and a SharedItem.
 */
package com.tt365.util;

import com.tt365.DataItem;
import com.tt365.shared.SharedItem;

public interface ItemHandler
{
  void handle(DataItem item, SharedItem shared);
}
