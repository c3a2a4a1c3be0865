/*
 * Shows a scrollable checklist of nodes in a popup, with a two-button header on top. The
 * constructor fills the list once. onDraw lays out rows and buttons whenever a measure pass sets
 * needsLayout, then paints rows, the scroll bar and the header in that order. onTouchEvent either
 * toggles the checkbox of a tapped row or feeds drag points to TT365.scroller, which calls back
 * into onItemAction to shift scrollOffset. Confirming copies the checked nodes into
 * TTBrowser.pageItems and opens the editor; both header buttons close the popup and free the two
 * checkbox bitmaps.
 */
package com.tt365.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.ListActionListener;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;

public class FrList
  extends View
  implements ListActionListener
{
  /**
   * Measured size in pixels; onMeasure replaces these before layout and drawing use them.
   */
  public int width = 50;
  public int height = 50;
  
  /**
   * These sizes are only starting values; onDraw recomputes them from ChatLayout line heights when
   * needsLayout is set.
   */
  public int itemHeight = 30;
  public int topPadding = 24;
  public int headerHeight = 28;
  public int contentHeight = 0;
  /**
   * Row under the current press, or -1 when none; it is only drawn highlighted while it is in
   * range.
   */
  public int selectedIndex = -1;
  /**
   * Vertical shift of the rows; onItemAction keeps it at or below zero, so a more negative value
   * means scrolled further down.
   */
  public int scrollOffset = 0;
  
  public int downX = 0;
  public int downY = 0;
  public boolean touching = false;
  public boolean scrolling = false;
  public boolean canScroll = false;
  public long touchDownTime = 0L;
  
  /**
   * Sub-items first, then leaf items; checked holds one flag per entry at the same index.
   */
  public TreeNode[] items = new TreeNode[0];
  public boolean[] checked = new boolean[0];
  
  public boolean initialized = false;
  /**
   * Once set, onDraw paints nothing, so the recycled bitmaps are never drawn.
   */
  public boolean released = false;
  public boolean needsLayout = true;
  
  public BitmapHolder checkedIcon = null;
  public BitmapHolder uncheckedIcon = null;
  
  public CellView okButton = new CellView("确定", 2);
  public CellView cancelButton = new CellView("取消", 2);
  
  /**
   * Follows the Android measure spec: an exact mode (1073741824, MeasureSpec.EXACTLY) keeps the
   * given size, AT_MOST (Integer.MIN_VALUE) caps the default at it, and any other mode uses the
   * default.
   */
  private static int measureDimension(int defaultSize, int measureSpec)
  {
    int mode = View.MeasureSpec.getMode(measureSpec);int size = View.MeasureSpec.getSize(measureSpec);
    if (mode != 1073741824)
    {
      if (mode == Integer.MIN_VALUE) {
        size = Math.min(defaultSize, size);
      } else {
        size = defaultSize;
      }
    }
    return size;
  }
  
  /**
   * Each bitmap is recycled in its own try block so a failure on the first still frees the second,
   * and both references are nulled either way.
   */
  private void releaseImages()
  {
    released = true;
    try
    {
      if (checkedIcon != null) {
        BitmapHolder.recycle(checkedIcon);
      }
    }
    catch (Throwable localThrowable1) {}
    checkedIcon = null;
    try
    {
      if (uncheckedIcon != null) {
        BitmapHolder.recycle(uncheckedIcon);
      }
    }
    catch (Throwable localThrowable2) {}
    uncheckedIcon = null;
  }
  
  /**
   * Both constructors call this; the flag makes a second call do nothing. Every checkbox starts
   * unchecked.
   */
  private void initialize()
  {
    if (initialized) {
      return;
    }
    initialized = true;
    
    TreeNode[] st1 = TT365.collectSubItems();
    
    TreeNode[] st2 = TT365.listAllLeafItems();
    
    int l = st1.length + st2.length;
    items = new TreeNode[l];
    System.arraycopy(st1, 0, items, 0, st1.length);
    System.arraycopy(st2, 0, items, st1.length, st2.length);
    
    checked = new boolean[l];
    for (int i = 0; i < l; i++) {
      checked[i] = false;
    }
    checkedIcon = new BitmapHolder();
    BitmapHolder.loadFromAssets(checkedIcon, TT365.mainView.getResources()
      .getAssets(), "images/checked.png", 1);
    

    uncheckedIcon = new BitmapHolder();
    BitmapHolder.loadFromAssets(uncheckedIcon, TT365.mainView.getResources()
      .getAssets(), "images/checkedf.png", 1);
  }
  
  @Override
  public final void layoutTopBox()
  {
    if (selectedIndex != -1)
    {
      selectedIndex = -1;
      postInvalidate();
    }
  }
  
  /**
   * Only acts when the content overflows or is already scrolled. height is added as a delta,
   * and the result is kept within [height - headerHeight - contentHeight, 0].
   */
  @Override
  public final void onItemAction(Layout hypLayout, int type)
  {
    if ((contentHeight + headerHeight > height) || (scrollOffset != 0))
    {
      int h = hypLayout.height;
      if (h != 0)
      {
        h = scrollOffset + h;
        
        // Example: height 800, headerHeight 60, contentHeight 1000, scrollOffset -100 and a delta
        // of -900 give -1000; since 800 - 60 + 1000 exceeds 1000, the offset is clamped to -260.
        if (height - headerHeight - h > contentHeight) {
          h = height - headerHeight - contentHeight;
        }
        if (h > 0) {
          h = 0;
        }
        if (scrollOffset != h)
        {
          scrollOffset = h;
          postInvalidate();
        }
      }
    }
  }
  
  public FrList(Context context) {
    super(context);
    initialize();
  }
  
  public FrList(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initialize();
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    if (released) {
      return;
    }
    try
    {
      if (needsLayout)
      {
        // Recomputed only after a measure pass, since the button positions depend on width.
        needsLayout = false;
        
        topPadding = (ChatLayout.lineHeightBelow1 + ChatLayout.lineHeightBelow1 / 2);
        itemHeight = (ChatLayout.lineHeight * 2);
        headerHeight = (ChatLayout.lineHeight * 2);
        contentHeight = (itemHeight * items.length + itemHeight);
        
        int boxWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
        int boxHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
        int space = ChatLayout.lineHeight * 2;
        // Example with lineHeight 20 and width 480: boxWidth 50, boxHeight 30, space 40, left (480
        // - 100 - 40) / 2 = 170.
        int left = (width - boxWidth * 2 - space) / 2;
        
        // shrink the gap between the buttons until the side margins are at least as wide
        while ((left < space) && (space > 2))
        {
          space--;
          left = (width - boxWidth * 2 - space) / 2;
        }
        int top = (headerHeight - boxHeight) / 2;
        
        okButton.setBounds(left, top, boxWidth, boxHeight);
        
        left = left + boxWidth + space;
        
        cancelButton.setBounds(left, top, boxWidth, boxHeight);
      }
      
      super.onDraw(canvas);
      
      Paint paint = ChatLayout.getSizePaint();
      Paint ptx = ChatLayout.getPaintBelow2();
      
      paint.setARGB(255, 255, 255, 255);
      
      canvas.drawRect(0.0F, 0.0F, width, height, paint);
      paint.setARGB(255, 0, 0, 0);
      
      ptx.setARGB(255, 0, 0, 0);
      
      String w = null;
      
      int x = 0;int y = 0;
      int left = 0;int top = 0;
      
      int textHeight = ChatLayout.lineHeight;
      int textHeight2 = ChatLayout.lineHeightBelow2;
      
      int iconSize = 0;int lefts = 0;
      
      y = headerHeight + scrollOffset;
      
      iconSize = itemHeight * 3 / 4;
      for (int i = 0; i < items.length; i++)
      {

        // Rows wholly above the header or starting below the bottom edge are skipped, but y still
        // advances so later rows keep their place.
        if ((y + itemHeight < headerHeight) || (y >= height))
        {
          y += itemHeight; } else {
          // The pressed row gets a blue band with white text; every other row resets both paints
          // to black, because the paints are shared across rows.
          if (selectedIndex == i)
          {
            paint.setARGB(255, 0, 0, 255);
            canvas.drawRect(0.0F, y, width, y + itemHeight, paint);
            paint.setARGB(255, 255, 255, 255);
            ptx.setARGB(255, 255, 255, 255);
          }
          else
          {
            paint.setARGB(255, 0, 0, 0);
            ptx.setARGB(255, 0, 0, 0);
          }
          x = textHeight / 4;
          // nodeType 2 selects one tag and one fallback icon; every other type gets the other
          // pair.
          w = items[i].nodeType == 2 ? "[群]" : "[好友]";
          canvas.drawText(w, x, (itemHeight - textHeight2) / 2 + y + ChatLayout.ascentBelow2, ptx);
          
          x += (int)ptx.measureText(w) + textHeight / 4;
          
          // Uses the node's current animation frame if it has one, otherwise the built-in fallback
          // icon.
          FrameCursor ff = TreeNode.pickImage(items[i]);
          BitmapHolder im = null;
          
          if (!FrameCursor.isEmpty(ff)) {
            im = ff.currentFrame();
          }
          if (im == null) {
            im = items[i].nodeType == 2 ? TT365.getQicon150() : TT365.getDicon150();
          }
          im.drawable.setBounds(x, (itemHeight - iconSize) / 2 + y, x + 
            iconSize, (itemHeight - iconSize) / 2 + y + iconSize);
          im.drawable.draw(canvas);
          
          x += iconSize + textHeight / 4;
          
          canvas.drawText(items[i].name, x, (itemHeight - textHeight) / 2 + y + ChatLayout.ascent, paint);
          

          // Checkbox sits one and a half text heights from the right edge: a white square under
          // the unchecked image, with the checked image inset 5 px at top-left and 4 px at
          // bottom-right.
          left = width - textHeight / 2 - textHeight;
          
          top = y + (itemHeight - textHeight) / 2;
          
          paint.setARGB(255, 255, 255, 255);
          canvas.drawRect(left, top, left + textHeight, top + textHeight, paint);
          

          uncheckedIcon.drawable.setBounds(left, top, left + textHeight, top + textHeight);
          uncheckedIcon.drawable.draw(canvas);
          
          if (checked[i]) {
            checkedIcon.drawable.setBounds(left + 5, top + 5, left + textHeight - 4, top + textHeight - 4);
            checkedIcon.drawable.draw(canvas);
          }
          y += itemHeight;
        }
      }
      // The scroll bar shows only while a drag is in progress. Example: height 800, headerHeight
      // 60 (740 visible), contentHeight 1480, scrollOffset -370 give a thumb at 60 + 370 × 740 /
      // 1480 = 245 that is 740 × 740 / 1480 = 370 tall.
      if (scrolling)
      {

        x = -scrollOffset;
        y = headerHeight + x * (height - headerHeight) / contentHeight;
        
        iconSize = (height - headerHeight) * (height - headerHeight) / contentHeight;
        lefts = TT365.getColumnCount();
        
        paint.setARGB(255, 0, 132, 132);
        
        canvas.drawRect(width - 3 - lefts, y, width - 3, y + iconSize, paint);
      }
      
      // The header is painted after the rows so any row scrolled under it is covered.
      paint.setARGB(255, 192, 192, 192);
      canvas.drawRect(0.0F, 0.0F, width, headerHeight, paint);
      
      okButton.draw(canvas);
      cancelButton.draw(canvas);
    }
    catch (Throwable ty)
    {
      ty.printStackTrace();
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    

    width = measureDimension(100, widthMeasureSpec);
    
    height = measureDimension(100, heightMeasureSpec);
    
    // Forces onDraw to redo row sizes and button bounds for the new size.
    setMeasuredDimension(width, height);
    
    needsLayout = true;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    try
    {
      int i = event.getAction();
      int x = (int)event.getX();int y = (int)event.getY();
      
      // Action 0 is ACTION_DOWN; a press in the header marks a button as held through its disabled
      // flag, and the release handler below acts on that flag.
      if (i == 0)
      {
        downX = x;
        downY = y;
        scrolling = (this.touching = false);
        if (y < headerHeight)
        {
          if (okButton.containsPoint(x, y))
          {
            okButton.disabled = true;
            invalidate();
          }
          else if (cancelButton.containsPoint(x, y))
          {
            cancelButton.disabled = true;
            invalidate();
          } } else {
          // Example: y 250, scrollOffset -100, headerHeight 60, itemHeight 40 give row (250 + 100
          // - 60) / 40 = 7.
          selectedIndex = ((y - scrollOffset - headerHeight) / itemHeight);
          
          if ((selectedIndex >= 0) && (selectedIndex < items.length)) {
            invalidate();
          }
          // A scroll session starts only when the rows overflow or are already scrolled; the first
          // point has flags 0 and time 0.
          if ((contentHeight + headerHeight > height) || (scrollOffset != 0))
          {
            canScroll = TT365.scroller.beginSession(this);
            touching = true;
            TT365.scroller.setAxis(2);
            touchDownTime = System.currentTimeMillis();
            Layout layout = new Layout();
            layout.flags = 0;
            layout.left = x;
            layout.top = y;
            layout.index = 0;
            TT365.scroller.addPoint(layout);
          }
        }
      }
      else if (i == 2)
      {
        if (touching)
        {
          if (!scrolling)
          {
            int xdldy = y > downY ? y - downY : downY - y;
            int dldx = x > downX ? x - downX : downX - x;
            if (xdldy < ChatLayout.lineHeight) {
              return true;
            }
            scrolling = true;
          }
          downX = x;
          downY = y;
          
          Layout layout = new Layout();
          layout.flags = 1;
          layout.left = x;
          layout.top = y;
          layout.index = ((int)(System.currentTimeMillis() - touchDownTime));
          TT365.scroller.addPoint(layout);
          
          canScroll = false;
        }
      }
      else if (i == 1)
      {
        if (okButton.disabled)
        {
          okButton.disabled = false;
          invalidate();
          if (okButton.containsPoint(x, y))
          {
            int j = 0;
            for (i = 0; i < checked.length; i++) {
              if (checked[i]) {
                j++;
              }
            }
            if (j == 0)
            {
              AlertDialog d = new AlertDialog.Builder(TTBrowser.instance)
                .setTitle("提示")
                .setMessage("未选择任何好友或群！")
                .setPositiveButton("确定", new FrListDismissListener(this))
                .create();
              d.setCanceledOnTouchOutside(true);
              d.show();
            }
            else
            {
              // Checked nodes are copied in list order, so pageItems keeps the row order.
              TTBrowser.pageItems = new TreeNode[j];
              
              j = 0;
              for (i = 0; i < checked.length; i++) {
                if (checked[i])
                {
                  TTBrowser.pageItems[j] = items[i];
                  j++; }
              }
              // The popup is dismissed and its reference cleared before the editor opens.
              TTBButView.browser.listPopup.dismiss();
              releaseImages();
              
              TTBButView.browser.listPopup = null;
              
              TTBrowser.openEditor(0);
            }
          }
        }
        else if (cancelButton.disabled)
        {
          cancelButton.disabled = false;
          invalidate();
          if (cancelButton.containsPoint(x, y))
          {
            TTBButView.browser.listPopup.dismiss();
            releaseImages();
            TTBButView.browser.listPopup = null;
          }
        }
        // A release without dragging counts as a tap: it toggles the row's checkbox only if the
        // finger lifts on the same row it pressed.
        if ((!touching) || (!scrolling))
        {
          touching = (scrolling = false);
          if (selectedIndex != -1)
          {
            i = selectedIndex;
            selectedIndex = -1;
            
            int idx = (y - scrollOffset - headerHeight) / itemHeight;
            if ((idx == i) && (idx >= 0) && (idx < checked.length)) {
              checked[idx] = !checked[idx];
            }
            invalidate();
          }
        }
        else
        {
          // Ends a drag by sending the scroller a final point with flags 2.
          touching = (scrolling = false);
          
          Layout layout = new Layout();
          layout.flags = 2;
          layout.left = x;
          layout.top = y;
          layout.index = ((int)(System.currentTimeMillis() - touchDownTime));
          TT365.scroller.addPoint(layout);
        }
      }
    } catch (Throwable ix) {
      ix.printStackTrace();
    }
    return true;
  }
}
