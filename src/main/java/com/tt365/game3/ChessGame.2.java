package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.storage.ThemeStore;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.PanelListener;
import com.tt365.util.StreamUtil;
import com.tt365.widget.ActionButton;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class ChessGame
extends ChatLayout
implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable
{

  public byte[][] board;

  public int cellSize = 22;
  /**
   * Indexed by direction as checkLine fills it: 0 is +x, 1 +x+y, 2 +y, 3 -x+y, 4 -x, 5 -x-y, 6 -y,
   * 7 +x-y. A 0 means no capture that way.
   */
  private int[] lineCounts = new int[8];

  boolean paused = false;
  boolean paused2 = false;

  Thread worker = null;
  int[] coords = new int[2];
  public int selection = -1;
  boolean[] flags = new boolean[4];
  public ScrollableList menuPanel = null;
  public boolean keepBoard = true;
  public boolean saveLocal = true;
  public boolean chatEnabled;
  public boolean soundEnabled;
  public int bgChoice;
  public String backgroundName;
  public int backgroundMode;
  public int backgroundValue;
  public ActionButton actionButton;
  public ArgbColor bgColor;
  public boolean fullScreenSetting;
  public ArgbColor timerA;
  public ArgbColor timerB;
  public ArgbColor timerC;
  public ArgbColor timerD;
  public boolean animateWalk;
  public byte avatarAnimation;

  // Fills the popup menu, sizes it to its widest label and places it above or below the given point.
  private void showPopup(int preferredX, int preferredY, boolean preferBelow) {
    try {
      clearDirtyFlags();

      int lineHeight = ChatLayout.lineHeight;

      int itemHeight = ChatLayout.lineHeight+lineHeight;
      menuPanel.setRowHeight(itemHeight);

      if(fullScreenSetting)
        menuPanel.labels = fullScreenMenuLabels;
      else
        menuPanel.labels = menuLabels;

      menuPanel.checked = new boolean[ menuPanel.labels.length ];
      menuPanel.enabledItems = new boolean[ menuPanel.labels.length ];

      for(int i = 0; i < menuPanel.checked.length; i++) {
        menuPanel.checked[i] = false;
        menuPanel.enabledItems[i] = true;
      }

      // The first four entries take their enabled state from flags, so both label arrays need at
      // least four entries. The checked indices below need at least ten.
      for(int i = 0; i < flags.length; i++)
        menuPanel.enabledItems[i] = flags[i];

      if(fullScreenSetting) {
        if(chatEnabled) menuPanel.checked[4] = true;
        else  menuPanel.checked[4] = false;

        if(soundEnabled) menuPanel.checked[5] = true;
        else  menuPanel.checked[5] = false;

        if(animateWalk) menuPanel.checked[6] = true;
        else  menuPanel.checked[6] = false;

        // In full screen, entries 4 to 6 carry chat, sound and walk animation, and entry 9 is
        // always checked. Otherwise those three sit at 7 to 9.
        menuPanel.checked[9] = true;
      }
      else {
        if(chatEnabled) menuPanel.checked[7] = true;
        else  menuPanel.checked[7] = false;

        if(soundEnabled) menuPanel.checked[8] = true;
        else  menuPanel.checked[8] = false;

        if(animateWalk) menuPanel.checked[9] = true;
        else  menuPanel.checked[9] = false;
      }

      int totalHeight = itemHeight * menuPanel.labels.length + 5;

      int width = 100;

      Paint paint = paintBelow1;

      for(int i = 0; i < menuPanel.labels.length; i++) {
        float wd = paint.measureText(menuPanel.labels[i]);

        // Each label is padded by two line heights, with 100 as the minimum: an 80-pixel label at
        // lineHeight 12 gives 104.
        int wi = ((int)wd)+ChatLayout.lineHeight*2;

        if(width < wi) width = wi;
      }

      int positionX = (preferredX - width/2);
      if(fullScreenSetting)
        positionX = screenWidth-width;

      int positionY = (preferredY - totalHeight);
      if(preferBelow)
        positionY = preferredY;

      // When opening above, the menu ends at preferredY. If its top would reach under the header,
      // height shrinks to the space between header+1 and preferredY.
      if(positionY < TT365.headerHeight+1) {
        totalHeight = preferredY-TT365.headerHeight-1;
        positionY = TT365.headerHeight+1;
      }

      // The clip band runs from preferredY to dividerY when opening below, and from header+1 to
      // preferredY when opening above.
      int clipTop = ((preferBelow) ? preferredY : TT365.headerHeight+1);

      int clipBottom = ((preferBelow) ? dividerY : preferredY);

      placePopup(menuPanel, positionX, positionY, width, totalHeight, clipTop, clipBottom);

      menuPanel.visible = true;
    }catch(Throwable e) {
      Log.i("KKK","ex1="+e.toString());
      e.printStackTrace();
    }
  }

