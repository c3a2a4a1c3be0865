/*
 * One place in the list: its coordinates, name and address, plus wrapped lines and pixel heights
 * filled in by POIListView's layout.
 */
package com.tt365.maps;

import com.tt365.ChatLayout;

public final class PoiItem
   {
   public static int padding = ChatLayout.lineHeight / 4;

   public String name = "", address = "";

   public String[] nameLines = null, addressLines = null;

   public double lat = 0.0, lng = 0.0;

   public boolean measured = false;

   public int nameHeight = 0, addressHeight = 0, height = 0;

   };
