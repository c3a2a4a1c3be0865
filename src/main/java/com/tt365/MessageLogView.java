/*
 * Scrolling text log painted on the shared surface. appendLine stores raw lines in a 50-slot ring
 * and their wrapped pieces in an 80-slot ring, both under lock. drawLog paints the wrapped ring
 * from oldest to newest, shifted by scrollOffset, and rebuilds it when viewWidth changes. Touch
 * handlers feed points to TT365.scroller only when the text is taller than the box. The scroller
 * reports movement back through onItemAction, which limits the offset and repaints via redraw.
 */
package com.tt365;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.util.ArgbColor;
import com.tt365.util.Frame;
import com.tt365.util.Layout;

public final class MessageLogView implements ListActionListener {
  public int type = 0;
  public LayoutPanel owner = null;
  public Frame bounds = new Frame();
  /**
   * lineHead is the next slot to write and lineCount stops at 50, so once full each new line
   * overwrites the oldest.
   */
  public String[] lines = new String[50];
  public int lineHead = 0;
  public int lineCount = 0;
  public Object lock = new Object();
  /**
   * Holds the newest 80 wrapped pieces; drawLog rebuilds it from lines when the width changes.
   */
  public String[] wrapped = new String[80];
  public int wrapHead = 0;
  public int wrapCount = 0;
  public int lastWidth = 0;
  public int viewWidth = 0;
  /**
   * Pixel shift of the text: 0 puts the first wrapped line at the top, negative values bring later
   * lines up.
   */
  public int scrollOffset = 0;
  public boolean touching = false;
  public int touchX = 0;
  public int touchY = 0;
  public boolean scrolling = false;
  public boolean inertial = false;
  public long touchStartTime = 0L;

  public MessageLogView(LayoutPanel owner, int type) {
    this.owner = owner;
    this.type = type;
  }

  /**
   * Re-wraps if viewWidth differs from the width last wrapped at. It then fills the box and draws
   * only the wrapped lines inside it. A scroll bar is added while a drag session is on, and the
   * two-tone border last.
   */
  public static void drawLog(Canvas canvas, MessageLogView v) {
    String[] wrapArray;
    if (v.viewWidth != v.lastWidth) {
      // width changed: re-wrap all stored lines
      synchronized (v.lock) {
        if (v.viewWidth <= 0) {
          v.viewWidth = v.bounds.width;
        }

        v.wrapHead = 0;
        v.wrapCount = 0;
        v.lastWidth = v.viewWidth;

        for (int i = 0; i < v.lineCount; i++) {
          try {
            // (head - count + i + length) % length walks from oldest to newest: with 50 slots,
            // head 3 and count 50, i = 0 reads slot 3, the oldest.
            String line = v.lines[(v.lineHead - v.lineCount + i + v.lines.length) % v.lines.length];
            Paint paint = ChatLayout.paints[ChatLayout.lowIndex2Alt];
            // Wrapping 6 pixels narrower than the view leaves room for the 3-pixel text inset on
            // each side.
            wrapArray = ChatInputPanel.wrapText(line, v.viewWidth - 6, paint);
            for (int w = 0; w < wrapArray.length; w++) {
              v.wrapped[v.wrapHead] = wrapArray[w];
              v.wrapHead = (v.wrapHead + 1) % v.wrapped.length;
              if (v.wrapCount < v.wrapped.length) {
                v.wrapCount++;
              }
            }
          } catch (Throwable ignored) {
          }
        }
      }

      // The wrapped line count may differ after re-wrapping, so the offset is limited again.
      clampScroll(v);
    }

    Paint paint = ChatLayout.paints[ChatLayout.lowIndex2Alt];
    int lh = ChatLayout.lineHeights[ChatLayout.lowIndex2Alt];
    int ascent = ChatLayout.ascents[ChatLayout.lowIndex2Alt];
    paint.setARGB(255, 255, 255, 216);
    canvas.drawRect((float)v.bounds.left, (float)v.bounds.top, (float)(v.bounds.left + v.bounds.width), (float)(v.bounds.top + v.bounds.height), paint);
    int startY = v.bounds.top + 2;
    int y = startY + v.scrollOffset;
    // Clip to the box so partly visible lines are cut at its edges; the REPLACE clip further down
    // lifts this for the border.
    canvas.clipRect(v.bounds.left, v.bounds.top, v.bounds.left + v.bounds.width, v.bounds.top + v.bounds.height, Region.Op.INTERSECT);
    paint.setARGB(255, 0, 0, 0);
    synchronized (v.lock) {
      for (int i = 0; i < v.wrapCount; i++) {
        // Lines wholly above the box are skipped, and the loop stops at the first line below it.
        if (y >= v.bounds.top - 2 - lh && y < v.bounds.top + v.bounds.height) {
          try {
            String line = v.wrapped[(v.wrapHead - v.wrapCount + i + v.wrapped.length) % v.wrapped.length];
            canvas.drawText(line, v.bounds.left + 3, y + ascent, paint);
          } catch (Throwable ignored) {
          }
        }

        if (y >= v.bounds.top + v.bounds.height) {
          break;
        }

        y += lh;
      }
    }

    if (v.inertial) {
      // scroll bar
      lh = ChatLayout.lineHeights[ChatLayout.lowIndex2Alt] * v.wrapCount;
      if (lh > 0) {
        startY = -v.scrollOffset;
        // Thumb length is the visible share of the content and its top the scrolled share. Height
        // 100, content 400 and offset -104 give a thumb 96*98/400 = 23 pixels tall, starting
        // 104*98/400 = 25 pixels down. Its width comes from TT365.getColumnCount().
        int h = (v.bounds.height - 4) * (v.bounds.height - 2) / lh;
        y = startY * (v.bounds.height - 2) / lh;
        int w = TT365.getColumnCount();
        paint.setARGB(255, 0, 192, 0);
        canvas.drawRect((float)(v.bounds.left + v.bounds.width - 1 - w), (float)(v.bounds.top + 1 + y), (float)(v.bounds.left + v.bounds.width - 1), (float)(y + (v.bounds.top + 1) + h), paint);
      }
    }

    canvas.clipRect(0.0F, 0.0F, (float)ChatLayout.screenWidth, (float)ChatLayout.screenHeight, Region.Op.REPLACE);
    ArgbColor light = new ArgbColor(ArgbColor.PALETTE_21, true);
    ArgbColor dark = new ArgbColor(ArgbColor.PALETTE_20, true);
    // Light lines on the top and left edges, dark ones on the bottom and right.
    paint.setColor(light.getArgb());
    canvas.drawLine((float)v.bounds.left, (float)v.bounds.top, (float)v.bounds.left, (float)(v.bounds.top + v.bounds.height - 1), paint);
    canvas.drawLine((float)v.bounds.left, (float)v.bounds.top, (float)(v.bounds.left + v.bounds.width - 1), (float)v.bounds.top, paint);
    paint.setColor(dark.getArgb());
    canvas.drawLine((float)(v.bounds.left + v.bounds.width - 1), (float)(v.bounds.top + v.bounds.height - 1), (float)v.bounds.left, (float)(v.bounds.top + v.bounds.height - 1), paint);
    canvas.drawLine((float)(v.bounds.left + v.bounds.width - 1), (float)(v.bounds.top + v.bounds.height - 1), (float)(v.bounds.left + v.bounds.width - 1), (float)v.bounds.top, paint);
  }