  /**
   * Draws a filled triangle pointing by dir: 1 down, 2 right, 3 left, 4 up. For down and right,
   * (cx, cy) is the middle of the base. For left and up it is the tip. The -1 keeps the triangle
   * within width or height pixels. Other dir values draw nothing.
   */
  private static void drawArrow(Canvas canvas, int cx, int cy, int width, int height, ArgbColor color, int dir) {
    Paint p = sizePaint;

    // sizePaint is shared and static, and its color stays set to this arrow's color afterwards.
    p.setColor(color.getArgb());

    Path path = new Path();

    if(dir == 1) {   // pointing down
      path.moveTo(cx, cy + height-1);
      path.lineTo(cx - width/2, cy);
      path.lineTo(cx + width/2, cy);
      path.lineTo(cx, cy + height-1);
      canvas.drawPath(path, p);
    }
    else if(dir == 2) {   // pointing right
      path.moveTo(cx + width-1, cy);
      path.lineTo(cx, cy - height/2);
      path.lineTo(cx, cy + height/2);
      path.lineTo(cx + width-1, cy);
      canvas.drawPath(path, p);
    }
    else if(dir == 3) {   // pointing left
      path.moveTo(cx, cy);
      path.lineTo(cx + width-1, cy - height/2);
      path.lineTo(cx + width-1, cy + height/2);
      path.lineTo(cx, cy);
      canvas.drawPath(path, p);
    }
    else if(dir == 4) {   // pointing up
      path.moveTo(cx, cy);
      path.lineTo(cx - width/2, cy + height-1);
      path.lineTo(cx + width/2, cy + height-1);
      path.lineTo(cx, cy);
      canvas.drawPath(path, p);
    }
  }

  private static void placePopup(ScrollableList menu, int x, int y, int width, int height, int minY, int maxY) {
    if(x + width > screenWidth)
      x = screenWidth-width;

    if(x < 0)
      x = 0;

    // Reached only when the menu is wider than the screen, and x is already 0 here.
    if(x + width > screenWidth)
      width = screenWidth;

    // Height is capped to the band first, so the shifts below can always fit it: a band of 40 to
    // 400 with height 500 gives height 360 at y 40.
    if(height > maxY - minY)
      height = maxY - minY;

    if(y < minY)
      y = minY;

    if(y + height > maxY)
      y = maxY - height;

    if(y < minY)
      y = minY;

    menu.setBounds(x, y, width, height);
  }




