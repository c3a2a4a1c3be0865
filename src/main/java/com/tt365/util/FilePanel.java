/*
 * Implements a file-picking panel whose upper area is a file tree and whose bottom strip holds
 * buttons (open or delete, close, and, depending on type and mode, create, capture and
 * media-library buttons). setBounds4 lays out the buttons and the tree viewport from the panel
 * rectangle, and draw paints both. A press goes to setSize, which only marks the hit button
 * disabled as a pressed look; the matching release goes to setScroll, which fires the action only
 * if the pointer is still on that button. Results from the tree, the camera or the create screen
 * return through the onResult and onImageLoaded callbacks and are forwarded to handler.
 */
package com.tt365.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.ResultListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.filetree.BoardListener;
import com.tt365.filetree.FileTreeView;
import com.tt365.filetree.MediaTreeView;

// 文件选取面板，上方是文件树，底部是打开、关闭等按钮
public final class FilePanel implements LayoutPanel, BoardListener, ResultListener, StringCallback, com.tt365.util.ResultListener
{
  /**
   * Mode constants compared against mode; they are static but not final.
   */
  public static int MODE_BROWSE = 1;
  public static int MODE_PICK = 2;
  public static int MODE_SAVE = 3;
  public static int MODE_DELETE = 4; // 删除模式，另有创建按钮，创建前需先选择父目录
  /**
   * Panel rectangle in screen coordinates; drawFrame locks exactly this area and getController
   * returns this same object.
   */
  public Frame bounds;
  /**
   * Starts at 40 and is recomputed in setBounds4; setSize uses it to split bottom-bar presses from
   * tree presses.
   */
  public int bottomBarHeight;
  public ItemListener handler; // 选取文件后的回调接口对象
  public CellView libraryButton = null;
  /**
   * In delete mode the constructor replaces openButton with one labelled "删除", so the same field
   * and handlers serve both open and delete.
   */
  public CellView openButton = new CellView("打开", 0), closeButton = new CellView("关闭", 0), primaryButton = null, createButton = new CellView("创建", 0);
  public FileTreeView fileTree = null; // 面板上方的文件树
  public boolean touching = false, destroyed = false;
  public int sourceId = 0, type = 0; // type为文件类型：1为图像，2为视频，3为声音
  public int mode = MODE_BROWSE; // 界面模式，4为删除模式
  /**
   * Type 3 gets only a library button, and type 0 or any other type gets neither extra button, so
   * primaryButton may stay null and the later code checks it.
   */
  public FilePanel(int objectType, ItemListener objectHandler, int panelMode, int control)
  {
    firstLayout = true;
    bottomBarHeight = 40; // 底部按钮行的初始高度
    handler = objectHandler;
    mode = panelMode;
    sourceId = control;
    type = objectType;
    bounds = new Frame();
    if (objectType == 1)
    {
      primaryButton = new CellView("拍照", control);
      libraryButton = new CellView("相册", control);
    }
    else if (objectType == 2)
    {
      primaryButton = new CellView("录相", control);
      libraryButton = new CellView("视频库", control);
    }
    else if (objectType == 3)
    {
      libraryButton = new CellView("声音库", control);
    }
    if (panelMode == MODE_DELETE)
    {
      openButton = new CellView("删除", control);
    }
    fileTree = new FileTreeView(objectType, panelMode, control);
    // Registers this panel as the tree's opener, so results from the tree come back through the
    // callbacks below.
    fileTree.fileOpener = this;
  }
  /**
   * Set true in the constructor and false once setBounds4 applies a changed rectangle.
   */
  public boolean firstLayout;
  public void drawFrame()
  {
    try
    {
      if (TT365.surfaceView == null) return;
      // Skips drawing while frameCounter is below both maxFrames and minFrames.
      if (TT365.mainView.frameCounter < TT365.mainView.maxFrames && TT365.mainView.frameCounter < TT365.mainView.minFrames) return;
      if (TT365.mainView.stage < 3) // 尚未进入可局部渲染的阶段时，交给主视图整体刷新
      {
        TT365.mainView.isReady2();
        return;
      }
      Canvas canvas = null;
      boolean done = false;
      try
      {
        // Because lockCanvas may return null, done records whether a canvas was really locked, and
        // only then is it unlocked and posted.
        canvas = TT365.mainView.holder.lockCanvas(new Rect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height)); // 只锁定本面板的矩形区域进行局部渲染
        if (canvas != null)
        {
          done = true;
          draw(canvas);
        }
      }
      catch (Throwable e)
      {
      }
      if (done) try
      {
        TT365.mainView.holder.unlockCanvasAndPost(canvas);
      }
      catch (Throwable e)
      {
      }
    }
    catch (Throwable e)
    {
    }
  }
  
  /**
   * Press handler: the first button in this else-if order containing the point is marked disabled
   * and redrawn; setScroll later checks the flags in the same order.
   */
  @Override
  public void setSize(int x, int y) // 鼠标单击
  {
    touching = true;
    if (y >= bounds.top + bounds.height - bottomBarHeight) // 点中底部按钮行
    {
      if (openButton.containsPoint(x, y)) // 点中打开按钮
      {
        openButton.disabled = true;
        openButton.drawToSurface();
      }
      else if (closeButton.containsPoint(x, y)) // 点中关闭按钮
      {
        closeButton.disabled = true;
        closeButton.drawToSurface();
      }
      else if (mode == MODE_DELETE && createButton.containsPoint(x, y)) // 点中底部创建按钮
      {
        createButton.disabled = true;
        createButton.drawToSurface();
      }
      else if (type != 0 && primaryButton != null && primaryButton.containsPoint(x, y)) // 点中主要按钮（如拍照按钮）
      {
        primaryButton.disabled = true;
        primaryButton.drawToSurface();
      }
      else if ((type == 1 || type == 2 || type == 3) && libraryButton.containsPoint(x, y)) // 点中图库按钮
      {
        libraryButton.disabled = true;
        libraryButton.drawToSurface();
      }
    }
    else // 点中文件树
    {
      fileTree.onPress(x, y);
    }
  }
  
  @Override
  public void setBounds4(int left, int top, int width, int height) // 设置本面板在屏幕上的矩形
  {
    // Relayout only happens when the rectangle actually changes, so repeated calls with the same
    // values do nothing.
    if (bounds.left != left || bounds.top != top || bounds.width != width || bounds.height != height)
    {
      bounds.left = left;
      bounds.top = top;
      bounds.width = width;
      bounds.height = height;
      firstLayout = false;
      // With lineHeight 20, buttons are 60 wide and 30 high, and the bar becomes 30 + 10 = 40
      // high.
      int buttonWidth = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight, buttonHeight = ChatLayout.lineHeight + ChatLayout.lineHeight / 2; // 三个字宽度，1.5个字高度
      if ((type == 2 || type == 3) && libraryButton != null) libraryButton.paintSlot = ChatLayout.fitTextIndex("视频库", buttonWidth - 4, 1); // 按按钮宽度适配库按钮的文字
      bottomBarHeight = buttonHeight + ChatLayout.lineHeight / 2; // 按钮高度再加半个字高度作为底部按钮条高度
      // Shrinks the width one pixel at a time until three buttons fit in the width less 8; a
      // 170-pixel panel with width 60 ends at 54.
      while (buttonWidth * 3 > bounds.width - 8) // 三个按钮放不下时缩小按钮宽度
      {
        buttonWidth--;
      }
      int gap = ChatLayout.lineHeight + ChatLayout.lineHeight / 2; // 按钮间隔
      // Types 1 to 3 reserve four slots even when primaryButton is null (type 3), so that slot is
      // left empty and the library button takes the fourth.
      int totalCount = 4; // 默认为4个按钮
      if (mode == MODE_DELETE) // 删除模式只有删除、关闭、创建三个按钮
      {
        totalCount = 3;
      }
      else if (type == 0) // 类型0只有打开、关闭两个按钮
      {
        totalCount = 2;
      }
      else if (type != 1 && type != 2 && type != 3) // 其他类型为三个按钮
      {
        totalCount = 3;
      }
      // Example: width 360, lineHeight 20, gap 30, four buttons of 60 give (360 - 90 - 240) / 2 =
      // 15, below the gap, so the next branch sets x and gap to (360 - 240) / 5 = 24, spacing
      // everything evenly.
      int x = (bounds.width - (totalCount - 1) * gap - totalCount * buttonWidth) / 2; // 计算出水平居中对齐的开始x坐标
      if (x < gap) // 两侧留白小于间隔时，改为等分留白
      {
        x = (bounds.width - totalCount * buttonWidth) / (totalCount + 1);
        gap = x;
      }
      x += bounds.left;
      // Centres the buttons vertically in the bar: a 40-high bar and 30-high buttons give an
      // offset of 5.
      int y = bounds.top + bounds.height - bottomBarHeight + (bottomBarHeight - buttonHeight) / 2;
      openButton.setBounds(x, y, buttonWidth, buttonHeight);
      x += buttonWidth + gap;
      closeButton.setBounds(x, y, buttonWidth, buttonHeight);
      if (mode == MODE_DELETE)
      {
        x += buttonWidth + gap;
        createButton.setBounds(x, y, buttonWidth, buttonHeight);
      }
      else if (type != 0)
      {
        x += buttonWidth + gap;
        if (primaryButton != null) primaryButton.setBounds(x, y, buttonWidth, buttonHeight);
        if (type == 1 || type == 2 || type == 3)
        {
          x += buttonWidth + gap;
          libraryButton.setBounds(x, y, buttonWidth, buttonHeight);
        }
      }
      // The tree gets the whole panel except the bottom bar, matching the split used by setSize.
      fileTree.viewport.left = bounds.left;
      fileTree.viewport.width = bounds.width;
      fileTree.viewport.top = bounds.top;
      fileTree.viewport.height = bounds.height - bottomBarHeight;
    }
  }
  @Override
  public void draw(Canvas canvas)
  {
    try
    {
      if (destroyed) return;
      // The clip is reset to the full screen and intersected with the tree viewport so the tree
      // cannot paint over the button bar; it is then replaced with the panel bounds for the bar
      // itself.
      canvas.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.REPLACE);
      canvas.clipRect(fileTree.viewport.left, fileTree.viewport.top, fileTree.viewport.left + fileTree.viewport.width, fileTree.viewport.top + fileTree.viewport.height, Region.Op.INTERSECT);
      fileTree.draw(canvas);
      canvas.clipRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, Region.Op.REPLACE);
      Paint paint = ChatLayout.getSizePaint();
      paint.setARGB(255, 192, 192, 192);
      canvas.drawRect(bounds.left, bounds.top + bounds.height - bottomBarHeight, bounds.left + bounds.width, bounds.top + bounds.height, paint);
      openButton.draw(canvas);
      closeButton.draw(canvas);
      // Draws the same button set that setBounds4 positioned, so changes to one branch structure
      // must be mirrored in the other.
      if (mode == MODE_DELETE)
      {
        createButton.draw(canvas);
      }
      else if (type != 0)
      {
        if (primaryButton != null) primaryButton.draw(canvas);
        if (type == 1 || type == 2 || type == 3)
        {
          libraryButton.draw(canvas);
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  /**
   * Outside delete mode a result without a file is ignored; otherwise the panel is closed before
   * the path is handed to handler, the same order as the open button.
   */
  @Override
  public void onImageLoaded(ImageInfo dialog, int error, int control, boolean available)
  {
    if (mode != MODE_DELETE)
    {
      if (dialog == null || dialog.file == null) return;
      handler.onDone(); // 关闭当前面板
      handler.onItem(dialog.file.getAbsolutePath(), type, false); // 把选取的文件路径返回调用者
    }
    TT365.mainView.isReady2();
  }
  @Override
  public void onResult(String filePath)
  {
    if (mode != MODE_DELETE)
    {
      handler.onItem(filePath, type, false); // 把选取的文件路径返回调用者
    }
    TT365.mainView.isReady2();
  }
  @Override
  public void onResult(String parent, String filePath, boolean bool)
  {
    fileTree.addChild(parent, filePath, bool); // 向文件树添加一个节点
    TT365.mainView.isReady2();
  }
  @Override
  public void onResult(String filePath, boolean success)
  {
    if (mode != MODE_DELETE)
    {
      handler.onItem(filePath, type, false); // 把选取的文件路径返回调用者
    }
    TT365.mainView.isReady2();
  }
  @Override
  public boolean isPlaying()
  {
    return false;
  }
  @Override
  public void setVisible(boolean bool)
  {
  }
  /**
   * Drag events reach the tree only while the tree itself recorded a press.
   */
  @Override
  public void setPosition(int x, int y) // 拖动
  {
    if (fileTree.pointerDown)
    {
      fileTree.onDrag(x, y);
    }
  }
  @Override
  public void setEnabled(boolean bool)
  {
  }
  /**
   * Release handler: each branch first clears the pressed flag and redraws, then acts only if the
   * release point is still inside that button, so sliding off a button cancels it.
   */
  @Override
  public void setScroll(int x, int y) // 放开鼠标
  {
    touching = false;
    if (openButton.disabled) // 点中了打开按钮
    {
      openButton.disabled = false;
      openButton.drawToSurface();
      if (openButton.containsPoint(x, y)) // 放开鼠标时仍点中打开按钮
      {
        String filePath = fileTree.getSelectedPath();
        if (filePath == null)
        {
          String operation = mode == MODE_DELETE ? "删除" : "打开";
          TT365.mainView.showDialog("未选定文件！请先在文件树点一下，然后再按" + operation + "。", 0, null);
        }
        else
        {
          // In delete mode the panel stays open and the selection is not saved; only the path is
          // passed to handler.
          if (mode != MODE_DELETE)
          {
            handler.onDone(); // 关闭当前面板
          }
          handler.onItem(filePath, type, false); // 把选取的文件路径返回调用者
          if (mode != MODE_DELETE)
          {
            fileTree.saveSelection(); // 保存当前选定
          }
          TT365.mainView.isReady2();
        }
      }
    }
    else if (closeButton.disabled) // 点中了关闭按钮
    {
      closeButton.disabled = false;
      closeButton.drawToSurface();
      if (closeButton.containsPoint(x, y)) // 放开鼠标时仍点中关闭按钮
      {
        handler.onDone(); // 关闭对话框
        TT365.mainView.isReady2();
      }
    }
    else if (mode == MODE_DELETE && createButton.disabled) // 删除模式下的创建按钮
    {
      createButton.disabled = false;
      createButton.drawToSurface();
      if (createButton.containsPoint(x, y)) // 点中创建按钮
      {
        String filePath = fileTree.getSelectedPath();
        if (filePath == null)
        {
          TT365.mainView.showDialog("未选定父目录！请先在文件树的某个目录点一下，然后再按创建。", 0, null);
        }
        else // 已先选定了父目录
        {
          TT365.createParentPath = filePath; // 记下父目录和回调对象，供新建界面使用
          TT365.createListener = this;
          TT365.mainView.log("TT_Create");
        }
      }
    }
    else if (type != 0 && primaryButton != null && primaryButton.disabled) // 点中拍照或录相按钮
    {
      primaryButton.disabled = false;
      primaryButton.drawToSurface();
      if (primaryButton.containsPoint(x, y))
      {
        // Only the photo branch registers this panel as photoListener; the video branch just
        // closes the panel and starts recording.
        if (type == 1) // 拍照
        {
          handler.onDone(); // 关闭当前面板
          TT365.photoListener = this;
          TT365.instance.takePhoto(); // 启动拍照
        }
        else if (type == 2) // 录相
        {
          handler.onDone(); // 关闭当前面板
          TT365.instance.openVideo(); // 启动录相
        }
      }
    }
    else if (type != 0 && libraryButton != null && libraryButton.disabled) // 点中图库或视频库按钮
    {
      libraryButton.disabled = false;
      libraryButton.drawToSurface();
      if (libraryButton.containsPoint(x, y))
      {
        // Each library branch closes this panel and shows a full-screen MediaTreeView overlay for
        // the matching media kind, with this panel as its treeSaver.
        if (type == 1) // 点中照片相册，打开图像库文件树
        {
          handler.onDone(); // 关闭当前面板
          MediaTreeView fileTree2 = new MediaTreeView(MediaTreeView.MEDIA_IMAGE, sourceId);
          MediaTreeView.treeSaver = this;
          fileTree2.setViewport(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
          TT365View.setOverlay(fileTree2, true);
        }
        else if (type == 2) // 点中视频库，打开视频库文件树
        {
          handler.onDone(); // 关闭当前面板
          MediaTreeView fileTree2 = new MediaTreeView(MediaTreeView.MEDIA_VIDEO, sourceId);
          MediaTreeView.treeSaver = this;
          fileTree2.setViewport(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
          TT365View.setOverlay(fileTree2, true);
        }
        else if (type == 3) // 点中声音库，打开声音库文件树
        {
          handler.onDone(); // 关闭当前面板
          MediaTreeView fileTree2 = new MediaTreeView(MediaTreeView.MEDIA_AUDIO, sourceId);
          MediaTreeView.treeSaver = this;
          fileTree2.setViewport(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight);
          TT365View.setOverlay(fileTree2, true);
        }
      }
    }
    else if (fileTree.pointerDown) // 放开鼠标时最多只点中文件树
    {
      fileTree.onRelease(x, y); // 通知文件树处理鼠标放开事件
    }
  }
  /**
   * Setting destroyed makes draw return immediately from now on; the tree is destroyed as well.
   */
  @Override
  public void reset2()
  {
    destroyed = true;
    if (fileTree != null)
    {
      fileTree.destroy();
    }
  }
  @Override
  public void release()
  {
  }
  /**
   * Returns the live bounds object, so callers see later layout changes.
   */
  @Override
  public Frame getController()
  {
    return bounds;
  }
  @Override
  public boolean isFinished()
  {
    return false;
  }
  @Override
  public boolean isReady()
  {
    return true;
  }
}