  /**
   * Fills the frame with palette colour 17 using the shared log paint; paintBox does the same
   * inside its own lock of just that area.
   */
  public static void fillBox(Canvas canvas, Frame bounds) {
    Paint paint = ChatLayout.paints[ChatLayout.lowIndex2Alt];
    ArgbColor col = new ArgbColor(ArgbColor.PALETTE_17, true);
    paint.setColor(col.getArgb());
    canvas.drawRect((float)bounds.left, (float)bounds.top, (float)(bounds.left + bounds.width), (float)(bounds.top + bounds.height), paint);
  }

  /**
   * With contentH = wrapped lines times line height, at least one line must stay in view at the
   * top. The content's bottom also may not sit below the box's inner bottom, height - 4. With
   * height 100 and contentH 200, offset 0 becomes -104, bringing the last lines into view; with
   * contentH 40, offset 0 is left alone.
   */
  public static void clampScroll(MessageLogView v) {
    int contentH = ChatLayout.lineHeights[ChatLayout.lowIndex2Alt] * v.wrapCount;
    if (v.scrollOffset + contentH < ChatLayout.lineHeights[ChatLayout.lowIndex2Alt]) {
      v.scrollOffset = ChatLayout.lineHeights[ChatLayout.lowIndex2Alt] - contentH;
      if (v.scrollOffset > 0) {
        v.scrollOffset = 0;
      }
    }

    if (v.scrollOffset + contentH > v.bounds.height - 4) {
      v.scrollOffset = v.bounds.height - 4 - contentH;
    }
  }

