/*
 * Shows an image frame inside the chat editor and, on a tap, pops a three-item menu: full preview,
 * save, or cancel. draw centres the current frame in bounds, clips it to the part that overlaps
 * the editor, then paints the menu over it while shown. Touch handling is a small state machine.
 * onTouchDown either passes the press to the open menu or closes the menu and sets suppressed.
 * onTouchUp then consumes that flag, forwards the release to the menu, or opens the menu. Saving
 * goes through a FileSavePanel that calls back onItem with the chosen path and onDone when
 * finished.
 */
package com.tt365.chat.msg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.message.element.Widget;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImagePreview;
import com.tt365.util.ItemListener;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollableList;

import java.io.File;

//显示图片的控件
public final class ImagePanel extends Widget implements ItemClickListener, ItemListener {
  public int index;
  public ChatInputEditor page;
  public Frame bounds; //确定尺寸和位置
  public byte flags;
  public byte mode; // display mode the editor measured the panel for
  public ImagePacket source;
  public ScrollableList menu; //动态菜单列表
  
  /**
   * Set when a press closed the menu, so the matching onTouchUp does not reopen it.
   */
  public boolean suppressed;

  public ImagePanel(ImagePacket source, ChatInputEditor page, int index) {
    super();
    bounds = new Frame();
    this.source = source;
    this.page = page;
    menu = null;
    this.index = index;
    kind = CODE_4;
  }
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
  public void draw(Canvas canvas) {
    try {
      // Nothing is drawn until the media source is non-empty and its frames have positive width
      // and height.
      if(!FrameCursor.isEmpty(this.source.mediaSource) && this.source.mediaSource.frames.width>0 && this.source.mediaSource.frames.height>0) {
        BitmapHolder bmp = this.source.mediaSource.currentFrame();
        if(bmp!=null && bmp.bitmap!=null) {
          // Centres the frame; a frame larger than the panel is pinned to the top-left instead of
          // shifting left or up.
          int x = (bounds.width - source.mediaSource.frames.width) / 2;
          int y = (bounds.height - source.mediaSource.frames.height) / 2;
          if(x<0)
            x = 0;
          if(y<0)
            y = 0;
          // Limits drawing to the part of the panel inside the editor's bounds, and skips it when
          // they do not overlap.
          Frame r = Frame.intersect(bounds, page.bounds);
          if(r!=null && r.width>0 && r.height>0) {
    	  	canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
    			canvas.clipRect(r.left, r.top, r.left+r.width, r.top+r.height, Region.Op.INTERSECT);
          canvas.drawBitmap(bmp.bitmap, bounds.left + x, bounds.top + y, null);
    			// Restores the full-screen clip so later drawing is not confined to this image.
    			canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
          }
          if(menu!=null && menu.dragging)
            menu.draw(canvas);
        }
      }
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }
  @Override
  public void onItemClick(int itemIndex, String s, Object source) {
    try {
      if(source==menu) {
        menu.dragging = false;
        // Item 0 opens a full-screen preview overlay of the source file.
        if(itemIndex==0) {
          ImagePreview ip = new ImagePreview(true);
          ip.load(this.source.sourceFile);
          TT365View.setOverlay(ip, true);
        }
        else if(itemIndex==1) {
          // The save panel reports back to this object through onItem and onDone.
          FileSavePanel panel = new FileSavePanel(this, FileSavePanel.MODE_SAVE, index);
          this.page.host.setSettings(panel);
          //添加命名
          if(this.source!=null && this.source.sourceFile!=null) {
            FileSavePanel panel2 = this.page.host.getSettings();
              panel2.inputName = this.source.sourceFile.getName();
          }
          // The height runs from the host's top to the editor's bottom, but never below 5/6 of the
          // host height. For example, host top 100, height 1200 and editor bottom 900 give 800,
          // raised to 1000.
          int h3 = page.bounds.top + page.bounds.height - this.page.host.getBounds().top;
          if(h3 < this.page.host.getBounds().height*5/6)
            h3 = this.page.host.getBounds().height*5/6;
          FileSavePanel p3 = this.page.host.getSettings();
          Frame r3 = this.page.host.getBounds();
          p3.setBounds4(r3.left, r3.top, r3.width, h3);
          TT365.mainView.isReady2();
        }
        else {
          // Any other item, including cancel, closes the menu and repaints the editor.
          this.menu.dragging = false;
          this.page.invalidateView();
        }
      }
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
	}
  
  @Override
  public void onTouchCancel() {
    active = false;
    pressed = false;
  }
  @Override
  public void onTouchDown(int pointerX, int pointerY) {
    try {
      focused = false;
      this.visible = false;
      active = true;
      suppressed = false;
      pressed = false;
      // With the menu open, a press inside it goes to the menu and sets pressed; a press elsewhere
      // closes the menu.
      if(menu!=null && menu.dragging) {
        if(menu.bounds.containsPoint(pointerX, pointerY)) {
          menu.onTouchDown(pointerX, pointerY);
          pressed = true;
        }
        else {
          menu.dragging = false;
          suppressed = true;
          page.invalidateView();
        }
      }
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }
  @Override
  public void onTouchMove(int pointerX, int pointerY) {
    try {
      // Drags matter only while the menu is open; errors here are dropped.
      if(menu!=null && menu.dragging) {
        menu.onDrag(pointerX, pointerY);
      }
    } catch(Throwable ex) {

    }
  }
  @Override
  public void onTouchUp(int pointerX, int pointerY) {
    try {
      active = false;
      if(suppressed) {

        suppressed = false;
      }
      else {
        if(menu!=null && menu.dragging) {
          menu.onRelease(pointerX, pointerY);
        }
        else {
          // A release outside the panel does nothing.
          if(!bounds.containsPoint(pointerX, pointerY)) {

          }
          else {
            page.animating = true;
            // The menu is created once and reused; its labels are filled only when empty.
            if(menu==null) {
              menu = new ScrollableList(0, ChatLayout.lineHeight, index);
              menu.listener = this;
              this.menu.dragging = false;
            }
            if(menu.labels==null || menu.labels.length<=0) {
              menu.labels = new String[3];
              menu.labels[0] = "全图";
              menu.labels[1] = "另存为";
              menu.labels[2] = "取消";
            }
            this.menu.setRowHeight(ChatLayout.lineHeight + ChatLayout.lineHeight);

            // Width starts at 90 and grows to the widest label plus 2*lineHeight. Height is
            // 2*lineHeight per row plus 5, capped at the editor height; lineHeight 40 gives 3*80+5
            // = 245.
            int w2 = 90;
            int h2 = (ChatLayout.lineHeight + ChatLayout.lineHeight) * this.menu.labels.length + 5;
            Paint pt = ChatLayout.getPaintBelow1();
            for(int i=0;i<this.menu.labels.length;i++) {
              int w3 = (int)pt.measureText(this.menu.labels[i]) + 2*ChatLayout.lineHeight;
              if(w2<w3)
                w2 = w3;
            }
            if(h2 > page.bounds.height)
              h2 = page.bounds.height;
            // Places the menu above the touch point, then shifts it to stay inside the editor.
            // With h2 245 and a touch at y 500, y3 is 255 unless that lies above the editor top.
            int x3 = pointerX, y3 = pointerY - h2;
            if(x3+w2>page.bounds.left+page.bounds.width)
              x3 = page.bounds.left+page.bounds.width - w2;
            if(x3<page.bounds.left)
              x3 = page.bounds.left;
            if(y3+h2>page.bounds.top+page.bounds.height)
              y3 = page.bounds.top+page.bounds.height - h2;
            if(y3<page.bounds.top)
              y3 = page.bounds.top;
            this.menu.setBounds(x3, y3, w2, h2);
            this.menu.dragging = true;
            //重绘
            this.menu.redraw();
          }
        }
      }
    } catch(Throwable ex) {
      ex.printStackTrace();
    }
  }

	public void onDone() {
    // Removes the save panel from the host first, then resets the instance it held.
    FileSavePanel panel = this.page.host.getSettings();

    this.page.host.setSettings(null);
    TT365.mainView.isReady2();
    if(panel!=null) {
      panel.reset2();
    }
  }
  @Override
  public void onItem(String s, int i, boolean flag) {
    try {
      //s为保存的目标路径
      if(this.source.sourceFile!=null  &&  this.source.sourceFile.exists()) {
        File f = new File(s);
        if(f.exists())
          f.delete();
        f.createNewFile();
        TT365.instance.insertRecord(f.getAbsolutePath());
        FileUtil.copyFile(this.source.sourceFile, f);
      }
    } catch(Throwable ex) {
		  TT365.mainView.showDialog("保存失败！原因：" +ex.toString(), 0, null);
    }
  }
}
