/*
 * Runs the main menu screen: it draws a background, a six-entry menu, a language selector and a
 * phone icon, and sends touch and back events to whichever layer is on top. The layers are a
 * game-record panel, the login screens held in static fields, the language and game pickers, a
 * help text panel and a player screen, chosen by screenState and by each layer's visibility flag.
 * The inherited setSize, setPosition and setScroll act as touch-down, touch-move and touch-up. A
 * press stores the item under the finger, and a release inside that same item runs onMenuSelected.
 * Item hit boxes are computed while drawing, so hit testing uses the positions from the latest
 * draw.
 */
package com.tt365;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;
import android.net.Uri;
import android.util.Log;

import com.tt365.call.PhoneCallPanel;
import com.tt365.net.ChatManager;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;
import com.tt365.widget.ScrollableList;
import com.tt365.Screen;

/**
 * The class is its own listener for the two pick lists, and onItemClick tells them apart by the
 * tag object it receives.
 */
public final class MainMenuScreen extends ChatLayout implements LayoutPanel, QiPuListener, ItemClickListener {
   public static String userName = "";
   /**
    * Cleared to an empty string by release2 after the saved login flag is reset.
    */
   public static String password = "";
   public static int noSelection = -1;
   /**
    * The three screen states select which panel draw and the touch handlers serve; screenState
    * starts at 1, which is STATE_MENU.
    */
   public static int STATE_MENU = 1;
   public static int STATE_HELP = 2;
   public static int STATE_PLAYER = 3;
   /**
    * Static, so the login layers outlive this instance until reset2 releases them; while
    * gameBoard.pendingLogin or chessBoard.showing is set, drawing and touches go to that layer
    * instead of the menu.
    */
   public static LoginScreen gameBoard = null;
   public static LoginDialog chessBoard = null;
   /**
    * Parallel to gameCodes: entry i is the picker label and gameCodes[i] names both the logo asset
    * and the record panel opened for that row.
    */
   public static String[] chessNames = new String[]{"\u56f4\u68cb", "\u4e2d\u56fd\u8c61\u68cb", "\u56fd\u9645\u8c61\u68cb", "\u56db\u56fd\u519b\u68cb", "\u519b\u68cb", "\u4e94\u5b50\u68cb", "\u8df3\u68cb", "\u9ed1\u767d\u68cb"};
   public static String[] gameCodes = new String[]{"Go", "CChess", "Chess", "SG", "JunQi", "WZQ", "TiaoQi", "HBQ"};
   /**
    * Menu sprite sheet; initLayout sets its thumbWidth and thumbHeight, and draw derives item
    * width and height from them.
    */
   public BitmapHolder background = null;
   /**
    * The four item arrays hold one hit box per menu entry, rewritten on every menu draw; they stay
    * zero-sized until the first draw, so no item can be hit before then.
    */
   public int[] itemX = new int[6];
   public int[] itemY = new int[6];
   public int[] itemW = new int[6];
   public int[] itemH = new int[6];
   public int menuX = 0;
   public int menuY = 0;
   public int menuW = 0;
   public int itemHeight = 0;
   /**
    * Text cells used instead of the sprite when languageIndex is not 1; created once on first
    * draw.
    */
   public CellView[] menuItems = new CellView[6];
   /**
    * Base gap between menu items, reset by initLayout and lowered by draw until all six items fit
    * above dividerY.
    */
   public int itemSpacing = 10;
   public BitmapHolder bgImage = null;
   /**
    * Hit box of the phone icon, filled in when the icon is drawn.
    */
   public HitBox clipRect = new HitBox();
   public BitmapHolder phoneImage = null;
   /**
    * Set by a press on the phone icon and cleared on the following release; also drives the
    * bevel's pressed look.
    */
   public boolean showMenuPopup = false;
   /**
    * selectedIndex survives releases and picks the highlighted sprite column; hoverIndex is -1
    * except between a press on an item and its release.
    */
   public int selectedIndex = 0;
   public int hoverIndex = -1;
   public boolean needsLayout = true;
   /**
    * Position of the language name beside the arrow button; the language list opens just below it.
    */
   public Frame drawRect = new Frame();
   public ArrowButton moreButton = null;
   /**
    * Language list; its pendingTap flag means the list is open.
    */
   public ScrollList dialogBox = null;
   public int screenState = 1;
   public ChatInputPanel helpDialog = null;
   public FileManagerView playerScreen = null;
   /**
    * Game picker popup; its dragging flag is used as the visible flag throughout this class.
    */
   public ScrollableList chessPicker = null;
   /**
    * Game-record panel; while busy it takes over drawing and touches in the menu state.
    */
   public QiPuPanel chessInfo = null;
   /**
    * Last bounds passed to setBounds4, kept so a repeat call with equal values does not force a
    * relayout.
    */
   public Frame screenRect = new Frame();
   public MoveType exitItem;

