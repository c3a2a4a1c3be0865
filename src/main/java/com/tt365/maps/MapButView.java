/*
 * Draws a dark green toolbar with four controls (cancel, zoom in, zoom out, confirm) and turns
 * taps on them into calls on the attached TTMap: exit, zoomIn, zoomOut and saveSnapshot. All
 * layout happens inside onDraw, which also builds the two round zoom buttons the first time it
 * runs, so the hit boxes used by onTouchEvent are those of the last frame drawn. A press only
 * marks one control: cell buttons through their disabled flag, round buttons through pressed. The
 * matching release clears the mark and fires the action only if the finger is still inside that
 * control. recycle stops further drawing and frees the zoom buttons.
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
import com.tt365.RoundButton;
import com.tt365.util.BitmapHolder;

public class MapButView extends View
   {           
   /**
    * Set through setMap; every action on release goes through it.
    */
   public TTMap map = null;
   
   /**
    * Measured size in pixels, refreshed by onMeasure and read by onDraw to centre the row; 50
    * holds only until the first measure.
    */
   public int width = 50, height = 50;

   /**
    * Between ACTION_DOWN and ACTION_UP the disabled flag of these cell buttons serves as their
    * pressed state.
    */
   public CellView confirmButton = new CellView ("确定", 0),
            cancelButton = new CellView("取消", 0);
   
   /**
    * Null until the first onDraw creates them; recycle skips them while they are still null.
    */
   public RoundButton zoomInButton = null, zoomOutButton = null;  
    
   /**
    * Once set, onDraw returns at once; nothing in this class clears it again.
    */
   public boolean recycled = false;
   
   /**
    * Marks the view recycled so later draws do nothing, and recycles the zoom buttons if they were
    * ever created.
    */
   public final void recycle ()
      {
      recycled = true;
      
      if (zoomInButton != null) zoomInButton.recycle ();
      if (zoomOutButton != null) zoomOutButton.recycle ();
      }
   
   public final void setMap (TTMap m) 
      { map = m; }
   
   public MapButView (Context context) 
      { super(context);}
      
   public MapButView (Context context, AttributeSet attributeSet)
      {
      super (context, attributeSet);
      }
      
   @Override
   protected void onMeasure (int widthSpec, int heightSpec)
      {
      super.onMeasure (widthSpec, heightSpec);
      
      // Each axis falls back to 100 px when the parent leaves the size open.
      width = measureSize (100, widthSpec);
      
      height = measureSize (100, heightSpec);
            
      setMeasuredDimension (width, height);
      }
      
   /**
    * Back exits the map and reports handled; other keys go to the default handling. A failure,
    * including an unset map, is swallowed.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent msg)
      {
      try
         {
         System.out.println ("TTBrowser, onKeyDown!");
         
         if (keyCode == KeyEvent.KEYCODE_BACK)
            {
            map.exit ();
            }
         }
      catch (Throwable tr)
         {
         }

      return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown (keyCode, msg);
      }

   /**
    * Resolves one MeasureSpec. EXACTLY takes the spec size, AT_MOST takes the smaller of the
    * default and the spec, and any other mode takes the default. With a default of 100, AT_MOST 80
    * gives 80 and AT_MOST 300 gives 100.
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
         
         // Down only marks the first control hit, tested in the order cancel, confirm, zoom in,
         // zoom out; nothing fires yet.
         if (action == MotionEvent.ACTION_DOWN)
            {
            if (cancelButton.containsPoint (x, y))
               {
               cancelButton.disabled = true;
               
               this.invalidate ();
               }
            else if (confirmButton.containsPoint (x, y))
               {
               confirmButton.disabled = true;
               
               this.invalidate ();
               }
            else if (zoomInButton.contains (x, y))
               {
               zoomInButton.pressed = true;
               
               this.invalidate ();
               }
            else if (zoomOutButton.contains (x, y))
               {
               zoomOutButton.pressed = true;
               
               this.invalidate ();
               }
            }
         else if (action == MotionEvent.ACTION_UP)
            {
            if (cancelButton.disabled)
               {
               cancelButton.disabled = false;
               
               this.invalidate ();
               
               if (cancelButton.containsPoint (x, y))
                  map.exit ();
               }
            else if (confirmButton.disabled)
               {
               confirmButton.disabled = false;
               
               this.invalidate ();
                              
               // saveSnapshot closes the map itself once the snapshot callback has run.
               if (confirmButton.containsPoint (x, y))
                  map.saveSnapshot ();
               }
            else if (zoomInButton.pressed)
               {
               zoomInButton.pressed = false;
               
               this.invalidate ();
               
               if (zoomInButton.contains (x, y))
                  map.zoomIn ();
               }
            else if (zoomOutButton.pressed)
               {
               zoomOutButton.pressed = false;
               
               this.invalidate ();
               
               if (zoomOutButton.contains (x, y))
                  map.zoomOut ();
               }
            }
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }
            
      // The event is always consumed, so the view keeps getting the rest of each gesture.
      return true;
      }
   
   public void onDraw (Canvas canvas)
      {
      if (recycled) return;
      
      try
         {
         super.onDraw (canvas);
                  
         // If the asset images fail to load, the catch below leaves the zoom buttons existing
         // without images.
         if (zoomInButton == null)
            {
            zoomInButton = new RoundButton ("+", 3);
            zoomOutButton = new RoundButton ("-", 3);
            
            try
               {
               BitmapHolder upImage = new BitmapHolder ();
               BitmapHolder.loadFromAssets (upImage, TT365.mainView.getResources().getAssets(), "images/addpic.png", 1);
               zoomInButton.setImages (upImage, upImage);

               BitmapHolder downImage = new BitmapHolder ();
               BitmapHolder.loadFromAssets (downImage, TT365.mainView.getResources().getAssets(), "images/minuspic.png", 1);
               zoomOutButton.setImages (downImage, downImage);
               }
            catch (Throwable tr)
               {
               }
            }
         
         Paint paint = ChatLayout.getSizePaint ();
         
         paint.setARGB (255, 0, 64, 0);
         
         canvas.drawRect (0, 0, width, height, paint);
         
         // Cell buttons are 2.5 line heights wide and 1.5 tall; the round buttons are squares with
         // the cell height as their side.
         int bw = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2, bh = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
         
         int top = (height - bh) / 2;
         
         int space = ChatLayout.lineHeight;
         
         // Centres the row with three gaps of one line height. With lineHeight 20 and width 480:
         // bw 50, bh 30, row width 100 + 60 + 60 = 220, left 130.
         int left = (width - (bw * 2 + bh * 2 + space * 3)) / 2;
         
         // On narrow views the gap is chosen so that four cell widths and five gaps fill the
         // width. Width 240 with lineHeight 20 gives left 10, which is below 20, so space = (240 -
         // 200) / 5 = 8 and left = 8.
         if (left < space)
            {
            space = (width - bw * 4) / 5;
            
            left = space;
            }
         
         // Bounds are set again on every draw, so touch hit tests use the positions from the most
         // recent frame.
         cancelButton.setBounds (left, top, bw, bh);
         
         left = left + bw + space;
         zoomInButton.setBounds (left, top, bh, bh);

         left = left + bh + space;
         zoomOutButton.setBounds (left, top, bh, bh);
         
         left = left + bh + space;
         confirmButton.setBounds (left, top, bw, bh);
            
         cancelButton.draw (canvas);

         zoomInButton.draw (canvas);
         
         zoomOutButton.draw (canvas);
                  
         confirmButton.draw (canvas);
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }
      }
   }
