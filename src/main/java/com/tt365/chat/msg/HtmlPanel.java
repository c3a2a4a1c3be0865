/*
 * Draws a link card: a grey box holding the message's image (or the image from TT365.getUrlImage)
 * beside its title, wrapped to fit the box. A tap on the card opens the link in the browser.
 * setBounds marks the panel dirty on any change. draw re-wraps the title into lines only while
 * that flag is set, then paints from the cached lines on every call. A tap counts only if
 * onTouchDown set active, no cancel cleared it, and the release falls inside bounds. The menu,
 * when present, is shown and hidden through its dragging flag.
 */
package com.tt365.chat.msg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.browser.TTBrowser;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Widget;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileUtil;
import com.tt365.util.Frame;
import com.tt365.util.TextWrapper;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

public final class HtmlPanel extends Widget implements ItemClickListener {
  
  public int index;
  public ChatInputEditor page;
  public Frame bounds; //确定尺寸和位置
  public ImageMessage message;
  
  /**
   * Cached by draw; rebuilt only while needsRedraw is set, and read on every paint.
   */
  public String[] lines; //显示文字信息
  public byte mode;
  /**
   * Starts true so the first draw wraps the title; setBounds sets it again whenever the frame
   * changes.
   */
  public boolean needsRedraw;
  public ScrollableList menu; //动态菜单列表
  public boolean pressed3;

  /**
   * Leaves message and page null, so draw paints only the grey background.
   */
  public HtmlPanel(int index) {
    super();
    bounds = new Frame();
    message = null;
    lines = new String[0];
    mode = 0;
    needsRedraw = true;
    menu = null;
    this.index = index;
    kind = CODE_14;
  }
  public HtmlPanel(ImageMessage msg, ChatInputEditor page, int index) {
    super();
    bounds = new Frame();
    message = msg;
    this.page = page;
    lines = new String[0];
    mode = 0;
    needsRedraw = true;
    menu = null;
    this.index = index;
    kind = CODE_14;
  }

  /**
   * menu.dragging serves as the menu's shown flag.
   */
  public boolean isMenuShown() {
    if(menu==null || !menu.dragging)
      return false;
    return true;
  }
  //菜单显示时关闭菜单并返回true
  public boolean dismissMenu() {
    boolean res = false;
    if(menu!=null && menu.dragging) {
      res = true;
      menu.dragging = false;
    }
    return res;
  }
  public void setBounds(int x1, int y1, int w1, int h1) {
    // Only a real change asks for a re-wrap, so repeated layout with the same frame keeps the
    // cached lines.
    if(bounds.left!=x1 || bounds.top!=y1 || bounds.width!=w1 || bounds.height!=h1) {
      bounds.left = x1;
      bounds.top = y1;
      bounds.width = w1;
      bounds.height = h1;
      needsRedraw = true;
    }
  }
  public void draw(Canvas canvas) {
    try {
      if(needsRedraw) {
        needsRedraw = false;
        if(message!=null) {
          // Text width is the panel width minus the image width, two quarter-line margins and a
          // further three-quarter line. With lineHeight 40 and no image, a 400-wide panel gives
          // 400-160-20-30 = 190.
          int column = 0;
          if(this.message.image!=null && this.message.image.bitmap!=null) {
            // The image width comes from FileUtil.fitSize bounded by 4*lineHeight, the same call
            // draw uses when painting.
            int[] size = FileUtil.fitSize(this.message.image.bitmap.getWidth(), this.message.image.bitmap.getHeight(), 4*ChatLayout.lineHeight);
            column = bounds.width - size[0] - ChatLayout.lineHeight/4*2 - 3*ChatLayout.lineHeight/4;
          }
          else {
            column = bounds.width - 4*ChatLayout.lineHeight - ChatLayout.lineHeight/4*2 - 3*ChatLayout.lineHeight/4;
          }
          Paint pt = ChatLayout.getPaintBelow1();
          String[] lines2 = TextWrapper.wrapText(message.title, column, pt);
          // Counts the whole lines that fit after a quarter-line margin top and bottom. For
          // example, height 100, lineHeight 40 and lineHeightBelow1 30 give (100-20)/30 = 2.
          int size = (bounds.height - ChatLayout.lineHeight/4*2) / ChatLayout.lineHeightBelow1;
          if(lines2.length>size) {
            lines = new String[size];
            for(int i=0;i<lines.length;i++)
              lines[i] = lines2[i];
            if(lines.length > 0) {
              //截短最后一行，末尾加省略号
              String s2 = lines[lines.length-1];
              // Drops one trailing char at a time until the text plus the ellipsis fits the
              // column, keeping at least one char.
              while(s2.length()>1  &&  (int)pt.measureText(s2+"...")>column) {
                  s2 = s2.substring(0, s2.length()-1);
              }
              s2 = s2+"...";
              lines[lines.length-1] = s2;
            }
          }
          else
            lines = lines2;
        }
      }
      // REPLACE resets the clip to the whole screen, discarding any clip left by earlier drawing.
      canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);

      Paint pt = ChatLayout.getPaintBelow1();
      pt.setARGB(255, 224, 224, 224);
      canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, pt);
      