   public MainMenuScreen() {
      this.exitItem = new MoveType(TT365.strings.lookup("Exit"), 7);
      this.setBottomItem(this.exitItem);
      // The same new LoginScreen goes into the static gameBoard and into TT365.keyboardCallback.
      TT365.keyboardCallback = gameBoard = new LoginScreen(this, 0);
      // An exception in any load is caught and ignored, so the holders after the failing one stay
      // null.
      if (bgImage == null) {
         try {
            this.background = new BitmapHolder();
            this.bgImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources().getAssets(), "images/wzs_3.png", 1);
            BitmapHolder.loadFromAssets(this.bgImage, TT365.mainView.getResources().getAssets(), "images/tt365_bg.png", 1);
            this.phoneImage = new BitmapHolder();
            BitmapHolder.loadFromAssets(this.phoneImage, TT365.mainView.getResources().getAssets(), "tt/iimages/phone01.png", 1);
         } catch (Throwable e1) {
         }
      }

      // Picker with one extra label row for cancel; icons has one slot fewer than labels, so that
      // last row has no icon.
      this.chessPicker = new ScrollableList(1, lineHeight / 2, 0);
      String[] names = new String[chessNames.length + 1];
      BitmapHolder[] icons = new BitmapHolder[gameCodes.length];
      String logoDir = "logos";
      // The 32-pixel logos are chosen once lineHeightBelow1*2/3 exceeds 16, which means
      // lineHeightBelow1 of 26 or more (26*2/3 = 17, while 25*2/3 = 16).
      if (lineHeightBelow1 * 2 / 3 > 16) {
         logoDir = "logos32";
      }

      for(int i = 0; i < gameCodes.length; ++i) {
         icons[i] = new BitmapHolder();
         // For Go with the small logos this loads "dbs/logos/Go_logo.png".
         BitmapHolder.loadFromAssets(icons[i], TT365.mainView.getResources().getAssets(), "dbs/" + logoDir + "/" + gameCodes[i] + "_logo.png", 1);
      }

      for(int i = 0; i < chessNames.length; ++i) {
         names[i] = chessNames[i];
      }

