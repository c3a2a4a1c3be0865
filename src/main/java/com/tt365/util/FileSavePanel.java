/*
 * Shows a file browser above a toolbar that holds a directory label, a file-name box and save,
 * cancel and delete buttons, and routes pointer presses, drags and releases to the area they hit.
 * A press on a button only marks it pressed through its disabled flag; the matching release in
 * setScroll does the work. Browser selections update the shared static directory and name, which
 * updateDeleteState and draw read. Text typed in the name box is collected by readInputName on the
 * next press or tick. saveFile and deleteFile act on pendingSave and pendingDelete, which are set
 * before any confirmation request is raised.
 */
package com.tt365.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.DialogType;
import com.tt365.InputIds;
import com.tt365.LayoutPanel;
import com.tt365.TT365;
import com.tt365.Tickable;
import com.tt365.CellView;
import com.tt365.filetree.FileTreeView;
import com.tt365.filetree.SelectionListener;
import com.tt365.filetree.TreeNode;

import java.io.File;

public final class FileSavePanel
  implements LayoutPanel, Tickable, SelectionListener
{
  /**
   * Static, so the name box, entered name, current directory and pending save and delete files are
   * shared by every FileSavePanel instance.
   */
  public static Frame nameBox = new Frame();
  public static String inputName = "";
  public static String currentDir = "";
  public static File pendingDelete = null;
  public static File pendingSave = null;
  /**
   * Mode values; within this class mode is only handed to the FileTreeView built in the
   * constructor.
   */
  public static int MODE_OPEN = 1;
  public static int MODE_SAVE = 2;
  public static int MODE_DELETE = 3;
  public int mode = 0;
  public Frame bounds = new Frame();
  public ItemListener listener = null;
  public FileTreeView browser = null;
  public boolean pressed = false;
  /**
   * Set by reset2; while true, draw paints nothing.
   */
  public boolean paused = false;
  /**
   * Starts true so the first draw runs layoutButtons even if setBounds4 never saw a change;
   * layoutButtons clears it.
   */
  public boolean needsLayout = true;
  /**
   * Placeholder until layoutButtons computes the real height from the line heights.
   */
  public int toolbarHeight = 40;
  /**
   * A button's disabled flag marks it as pressed between setSize and setScroll.
   */
  public CellView saveButton = new CellView("保存", 0);
  public CellView cancelButton = new CellView("取消", 0);
  public CellView deleteButton = new CellView("删除", 0);
  /**
   * Width of the file-name label; the name box starts right after it.
   */
  public int labelWidth = 0;
  public int flag = 1;

  /**
   * Registers itself as the browser's selection listener, so onFileSelected and onFileOpened reach
   * this panel, then resolves the starting directory.
   */
  public FileSavePanel(ItemListener listener, int flag, int mode)
  {
    this.listener = listener;
    this.flag = flag;
    this.mode = mode;
    this.browser = new FileTreeView(0, flag, mode);
    this.browser.selectionListener = this;
    resolveCurrentDir();
  }

  /** Walks up the browser's path until an existing directory is found. */
  private void resolveCurrentDir()
  {
    // Example: if only /a exists, "/a/b/c" is cut to "/a/b" and then to "/a". If no prefix exists,
    // cutting goes on until no slash is left, so the result can be an empty string.
    currentDir = this.browser.getPath();
    if (currentDir == null)
      currentDir = "";
    File dir = new File(currentDir);
    if (!dir.exists())
    {
      // Backslashes become slashes so paths using either separator are cut at '/'.
      currentDir = currentDir.replace('\\', '/');
      int i = currentDir.lastIndexOf('/');
      while ((i != -1) && (!dir.exists()))
      {
        currentDir = currentDir.substring(0, i);
        dir = new File(currentDir);
        i = currentDir.lastIndexOf('/');
      }
    }
  }

  private void layoutButtons()
  {
    this.needsLayout = false;
    // Each button starts three line heights wide and is narrowed one pixel at a time until all
    // three fit in the width minus 8; j is the button height.
    int i = 2 * ChatLayout.lineHeight + ChatLayout.lineHeight;
    int j = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
    // Sums the directory label row (4/3 of the smaller line height), the button height, the name
    // box (4/3 line height) and 1.5 line heights of spare space that i2 later splits into gaps.
    this.toolbarHeight = (ChatLayout.lineHeightBelow2 + j + ChatLayout.lineHeightBelow2 / 3 + ChatLayout.lineHeight + ChatLayout.lineHeight / 3 + ChatLayout.lineHeight * 3 / 2);
    while (i * 3 > this.bounds.width - 8)
      i--;
    // k is the gap between buttons and n the left margin, a third of the leftover width. Example
    // with lineHeight 20 and width 400: i=60, k=30, n=(400-60-180)/3=53, so buttons start at 53,
    // 143 and 233.
    int k = ChatLayout.lineHeight / 2 + ChatLayout.lineHeight;
    int n = (this.bounds.width - k * 2 - i * 3) / 3;
    // When the margin would be narrower than the gap, margin and gaps become equal quarters of the
    // leftover: width 240 gives n=k=(240-180)/4=15.
    if (n < k)
    {
      n = (this.bounds.width - i * 3) / 4;
      k = n;
    }
    Paint paint = ChatLayout.getPaintBelow2();
    this.labelWidth = (int)paint.measureText("文件名：");
    // i2 is a third of the spare height; from the toolbar top come a gap, the directory label row,
    // the name box, another gap and then the buttons.
    int i2 = (this.toolbarHeight - ChatLayout.lineHeightBelow2 - ChatLayout.lineHeightBelow2 / 3 - ChatLayout.lineHeight - ChatLayout.lineHeight / 3 - j) / 3;
    int i5 = this.bounds.top + this.bounds.height - this.toolbarHeight + i2 + ChatLayout.lineHeightBelow2 + ChatLayout.lineHeightBelow2 / 3;
    // The name box runs from just after the label to a quarter line height short of the right
    // edge.
    nameBox.left = (this.bounds.left + ChatLayout.lineHeight / 4 + this.labelWidth);
    nameBox.top = i5;
    nameBox.width = (this.bounds.left + this.bounds.width - ChatLayout.lineHeight / 4 - nameBox.left);
    nameBox.height = (ChatLayout.lineHeight + ChatLayout.lineHeight / 3);
    int i6 = i2 + nameBox.height + i5;
    int buttonLeft = n + this.bounds.left;
    this.saveButton.setBounds(buttonLeft, i6, i, j);
    buttonLeft += i + k;
    this.cancelButton.setBounds(buttonLeft, i6, i, j);
    this.deleteButton.setBounds(buttonLeft + (k + i), i6, i, j);
    // The delete button is shown only when updateDeleteState finds an existing file for the
    // current name.
    updateDeleteState();
  }

  /** Repaints only the toolbar area at the bottom of the panel. */
  private void redrawCanvas()
  {
    // Drawing is skipped with no surface, or while the frame counter is below both minFrames and
    // maxFrames; before stage 3 isReady2 is called instead of drawing.
    if (TT365.surfaceView == null)
      return;
    if ((TT365.mainView.frameCounter < TT365.mainView.minFrames) && (TT365.mainView.frameCounter < TT365.mainView.maxFrames))
      return;
    if (TT365.mainView.stage < 3)
    {
      TT365.mainView.isReady2();
      return;
    }
    boolean locked = false;
    Canvas canvas = null;
    try
    {
      // Locks only the toolbar rectangle, while draw paints with its own clipping; the canvas is
      // unlocked only if the lock succeeded, and failures are ignored.
      Rect rect = new Rect();
      rect.left = this.bounds.left;
      rect.top = (this.bounds.top + this.bounds.height - this.toolbarHeight);
      rect.right = (this.bounds.left + this.bounds.width);
      rect.bottom = (this.bounds.top + this.bounds.height);
      canvas = TT365.mainView.holder.lockCanvas(rect);
      if (canvas != null)
      {
        locked = true;
        draw(canvas);
      }
    }
    catch (Throwable ignored)
    {
    }
    if (locked)
    {
      try
      {
        TT365.mainView.holder.unlockCanvasAndPost(canvas);
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  private void updateDeleteState()
  {
    String str = null;
    // Joins directory and name with exactly one slash; delete is shown only when that path exists
    // and its absolute form is not under /system/.
    if (currentDir.endsWith("/"))
      str = currentDir + inputName;
    else
      str = currentDir + "/" + inputName;
    File file = new File(str);
    boolean deletable = false;
    if (file.exists())
      deletable = !file.getAbsolutePath().startsWith("/system/");
    if (deletable)
      this.deleteButton.visible = true;
    else
      this.deleteButton.visible = false;
  }

  private static boolean readInputName()
  {
    // Only with a positive input count: copies the input field's text into inputName, clears the
    // keyboard callback and posts TT_InputE with "N". Returns whether text was taken.
    if (TT365.inputOpenCount <= 0)
      return false;
    inputName = TT365.inputField.getText().toString();
    TT365.keyboardCallback = null;
    TT365.mainView.postEvent("TT_InputE", "N");
    return true;
  }

  @Override
  public final void setSize(int x, int y)
  {
    // Pointer press handler. Any pending typed name is taken first, and if one was taken and the
    // frame gate passes, the whole panel is repainted so the new name shows.
    this.pressed = true;
    TT365.pointerPressed = true;
    boolean inputRead = false;
    if (TT365.surfaceView != null)
    {
      if ((TT365.mainView == TT365.surfaceView) && (TT365.mainView.playing))
        TT365.mainView.pause2();
      inputRead = readInputName();
    }
    try
    {
      // The reverse of redrawCanvas's early return: at least one of minFrames and maxFrames has
      // been reached.
      if ((inputRead) && (TT365.surfaceView != null) && ((TT365.mainView.frameCounter >= TT365.mainView.minFrames) || (TT365.mainView.frameCounter >= TT365.mainView.maxFrames)))
      {
        if (TT365.mainView.stage < 3)
        {
          TT365.mainView.isReady2();
        }
        else
        {
          boolean locked = false;
          Canvas canvas = null;
          try
          {
            Rect rect = new Rect();
            rect.left = this.bounds.left;
            rect.top = this.bounds.top;
            rect.right = (this.bounds.left + this.bounds.width);
            rect.bottom = (this.bounds.top + this.bounds.height);
            canvas = TT365.mainView.holder.lockCanvas(rect);
            if (canvas != null)
            {
              locked = true;
              draw(canvas);
            }
          }
          catch (Throwable ignored)
          {
          }
          if (locked)
          {
            try
            {
              TT365.mainView.holder.unlockCanvasAndPost(canvas);
            }
            catch (Throwable ignored)
            {
            }
          }
        }
      }
    }
    catch (Throwable ignored)
    {
    }
    // A press in the toolbar only marks the first button hit as pressed and redraws it; setScroll
    // acts on the release.
    if (y >= this.bounds.top + this.bounds.height - this.toolbarHeight)
    {
      if (this.saveButton.containsPoint(x, y))
      {
        this.saveButton.disabled = true;
        this.saveButton.drawToSurface();
        return;
      }
      if (this.cancelButton.containsPoint(x, y))
      {
        this.cancelButton.disabled = true;
        this.cancelButton.drawToSurface();
        return;
      }
      if ((this.deleteButton.visible) && (this.deleteButton.containsPoint(x, y)))
      {
        this.deleteButton.disabled = true;
        this.deleteButton.drawToSurface();
        return;
      }
      // Tapping the name box makes this panel the keyboard callback and posts TT_InputE with "Y"
      // plus the file-name input id; the text comes back through readInputName.
      if (nameBox.containsPoint(x, y))
      {
        TT365.keyboardCallback = this;
        TT365.mainView.postEvent("TT_InputE", "Y" + InputIds.fileName);
        TT365.mainView.release();
      }
    }
    else
    {
      // Presses above the toolbar go to the browser.
      this.browser.onPress(x, y);
    }
  }

  @Override
  public final void setPosition(int x, int y)
  {
    // Drags are forwarded only while the browser holds a press it started.
    if (!this.browser.pointerDown)
      return;
    this.browser.onDrag(x, y);
  }

  @Override
  public final void setBounds4(int x, int y, int width, int height)
  {
    // Lays out again only when the bounds change. layoutButtons must run first because it sets
    // toolbarHeight, which sizes the browser viewport that fills the area above the toolbar.
    if ((this.bounds.left != x) || (this.bounds.top != y) || (this.bounds.width != width) || (this.bounds.height != height))
    {
      this.bounds.left = x;
      this.bounds.top = y;
      this.bounds.width = width;
      this.bounds.height = height;
      layoutButtons();
      this.browser.viewport.left = this.bounds.left;
      this.browser.viewport.width = this.bounds.width;
      this.browser.viewport.top = this.bounds.top;
      this.browser.viewport.height = (this.bounds.height - this.toolbarHeight);
    }
  }

  @Override
  public final void draw(Canvas canvas)
  {
    try
    {
      if (this.paused)
        return;
      if (this.needsLayout)
        layoutButtons();
      // REPLACE resets the clip to the whole screen, then INTERSECT limits the browser to its
      // viewport so it cannot paint over the toolbar; the next REPLACE opens the clip to the panel
      // bounds for the toolbar.
      canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
      canvas.clipRect(this.browser.viewport.left, this.browser.viewport.top, this.browser.viewport.left + this.browser.viewport.width, this.browser.viewport.top + this.browser.viewport.height, Region.Op.INTERSECT);
      this.browser.draw(canvas);
      canvas.clipRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, Region.Op.REPLACE);
      Paint sizePaint = ChatLayout.getSizePaint();
      sizePaint.setARGB(255, 192, 192, 192);
      canvas.drawRect(this.bounds.left, this.bounds.top + this.bounds.height - this.toolbarHeight, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height, sizePaint);
      Paint labelPaint = ChatLayout.getPaintBelow2();
      labelPaint.setARGB(255, 0, 0, 0);
      int i = this.bounds.left + ChatLayout.lineHeight / 4;
      // The directory label row sits directly above the name box.
      int j = nameBox.top - ChatLayout.lineHeightBelow2 - ChatLayout.lineHeightBelow2 / 3;
      String str = "目录：" + currentDir;
      int k = (int)labelPaint.measureText(str);
      // Shorten a too long directory label by replacing middle parts with "/../"
      if (i + k >= this.bounds.left + this.bounds.width)
      {
        str = str.replace('\\', '/');
        // Splits off the last component as tail and drops components from the end of head one at a
        // time, forming head + "/../" + tail, for at most 20 passes; once it fits, i1 stays as is
        // and later passes cut nothing. Example: "目录：/a/b/c/d" becomes "目录：/a/b/../d", then
        // "目录：/a/../d", then "目录：/../d".
        int m = str.lastIndexOf('/');
        if (m != -1)
        {
          String head = str.substring(0, m);
          String tail = str.substring(m + 1);
          int i1 = head.lastIndexOf('/');
          int i2 = 0;
          while ((i2 < 20) && (i1 != -1))
          {
            i2++;
            head = head.substring(0, i1);
            str = head + "/../" + tail;
            k = (int)labelPaint.measureText(str);
            i = this.bounds.left + ChatLayout.lineHeight / 4;
            if (i + k >= this.bounds.left + this.bounds.width)
              i1 = head.lastIndexOf('/');
          }
          // Rebuilt after the loop so a head with no further slash still gets the marker: "目录：/d"
          // becomes "目录：/../d".
          str = head + "/../" + tail;
        }
      }
      canvas.drawText(str, i, j + ChatLayout.ascentBelow2, labelPaint);
      i = this.bounds.left + ChatLayout.lineHeight / 4;
      // Centres the label text vertically on the name box.
      j = nameBox.top + (nameBox.height - ChatLayout.lineHeightBelow2) / 2 + ChatLayout.ascentBelow2;
      canvas.drawText("文件名：", i, j, labelPaint);
      // The label paint is reused in white for the name box background; the name itself is drawn
      // in black with the size paint.
      labelPaint.setARGB(255, 255, 255, 255);
      canvas.drawRect(nameBox.left, nameBox.top, nameBox.left + nameBox.width, nameBox.top + nameBox.height, labelPaint);
      sizePaint.setARGB(255, 0, 0, 0);
      canvas.drawText(inputName, nameBox.left + 2, nameBox.top + (nameBox.height - ChatLayout.lineHeight) / 2 + ChatLayout.ascent, sizePaint);
      this.saveButton.draw(canvas);
      this.cancelButton.draw(canvas);
      if (this.deleteButton.visible)
        this.deleteButton.draw(canvas);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  @Override
  public final void setScroll(int x, int y)
  {
    boolean allowed = true;
    // Pointer release handler. The button marked pressed in setSize is unpressed and redrawn, and
    // releasing outside it drops the action.
    this.pressed = false;
    if (this.saveButton.disabled)
    {
      this.saveButton.disabled = false;
      this.saveButton.drawToSurface();
      if (!this.saveButton.containsPoint(x, y))
        return;
      // Trimmed in place, so the stored inputName loses surrounding spaces.
      if (inputName != null)
        inputName = inputName.trim();
      if ((inputName == null) || (inputName.length() <= 0))
      {
        TT365.mainView.showDialog("未选定文件或输入文件名！", 0, null);
        return;
      }
      String str = null;
      if (currentDir.endsWith("/"))
        str = currentDir + inputName;
      else
        str = currentDir + "/" + inputName;
      File file = new File(str);
      if (file.getAbsolutePath().startsWith("/system/"))
      {
        TT365.mainView.showDialog("您不可以在/system/目录下保存文件！", 0, null);
        return;
      }
      // saveFile reads pendingSave, so it is set before either path below is taken.
      pendingSave = file;
      if (file.exists())
      {
        // An existing file may be overwritten if it lies under /mnt/sdcard/DCIM/ or
        // TT365.fileExists accepts its absolute path; otherwise a dialog refuses and a
        // CONFIRM_OVERWRITE request is never raised.
        if (!file.getAbsolutePath().startsWith("/mnt/sdcard/DCIM/"))
          allowed = TT365.fileExists(file.getAbsolutePath());
        if (!allowed)
        {
          TT365.mainView.showDialog("本文件名已存在，而且不是TT创建的，您无权限覆盖该文件！", 0, null);
          return;
        }
        TT365.askDialogOwner = this;
        TT365.askDialogId = DialogType.CONFIRM_OVERWRITE;
        TT365.mainView.log("TT_AskDia");
      }
      else
      {
        // A new file is saved without asking.
        saveFile();
      }
      return;
    }
    else if (this.cancelButton.disabled)
    {
      this.cancelButton.disabled = false;
      this.cancelButton.drawToSurface();
      if (!this.cancelButton.containsPoint(x, y))
        return;
      // Cancel tells the listener it is done and calls isReady2.
      this.listener.onDone();
      TT365.mainView.isReady2();
      return;
    }
    else if ((this.deleteButton.visible) && (this.deleteButton.disabled))
    {
      this.deleteButton.disabled = false;
      this.deleteButton.drawToSurface();
      if (!this.deleteButton.containsPoint(x, y))
        return;
      try
      {
        String path = null;
        if (currentDir.endsWith("/"))
          path = currentDir + inputName;
        else
          path = currentDir + "/" + inputName;
        // The request must pass three checks (not under /system/, exists, under DCIM or accepted
        // by TT365.fileExists) before pendingDelete is set and a CONFIRM_DELETE request is raised;
        // deleteFile acts on pendingDelete.
        boolean deletable = false;
        File file = new File(path);
        if (path.startsWith("/system/"))
        {
          TT365.mainView.showDialog("您不可以删除/system/目录下的文件！", 0, null);
          return;
        }
        if (!file.exists())
        {
          TT365.mainView.showDialog("文件不存在！", 0, null);
          return;
        }
        if (file.getAbsolutePath().startsWith("/mnt/sdcard/DCIM/"))
        {
          deletable = true;
        }
        else
        {
          deletable = TT365.fileExists(file.getAbsolutePath());
        }
        if (!deletable)
        {
          TT365.mainView.showDialog("本文件不是TT创建的，您无权限删除该文件！", 0, null);
          return;
        }
        pendingDelete = file;
        TT365.askDialogOwner = this;
        TT365.askDialogId = DialogType.CONFIRM_DELETE;
        TT365.mainView.log("TT_AskDia");
        return;
      }
      catch (Throwable throwable)
      {
        throwable.printStackTrace();
        return;
      }
    }
    else if (this.browser.pointerDown)
    {
      // With no button pressed, a release finishes a press the browser started.
      this.browser.onRelease(x, y);
    }
  }

  @Override
  public final Frame getController()
  {
    // The panel's own bounds Frame, not a copy.
    return this.bounds;
  }

  @Override
  public final void onFileSelected(TreeNode node)
  {
    // A selected node becomes the current directory; delete visibility and the toolbar are
    // refreshed.
    if (node != null)
    {
      currentDir = TreeNode.pathOf(node);
      updateDeleteState();
      redrawCanvas();
    }
  }

  @Override
  public final boolean isReady()
  {
    return true;
  }

  @Override
  public final boolean isPlaying()
  {
    return false;
  }

  @Override
  public final void setVisible(boolean visible)
  {
  }

  @Override
  public final void setEnabled(boolean enabled)
  {
  }

  @Override
  public final void reset2()
  {
    // Marks the panel paused so later draw calls paint nothing, then destroys the browser.
    this.paused = true;
    if (this.browser != null)
      this.browser.destroy();
  }

  @Override
  public final void release()
  {
  }

  @Override
  public final void tick()
  {
    // Polls for typed text on each tick and calls isReady2 once some was taken.
    boolean inputRead = readInputName();
    if (!inputRead)
      return;
    TT365.mainView.isReady2();
  }

  public final void saveFile()
  {
    // Tells the listener it is done, passes the chosen absolute path to onItem and destroys the
    // browser. pendingSave must already be set.
    this.listener.onDone();
    this.listener.onItem(pendingSave.getAbsolutePath(), 0, false);
    this.browser.destroy();
    TT365.mainView.isReady2();
  }

  @Override
  public final boolean isFinished()
  {
    return false;
  }

  @Override
  public final void onFileOpened(TreeNode node)
  {
    if (node != null)
    {
      // Opening a node fills in its name and moves to its parent directory; a node without a
      // parent keeps the current directory.
      inputName = node.name;
      if (node.parent != null)
        currentDir = TreeNode.pathOf(node.parent);
      updateDeleteState();
      redrawCanvas();
    }
  }

  public final void deleteFile()
  {
    // Does nothing without a pending file or if it is already gone. The record is removed and the
    // browser updated only when the file no longer exists after delete().
    File file = pendingDelete;
    if (file == null)
      return;
    if (!file.exists())
      return;
    file.delete();
    if (file.exists())
      return;
    TT365.instance.deleteRecord(file.getAbsolutePath());
    this.browser.onFileDeleted(file);
    this.browser.invalidateView();
  }
}
