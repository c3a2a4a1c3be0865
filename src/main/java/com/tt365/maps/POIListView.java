/*
 * Scrollable list of places shown under the map. Each row shows the place's name and address, the
 * chosen row carries an icon, and a loading message or a more button follows the last row. TTMap
 * fills items through addItem, sets needsLayout and invalidates; the next onDraw wraps the texts
 * of items not marked measured, stores their row heights in the item and sums them into
 * contentHeight. Touch handling shares that state three ways: a vertical drag moves scrollOffset
 * and hands the release to TT365.scroller, a tap on a row selects it and calls map.skipToPoi, and
 * a tap on the more button calls map.searchMore.
 */
package com.tt365.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.TT365;
import com.tt365.ChatLayout;
import com.tt365.CellView;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Layout;
import com.tt365.util.TextWrapper;

import java.util.ArrayList;

public class POIListView extends View
   {
   /**
    * Static, so every list shares one icon; it is loaded from assets on a draw whenever it is
    * null.
    */
   public static BitmapHolder selectedIcon = null;
   
   public TTMap map = null;
   
   public int width = 50, height = 50;
   
   public boolean destroyed = false;
   
   /**
    * Untyped list of PoiItem. TTMap clears it and adds to it directly, and indexAt and the layout
    * pass skip null entries.
    */
   public ArrayList items = new ArrayList ();
   
   /**
    * True while a search runs. The footer then shows a waiting message instead of the more button,
    * and touches over the button's old bounds count as row touches.
    */
   public boolean loading = true;
   
   public CellView moreButton = new CellView ("更多", 0);
      
   /**
    * Set by TTMap after it changes items; onDraw clears it and recomputes heights before drawing.
    */
   public boolean needsLayout = false;
   
   /**
    * contentHeight is the sum of row heights plus three line heights for the footer. selectedIndex
    * is the row drawn with the icon.
    */
   public int contentHeight = 0, 
       selectedIndex = 0;
   
   /**
    * scrollOffset is zero or negative, and content is drawn shifted up by its size. pressedIndex
    * is the row under ACTION_DOWN, or -1.
    */
   public int scrollOffset = 0, pressedIndex = -1;
   
   /**
    * dragging is set on down only when the list can scroll. moved turns true once the finger has
    * gone one line height, after which the gesture no longer selects a row. touchTime is the time
    * of the down, used to measure the gesture.
    */
   public boolean dragging = false, moved = false;
   public long touchTime = 0;
   
   public int lastTouchY = 0;
   
   /**
    * Maps a y in content coordinates to a row by adding up row heights from the top. Negative y,
    * or y past the last row, gives -1, and null entries take no space. With heights 40 and 60, y
    * 45 gives row 1 and y 100 gives -1.
    */
   private int indexAt (int y) 
      {
      int retVal = -1;

      if (y >= 0)
         {
         int top = 0;

         for (int i = 0; i < items.size (); ++i)
            {
            PoiItem poiItem = (PoiItem) items.get (i);

            if (poiItem == null) continue;

            if ( y >= top && y < top + poiItem.height) 
               {
               retVal =  i;

               break;
               } 
            else 
               top += poiItem.height;              
            }
         }

      return retVal;
      }
   
   /**
    * Stops drawing and frees the static icon, which also takes it away from any other list until
    * it is loaded again.
    */
   public final void recycle ()
      {
      destroyed = true;
      
      BitmapHolder.recycle (selectedIcon);
      
      selectedIcon = null;
      }
   
   public final void setMap (TTMap m) 
      { map = m; }
   
   public POIListView (Context context) 
      { super(context);}
      
   public POIListView (Context context, AttributeSet attributeSet)
      {
      super (context, attributeSet);
      }
      
   @Override
   protected void onMeasure (int widthSpec, int heightSpec)
      {
      super.onMeasure (widthSpec, heightSpec);
      
      // Each axis falls back to 100 px when unconstrained.
      width = measureSize (100, widthSpec);
      
      height = measureSize (100, heightSpec);
            
      setMeasuredDimension (width, height);
      }
      
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent msg)
      {
      try
         {
         System.out.println ("TTBrowser, onKeyDown!");
         
         // Back only exits when a map is attached; otherwise it falls through to the default
         // handling.
         if (keyCode == KeyEvent.KEYCODE_BACK && map != null)
            {
            map.exit ();
            
            return true;
            }
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }

      return super.onKeyDown (keyCode, msg);
      }

   /**
    * EXACTLY uses the spec size, AT_MOST the smaller of default and spec, and any other mode the
    * default.
    */
   private static int measureSize (int defaultSize, int measureSpec)
      {
      int retVal = 0;
    
      int mode = MeasureSpec.getMode (measureSpec);
      int size = MeasureSpec.getSize (measureSpec);
    
      if (mode == MeasureSpec.EXACTLY) 
         retVal = size;
      else if (mode == MeasureSpec.AT_MOST)
         retVal = Math.min (defaultSize, size);
      else
         retVal = defaultSize;

      return retVal;
      }
 
   @Override
   public boolean onTouchEvent (MotionEvent event) 
      {
      try
         {
         int action = event.getAction ();
         
         int x = (int) event.getX (),
             y = (int) event.getY ();
         
         if (action == MotionEvent.ACTION_DOWN)
            {
            // Each gesture starts with no pressed row.
            pressedIndex = -1;
            
            if (loading || !moreButton.containsPoint (x, y))
               {
               // Turns the screen y into content y by subtracting the offset, which is zero or
               // negative.
               pressedIndex =  indexAt (y - scrollOffset);
               
               // Drag tracking starts only when the content is taller than the view or already
               // scrolled; otherwise only taps count.
               if (scrollOffset != 0 || contentHeight > height)
                  {
                  lastTouchY = y;
                  
                  moved = false;
                  
                  dragging = true;
                  
                  touchTime = System.currentTimeMillis ();
                  }
               }
            else
               {
               moreButton.disabled = true;
               
               this.invalidate ();
               }
            }
         else if (action == MotionEvent.ACTION_UP)
            {
            // Up picks one outcome in this order: the end of a real drag, the release of the more
            // button, or a tap on a row.
            boolean wasDragging = dragging;
            
            dragging = false;
            
            if (wasDragging) this.invalidate ();
            
            if (wasDragging && moved)
               {
               dragging = false;
               
               moved = false;
             
               // The release point goes to TT365.scroller with flags 2, and the gesture's length
               // in milliseconds is carried in index.
               Layout layout = new Layout ();
               
               layout.flags = 2;
               
               layout.left = x;
               layout.top = y;
               
               layout.index = (int) (System.currentTimeMillis () - touchTime);
                              
               TT365.scroller.addPoint (layout);
               }
            else if (moreButton.disabled)
               {
               moreButton.disabled = false;
               
               // Releasing outside the button just ends loading. Releasing inside starts another
               // search with extraRadiusSteps reset, so searchMore widens the radius by exactly
               // 1000.
               if (moreButton.containsPoint (x, y)) 
                  loading = true;
               else
                  loading = false;
               
               this.invalidate ();
               
               if (loading)
                  {
                  map.extraRadiusSteps = 0;
                  
                  map.searchMore ();
                  }
               }
            else if (pressedIndex != -1)
               {
               int index = indexAt (y - scrollOffset);
               
               // A tap selects only when press and release fall on the same row; tapping the row
               // that is already selected does nothing.
               if (index == pressedIndex)
                  {                 
                  if (selectedIndex != index)
                     {
                     selectedIndex = index;
                     
                     this.invalidate ();
                     
                     PoiItem item = (PoiItem) items.get (index);
                  
                     if (item != null)
                        map.skipToPoi (item);
                     }
                  }                  
               }
            }
         else if (action == MotionEvent.ACTION_MOVE && dragging)
            {
            // Moves of less than one line height from the down point are ignored, so small jitter
            // still ends as a tap.
            if (!moved)
               {
               int dy = y > lastTouchY ? y - lastTouchY : lastTouchY - y;
               
               if (dy < ChatLayout.lineHeight) return true;
               
               pressedIndex = -1;
               
               moved = true;
               }
            
            // Clamps the new offset between 0 and height - contentHeight. With height 400 and
            // contentHeight 1000, offsets run from 0 to -600. When the content is shorter than the
            // view, the offset stays 0.
            int dy = y - lastTouchY,            
                top = scrollOffset + dy;
                        
            if (top > 0)
               top = 0;
            else if (height - top > contentHeight)
               if ( (top = height - contentHeight) > 0) top = 0;                            
            
            if (scrollOffset != top)
               {
               scrollOffset = top;
               
               this.invalidate ();
               }
                        
            // Scrolling follows the difference from the previous move event, not from the down
            // point.
            lastTouchY = y;            
            }
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }
            
      return true;
      }
   
   /**
    * Appends unless an existing item has the same name, or both items have addresses and those
    * addresses are equal. An item with a null name is dropped, and each call scans the whole list
    * once.
    */
   public final void addItem (PoiItem item)
      {
      if (item == null || item.name == null) return;
      
      boolean found = false;
      
      for (int i = 0; i < items.size (); ++i)
         {
         PoiItem poiItem = (PoiItem) items.get (i);
         
         if (poiItem == null || poiItem.name == null) continue;
         
         if (poiItem.name.equals (item.name))
            {
            found = true;
            
            break;
            }
         else if (poiItem.address != null && item.address != null)
            if (poiItem.address.equals (item.address))
               {
               found = true;
               
               break;
               }
         }
      
      if (!found)
         {
         items.add (item);
         }
      }

   public void onDraw (Canvas canvas)
      {
      if (destroyed) return;
      
      try
         {
         // The icon is loaded here, not in the constructor, because recycle can null the shared
         // field.
         if (selectedIcon == null && selectedIcon == null)
            {
            selectedIcon = new BitmapHolder ();
                        
            BitmapHolder.loadFromAssets (selectedIcon, TT365.mainView.getResources().getAssets(), "images/selected.png", 1);
            }
         
         // Layout only runs on request. Items with measured set keep their stored heights but
         // still count toward contentHeight.
         if (needsLayout)
            {
            needsLayout = false;
           
            Paint paint = ChatLayout.getPaintBelow1 ();
            
            Paint p2 = ChatLayout.getPaintBelow2 ();
            
            // Text wraps to the width minus two line heights and 2 px, which leaves the right-hand
            // strip for the selected icon.
            int wx = width - ChatLayout.lineHeight * 2 - 2;
            
            contentHeight = 0;
            
            for (int i = 0; i < items.size (); ++i)
               {
               PoiItem poiItem = (PoiItem) items.get (i);
              
               if (poiItem == null) continue;
               
               if (!poiItem.measured)
                  {                                
                  poiItem.nameLines = TextWrapper.wrapText (poiItem.name, wx, paint);
                  
                  poiItem.addressLines = TextWrapper.wrapText (poiItem.address, wx, p2);
               
                  poiItem.nameHeight = ChatLayout.lineHeightBelow1 * poiItem.nameLines.length;

                  poiItem.addressHeight = ChatLayout.lineHeightBelow2 * poiItem.addressLines.length;

                  // A row is its wrapped name lines and address lines plus padding above and
                  // below. For example, 2 name lines of 20, 1 address line of 16 and padding 5
                  // give 66.
                  poiItem.height = poiItem.nameHeight + poiItem.addressHeight + PoiItem.padding * 2;
                  }
               
               contentHeight += poiItem.height;  
               }
                     
            // Room for the footer after the last row; the button area uses two of these three line
            // heights.
            contentHeight += ChatLayout.lineHeight * 3;
            }
         
         super.onDraw (canvas);
         
         Paint paint = ChatLayout.getPaintBelow1 ();
                  
         Paint p2 = ChatLayout.getPaintBelow2 ();
         
         int top = 0;
         
         paint.setARGB (255, 32, 32, 32);
         
         canvas.drawRect (0, 0, width, height, paint);
         
         // Rows are placed from the scroll offset. Rows wholly above the view only move top
         // forward, and drawing stops at the first row that starts below the bottom.
         top += scrollOffset;
         
         for (int i = 0; i < items.size (); ++i)
            {
            PoiItem poiItem = (PoiItem) items.get (i);
            
            if (top >= height) break;
            
            if (top + poiItem.height < 0)
               {
               top += poiItem.height;
               }
            else
               {
               // Odd rows get a lighter band so that neighbouring rows stand apart.
               if (i % 2 == 1)
                  {
                  paint.setARGB (255, 64, 64, 64);
                  
                  canvas.drawRect (0, top, width, top + poiItem.height, paint);
                  }
               
               int yy = top + PoiItem.padding;
               
               paint.setARGB (255, 255, 255, 255);
               
               p2.setARGB (255, 0, 255, 255);
               
               for (int j = 0; j < poiItem.nameLines.length; ++j)
                  {
                  canvas.drawText (poiItem.nameLines[j], 2, yy + ChatLayout.ascentBelow1, paint);
               
                  yy += ChatLayout.lineHeightBelow1;
                  }
               
               for (int j = 0; j < poiItem.addressLines.length; ++j)
                  {
                  canvas.drawText (poiItem.addressLines[j], 2, yy + ChatLayout.ascentBelow2, p2);
               
                  yy += ChatLayout.lineHeightBelow2;
                  }
               
               if (selectedIndex == i && selectedIcon != null)
                  {
                  int dim = ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow2;
                  
                  // The icon is a square as tall as one name line plus one address line. It is
                  // centred in the right-hand strip of two line heights and centred vertically in
                  // the row.
                  int x = width - ChatLayout.lineHeight * 2 + (ChatLayout.lineHeight * 2 - dim) / 2;
                  
                  int y = top + (poiItem.height - dim) / 2;
                  
                  selectedIcon.drawable.setBounds (x, y, x + dim, y + dim);
                  
                  selectedIcon.drawable.draw (canvas);
                  }
               
               top += poiItem.height;
               }
            }
         
         int more_h = ChatLayout.lineHeight * 2;
         
         // top now marks the end of the rows drawn, or lies past the bottom if drawing stopped
         // early. When the footer is out of view nothing is drawn there and the button gets a
         // width of -100.
         if (top + more_h < 0 || top >= height)
            {
            moreButton.width = -100;
            }
         else
            {
            if (loading)
               {
               Paint sizePaint = ChatLayout.getSizePaint ();
               
               sizePaint.setARGB (255, 255, 255, 0);
               
               String msg = "获取中，请稍等...";
               
               int tx = (int) sizePaint.measureText (msg),
                   x = (width - tx) / 2;
               
               // The baseline centres one text line inside the two-line footer.
               int y = top + (more_h - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;

               canvas.drawText (msg, x, y, sizePaint);
               }
            else
               {
               // The button has the same 2.5 by 1.5 line height size as the toolbar buttons and is
               // centred in the footer.
               int bx = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2, 
                   by = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;

               int x = (width - bx) / 2, 
                   y = top + (more_h - by) / 2;

               moreButton.setBounds (x, y, bx, by);

               moreButton.draw (canvas);
               }
            }
         
         // A scrollbar shows only while dragging; its top and length are the visible share of the
         // content, scaled to the view height. With height 400, contentHeight 1000 and offset
         // -300, top is 120 and length 160. The length is never under 5 px, and its width comes
         // from TT365.getColumnCount().
         if (dragging)
            {
            int yy = -scrollOffset * height / contentHeight;
            
            int len = height * height / contentHeight;
            
            if (len < 5) len = 5;
            
            paint.setARGB (255, 132, 132, 132);
            
            int space = TT365.getColumnCount ();
            
            canvas.drawRect (width - 1 - space, yy, width - 1, yy + len, paint);
            }
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }
      }
   
   }