      // Index 8 is outside the 0..7 range accepted in onItemClick, so tapping this row only closes
      // the picker.
      names[chessNames.length] = "  取消";
      this.chessPicker.labels = names;
      this.chessPicker.itemIcons = icons;
      // No focused row, this screen as listener, and hidden until menu entry 3 opens it.
      this.chessPicker.focusedRow = -1;
      this.chessPicker.listener = this;
      this.chessPicker.dragging = false;
      this.initLayout();
   }

   /**
    * Resets the stored flag of the current item and the login flag, saves names and reloads the
    * item; any exception is swallowed.
    */
   public static void release2() {
      try {
         TT365.flags[TT365.currentItemIndex] = 0;
         TT365.loginFlag = 0;
         TT365.saveNames();
         TT365.instance.reloadCurrentItem();
         password = "";
         TT365.mainView.isReady2();
      } catch (Throwable e1) {
      }
   }

   public static void reset() {
      TT365.loginFlag = 1;
      TT365.mainView.isReady2();
   }

   /**
    * Clearing pendingLogin stops the login screen from capturing draw and touch. A wait message is
    * posted, image and panel caches are cleared, and a ServerConnectThread with code 1 is started
    * and kept in TT365.connectThread. Any failure is reported in a dialog with the exception text.
    */
   public static void connect() {
      try {
         gameBoard.pendingLogin = false;
         TT365.mainView.postEventWithLevel(TT365.strings.lookup("wait"), TT365.strings.lookup("connecting"), TT365View.MODE_MAIN);
         TT365.clearImageCache();
         TT365View.clearPanels();
         (TT365.connectThread = new ServerConnectThread(1)).start();
      } catch (Throwable e1) {
         e1.printStackTrace();
         TT365.mainView.showDialog("出问题，ex=" + e1.toString(), 0, null);
      }

   }

   private void initLayout() {
      // The flag is cleared first, so later calls do nothing until setBounds4 sees new bounds.
      if (this.needsLayout) {
         this.needsLayout = false;
         this.layoutHints();
         if (screenHeight < 130) {
            this.itemSpacing = 3;
         } else if (screenHeight < 170) {
            this.itemSpacing = 4;
         } else if (screenHeight < 230) {
            this.itemSpacing = 7;
         } else if (screenHeight < 330) {
            this.itemSpacing = 10;
         } else {
            // Tall screens grow the gap slowly: a height of 480 gives (480-300)/50+15 = 18, and
            // 600 gives 21, never more than two line heights.
            this.itemSpacing = (screenHeight - 300) / 50 + 15;
            if (this.itemSpacing > lineHeight * 2) {
               this.itemSpacing = lineHeight * 2;
            }
         }

         // Below 170 and below 230 the sprite gets fixed sizes; from 230 to 329 the earlier size
         // is left unchanged.
         if (screenHeight < 170) {
            this.background.thumbWidth = 110;
            this.background.thumbHeight = 114;
         } else if (screenHeight < 230) {
            this.background.thumbWidth = 138;
            this.background.thumbHeight = 144;
         } else if (screenHeight >= 330) {
            // Scales the sprite by screenHeight/400 and never below its natural height, so a
            // height of 800 doubles it; width follows to keep the aspect ratio.
            this.background.thumbHeight = screenHeight * this.background.height / 400;
            if (this.background.thumbHeight < this.background.height) {
               this.background.thumbHeight = this.background.height;
            }

            this.background.thumbWidth = this.background.thumbHeight * this.background.width / this.background.height;
         }

         // The login screen must also redo its layout for the new sizes.
         gameBoard.needLayout = true;
      }
   }

   private void onMenuSelected() {
      // Menu actions are ignored while a login layer is showing. Entries 0 to 5 map to: apply
      // titles, player screen, registration, game picker, help text, and a web page opened through
      // a VIEW intent.
      if ((gameBoard == null || !gameBoard.pendingLogin) && (chessBoard == null || !chessBoard.showing)) {
         if (this.selectedIndex == 0) {
            TT365.mainView.applyTitles();
         } else if (this.selectedIndex == 1) {
            if (this.playerScreen == null) {
               try {
                  this.playerScreen = new FileManagerView(this, 0);
               } catch (Throwable e1) {
                  e1.printStackTrace();
               }
            }

            this.screenState = STATE_PLAYER;
            TT365.mainView.isReady2();
         } else if (this.selectedIndex == 2) {
            // Registration starts a ServerConnectThread with code 5 after opening the chat panel
            // and zeroing connectState.
            if (TT365.registeredCount < 20) {
               TT365.mainView.initChatPanel();
               TT365.connectState = 0;
               (TT365.connectThread = new ServerConnectThread(5)).start();
            } else {
               TT365.mainView.showDialog("注册的用户名数不能超过10个！您不能再注册了！", 0, null);
            }
         } else if (this.selectedIndex == 3) {
            // The picker is anchored at the top-left corner of entry 3's hit box.
            int cx = this.itemX[3];
            int cy = this.itemY[3];

            try {
               // Any open picker or language list is closed first, so only one popup is shown at a
               // time.
               if (this.chessPicker != null && this.chessPicker.dragging) {
                  this.chessPicker.dragging = false;
               }

               if (this.dialogBox != null && this.dialogBox.pendingTap) {
                  this.dialogBox.pendingTap = false;
               }

               int itemH = lineHeight + lineHeight;
               this.chessPicker.setRowHeight(itemH);
               // With a lineHeight of 20, each row is 40 and nine labels give 9*40+5 = 365.
               int height = itemH * this.chessPicker.labels.length + 5;
               int width = 130;
               Paint p = sizePaint;

               // widest entry decides the popup width
               for(int i = 0; i < this.chessPicker.labels.length; ++i) {
                  int textW = (int)p.measureText(this.chessPicker.labels[i]);
                  // Each label gets two and a half line heights beyond its measured text; the
                  // widest label, at least 130, sets the popup width.
                  textW += lineHeight * 2 + lineHeight / 2;
                  if (width < textW) {
                     width = textW;
                  }
               }

               // The popup opens to the left of the anchor, but keeps at least 70 px clear of the
               // right edge: with screenWidth 480 and width 200, cx 300 gives x 100 and a 180 px
               // gap, so it stays.
               int x = cx - width;
               if (screenWidth - x - width < 70) {
                  x = screenWidth - width - 70;
               }

               int y = cy - height / 5;
               int topLimit = TT365.titleBarHeight + 1;
               int bottomLimit = dividerY;
               // Horizontal clamps run in order: right edge, left margin of 4, then the width
               // shrinks if it still overflows.
               if (x + width > screenWidth) {
                  x = screenWidth - width;
               }

               if (x < 4) {
                  x = 4;
               }

               if (x + width > screenWidth) {
                  width = screenWidth - x;
               }

               // Vertical clamp between the title bar and dividerY: with topLimit 41, bottomLimit
               // 400, height 365 and cy 200, y starts at 127, moves up to 35, then is pinned to 41
               // with height cut to 359.
               if (y < topLimit) {
                  y = topLimit;
               }

               if (y + height > bottomLimit) {
                  y = bottomLimit - height;
               }

               if (y < topLimit) {
                  height = bottomLimit - topLimit;
                  y = topLimit;
               }

               this.chessPicker.setBounds(x, y, width, height);
               // Marks the picker visible; draw and the touch handlers check this flag.
               this.chessPicker.dragging = true;
            } catch (Throwable e1) {
               Log.i("KKK", "ex1=" + e1.toString());
               e1.printStackTrace();
            }

            TT365.mainView.isReady2();
            TT365.loadIcons();
         } else if (this.selectedIndex == 4) {
            this.showAbout();
         } else if (this.selectedIndex == 5) {
            Uri uri = Uri.parse("http://wap.gamesite.example");
            Intent it = new Intent("android.intent.action.VIEW", uri);
            TT365.mainView.context.startActivity(it);
         }
      }

   }

   private void showAbout() {
      // Builds the help text: session, daily and four monthly traffic totals, then a note on
      // logging in with an empty user name.
      StringBuffer sb = new StringBuffer();
      sb.append("客服mail：support@gamesite.example\n");
      sb.append("公司网址：www.gamesite.example\n");
      sb.append("版本号：" + TT365.pendingMessage + "\n");
      sb.append("屏幕宽高：" + screenWidth + "x" + screenHeight + "\n\n");
      sb.append("本游戏自本次启动后产生的流量是：\n");
      // Bytes become kilobytes with one truncated decimal: 1536 gives "1.5K" and 1023 gives
      // "0.9K".
      sb.append("wifi流量：" + TT365.sessionTraffic[0] / 1024L + "." + TT365.sessionTraffic[0] % 1024L * 10L / 1024L + "K\n");
      sb.append("非wifi流量：" + TT365.sessionTraffic[1] / 1024L + "." + TT365.sessionTraffic[1] % 1024L * 10L / 1024L + "K\n");
      if (TT365.sessionTraffic[2] != 0L) {
         sb.append("不能确定是wifi还是非wifi的流量：" + TT365.sessionTraffic[2] / 1024L + "." + TT365.sessionTraffic[2] % 1024L * 10L / 1024L + "K\n");
      }

      sb.append("\n");
      sb.append("本游戏今天产生的累计流量是：\n");
      sb.append("wifi流量：" + TT365.dailyValues[0] / 1024L + "." + TT365.dailyValues[0] % 1024L * 10L / 1024L + "K\n");
      sb.append("非wifi流量：" + TT365.dailyValues[1] / 1024L + "." + TT365.dailyValues[1] % 1024L * 10L / 1024L + "K\n");
      if (TT365.sessionTraffic[2] != 0L) {
         sb.append("不能确定是wifi还是非wifi的流量：" + TT365.dailyValues[2] / 1024L + "." + TT365.dailyValues[2] % 1024L * 10L / 1024L + "K\n");
      }

      sb.append("\n");

      for(int i = 0; i < 4; ++i) {
         // The stored month gets one added before display.
         sb.append("本游戏" + TT365.trafficYears[i] + "年" + (TT365.trafficMonths[i] + 1) + "月产生的累计流量是：\n");
         sb.append("wifi流量：" + TT365.levelTable[i][0] / 1024L + "." + TT365.levelTable[i][0] % 1024L * 10L / 1024L + "K\n");
         sb.append("非wifi流量：" + TT365.levelTable[i][1] / 1024L + "." + TT365.levelTable[i][1] % 1024L * 10L / 1024L + "K\n");
         if (TT365.sessionTraffic[2] != 0L) {
            sb.append("不能确定是wifi还是非wifi的流量：" + TT365.levelTable[i][2] / 1024L + "." + TT365.levelTable[i][2] % 1024L * 10L / 1024L + "K\n");
         }

         sb.append("\n");
      }

      sb.append("进入TT前，您最好注册一个用户名。");
      sb.append("当然，您也可以用空的用户名登录，");
      sb.append("系统会自动为您分配一个游客身份");
      sb.append("的用户名，但那样您只能玩游戏，而且成绩将得");
      sb.append("不到累计。\n");
      String msg = sb.toString();
      // The help panel is created once and reused; isFinished drops it on back.
      if (this.helpDialog == null) {
         this.helpDialog = new ChatInputPanel(this, 0);
      }

      this.helpDialog.setText(msg);
      this.helpDialog.title = "帮助";
      this.screenState = STATE_HELP;
      TT365.mainView.isReady2();
   }

   @Override
   public final void onBack2() {
      // Closes the game-record panel; the next draw shows the menu again.
      this.chessInfo = null;
      TT365.mainView.isReady2();
   }

   /**
    * Reapplies the localised exit caption to the bottom soft key, used after a language change.
    */
   public final void layoutTopBox() {
      this.exitItem.text = TT365.strings.lookup("Exit");
      this.bottomBox.text = this.exitItem.text;
   }

   @Override
   public final void setSize(int x, int y) {
      int i;
      // Touch down in the menu state is offered in priority order: record panel, login screen,
      // chessBoard, soft-key bar below dividerY, language list, game picker, menu items, arrow
      // button, then phone icon.
      if (this.screenState == STATE_MENU) {
         if (this.chessInfo == null || !this.chessInfo.busy) {
            if (gameBoard != null && gameBoard.pendingLogin) {
               gameBoard.onTouchDown(x, y);
            } else if (chessBoard != null && chessBoard.showing) {
               chessBoard.onTouchDown(x, y);
            } else if (y >= dividerY) {
               i = this.hitTest(x, y);
               if (i != -1) {
                  if (i == 0) {
                     this.topBox.disabled = true;
                     this.topBox.drawToSurface();
                  } else {
                     this.bottomBox.disabled = true;
                     this.bottomBox.drawToSurface();
                  }
               }
            } else if (this.dialogBox != null && this.dialogBox.pendingTap) {
               // A tap outside the open language list closes it without selecting.
               if (this.dialogBox.bounds.containsPoint(x, y)) {
                  this.dialogBox.onTouchDown(x, y);
               } else {
                  this.dialogBox.pendingTap = false;
                  TT365.mainView.isReady2();
               }
            } else {
               // While the picker is open it takes every touch; a touch outside closes it, and the
               // return keeps the menu items underneath from reacting.
               if (this.chessPicker != null && this.chessPicker.dragging) {
                  if (this.chessPicker.contains(x, y)) {
                     this.chessPicker.onTouchDown(x, y);
                  } else {
                     this.chessPicker.dragging = false;
                     TT365.mainView.isReady2();
                  }

                  return;
               }

               for(i = 0; i < this.itemX.length; ++i) {
                  // Half-open test on boxes that draw widened by the item gap, so adjacent boxes
                  // meet and a touch between two items still hits one of them.
                  if (x >= this.itemX[i] && x < this.itemX[i] + this.itemW[i] && y >= this.itemY[i] && y < this.itemY[i] + this.itemH[i]) {
                     this.hoverIndex = i;
                     this.selectedIndex = i;
                     TT365.mainView.isReady2();
                     return;
                  }
               }

               // The arrow's hit area is padded by half a line height and reaches three
               // lineHeightBelow1 to the right, covering the language name too.
               if (this.moreButton != null && y > this.moreButton.top - lineHeight / 2 && y < this.moreButton.top + this.moreButton.height + lineHeight / 2 && x > this.moreButton.left - lineHeight / 2 && x < this.moreButton.left + this.moreButton.width + lineHeightBelow1 * 3) {
                  this.moreButton.pressed = true;
                  TT365.mainView.isReady2();
                  return;
               }

               if (this.clipRect.contains(x, y)) {
                  this.showMenuPopup = true;
                  TT365.mainView.isReady2();
               }
            }
         } else {
            this.chessInfo.setSize(x, y);
         }
      } else if (this.screenState == STATE_HELP) {
         if (this.helpDialog != null) {
            this.helpDialog.onPress(x, y);
         }
      } else if (this.screenState == STATE_PLAYER && this.playerScreen != null) {
         this.playerScreen.onTouchDown(x, y);
      }

   }

   @Override
   public final void setBounds4(int x, int y, int w, int h) {
      // Only a real change in bounds flags this screen and each existing child panel for relayout.
      if (this.screenRect.left != x || this.screenRect.top != y || this.screenRect.width != w || this.screenRect.height != h) {
         this.screenRect.left = x;
         this.screenRect.top = y;
         this.screenRect.width = w;
         this.screenRect.height = h;
         this.needsLayout = true;
         if (this.helpDialog != null) {
            this.helpDialog.needsLayout = true;
         }

         if (this.playerScreen != null) {
            this.playerScreen.needLayout = true;
         }

         if (gameBoard != null) {
            gameBoard.needLayout = true;
         }

         if (chessBoard != null) {
            chessBoard.needsLayout = true;
         }
      }

   }

   @Override
   public final void onItemClick(int index, String text, Object tag) {
      if (tag == this.dialogBox) {
         this.dialogBox.pendingTap = false;
         // Selecting a language stores the index, reloads strings and status names and refreshes
         // the exit caption.
         TT365.languageIndex = index;
         TT365.loadStrings();
         ChatManager.loadStatusNames();
         this.layoutTopBox();
         TT365.mainView.isReady2();
      } else if (tag == this.chessPicker) {
         this.chessPicker.dragging = false;
         // Rows 0 to 7 open a full-screen record panel for gameCodes[index]; row 8 only closes the
         // picker.
         if (index >= 0 && index < 8) {
            this.chessInfo = new QiPuPanel(gameCodes[index], this, 0);
            this.chessInfo.setBounds4(0, 0, screenWidth, screenHeight);
            this.chessInfo.busy = true;
         }

         TT365.mainView.isReady2();
      }

   }

   @Override
   public final void draw(Canvas canvas) {
      try {
         // Layout is done lazily here, so bounds changes take effect on the next frame.
         if (this.needsLayout) {
            this.initLayout();
         }

         // REPLACE with the whole screen widens any clip left over from earlier drawing.
         canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
         // In the menu state, a busy record panel replaces everything; otherwise the menu is drawn
         // unless a login layer is showing, in which case a dimmed background is drawn under it.
         if (this.screenState == STATE_MENU) {
            if (this.chessInfo != null && this.chessInfo.busy) {
               this.chessInfo.draw(canvas);
            } else {
               if ((gameBoard == null || !gameBoard.pendingLogin) && (chessBoard == null || !chessBoard.showing)) {
                  this.bgImage.drawable.setBounds(0, 0, screenWidth, screenHeight);
                  this.bgImage.drawable.draw(canvas);
                  // Six rows and two columns: a sprite scaled to 138x144 gives items 24 high and
                  // 69 wide.
                  this.itemHeight = this.background.thumbHeight / 6;
                  this.menuW = this.background.thumbWidth / 2;
                  // Centres the column, then in landscape (screenWidth above dividerY) moves it
                  // right by a tenth of the width; 480 wide with menuW 69 gives (480+5-69)/2 = 208
                  // before that shift.
                  int mx = (screenWidth + 5 - this.menuW) / 2;
                  if (screenWidth > dividerY) {
                     mx += screenWidth / 10;
                  }

                  if (this.menuW + mx > screenWidth - 6) {
                     mx = screenWidth - 6 - this.menuW;
                  }

                  // Centres six items and five gaps above dividerY: dividerY 400, itemHeight 24
                  // and gap 10 give (400-144-50)/2 = 103.
                  int my = (dividerY + 0 - this.itemHeight * 6 - this.itemSpacing * 5) / 2;

                  // shrink the spacing until the six items fit above the divider
                  for(; this.itemSpacing > 2 && this.itemHeight * 6 + my + this.itemSpacing * 5 > dividerY - 6; my = (dividerY + 0 - this.itemHeight * 6 - this.itemSpacing * 5) / 2) {
                     --this.itemSpacing;
                  }

                  // If the stack still overflows at a gap of 2, its bottom is pinned 6 px above
                  // the divider, even if that pushes my negative.
                  if (this.itemHeight * 6 + my + this.itemSpacing * 5 > dividerY - 6) {
                     my = dividerY - 6 - this.itemHeight * 6 - this.itemSpacing * 5;
                  }

                  this.menuX = mx;
                  this.menuY = my;

                  for(int i = 0; i < 6; ++i) {
                     int slice = 0;
                     // Column 1 of the sprite is the look of the selected item and column 0 the
                     // normal one.
                     if (this.selectedIndex == i) {
                        slice = 1;
                     }

                     int drawX = mx;
                     int drawY = my;
                     // A pressed item is nudged 2 or 3 px down and right, in sprite mode only.
                     if (this.hoverIndex == i && TT365.languageIndex == 1) {
                        if (this.itemSpacing < 4) {
                           drawX = mx + 2;
                           drawY = my + 2;
                        } else {
                           drawX = mx + 3;
                           drawY = my + 3;
                        }
                     }

                     if (this.background != null) {
                        if (TT365.languageIndex == 1) {
                           // the menu image holds two columns (normal/selected) of six rows; clip out one cell
                           canvas.clipRect(drawX, drawY, drawX + this.menuW, drawY + this.itemHeight, Region.Op.INTERSECT);
                           // Offsets the whole sheet so the wanted cell lands at drawX, drawY: for
                           // row 2 in column 1 the sheet's left is drawX-menuW and its top
                           // drawY-2*itemHeight; the full-screen clip is then restored.
                           this.background.drawable.setBounds(drawX - this.menuW * slice, drawY - this.itemHeight * i, drawX - this.menuW * slice + this.menuW * 2, drawY - this.itemHeight * i + this.itemHeight * 6);
                           this.background.drawable.draw(canvas);
                           canvas.clipRect(0.0F, 0.0F, (float)screenWidth, (float)screenHeight, Region.Op.REPLACE);
                        } else {
                           if (this.menuItems[0] == null) {
                              String[] captions = new String[]{TT365.strings.lookup("Enter"), TT365.strings.lookup("Set"), TT365.strings.lookup("Register"), TT365.strings.lookup("Records"), TT365.strings.lookup("Help"), TT365.strings.lookup("About")};
                              // Text cells share one width: three lines of the largest height plus
                              // half a line, or the measured width of "Register" if that is wider.
                              int w = lineHeights[maxIndex] * 3 + lineHeight / 2;
                              int w2 = (int)sizePaint.measureText("Register") + lineHeight / 2;
                              if (w2 >= w) {
                                 w = w2;
                              }

                              for(int k = 0; k < captions.length; ++k) {
                                 this.menuItems[k] = new CellView(captions[k], 0);
                                 this.menuItems[k].paintSlot = indexBelow1;
                                 this.menuItems[k].width = w;
                                 this.menuItems[k].height = lineHeight * 2;
                              }
                           }

                           if (this.hoverIndex == i) {
                              this.menuItems[i].disabled = true;
                           } else {
                              this.menuItems[i].disabled = false;
                           }

                           this.menuItems[i].setPosition(mx, my);
                           this.menuItems[i].draw(canvas);
                        }
                     }

                     // Each hit box is 5 px wider than the item on both sides and is extended by
                     // half the gap above and below.
                     this.itemX[i] = mx - 5;
                     this.itemY[i] = my - this.itemSpacing / 2;
                     this.itemW[i] = this.menuW + 10;
                     this.itemH[i] = this.itemHeight + this.itemSpacing;
                     my += this.itemHeight + this.itemSpacing;
                  }

                  Paint p = sizePaint;
                  // The arrow button is built once, in the top-left corner, one line height plus 6
                  // px square.
                  if (this.moreButton == null) {
                     this.moreButton = new ArrowButton(ArrowButton.DIR_DOWN, 0);
                     this.moreButton.arrowWidth = (lineHeight + 6) * 2 / 3;
                     this.moreButton.arrowHeight = this.moreButton.arrowWidth * 2 / 3;
                     this.moreButton.setBounds(lineHeight / 2, lineHeight / 2, lineHeight + 6, lineHeight + 6);
                     this.moreButton.backgroundColor = new ArgbColor(66, 69, 74);
                     this.moreButton.arrowColor = new ArgbColor(224, 224, 0);
                  }

                  this.moreButton.drawButton(canvas);
                  p.setARGB(255, 255, 255, 255);
                  String langName = TT365.languageNames[TT365.languageIndex];
                  this.drawRect.left = this.moreButton.left + this.moreButton.width;
                  // Vertically centres the language name against the button and sets its baseline
                  // with ascentBelow1.
                  this.drawRect.top = this.moreButton.top + (this.moreButton.height - lineHeightBelow1) / 2;
                  this.drawRect.height = lineHeightBelow1;
                  canvas.drawText(langName, this.drawRect.left, this.drawRect.top + ascentBelow1, p);
                  if (this.phoneImage != null && this.phoneImage.drawable != null) {
                     int boxW = lineHeight * 2;
                     int boxX = lineHeight / 2;
                     // Places the phone icon at the left, one line height above the divider and
                     // two line heights square; clipRect then doubles as its hit box.
                     int boxY = dividerY - lineHeight - boxW;
                     this.clipRect.left = boxX;
                     this.clipRect.top = boxY;
                     this.clipRect.width = boxW;
                     this.clipRect.height = boxW;
                     this.phoneImage.drawable.setBounds(this.clipRect.left, this.clipRect.top, this.clipRect.left + boxW, boxW + this.clipRect.top);
                     this.phoneImage.drawable.draw(canvas);
                     Bevel.drawBevel(canvas, this.clipRect.left, this.clipRect.top, this.clipRect.width, this.clipRect.height, false, this.showMenuPopup);
                  }

                  // Open popups are drawn last so they cover the menu.
                  if (this.dialogBox != null && this.dialogBox.pendingTap) {
                     this.dialogBox.draw(canvas);
                  }

                  if (this.chessPicker != null && this.chessPicker.dragging) {
                     this.chessPicker.draw(canvas);
                  }
               } else {
                  // dimmed background behind the login screens
                  Paint p = sizePaint;
                  ColorMatrix dimMatrix = new ColorMatrix();
                  // Multiplies red, green and blue by 0.4 and keeps alpha, darkening the
                  // background to 40% brightness.
                  dimMatrix.set(new float[]{0.4F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.4F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.4F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
                  p.setColorFilter(new ColorMatrixColorFilter(dimMatrix));
                  Matrix matrix = new Matrix();
                  matrix.setScale((float)screenWidth / this.bgImage.width, (float)screenHeight / this.bgImage.height);
                  canvas.drawBitmap(this.bgImage.bitmap, matrix, p);
                  // sizePaint is shared, so its usual filter is put back and later text is not
                  // dimmed.
                  p.setColorFilter(colorFilter);
               }

               // Whatever layer is active is drawn last over the menu or the dimmed background;
               // with none active the inherited ChatLayout drawing runs.
               if (gameBoard != null && gameBoard.pendingLogin) {
                  gameBoard.draw(canvas);
               } else if (chessBoard != null && chessBoard.showing) {
                  chessBoard.drawDialog(canvas);
               } else {
                  super.draw(canvas);
               }
            }
         } else if (this.screenState == STATE_HELP) {
            if (this.helpDialog != null) {
               this.helpDialog.draw(canvas);
            }
         } else if (this.screenState == STATE_PLAYER && this.playerScreen != null) {
            this.playerScreen.draw(canvas);
         }
      } catch (Throwable e1) {
         // Any exception aborts the rest of the frame and is only printed.
         e1.printStackTrace();
      }

   }

   @Override
   public final void setVisible(boolean on) {
   }

   @Override
   public final void setPosition(int x, int y) {
      // A move goes only to a layer that is being dragged: a record panel with its finger down, a
      // login screen in a touch, or the open picker.
      if (this.screenState == STATE_MENU) {
         if (this.chessInfo != null && this.chessInfo.busy && this.chessInfo.touchDown) {
            this.chessInfo.setPosition(x, y);
         } else if (gameBoard != null && gameBoard.pendingLogin && gameBoard.touching) {
            gameBoard.onTouchMove(x, y);
         } else if (this.chessPicker != null && this.chessPicker.dragging && this.chessPicker.dragging) {
            this.chessPicker.onDrag(x, y);
         }
      } else if (this.screenState == STATE_HELP) {
         if (this.helpDialog != null) {
            this.helpDialog.onDrag(x, y);
         }
      } else if (this.screenState == STATE_PLAYER && this.playerScreen != null) {
         this.playerScreen.onTouchMove(x, y);
      }

   }

   @Override
   public final void setEnabled(boolean isEnabled) {
   }

   @Override
   public final void setScroll(int x, int y) {
      int i;
      // Touch up follows the same priority as touch down; the menu itself reacts only when no soft
      // key is held.
      if (this.screenState == STATE_MENU) {
         if (this.chessInfo != null && this.chessInfo.busy) {
            this.chessInfo.setScroll(x, y);
         } else if (gameBoard != null && gameBoard.pendingLogin) {
            gameBoard.onTouchUp(x, y);
         } else if (chessBoard != null && chessBoard.showing) {
            chessBoard.onTouchUp(x, y);
         } else if (this.chessPicker != null && this.chessPicker.dragging && this.chessPicker.dragging) {
            this.chessPicker.onRelease(x, y);
         } else if (!this.topBox.disabled && !this.bottomBox.disabled) {
            if (this.dialogBox != null && this.dialogBox.pendingTap) {
               this.dialogBox.onTouchUp(y);
            } else {
               int right;
               int bottom;
               // A release activates an item only if it lands inside the same item that was
               // pressed, which stays in selectedIndex; hoverIndex is cleared in either case.
               if (this.hoverIndex != -1) {
                  this.hoverIndex = -1;
                  TT365.mainView.isReady2();

                  for(i = 0; i < this.itemX.length; ++i) {
                     right = this.itemX[i] + this.itemW[i];
                     bottom = this.itemY[i] + this.itemH[i];
                     if (x >= this.itemX[i] && x < right && y >= this.itemY[i] && y < bottom && this.selectedIndex == i) {
                        this.onMenuSelected();
                        break;
                     }
                  }
               } else if (this.moreButton != null && this.moreButton.pressed) {
                  this.moreButton.pressed = false;
                  // Releasing inside the padded arrow area opens the language list: rows two line
                  // heights high, one row per language plus 5 px, six lineHeightBelow1 plus 5
                  // wide, left edge at 5, just below the language name.
                  if (y > this.moreButton.top - lineHeight / 2 && y < this.moreButton.top + this.moreButton.height + lineHeight / 2 && x > this.moreButton.left - lineHeight / 2 && x < this.moreButton.left + this.moreButton.width + lineHeightBelow1 * 3) {
                     if (this.dialogBox == null) {
                        this.dialogBox = new ScrollList(0);
                        this.dialogBox.items = TT365.languageNames;
                        this.dialogBox.listener = this;
                     }

                     this.dialogBox.setItemHeight(lineHeight + lineHeight);
                     this.dialogBox.bounds.height = this.dialogBox.getItemHeight() * TT365.languageNames.length + 5;
                     this.dialogBox.bounds.width = lineHeightBelow1 * 6 + 5;
                     this.dialogBox.bounds.top = this.drawRect.top + this.drawRect.height;
                     this.dialogBox.bounds.left = 5;
                     this.dialogBox.pendingTap = true;
                  }

                  TT365.mainView.isReady2();
               } else if (this.showMenuPopup) {
                  this.showMenuPopup = false;
                  // Releasing inside the phone icon creates a call panel, stores it in
                  // TT365.netClient, lays it out and shows it as the overlay.
                  if (this.clipRect.contains(x, y)) {
                     PhoneCallPanel callPanel = new PhoneCallPanel(true, 0);
                     TT365.netClient = callPanel;
                     callPanel.layoutPanel();
                     TT365View.setOverlay(callPanel, false);
                  }

                  TT365.mainView.isReady2();
               }
            }
         } else {
            // The soft key marked on touch down is released and redrawn; the action runs only if
            // the release hits that same key, 0 opening the selected entry and 1 saving stats and
            // quitting.
            if (this.topBox.disabled) {
               this.topBox.disabled = false;
               this.topBox.drawToSurface();
               i = 0;
            } else {
               this.bottomBox.disabled = false;
               this.bottomBox.drawToSurface();
               i = 1;
            }

            int result = this.hitTest(x, y);
            if (i == result) {
               if (i == 0) {
                  this.onMenuSelected();
               } else {
                  TT365.instance.saveStats(true);
                  TT365.instance.quitApp(true);
               }
            }
         }
      } else if (this.screenState == STATE_HELP) {
         if (this.helpDialog != null) {
            this.helpDialog.onRelease(x, y);
         }
      } else if (this.screenState == STATE_PLAYER && this.playerScreen != null) {
         this.playerScreen.onTouchUp(x, y);
      }

   }

   @Override
   public final void reset2() {
      try {
         // Releases both static login layers and recycles the three bitmaps, leaving each holder
         // null; any exception is swallowed.
         if (gameBoard != null) {
            gameBoard.release();
            gameBoard = null;
         }

         if (chessBoard != null) {
            chessBoard.release();
            chessBoard = null;
         }

         BitmapHolder.recycle(this.background);
         this.background = null;
         BitmapHolder.recycle(this.bgImage);
         this.bgImage = null;
         BitmapHolder.recycle(this.phoneImage);
         this.phoneImage = null;
      } catch (Throwable e1) {
      }

   }

   @Override
   public final boolean isFinished() {
      // Back closes the topmost layer and returns true when it consumed the key: help returns to
      // the menu, the player screen's input and popup are dismissed, and then the language list,
      // picker, login screens and record panel are tried in that order.
      if (this.screenState == STATE_HELP) {
         if (this.helpDialog != null) {
            this.screenState = STATE_MENU;
            this.helpDialog = null;
            TT365.mainView.isReady2();
            return true;
         }
      } else {
         if (this.screenState == STATE_PLAYER) {
            if (this.playerScreen != null && this.playerScreen.subPanel != null) {
               this.playerScreen.subPanel.handleInput();
            }

            if (this.playerScreen != null && this.playerScreen.popup != null) {
               this.playerScreen.popup.dismissInput();
            }

            return true;
         }

         if (this.screenState == STATE_MENU) {
            if (this.dialogBox != null && this.dialogBox.pendingTap) {
               this.dialogBox.pendingTap = false;
               this.dialogBox = null;
               TT365.mainView.isReady2();
               return true;
            }

            if (this.chessPicker != null && this.chessPicker.dragging) {
               this.chessPicker.dragging = false;
               TT365.mainView.isReady2();
               return true;
            }

            if (gameBoard != null && gameBoard.pendingLogin) {
               // Back is handed to the login screens, and their answer becomes the result.
               return gameBoard.handleBack();
            }

            if (chessBoard != null && chessBoard.showing) {
               return chessBoard.tryCommit();
            }

            if (this.chessInfo != null && this.chessInfo.busy) {
               this.chessInfo.busy = false;
               this.chessInfo = null;
               TT365.mainView.isReady2();
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public final boolean isPlaying() {
      // When the main view is not running, a stage below 3 hands this screen to runWithWaitDialog
      // and returns false, and a later stage returns true; a running view returns false.
      if (!TT365.mainView.running) {
         if (TT365.mainView.stage < 3) {
            TT365.runWithWaitDialog(this);
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   @Override
   public final boolean isReady() {
      // True only with no overlay, the view in main mode, and a main screen set.
      return TT365View.overlay == null && TT365View.mode == TT365View.MODE_MAIN && TT365View.mainScreen != null;
   }

   @Override
   public final void release() {
      // Returns to the menu state but keeps the help and player panels for reuse.
      this.screenState = STATE_MENU;
      TT365.mainView.isReady2();
   }

   @Override
   public final Frame getController() {
      // A new frame covering the whole screen is returned on each call.
      Frame rect = new Frame();
      rect.left = 0;
      rect.top = 0;
      rect.width = screenWidth;
      rect.height = screenHeight;
      return rect;
   }
}