  /**
   * Null or empty lines are ignored. The line is wrapped at the current width and added to both
   * rings under the lock. Setting lastWidth keeps drawLog from re-wrapping at this width. The
   * offset is limited only while no finger is down, so the view does not jump during a drag.
   */
  public static void appendLine(MessageLogView v, String line) {
    String[] wrapArray;
    try {
      if (line == null || line.equals("")) {
        return;
      }

      synchronized (v.lock) {
        v.lines[v.lineHead] = line;
        v.lineHead = (v.lineHead + 1) % v.lines.length;
        if (v.lineCount < v.lines.length) {
          v.lineCount++;
        }

        Paint paint = ChatLayout.paints[ChatLayout.lowIndex2Alt];
        wrapArray = ChatInputPanel.wrapText(line, v.viewWidth - 6, paint);
        for (int i = 0; i < wrapArray.length; i++) {
          v.wrapped[v.wrapHead] = wrapArray[i];
          v.wrapHead = (v.wrapHead + 1) % v.wrapped.length;
          if (v.wrapCount < v.wrapped.length) {
            v.wrapCount++;
          }
        }

        v.lastWidth = v.viewWidth;
      }

      if (!v.touching) {
        clampScroll(v);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void paintBox(Frame bounds) {
    Canvas canvas = null;
    boolean locked = false;
    try {
      canvas = TT365.surfaceView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height));
      if (canvas != null) {
        locked = true;
        fillBox(canvas, bounds);
      }
    } catch (Throwable ignored) {
    }

    if (locked) {
      try {
        TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
      } catch (Throwable ignored) {
      }
    }
  }

  @Override
  public final void layoutTopBox() {
    this.scrolling = false;
    this.inertial = false;
  }

  /**
   * A scroller session starts only when the wrapped text is taller than the box. Events carry
   * flags 0 for down, 1 for move and 2 for up, and index holds milliseconds since the press.
   */
  public final void onTouchDown(int x, int y) {
    try {
      this.touching = true;
      this.touchX = x;
      this.touchY = y;
      if (ChatLayout.lineHeights[ChatLayout.lowIndex2Alt] * this.wrapCount > this.bounds.height - 4) {
        TT365.scroller.beginSession(this);
        this.scrolling = false;
        this.inertial = true;
        TT365.scroller.setAxis(2);
        this.touchStartTime = System.currentTimeMillis();
        Layout event = new Layout();
        event.flags = 0;
        event.left = x;
        event.top = y;
        event.index = 0;
        TT365.scroller.addPoint(event);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public final void onTouchMove(int x, int y) {
    try {
      if (this.inertial) {
        if (!this.scrolling) {
          int dy = y > this.touchY ? y - this.touchY : this.touchY - y;
          // Vertical movement under one line height is not yet a drag; once it is exceeded, every
          // later move is forwarded.
          if (dy < ChatLayout.lineHeight) {
            return;
          }

          this.scrolling = true;
        }

        this.touchX = x;
        this.touchY = y;
        Layout event = new Layout();
        event.flags = 1;
        event.left = x;
        event.top = y;
        event.index = (int)(System.currentTimeMillis() - this.touchStartTime);
        TT365.scroller.addPoint(event);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public final void onTouchUp(int x, int y) {
    try {
      this.touching = false;
      // An up event is sent only if the touch became a drag.
      if (this.inertial && this.scrolling) {
        Layout event = new Layout();
        event.flags = 2;
        event.left = x;
        event.top = y;
        event.index = (int)(System.currentTimeMillis() - this.touchStartTime);
        TT365.scroller.addPoint(event);
      }

      // Clearing inertial also hides the scroll bar on the next draw.
      this.inertial = false;
      this.scrolling = false;
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  @Override
  public final void onItemAction(Layout event, int itemIndex) {
    if (event != null && event.height != 0) {
      int remain = event.height;
      int newOffset = this.scrollOffset + remain;
      int target = 0;
      if (newOffset <= 0) {
        if (remain < 0) {
          int contentH = ChatLayout.lineHeights[ChatLayout.lowIndex2Alt] * this.wrapCount;
          if (newOffset + contentH < this.bounds.height - 4) {
            while (remain < 0 && newOffset + contentH < this.bounds.height - 4) {
              newOffset++;
              remain++;
            }

            if (newOffset <= 0) {
              target = newOffset;
            }
          } else {
            target = newOffset;
          }
        } else {
          target = newOffset;
        }
      }

      if (this.scrollOffset != target) {
        this.scrollOffset = target;
        this.redraw();
      }
    }
  }

  /**
   * Repaints just the box area, and only while the surface exists and the owner reports playing;
   * the canvas is posted only if it was locked.
   */
  public final void redraw() {
    try {
      if (TT365.surfaceView != null && this.owner.isPlaying()) {
        Canvas canvas = null;
        boolean locked = false;
        try {
          canvas = TT365.surfaceView.holder.lockCanvas(new Rect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height));
          if (canvas != null) {
            locked = true;
            drawLog(canvas, this);
          }
        } catch (Throwable ignored) {
        }

        if (locked) {
          try {
            TT365.surfaceView.holder.unlockCanvasAndPost(canvas);
          } catch (Throwable ignored) {
          }
        }
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
