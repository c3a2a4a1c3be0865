/*
 * Single callback for a clicked item; ScrollableList passes the row index, the label and itself.
 */
package com.tt365.widget;

public interface ItemClickListener {
    void onItemClick(int x, String itemText, Object itemData);
}