  // Checks the eight directions from (x, y) for opponent pieces closed off by one of the
  // player's own; stores the distance to that piece per direction.
  private boolean checkLine(int color, int x, int y) {
    boolean found = true;
    int jValue = 2;

    // Reset on every call so a direction that no longer captures does not keep an old distance.
    for(int i = 0; i < 8; i++)
      lineCounts[i] = 0;

    found = false;

    // Cells hold 0 for empty, color+1 for the player's own pieces and 2-color for the opponent's,
    // so color must be 0 or 1. The guard needs the neighbour to be an opponent and leaves room for
    // at least one cell beyond it. The first empty cell or the first own piece ends the scan.
    if(x <= 5 && board[x+1][y] == (2-color)) {
      for(int i = x+2; i < 8; i++) {
        if(board[i][y] == 0) break;

        if(board[i][y] == (color+1)) {
          // The stored distance counts the closing piece, so one fewer opponent piece lies
          // between: x=2 closed at x=5 stores 3, with two pieces between.
          lineCounts[0] = i-x;
          found = true;
          break;
        }
      }
    }

    if(x <= 5 && y <= 5 && board[x+1][y+1] == (2-color)) {
      // Starts at 2 because step 1 is the neighbour already tested in the guard.
      for(int i = 2; i < 8; i++) {
        int nx = x+i;
        int ny = y+i;

        if(nx > 7 || ny > 7) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[1] = i;
          found = true;
          break;
        }
      }
    }

    if(y <= 5 && board[x][y+1] == (2-color)) {
      for(int i = y+2; i < 8; i++) {
        if(board[x][i] == 0) break;

        if(board[x][i] == (color+1)) {
          lineCounts[2] = i-y;
          found = true;
          break;
        }
      }
    }