      if(message!=null) {
        int xStart = bounds.left + ChatLayout.lineHeight/4;
        // Also needs the drawable, so without one the icon branch runs even when a bitmap exists.
        if(this.message.image!=null && this.message.image.bitmap!=null && this.message.image.drawable!=null) {
          int[] size = FileUtil.fitSize(this.message.image.bitmap.getWidth(), this.message.image.bitmap.getHeight(), 4*ChatLayout.lineHeight);
          int x = bounds.left + ChatLayout.lineHeight/4;
          int y = bounds.top + (bounds.height - size[1])/2;
          this.message.image.drawable.setBounds(x, y, x+size[0], y+size[1]);
          this.message.image.drawable.draw(canvas);
          xStart = x + ChatLayout.lineHeight/4 + size[0];
        }
        else {
          // The icon is drawn as a vertically centred 2*lineHeight square. Text starts after that
          // space even if no icon is available.
          BitmapHolder img = TT365.getUrlImage();
          if(img!=null && img.drawable!=null) {
            int x = bounds.left + ChatLayout.lineHeight/4;
            int y = bounds.top + (bounds.height - 2*ChatLayout.lineHeight)/2;
            img.drawable.setBounds(x, y, x+2*ChatLayout.lineHeight, y+2*ChatLayout.lineHeight);
            img.drawable.draw(canvas);
          }
          xStart = bounds.left + ChatLayout.lineHeight/4 + 2*ChatLayout.lineHeight + ChatLayout.lineHeight/4;
        }
        // Centres the block of lines vertically; each baseline is its row top plus ascentBelow1.
        int y = bounds.top + (bounds.height - ChatLayout.lineHeightBelow1*lines.length)/2;
        pt.setARGB(255, 0, 0, 0);
        for(int i=0;i<lines.length;i++) {
          canvas.drawText(lines[i], xStart, y + ChatLayout.ascentBelow1, pt);
          y += ChatLayout.lineHeightBelow1;
        }
      }
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }
  
  @Override
  public void onItemClick(int itemIndex, String s, Object source) {
    try {
      // Any item of this menu only hides the menu.
      if(source==menu) { //忽略itemIndex
        menu.dragging = false;
      }
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onTouchCancel() {
    // With active cleared, the following onTouchUp opens nothing.
    active = false;
  }
  /**
   * A press only arms active; the link opens in onTouchUp.
   */
  @Override
  public void onTouchDown(int x2, int y2) {
    try {
      active = true;
      focused = false;
      this.visible = false;
      pressed3 = false;
      pressed = false;
      
      System.out.println("HtmlPanel pressed!");
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }
  @Override
  public void onTouchUp(int pointerX, int pointerY) {
    System.out.println("pointerReleased!");
    // Reads and clears active in one step, so one press opens the link at most once.
    boolean pressed2 = active;
    active = false;
    if(pressed2) {
      System.out.println("1");
      if(bounds.containsPoint(pointerX, pointerY)) {
        System.out.println("2");
        // Opens only while the surface view is the main view.
        if(TT365.mainView==TT365.surfaceView) {
          System.out.println("3");
          String url2 = message.url;
          if(!url2.startsWith("http://") && !url2.startsWith("https://"))
            url2 = "http://" + url2;
          // Passes title, image, summary and description through TTBrowser's static fields before
          // openBrowser is called.
          TTBrowser.lastSaveDir = message.title;
          TTBrowser.defaultImage = message.image;
          TTBrowser.lastSaveName = message.summary;
          TTBrowser.lastFileName = message.description;
          TT365.openBrowser(url2, false);
        }
      }
    }
  }
  @Override
  public void onTouchMove(int x, int y) {
  }
}
