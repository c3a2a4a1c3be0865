package com.tt365.chess3;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.util.Log;

import com.tt365.AboutScreen;
import com.tt365.CellView;
import com.tt365.ChatLayout;
import com.tt365.ChatPanel;
import com.tt365.Contact;
import com.tt365.HelpScreen;
import com.tt365.InputBar;
import com.tt365.LayoutPanel;
import com.tt365.PanelTab;
import com.tt365.PlayerInfo;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.board.ui2.BoardScreen;
import com.tt365.editor.FileCallback;
import com.tt365.editor.GameScreen;
import com.tt365.util.AnimatedImage;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.BitmapRecycler;
import com.tt365.util.Bounds;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.TouchEvent;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

/**
 * This is the chess game panel. It routes touch releases to whichever screen, menu or control is
 * active, runs replay of recorded moves, builds its popup menus, and releases its bitmaps and
 * screens once.
 */
public final class ChessGame
extends ChatLayout implements FileCallback, ToolbarListener,
  VisibilityListener, Refreshable, LayoutPanel, Updatable,
  MenuListener, ItemClickListener, ValueHolder, TabListener,
  PanelHost, ScrollListener, PanelListener, Runnable
{

  public static String[] PLAN_NAMES = {
    "1元包玩1天", "5元包玩10天",
    "10元包玩30天"
  };
  public int boardHeight;
  public int boardWidth;
  public int boardTop;
  int pendingIndex;
  byte outcome;
  byte promotedPiece;
  public int baseSize = 22;
  public boolean[] sideFlags = new boolean[2];
  public byte firstLevel = 1;
  public byte secondLevel = 1;
  public boolean busy = false;
  public ArrayList savedNames = new ArrayList<>();
  public BoardGrid board = null;
  byte stage = 0;
  int pieceRow = -1;
  int pieceCol = -1;
  boolean moved = false;
  boolean showHints = true;
  boolean thinking = false;
  public PlayerInfo[] players = new PlayerInfo[2];
  CellView popupCell = null;
  CellView[] toolButtons = new CellView[1];
  PanelTab gameTab = null;
  int pressedTool = -1;
  public ScrollableList mainMenu = null;
  public FrameCursor[] cursors = new FrameCursor[2];
  public HitBox[] playerBoxes = new HitBox[2];
  public int pressedPlayer = -1;
  public int selectedPlayer = -1;
  public BitmapHolder imageButton = null;
  public boolean boardFlipped = true;
  public AnimatedImage leftSide = null;
  public AnimatedImage rightSide = null;
  public boolean needsSwap = false;
  public Bounds toolbarBounds = new Bounds();
  public boolean dragging = false;
  public boolean useToolbarBounds = false;
  public int dragMode = -1;
  public ChatPanel chatPanel = null;
  boolean holdStarted = false;
  boolean holdActive = false;
  long touchDownTime = 0L;
  public byte layoutMode = 0;
  public GameRecord saveData = null;
  public ScrollableList backgroundMenu;
  public BrightnessPopup brightnessPopup;
  public ScrollableList optionsMenu;
  public GameScreen gameScreen;
  public ScrollableList playerMenu;
  public int colorIndex;
  public boolean skipRelease;
  public BitmapHolder boardImage;
  public BoardScreen boardScreen;
  public SettingsScreen settingsScreen;
  public HelpScreen helpScreen;
  public AboutScreen aboutScreen;
  public int viewState;
  public AlertDialog dialog;
  public String message;
  public boolean paused;
  public boolean startDeferred;
  public boolean online;
  public ArgbColor buttonUp;
  public ArgbColor buttonDown;
  public ArgbColor buttonLeft;
  public ArgbColor buttonRight;
  public boolean released;
  public ProfileEditor profileEditor;
  public WeiboPage weibo;
  public PhotoAlbumView photoAlbum;
  public ChatInputEditor inputEditor;
  public InputBar inputBar;
  public ChatInputEditor chatEditor;
  public StyleBar styleBar;
  public ScrollableList fontMenu;
  public ScrollableList styleMenu;
  public TabBar tabBar;
  public boolean replayMode;
  public boolean replayReady;
  public CellView[] replayButtons;
  public int pressedReplayButton;
  public GameRecord replayRecord;
  public int moveCount;
  public int moveCursor;
  public byte avatarAnimMode;

  @Override
  public final void onRelease(int x, int y) {
    try {
      if(replayMode && this.pressedReplayButton != -1) {
        int button = this.pressedReplayButton;
        // The pressed replay button is cleared before the hit test, so a release outside every
        // button still drops the pressed look. An action runs only if the release lands on the
        // same button that was pressed.
        this.pressedReplayButton = -1;
        replayButtons[button].pressed = false;
        if(isReady()) {
          replayButtons[button].repaint();
        }
        int hit = -1;
        for(int i = 0; i < replayButtons.length; i++) {
          if(replayButtons[i].contains(x, y)) {
            hit = i;
            break;
          }
        }
        // Replay controls: 0 steps forward, 1 steps back, 2 jumps to the end,
        // 3 rewinds to the start and the last one closes the viewer.
        if(hit == button) {
          if(hit == replayButtons.length - 1) {
            TT365View.removePanel((LayoutPanel) this);
            TT365.mainView.repaint();
            return;
          }
          if(hit == 0) {
            // Stepping forward posts the next move as an event rather than applying it here, and
            // turns off the back, end and rewind controls before posting.
            if(replayRecord != null && replayRecord.moves != null && moveCursor < moveCount) {
              replayButtons[1].enabled = false;
              replayButtons[2].enabled = false;
              replayButtons[3].enabled = false;
              postEvent(replayRecord.moves[moveCursor]);
              moveCursor++;
              updateReplayButtons(false);
              TT365.requestRepaint((LayoutPanel) this);
            }
            return;
          }
          if(hit == 1) {
            boolean ready;
            // The replay flag is read under the same lock that guards move dispatch. Back, end and
            // rewind do nothing until it is set.
            synchronized(this) {
              ready = this.replayReady;
            }
            if(ready && moveCursor > 0) {
              // Stepping back cannot undo a move, so it clears the 9 by 10 board, resets both
              // sides and replays moves from the start up to one before the cursor. For example,
              // with the cursor at 5 it replays moves 0 to 3 and leaves the cursor at 4.
              int target = moveCursor - 1;
              for(int col = 0; col < 9; col++) {
                for(int row = 0; row < 10; row++) {
                  board.set(col, row, 0);
                }
              }
              resetSide(0, false);
              resetSide(1, false);
              restart(false);
              moveCursor = 0;
              synchronized(this) {
                for(int i = 0; i < target; i++) {
                  dispatchEvent(replayRecord.moves[i], false);
                }
              }
              moveCursor = target;
              updateReplayButtons(false);
              TT365.requestRepaint((LayoutPanel) this);
              return;
            }
            return;
          }
          if(hit == 2) {
            if(replayRecord != null && replayRecord.moves != null) {
              boolean ready;
              synchronized(this) {
                ready = this.replayReady;
              }
              // The end control applies each remaining move in order, taking the lock once per
              // move, until the cursor reaches the move count.
              if(ready && moveCursor < moveCount) {
                while(moveCursor < moveCount) {
                  synchronized(this) {
                    dispatchEvent(replayRecord.moves[moveCursor], false);
                  }
                  moveCursor++;
                }
                updateReplayButtons(false);
                TT365.requestRepaint((LayoutPanel) this);
                return;
              }
            }
            return;
          }
          if(hit == 3) {
            boolean ready;
            synchronized(this) {
              ready = this.replayReady;
            }
            if(ready) {
              for(int col = 0; col < 9; col++) {
                for(int row = 0; row < 10; row++) {
                  board.set(col, row, 0);
                }
              }
              resetSide(0, false);
              resetSide(1, false);
              restart(false);
              moveCursor = 0;
              updateReplayButtons(false);
              TT365.requestRepaint((LayoutPanel) this);
              return;
            }
            return;
          }
        }
        return;
      }
      // Release goes to the first open screen, menu or pressed control in this order, and no
      // further. A new overlay must be placed in the chain above anything it covers, or the
      // control under it will take the touch.
      if(this.boardScreen != null && this.boardScreen.open) {
        BoardScreen screen = this.boardScreen;
        screen.touching = false;
        if(screen.dragState == 1) {
          TouchEvent event = new TouchEvent();
          event.type = 2;
          event.x = x;
          event.y = y;
          event.duration = (int)(System.currentTimeMillis() - screen.downTime);
          TT365.eventQueue.post(event);
        } else if(screen.leftPanel.pressed) {
          screen.leftPanel.onRelease(x, y);
        } else if(screen.rightPanel.pressed) {
          screen.rightPanel.onRelease(x, y);
        } else if(screen.dividerPanel.pressed) {
          screen.dividerPanel.onRelease(x, y);
        }
      } else if(settingsScreen != null) {
        settingsScreen.onRelease(x, y);
      } else if(helpScreen != null) {
        helpScreen.onRelease(x, y);
      } else if(profileEditor != null && !profileEditor.closed) {
        profileEditor.onRelease(x, y);
      } else if(weibo != null && !weibo.closed) {
        weibo.onRelease(x, y);
      } else if(photoAlbum != null && !photoAlbum.closed) {
        photoAlbum.onRelease(x, y);
      } else if(aboutScreen != null) {
        aboutScreen.onRelease(x, y);
      } else if(fontMenu != null && fontMenu.touching) {
        fontMenu.onRelease(x, y);
      } else if(styleMenu != null && styleMenu.touching) {
        styleMenu.onRelease(x, y);
      } else if(styleBar != null && styleBar.pressed) {
        styleBar.onRelease(x, y);
      } else if(tabBar != null && tabBar.pressed) {
        tabBar.onRelease(x, y);
      } else if(inputEditor != null && inputEditor.editMenu != null && inputEditor.editMenu.shown && inputEditor.editMenu.touching) {
        inputEditor.editMenu.onRelease(x, y);
      } else if(inputEditor != null && inputEditor.pasteMenu != null && inputEditor.pasteMenu.shown && inputEditor.pasteMenu.touching) {
        inputEditor.pasteMenu.onRelease(x, y);
      } else if(chatEditor != null && chatEditor.editMenu != null && chatEditor.editMenu.shown && chatEditor.editMenu.touching) {
        chatEditor.editMenu.onRelease(x, y);
      } else if(chatEditor != null && chatEditor.pasteMenu != null && chatEditor.pasteMenu.shown && chatEditor.pasteMenu.touching) {
        chatEditor.pasteMenu.onRelease(x, y);
      } else if(skipRelease) {
        skipRelease = false;
      } else if(TT365.titleBar.pressed) {
        TT365.titleBar.pressed = false;
        if(TT365.titleBar.contains(x, y)) {
          TT365.refresh((Refreshable) this);
        } else {
          hideOverlay();
        }
      } else if(TT365.noticeBar.shown) {
        TT365.noticeBar.onRelease(x, y);
      } else if(optionsMenu != null && optionsMenu.shown && optionsMenu.touching) {
        optionsMenu.onRelease(x, y);
      } else if(brightnessPopup != null && brightnessPopup.shown && brightnessPopup.touching) {
        brightnessPopup.onRelease(x, y);
      } else if(backgroundMenu != null && backgroundMenu.shown && backgroundMenu.touching) {
        backgroundMenu.onRelease(x, y);
      } else if(playerMenu != null && playerMenu.shown && playerMenu.touching) {
        playerMenu.onRelease(x, y);
      } else if(mainMenu != null && mainMenu.shown && mainMenu.touching) {
        mainMenu.onRelease(x, y);
      } else if(popupCell != null && popupCell.shown && popupCell.pressed) {
        popupCell.pressed = false;
        if(isReady()) {
          popupCell.repaint();
        }
        if(popupCell.contains(x, y)) {
          popupCell.shown = false;
          if(needsSwap) {
            exchangeSides();
          }
          TT365.requestRepaint((LayoutPanel) this);
          sendBeginMsg(false);
        }
      } else if(online && dragMode > 0) {
        TouchEvent event = new TouchEvent();
        event.type = 2;
        event.x = x;
        event.y = y;
        event.duration = (int)(System.currentTimeMillis() - touchDownTime);
        TT365.eventQueue.post(event);
      } else if(dragging && (online || viewState == 1)) {
        dragging = false;
        if(dragMode == 3) {
          TouchEvent event = new TouchEvent();
          event.type = 2;
          event.x = x;
          event.y = y;
          event.duration = (int)(System.currentTimeMillis() - touchDownTime);
          TT365.eventQueue.post(event);
        } else if(inputBar.pressed) {
          inputBar.onRelease(x, y);
        } else if(inputEditor.pressed) {
          inputEditor.onRelease(x, y);
        } else if(chatEditor.pressed) {
          chatEditor.onRelease(x, y);
        }
      } else if(chatPanel != null && chatPanel.pressed && online) {
        chatPanel.onRelease(x, y);
      } else if(holdStarted && holdActive) {
        holdStarted = false;
        holdActive = false;
        TouchEvent event = new TouchEvent();
        event.type = 2;
        event.x = x;
        event.y = y;
        event.duration = (int)(System.currentTimeMillis() - touchDownTime);
      } else if(menuButton != null && menuButton.pressed && viewState <= 0 && !online) {
        int expected = 0;
        if(menuButton.pressed) {
          menuButton.pressed = false;
          if(isReady()) {
            menuButton.repaint();
          }
        } else {
          expected = -1;
        }
        // The menu opens only when the hit test returns 0, only on the game tab and never during
        // replay.
        if(expected == hitTest(x, y)) {
          PanelTab tab = currentTab;
          if(tab != null && !replayMode && tab == gameTab) {
            showPopupMenu(0, bottomY, false);
            mainMenu.redraw();
          }
        }
      } else if(this.pressedTool != -1 && online) {
        toolButtons[this.pressedTool].pressed = false;
        if(isReady()) {
          toolButtons[this.pressedTool].repaint();
        }
        int tool = this.pressedTool;
        this.pressedTool = -1;
        if(tool == 0) {
          // The menu is centred under the tool button, 1 pixel below it. When the toolbar bounds
          // are in use it opens at the toolbar's top instead.
          int menuY = !useToolbarBounds ? toolButtons[tool].y + toolButtons[tool].height + 1 : toolbarBounds.y;
          showPopupMenu(toolButtons[tool].width / 2 + toolButtons[tool].x, menuY, !useToolbarBounds);
          mainMenu.redraw();
        }
      } else if(this.pressedPlayer != -1) {
        int player = this.pressedPlayer;
        this.pressedPlayer = -1;
        if(playerBoxes[player].contains(x, y)) {
          selectedPlayer = player;
          try {
            hidePopups();
            int rowHeight = lineHeight + lineHeight;
            playerMenu.setRowHeight(rowHeight);
            Contact contact = null;
            if(selectedPlayer != -1) {
              contact = new Contact();
              contact.userId = players[selectedPlayer].userId;
            }
            // Players outside the contact list get an extra first entry to add them as a friend,
            // so the menu has 5 entries instead of 4. In both cases the avatar animation entry
            // stays last.
            if(contact != null && !contact.added && !TT365.isInContacts(contact.userId)) {
              playerMenu.labels = new String[5];
              playerMenu.labels[0] = "加为TT好友";
              playerMenu.labels[1] = "看资料";
              playerMenu.labels[2] = "看相册";
              playerMenu.labels[3] = "看微博";
              playerMenu.labels[4] = "头像动画";
            } else {
              playerMenu.labels = new String[4];
              playerMenu.labels[0] = "看资料";
              playerMenu.labels[1] = "看相册";
              playerMenu.labels[2] = "看微博";
              playerMenu.labels[3] = "头像动画";
            }
            int length = playerMenu.labels.length;
            playerMenu.checked = new boolean[length];
            for(int i = 0; i < length; i++) {
              playerMenu.checked[i] = false;
            }
            // The last entry toggles the avatar animation.
            if(avatarAnimMode > 0) {
              playerMenu.checked[length - 1] = true;
            }
            // Each row is two line heights high, plus 5 pixels of padding. For example, with a
            // line height of 20, five entries give a menu height of 205.
            int menuHeight = playerMenu.labels.length * rowHeight + 5;
            int menuWidth = 65;
            Paint paint = textPaint;
            for(int i = 0; i < playerMenu.labels.length; i++) {
              // The menu is at least 65 pixels wide, or the widest label plus two line heights.
              // For example, a 60-pixel label with a line height of 20 needs 100.
              int width = lineHeight * 2 + (int) paint.measureText(playerMenu.labels[i]);
              if(menuWidth < width) {
                menuWidth = width;
              }
            }
            // In layout mode 2 the menu opens to the left of the player box with a 3-pixel gap.
            // Otherwise it opens to the right. The click point is used only when no player is
            // selected.
            int menuX = selectedPlayer != -1
                ? layoutMode == 2
                    ? playerBoxes[selectedPlayer].x - 3 - menuWidth
                    : playerBoxes[selectedPlayer].x + playerBoxes[selectedPlayer].width + 3
                : x;
            // The menu is raised by a fifth of its height and positioned between just below the
            // top bar and the bottom edge.
            positionMenu(playerMenu, menuX, y - menuHeight / 5, menuWidth, menuHeight, TT365.topBarHeight + 1, bottomY);
            playerMenu.shown = true;
          } catch (Throwable e) {
            Log.i("KKK", "ex1=" + e.toString());
            e.printStackTrace();
          }
        }
        TT365.requestRepaint((LayoutPanel) this);
      } else {
        holdStarted = false;
        holdActive = false;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public final void removeSavedName(String name) {
    // Only the first equal entry is removed. A null name or list does nothing.
    if(name != null && savedNames != null) {
      for(int i = 0; i < savedNames.size(); i++) {
        String saved = (String) savedNames.get(i);
        if(saved != null && saved.equals(name)) {
          savedNames.remove(i);
          return;
        }
      }
    }
  }

  @Override
  public final boolean applyChatStyle(boolean refresh) {
    // This returns false when there is no active chat editor. The editor refreshes only if the
    // style was applied and a refresh was asked for.
    boolean applied = false;
    if(chatEditor != null && chatEditor.active) {
      applied = chatEditor.applyStyle(TT365.chatStyle);
      if(applied && refresh) {
        chatEditor.refresh();
      }
    }
    return applied;
  }

  @Override
  public final BitmapHolder[] getToolIcons() {
    // The icons load on first use, when slot 0 is still empty. A new array is returned each call,
    // in the order 1, 0, 2.
    if(ChatFrame.toolIcons[0] == null) {
      ChatFrame.loadToolIcons();
    }
    return new BitmapHolder[]{ChatFrame.toolIcons[1], ChatFrame.toolIcons[0], ChatFrame.toolIcons[2]};
  }

  @Override
  public final int getValue() {
    // Index 0 to 2 select up, down and left. Any other value, including a negative one, selects
    // right.
    return colorIndex == 0 ? buttonUp.getArgb()
        : colorIndex == 1 ? buttonDown.getArgb()
        : colorIndex == 2 ? buttonLeft.getArgb()
        : buttonRight.getArgb();
  }

  @Override
  public final void release() {
    // This runs only once. Each close call is wrapped on its own, so one failure does not keep the
    // later resources from being released.
    if(!released) {
      released = true;
      BitmapHolder.recycle(imageButton);
      imageButton = null;
      if(leftSide != null) {
        BitmapRecycler.recycle(leftSide.frames);
        leftSide.frames = null;
        BitmapRecycler.recycle(leftSide.hoverFrames);
        leftSide.hoverFrames = null;
        leftSide = null;
      }
      if(rightSide != null) {
        BitmapRecycler.recycle(rightSide.frames);
        rightSide.frames = null;
        BitmapRecycler.recycle(rightSide.hoverFrames);
        rightSide.hoverFrames = null;
        rightSide = null;
      }
      if(gameScreen != null) {
        try {
          gameScreen.close();
        } catch (Throwable e) {}
        gameScreen = null;
      }
      BitmapHolder.recycle(boardImage);
      boardImage = null;
      if(boardScreen != null) {
        try {
          boardScreen.destroy();
        } catch (Throwable e) {}
        boardScreen = null;
      }
      if(dialog != null) {
        try {
          dialog.dismiss();
        } catch (Throwable e) {}
        dialog = null;
      }
      if(aboutScreen != null) {
        try {
          aboutScreen.destroy();
        } catch (Throwable e) {}
        aboutScreen = null;
      }
      for(int i = 0; i < 2; i++) {
        FrameCursor.release(cursors[i]);
      }
      if(inputEditor != null) {
        inputEditor.release();
      }
      if(chatEditor != null) {
        chatEditor.release();
      }
    }
  }

  public final void showSaveDialog(String message) {
    this.message = message;
    // The action name is the text before the first colon. Without a colon no dialog is shown, but
    // the message is still stored. Only "Save" gets body text, and a failure building it is shown
    // in the dialog instead.
    int colon = message.indexOf(":");
    if(colon != -1) {
      String action = message.substring(0, colon);
      String text = "";
      if(action.equals("Save")) {
        try {
          text = new StringBuffer().append("将把本局棋保存为：")
              .append(saveData.file.getName()).append("，确定保存吗？").toString();
        } catch (Throwable e) {
          text = "ex2=" + e.toString();
        }
      }
      AlertDialog confirmDialog = new AlertDialog.Builder(TT365.instance).setTitle("询问").setMessage(text)
          .setPositiveButton("同意", new SaveConfirmListener(this, action)).setNegativeButton("放弃", new DismissListener(this))
          .create();
      // Neither an outside touch nor the cancel key dismisses the dialog, so it can close only
      // through one of its two buttons.
      confirmDialog.setCanceledOnTouchOutside(false);
      confirmDialog.setCancelable(false);
      confirmDialog.setOnKeyListener(new BackKeyBlockListener(this));
      confirmDialog.show();
    }
  }

  public final void setBoardFlipped(boolean boardFlipped) {
    this.boardFlipped = boardFlipped;
    try {
      // The flag is updated even if saving the settings fails.
      saveSettings();
    } catch (Throwable e) {}
  }

  @Override
  public final void showFontMenu() {
    // The menu is built once. Later calls only re-mark the current font. Only the first matching
    // label is checked, and none is checked if no label matches.
    if(fontMenu == null) {
      fontMenu = new ScrollableList(1, lineHeight, 0);
      fontMenu.checkable = true;
      String[] fonts = {"sans", "serif", "monospace"};
      fontMenu.labels = fonts;
      boolean[] checked = new boolean[3];
      for(int i = 0; i < fonts.length; i++) {
        if(fonts[i].equals(TT365.chatStyle.fontName)) {
          checked[i] = true;
          break;
        }
      }
      fontMenu.checked = checked;
      fontMenu.listener = this;
    } else {
      for(int i = 0; i < fontMenu.checked.length; i++) {
        fontMenu.checked[i] = false;
      }
      for(int i = 0; i < fontMenu.labels.length; i++) {
        if(fontMenu.labels[i].equals(TT365.chatStyle.fontName)) {
          fontMenu.checked[i] = true;
          break;
        }
      }
    }
    int rowHeight = lineHeight + lineHeight;
    fontMenu.setRowHeight(rowHeight);
    int menuHeight = rowHeight * fontMenu.labels.length + 5;
    // The menu opens above the style bar.
    int menuY = styleBar.frame.y - menuHeight;
    // The menu is at least as wide as the first style button.
    int menuWidth = styleBar.buttons[0].width;
    int menuX = styleBar.buttons[0].x;
    Paint paint = textPaint;
    for(int i = 0; i < fontMenu.labels.length; i++) {
      int width = lineHeight + 20 + fontSize * 4 / 5 + (int) paint.measureText(fontMenu.labels[i]);
      if(menuWidth < width) {
        menuWidth = width;
      }
    }
    // The menu opens above the style bar but never above the top bar. When clamped, its height
    // shrinks so the bottom still meets the style bar. For example, with the bar at 100, a height
    // of 125 and a top bar of 40, the menu spans 40 to 100.
    if(menuY < TT365.topBarHeight) {
      menuY = TT365.topBarHeight;
      menuHeight = styleBar.frame.y - menuY;
    }
    fontMenu.setBounds(menuX, menuY, menuWidth, menuHeight);
    fontMenu.shown = true;
    fontMenu.redraw();
  }

  public final void requestStart(boolean redrawOnly) {
    if(online) {
      startDeferred = false;
      if(TT365.surfaceView != null) {
        if(redrawOnly) {
          TT365.requestRepaint((LayoutPanel) this);
        } else if(isReady() && !hasDialogOpen() && (TT365.mainView.loadedCount >= TT365.mainView.expectedCount || TT365.mainView.loadedCount >= TT365.mainView.totalCount)) {
          if(TT365.mainView.phase < 3) {
            TT365.mainView.repaint();
          } else {
            drawFrame();
            dismissPopups();
          }
        }
      }
    } else {
      // Offline, if the view is not ready or a dialog is open, the start is deferred and nothing
      // is drawn. When the start goes ahead, the view state becomes 1. Online never changes the
      // view state.
      startDeferred = false;
      if(isReady() && !hasDialogOpen()) {
        viewState = 1;
        if(TT365.surfaceView != null) {
          if(redrawOnly) {
            TT365.requestRepaint((LayoutPanel) this);
          } else if(TT365.mainView.loadedCount >= TT365.mainView.expectedCount || TT365.mainView.loadedCount >= TT365.mainView.totalCount) {
            if(TT365.mainView.phase < 3) {
              TT365.mainView.repaint();
            } else {
              drawFrame();
              dismissPopups();
            }
          }
        }
      } else {
        startDeferred = true;
      }
    }
  }

  @Override
  public final boolean onBack() {
    // Back closes the topmost thing first: popups, then a non-zero view state, then the board,
    // settings, help and about screens. It returns false when nothing was open, so the caller can
    // handle back itself.
    boolean handled = true;
    if(hidePopups()) {
      restoreLayout(false);
      TT365.mainView.repaint();
    } else if(viewState > 0) {
      // Any positive view state is set to -1 here.
      viewState = -1;
      TT365.mainView.repaint();
    } else if(boardScreen != null && boardScreen.open) {
      boardScreen.open = false;
      boardScreen.destroy();
      boardScreen = null;
      restoreLayout(false);
      TT365.mainView.repaint();
    } else if(settingsScreen != null) {
      settingsScreen = null;
      restoreLayout(false);
      TT365.mainView.repaint();
    } else if(helpScreen != null) {
      helpScreen = null;
      restoreLayout(false);
      TT365.mainView.repaint();
    } else if(aboutScreen != null) {
      aboutScreen = null;
      restoreLayout(false);
      TT365.mainView.repaint();
    } else {
      handled = false;
    }
    return handled;
  }
}