    if(x >= 2 && y <= 5 && board[x-1][y+1] == (2-color)) {
      for(int i = 2; i < 8; i++) {
        int nx = x-i;
        int ny = y+i;

        if(nx < 0 || ny > 7) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[3] = i;
          found = true;
          break;
        }
      }
    }

    if(x >= 2 && board[x-1][y] == (2-color)) {
      for(int i = x-2; i >= 0; i--) {
        if(board[i][y] == 0) break;

        if(board[i][y] == (color+1)) {
          lineCounts[4] = x-i;
          found = true;
          break;
        }
      }
    }

    if(x >= 2 && y >= 2 && board[x-1][y-1] == (2-color)) {
      for(int i = 2; i < 8; i++) {
        int nx = x-i;
        int ny = y-i;

        if(nx < 0 || ny < 0) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[5] = i;
          found = true;
          break;
        }
      }
    }

    if(y >= 2 && board[x][y-1] == (2-color)) {
      for(int i = y-2; i >= 0; i--) {
        if(board[x][i] == 0) break;

        if(board[x][i] == (color+1)) {
          lineCounts[6] = y-i;
          found = true;
          break;
        }
      }
    }

    if(x <= 5 && y >= 2 && board[x+1][y-1] == (2-color)) {
      for(int i = jValue; i < 8; i++) {
        int nx = x+i;
        int ny = y-i;

        if(nx > 7 || ny < 0) break;

        if(board[nx][ny] == 0) break;

        if(board[nx][ny] == (color+1)) {
          lineCounts[7] = i;
          found = true;
          break;
        }
      }
    }

    return found;
  }



  /**
   * A stored value starting with a newline holds four newline-terminated decimal colors. Any other
   * value is a theme name.
   */
  private void loadColorScheme() {
    try {
      int idx = -1;

      String schemeName = ThemeStore.readBackground("hbq");

      if(schemeName != null) {
        if(schemeName.startsWith("\n")) {
          int i1 = schemeName.indexOf('\n', 1);
          if(i1 != -1) {
            int numa = Integer.parseInt(schemeName.substring(1, i1));
            timerA = new ArgbColor(numa, false);

            // Each color is set only if its terminating newline is present, so a truncated value
            // sets the earlier colors and leaves the rest. This form never touches the background
            // fields.
            int i2 = schemeName.indexOf('\n', i1+1);
            if(i2 != -1) {
              int numb = Integer.parseInt(schemeName.substring(i1+1, i2));
              timerB = new ArgbColor(numb, false);

              int i3 = schemeName.indexOf('\n', i2+1);
              if(i3 != -1) {
                int numc = Integer.parseInt(schemeName.substring(i2+1, i3));
                timerC = new ArgbColor(numc, false);

                int i4 = schemeName.indexOf('\n', i3+1);
                if(i4 != -1) {
                  int numd = Integer.parseInt(schemeName.substring(i3+1, i4));
                  timerD = new ArgbColor(numd, false);
                }
              }
            }
          }
        }
        else {
          int[] values = ThemeStore.readTheme("hbq", schemeName);

          // Theme ints are mode, value, then four timer colors. With fewer than six, nothing
          // changes.
          if(values != null && values.length > 5) {
            backgroundMode = values[0];
            backgroundValue = values[1];

            timerA = new ArgbColor(values[2], false);
            timerB = new ArgbColor(values[3], false);
            timerC = new ArgbColor(values[4], false);
            timerD = new ArgbColor(values[5], false);

            // A value of zero or less turns the background mode off. Mode 1 sets brightness, -1
            // sets contrast, and any other mode leaves the button alone.
            if(backgroundValue <= 0)
              backgroundMode = 0;

            if(backgroundMode == 1) {
              actionButton.selectedIndex = 1;
              actionButton.brightness = backgroundValue;
            }
            else if(backgroundMode == -1) {
              actionButton.selectedIndex = 2;
              actionButton.contrast = backgroundValue;
            }

            for(int i = 0; i < TT365.themeNames.length; i++) {
              if(schemeName.equals(TT365.themeNames[i])) {
                idx = i;
                break;
              }
            }

            // A name not in TT365.themeNames is kept as backgroundName, while a known name sets
            // bgChoice.
            if(idx == -1)
              backgroundName = schemeName;
            else
              bgChoice = idx;
          }
        }
      }
    }catch(Throwable e) {}
  }



  /**
   * qiziset.tt holds a mode in byte 0 and a prefixed UTF-8 file name from offset 1. It is read
   * only when its size is 4 to 1023 bytes. A mode other than 1 loads hbq/qizis/<name> from disk.
   * Mode 1 uses the name as an asset path, or the default asset when there is no name.
   */
  private static BitmapHolder loadPieceSkin() {
    File file1;

    int mode = 1;

    FileInputStream fis = null;
    byte[] bytes;

    String filename = null;

    File qfile;

    try {
      qfile = new File(TT365.dataDir, "hbq");

      if(qfile.exists()) {
        File qfile2 = new File(qfile,"stores");

        if(qfile2.exists()) {
          File qfile3 = new File(qfile2, "qiziset.tt");

          if(qfile3.exists()) {
            file1 = qfile3;
          }
          else
            file1 = null;
        }
        else
          file1 = null;
      }
      else
        file1 = null;

      if(file1 != null) {
        int flen = (int)file1.length();
        if(flen > 3 && flen < 1024) {
          try {
            fis = new FileInputStream(file1);

            bytes = new byte[flen];

            fis.read(bytes);

            mode = bytes[0];

            filename = ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
          }catch(Throwable e) {}
          StreamUtil.syncAndClose(fis);
        }
      }

      // A disk name shorter than four characters is dropped and mode 1 is used instead.
      if(mode != 1) {
        if(filename == null || filename.length() < 4) {
          filename = null;
          mode = 1;
        }
      }
    }catch(Throwable e1) {
      e1.printStackTrace();
      return null;
    }

    BitmapHolder bmHolder1;

    try {
      bmHolder1 = null;

      if(mode != 1) {
        File file2 = new File(qfile, "qizis");
        File file3 = new File(file2, filename);
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromFile(bmHolder1, file3, 1);
      }

      if(mode == 1 || bmHolder1 == null) {
        if(filename == null)
          filename = "hbq/iimages/qz1.png";

        bmHolder1 = new BitmapHolder();

        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), filename, 1);
      }
    }catch(Throwable ex1) {
      bmHolder1 = null;
    }

    // Any holder without a bitmap falls back to the default asset, including a disk load that left
    // bitmap null. Null is returned only when the file checks above throw.
    try {
      if(bmHolder1 == null || bmHolder1.bitmap == null) {
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), "hbq/iimages/qz1.png", 1);
      }
    }catch(Throwable ex1) {
      ex1.printStackTrace();
    }

    return bmHolder1;
  }


  /**
   * Uses the same format as loadPieceSkin, with qpset.tt, the boards directory and the default
   * images/bbg2.gif.
   */
  private static BitmapHolder loadBoardSkin() {
    File file1;

    int mode = 1;

    FileInputStream fis = null;
    byte[] bytes;

    String filename = null;

    File qfile;

    try {
      qfile = new File(TT365.dataDir, "hbq");

      if(qfile.exists()) {
        File qfile2 = new File(qfile,"stores");

        if(qfile2.exists()) {
          File qfile3 = new File(qfile2, "qpset.tt");

          if(qfile3.exists())
            file1 = qfile3;
          else
            file1 = null;
        }
        else
          file1 = null;
      }
      else
        file1 = null;

      if(file1 != null) {
        int flen = (int)file1.length();
        if(flen > 3 && flen < 1024) {
          try {
            fis = new FileInputStream(file1);

            bytes = new byte[flen];

            fis.read(bytes);

            mode = bytes[0];

            filename = ByteCodec.decodeUtf8Prefixed(bytes, 1, new int[1]);
          }catch(Throwable e) {
            e.printStackTrace();
          }
          StreamUtil.syncAndClose(fis);
        }
      }

      if(mode != 1) {
        if(filename == null || filename.length() < 4) {
          filename = null;
          mode = 1;
        }
      }
    }catch(Throwable e1) {
      e1.printStackTrace();
      return null;
    }

    BitmapHolder bmHolder1;

    try {
      bmHolder1 = null;

      if(mode != 1) {
        File file2 = new File(qfile, "boards");
        File file3 = new File(file2, filename);
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromFile(bmHolder1, file3, 1);
      }

      if(mode == 1 || bmHolder1 == null) {
        if(filename == null)
          filename = "images/bbg2.gif";

        bmHolder1 = new BitmapHolder();

        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), filename, 1);
      }
    }catch(Throwable ex1) {
      bmHolder1 = null;
    }

    try {
      if(bmHolder1 == null || bmHolder1.bitmap == null) {
        bmHolder1 = new BitmapHolder();
        BitmapHolder.loadFromAssets(bmHolder1, TT365.mainView.getResources().getAssets(), "images/bbg2.gif", 1);
      }
    }catch(Throwable ex1) {
      ex1.printStackTrace();
    }

    return bmHolder1;
  }


  /**
   * Writes hbq/stores/ints.tt as exactly 7 bytes: keepBoard and saveLocal as 0 or 1, four bytes of
   * the bgColor ARGB from encodeInt, then avatarAnimation. Missing directories are created.
   */
  private void saveSettings() {
    try {
      File file2 = new File(TT365.dataDir,"hbq");

      if(!file2.exists())
        file2.mkdir();

      File file3 = new File(file2,"stores");

      if(!file3.exists())
        file3.mkdir();

      File file1 = new File(file3, "ints.tt");

      // Because the file is deleted and recreated first, a failure during writing leaves an empty
      // file rather than the old one. All errors are ignored.
      if(file1.exists())
        file1.delete();

      file1.createNewFile();

      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file1);
        byte[] bts = new byte[7];

        if(keepBoard)
          bts[0] = (byte) 1;
        else
          bts[0] = (byte) 0;

        if(saveLocal)
          bts[1] = (byte) 1;
        else
          bts[1] = (byte) 0;

        byte[] colorBytes = ByteCodec.encodeInt(bgColor.getArgb());
        System.arraycopy(colorBytes, 0, bts, 2, 4);

        bts[6] = avatarAnimation;

        fos.write(bts);
        fos.flush();
      }catch(Throwable ex2) {
      }
      StreamUtil.syncAndClose(fos);
    }catch(Throwable ex1) {
    }
  }

}
