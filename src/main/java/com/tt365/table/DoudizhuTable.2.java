package com.tt365.table;

import android.graphics.Paint;

import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.MessageLogView;
import com.tt365.MoveType;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.storage.ThemeStore;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import java.util.Vector;

/**
 * The per-seat arrays have three entries, indexed by seat 0..2.
 */
public final class DoudizhuTable extends ChatLayout implements FileCallback, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, Sizable, ScrollListener, UpdateListener, Runnable {

   public static BitmapHolder thumbSize = null;
   public int cardWidth;
   public int cardHeight;
   public int cardGap;
   public int handTop;
   public int boardX;
   public String[] playerNames = new String[3];
   public short[] playerCardIds = new short[3];
   public int avatarSize = 60;
   public CardRenderer cardLayout = null;
   public byte[] cardSelected = new byte[0];
   public int deckPosition = 0;
   public int boardCols = 0;
   /**
    * Cards that fit in one hand row, set by layoutHand and never below 10.
    */
   public int cardSpacing = 12;
   /**
    * Horizontal step between overlapping cards in the hand.
    */
   public int cardHeight2 = 18;
   /**
    * How far a selected card is raised.
    */
   public int bottomPadding = 10;
   /**
    * Extra vertical offset of the second hand row.
    */
   public int buttonWidth = 26;
   public CellView[] actionButtons = new CellView[4];
   public MoveType chatPanel = null;
   private CellView actionButtonA = null;
   private CellView actionButtonB = null;
   private CellView btnSend = null;
   private CellView btnSkip = null;
   public byte[] bidValues = new byte[3];
   public byte bidLevel = -1;
   public String[] bidLabels = new String[3];
   private Vector pendingCards = new Vector<>();
   public byte currentSeat = -1;
   public byte lastBidder = -1;
   public byte bidRound = 0;
   public byte phase = 0;
   public byte lastSeat = -1;
   public byte lastPlayer = 0;
   public byte cardLevel = 0;
   public String chatText = "";
   public byte comboRank = 3;
   public Vector chatHistory = new Vector<>();
   public short lastCardValue = -1;
   public MessageType[] lastCards = null;
   public MessageType[] leftHand = null;
   public MessageType[] discardHands = null;
   public MessageType[] bidHands = null;
   public MessageType[] lastHandNext = null;
   public MessageType[] bottomCards = null;
   public short[][] scoreTable;
   public short roundCount;
   public short[] scoreDelta;
   public short[] playCounts;
   public boolean autoPlay;
   private CardBoard cardDealer2;
   public short bombMultiplier;
   public byte bidState;
   public int cardIndex;
   public int cardX;
   public int cardY;
   public boolean dirty;
   public Frame dealArea;
   public Frame tableArea;
   public Frame rightArea;
   public Frame bottomArea;
   public MessageLogView chatPanel2;
   public Frame topRect;
   public boolean dragging;
   public Frame centerArea;
   public Frame chatArea;
   public GridTable bidPanel;
   public int buttonGap;
   public boolean layoutDirty;
   public boolean layoutDirty2;
   public boolean boundsDirty;
   public boolean compactCards;
   public int backgroundIndex;
   public String configName;
   public int filterMode;
   public int backgroundY;
   public ArgbColor timerA;
   public ArgbColor timerB;
   public ArgbColor timerC;
   public ChatInputPanel overlay;
   public ContactListView audienceDialog;
   public int drawMode;
   public Frame chatArea2;
   public boolean fullScreen;
   public ProfileEditor animator;
   public WeiboPage cardDealer;
   public PhotoAlbumView albumDialog;


   /**
    * Reads the saved table style stored under "doudz3". Any parse or lookup failure is swallowed,
    * and fields set before the failure keep their new values.
    */
   private void loadConfig() {
      try {
         String openChineseInput = ThemeStore.readBackground("doudz3");
         if(openChineseInput == null) {
            return;
         }

         // The saved entry holds either newline-separated colour values or a theme name.
         if(openChineseInput.startsWith("\n")) {
            // A value is read only if a newline ends it, e.g. "\n1\n2" sets timerA only.
            int buffer2 = openChineseInput.indexOf('\n', 1);
            if(buffer2 != -1) {
               int str = Integer.parseInt(openChineseInput.substring(1, buffer2));
               this.timerA = new ArgbColor(str, false);
               int next = openChineseInput.indexOf('\n', buffer2 + 1);
               if(next != -1) {
                  str = Integer.parseInt(openChineseInput.substring(buffer2 + 1, next));
                  this.timerB = new ArgbColor(str, false);
                  int last = openChineseInput.indexOf('\n', next + 1);
                  if(last != -1) {
                     str = Integer.parseInt(openChineseInput.substring(next + 1, last));
                     this.timerC = new ArgbColor(str, false);
                  }
               }
            }

            return;
         }

         int[] values = ThemeStore.readTheme("doudz3", openChineseInput);
         // Fewer than three values returns without changing any field.
         if(values == null || values.length <= 2) {
            return;
         }

         this.filterMode = values[0];
         this.backgroundY = values[1];
         if(values.length > 2) {
            this.timerA = new ArgbColor(values[2], false);
         }

         if(values.length > 3) {
            this.timerB = new ArgbColor(values[3], false);
         }

         if(values.length > 4) {
            this.timerC = new ArgbColor(values[4], false);
         }

         int colorTheme = -1;

         // A theme name found in TT365.argsList stores its index in backgroundIndex. Otherwise the
         // name is kept in configName, and the other field is left as it was.
         for(int i = 0; i < TT365.argsList.length; ++i) {
            if(openChineseInput.equals(TT365.argsList[i])) {
               colorTheme = i;
               break;
            }
         }

         if(colorTheme == -1) {
            this.configName = openChineseInput;
         } else {
            this.backgroundIndex = colorTheme;
         }
      } catch (Throwable ignored) {
      }

   }

   private void layoutPanels() {
      // Runs once per change, and the flag is cleared first.
      if(this.layoutDirty) {
         this.layoutDirty = false;
         if(this.fullScreen) {
            this.tableArea.left = 0;
            this.tableArea.top = TT365.titleBarHeight;
            // Portrait full screen: the table takes a height of three quarters of the screen, e.g.
            // 600 of 800. The chat log takes 2/5 of the width below it.
            if(screenWidth < screenHeight) {
               this.dragging = true;
               this.tableArea.width = screenWidth;
               this.tableArea.height = screenHeight * 3 / 4;
               this.centerArea.left = 0;
               this.centerArea.top = this.tableArea.top + this.tableArea.height;
               this.centerArea.width = screenWidth;
               this.centerArea.height = TT365.getColumnCount();
               this.chatPanel2.bounds.left = 0;
               this.chatPanel2.bounds.width = screenWidth * 2 / 5;
               this.chatPanel2.bounds.top = this.centerArea.top + this.centerArea.height;
               this.topRect.left = this.chatPanel2.bounds.left;
               this.topRect.width = this.chatPanel2.bounds.width;
               // The input strip is 1.5 lines high on screens under 500 px tall; otherwise it is
               // the space below dividerY.
               if(ChatLayout.screenHeight < 500) {
                  this.topRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
               } else {
                  this.topRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
               }

               this.topRect.top = screenHeight - this.topRect.height;
               this.chatPanel2.bounds.height = this.topRect.top - this.chatPanel2.bounds.top;
               this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
               this.chatArea.left = this.chatPanel2.bounds.left + this.chatPanel2.bounds.width;
               this.chatArea.width = TT365.getColumnCount();
               this.chatArea.top = this.centerArea.top + this.centerArea.height;
               this.chatArea.height = screenHeight - this.chatArea.top;
               this.bottomArea.left = this.chatArea.left + this.chatArea.width;
               this.bottomArea.top = this.chatArea.top;
               this.bottomArea.width = screenWidth - this.bottomArea.left;
               this.rightArea.width = this.bottomArea.width;
               this.rightArea.left = this.bottomArea.left;
               this.rightArea.height = this.topRect.height;
               this.rightArea.top = screenHeight - this.rightArea.height;
               this.bottomArea.height = this.rightArea.top - this.bottomArea.top;
            } else {
               this.dragging = false;
               // Landscape full screen: the table gets three quarters of the width less 30, e.g.
               // 570 of 800. The right column stacks rightArea, bottomArea (a third of the
               // height), chatArea, the chat log and the input strip.
               this.tableArea.width = screenWidth * 3 / 4 - 30;
               this.tableArea.height = screenHeight - this.tableArea.top;
               this.centerArea.left = this.tableArea.left + this.tableArea.width;
               this.centerArea.top = TT365.titleBarHeight;
               this.centerArea.width = TT365.getColumnCount();
               this.centerArea.height = screenHeight - this.centerArea.top;
               this.rightArea.left = this.centerArea.left + this.centerArea.width;
               this.rightArea.width = screenWidth - this.rightArea.left;
               this.rightArea.top = this.centerArea.top;
               if(ChatLayout.screenHeight < 500) {
                  this.topRect.height = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
               } else {
                  this.topRect.height = ChatLayout.screenHeight - ChatLayout.dividerY;
               }

               this.rightArea.height = this.topRect.height;
               this.bottomArea.left = this.rightArea.left;
               this.bottomArea.width = this.rightArea.width;
               this.bottomArea.top = this.rightArea.top + this.rightArea.height;
               this.bottomArea.height = screenHeight / 3;
               this.chatArea.left = this.bottomArea.left;
               this.chatArea.width = this.bottomArea.width;
               this.chatArea.top = this.bottomArea.top + this.bottomArea.height;
               this.chatArea.height = TT365.getColumnCount();
               this.chatPanel2.bounds.left = this.chatArea.left;
               this.chatPanel2.bounds.width = this.chatArea.width;
               this.chatPanel2.bounds.top = this.chatArea.top + this.chatArea.height;
               this.topRect.left = this.chatPanel2.bounds.left;
               this.topRect.width = this.chatPanel2.bounds.width;
               this.topRect.top = screenHeight - this.topRect.height;
               this.chatPanel2.bounds.height = this.topRect.top - this.chatPanel2.bounds.top;
            }
         } else {
            // Not full screen: the table fills the area above dividerY and the input strip lies
            // below it. The chat log overlaps the lower third of that area, starting at dividerY *
            // 2 / 3.
            this.tableArea.left = 0;
            this.tableArea.top = TT365.titleBarHeight;
            this.tableArea.width = screenWidth;
            this.tableArea.height = dividerY - this.tableArea.top;
            this.topRect.left = 0;
            this.topRect.width = screenWidth;
            this.topRect.top = dividerY;
            this.topRect.height = screenHeight - this.topRect.top;
            this.chatPanel2.bounds.left = 0;
            this.chatPanel2.bounds.width = screenWidth;
            this.chatPanel2.bounds.top = dividerY * 2 / 3;
            this.chatPanel2.bounds.height = dividerY - this.chatPanel2.bounds.top;
         }

         this.chatPanel2.viewWidth = this.chatPanel2.bounds.width;
         this.bidPanel.paintIndex = ChatLayout.lowIndex3;
         this.bidPanel.textPaintIndex = ChatLayout.lowIndex4;
         this.bidPanel.headerHeight = ChatLayout.lineHeights[this.bidPanel.paintIndex] + 4;
         // Columns are weighted 3:5:3:4 over the width less 2, e.g. 148 gives 29, 49, 29 and 39 =
         // 146, and the leftover 2 goes to column 1, making it 51.
         int[] widths = new int[]{3, 5, 3, 4};
         int ww = 0;

         for(int i = 0; i < widths.length; ++i) {
            ww += widths[i];
         }

         int[] columns = new int[4];
         int avail = this.bottomArea.width - 2;
         int sum = 0;

         for(int i = 0; i < columns.length; ++i) {
            columns[i] = widths[i] * avail / ww;
            sum += columns[i];
         }

         if(sum < avail) {
            columns[1] += avail - sum;
         }

         Paint paint = ChatLayout.paints[this.bidPanel.paintIndex];
         int narrow = (int)paint.measureText("我我") + 1;
         int wide = (int)paint.measureText("我我我") + 1;

         // Minimum widths: columns with weight above 3 get at least three CJK glyphs plus 8 px,
         // the others two glyphs plus 8, so the total can exceed the bottomArea width.
         for(int j = 0; j < widths.length; ++j) {
            if(widths[j] > 3) {
               if(columns[j] < wide + 7) {
                  columns[j] = wide + 7;
               }
            } else if(columns[j] < narrow + 7) {
               columns[j] = narrow + 7;
            }
         }

         this.bidPanel.columnWidths = new IntArraySum(columns);
         // bidPanel shares the bottomArea Frame object, so later changes to bottomArea move the
         // panel too.
         this.bidPanel.bounds = this.bottomArea;
      }
   }

   /**
    * Sets the input field rectangle. Not full screen, it is the strip below the divider less 4 px,
    * centred, leaving room at the right for two buttons 2.5 lines wide with half-line gaps
    * (lineHeight 20 reserves 131 px). In full screen it leaves room for one button and a
    * quarter-line gap.
    */
   private void layoutButtons() {
      int th = this.topRect.height - 4;
      int y;
      int x;
      if(!this.fullScreen) {
         th = ChatLayout.screenHeight - ChatLayout.dividerY - 4;
         y = (ChatLayout.screenHeight + ChatLayout.dividerY - th) / 2 + 1;
         x = 2;
      } else {
         y = this.topRect.top + (this.topRect.height - th) / 2;
         x = this.topRect.left + 2;
      }

      int width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
      int w = !this.fullScreen?this.topRect.left + this.topRect.width - 1 - ChatLayout.lineHeight / 2 - width - ChatLayout.lineHeight / 2 - width - ChatLayout.lineHeight / 2 - x:this.topRect.left + this.topRect.width - 2 - width - ChatLayout.lineHeight / 4 - x;
      this.chatArea2.width = w;
      this.chatArea2.height = th;
      this.chatArea2.left = x;
      this.chatArea2.top = y;
   }

   private void layoutHand() {
      if(this.layoutDirty2) {
         this.layoutDirty2 = false;
         this.updateMetrics();
         int cw1 = this.cardLayout.cardWidth;
         int ch1 = this.cardLayout.cardHeight;

         int minSide;
         int maxSide;
         if(this.tableArea.width <= this.tableArea.height) {
            minSide = this.tableArea.width;
            maxSide = this.tableArea.height;
         } else {
            minSide = this.tableArea.height;
            maxSide = this.tableArea.width;
         }

         this.cardLayout.useScaledDraw = false;
         // sizeLevel below 2 gives the smallest fixed cards. sizeLevel 2 or a longer side under
         // 250 gives 29x40. Otherwise the size follows the table size.
         if(sizeLevel < 2) {
            this.cardLayout.cardWidth = 23;
            this.cardLayout.cardHeight = 31;
            this.cardLayout.suitSpacing = 7;
            this.cardLayout.digitWidth = 7;
            this.cardLayout.digitWidthLarge = 7;
            this.cardLayout.digitHeight = 8;
            this.bottomPadding = 7;
            this.buttonWidth = 17;
         } else if(sizeLevel != 2 && maxSide >= 250) {
            if(minSide >= 320 && maxSide >= 400) {
               if(this.tableArea.width > 500 && this.tableArea.height > 700) {
                  this.cardLayout.useScaledDraw = true;
                  // This tier scales from a 500 px reference width with a 71x96 base card, e.g.
                  // width 600 gives scale 1.2 and a card of 85x115.
                  this.cardLayout.scale = (double)this.tableArea.width / 500.0D;
                  this.cardLayout.cardWidth = this.tableArea.width * 71 / 500;
                  this.cardLayout.cardHeight = this.tableArea.width * 96 / 500;
                  this.cardLayout.suitSpacing = this.tableArea.width * 17 / 500;
                  this.cardLayout.digitWidth = this.tableArea.width * 17 / 500;
                  this.cardLayout.digitWidthLarge = this.tableArea.width * 17 / 500;
                  this.cardLayout.digitHeight = this.tableArea.width * 21 / 500;
                  this.cardHeight2 = this.tableArea.width * 36 / 500;
                  this.bottomPadding = this.tableArea.width * 20 / 500;
                  this.buttonWidth = this.tableArea.width * 48 / 500;
                  // If four card heights don't fit the table height, the size comes from height /
                  // 5 instead. For example, width 1000 and height 720 give 192 * 4 > 720, so the
                  // height becomes 144, the scale 1.5 and the width 106.
                  if(this.cardLayout.cardHeight * 4 > this.tableArea.height) {
                     this.cardLayout.cardHeight = this.tableArea.height / 5;
                     this.cardLayout.scale = (double)this.cardLayout.cardHeight / 96.0D;
                     this.cardLayout.cardWidth = (int)(71.0D * this.cardLayout.scale);
                     this.cardLayout.suitSpacing = (int)(17.0D * this.cardLayout.scale);
                     this.cardLayout.digitWidth = (int)(17.0D * this.cardLayout.scale);
                     this.cardLayout.digitWidthLarge = (int)(17.0D * this.cardLayout.scale);
                     this.cardLayout.digitHeight = (int)(21.0D * this.cardLayout.scale);
                     this.bottomPadding = (int)(20.0D * this.cardLayout.scale);
                     this.buttonWidth = (int)(48.0D * this.cardLayout.scale);
                  }
               } else if(minSide >= 600 && maxSide >= 600) {
                  this.cardLayout.cardWidth = 71;
                  this.cardLayout.cardHeight = 96;
                  this.cardLayout.suitSpacing = 17;
                  this.cardLayout.digitWidth = 17;
                  this.cardLayout.digitWidthLarge = 17;
                  this.cardLayout.digitHeight = 21;
                  this.cardHeight2 = 45;
                  this.bottomPadding = 25;
                  this.buttonWidth = 60;
               } else if(minSide < 450) {
                  this.cardLayout.cardWidth = 51;
                  // The height keeps the 71:96 ratio, e.g. 51 wide gives 68 high.
                  this.cardLayout.cardHeight = this.cardLayout.cardWidth * 96 / 71;
                  this.cardLayout.suitSpacing = 11;
                  this.cardLayout.digitWidth = 11;
                  this.cardLayout.digitWidthLarge = 11;
                  this.cardLayout.digitHeight = 14;
                  this.cardHeight2 = 30;
                  this.bottomPadding = 15;
                  this.buttonWidth = 40;
               } else {
                  this.cardLayout.cardWidth = 69;
                  this.cardLayout.cardHeight = this.cardLayout.cardWidth * 96 / 71;
                  this.cardLayout.suitSpacing = 11;
                  this.cardLayout.digitWidth = 11;
                  this.cardLayout.digitWidthLarge = 11;
                  this.cardLayout.digitHeight = 14;
                  this.cardHeight2 = 38;
                  this.bottomPadding = 20;
                  this.buttonWidth = 50;
               }
            } else {
               this.cardLayout.cardWidth = 36;
               this.cardLayout.cardHeight = 48;
               this.cardLayout.suitSpacing = 11;
               this.cardLayout.digitWidth = 11;
               this.cardLayout.digitWidthLarge = 11;
               this.cardLayout.digitHeight = 14;
               if(maxSide < 300) {
                  this.bottomPadding = 8;
                  this.buttonWidth = 30;
               } else {
                  this.bottomPadding = 10;
                  this.buttonWidth = 35;
               }

               if(this.tableArea.width < 240) {
                  this.cardHeight2 = 20;
               } else if(this.tableArea.width < 260) {
                  this.cardHeight2 = 22;
               } else if(this.tableArea.width < 280) {
                  this.cardHeight2 = 24;
               } else if(this.tableArea.width < 300) {
                  this.cardHeight2 = 26;
               } else if(this.tableArea.width < 320) {
                  this.cardHeight2 = 28;
               } else {
                  this.cardHeight2 = 30;
               }
            }
         } else {
            this.cardLayout.cardWidth = 29;
            this.cardLayout.cardHeight = 40;
            this.cardLayout.suitSpacing = 7;
            this.cardLayout.digitWidth = 7;
            this.cardLayout.digitWidthLarge = 7;
            this.cardLayout.digitHeight = 8;
            this.bottomPadding = 8;
            this.buttonWidth = 20;
         }

         // Step cap: a step of (width - cardWidth) / 9 lets ten cards fit across the table, e.g.
         // width 320 and card 36 give a step of at most 31.
         int maxStep = (this.tableArea.width - this.cardLayout.cardWidth) / 9;
         if(this.cardHeight2 > maxStep) {
            this.cardHeight2 = maxStep;
         }

         // Keeps each card overlapped by its neighbour by at least suitSpacing + 2 px.
         if(this.cardHeight2 > this.cardLayout.cardWidth - 2 - this.cardLayout.suitSpacing) {
            this.cardHeight2 = this.cardLayout.cardWidth - 2 - this.cardLayout.suitSpacing;
         }

         this.cardLayout.rankOffsets[0] = this.cardLayout.digitWidth * 2;
         this.cardLayout.rankOffsets[1] = this.cardLayout.digitWidth * 3;
         this.cardLayout.rankOffsets[2] = this.cardLayout.digitWidth;
         this.cardLayout.rankOffsets[3] = 0;
         // This first cards-per-row pass uses the compactCards value left from the previous
         // layout. It only feeds handTop and cardHeight, from which compactCards is decided below,
         // and cardSpacing is then computed again.
         if(!this.compactCards) {
            // Cards per row, e.g. width 320, card 36, step 28: 284 / 28 + 1 = 11.
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth) / this.cardHeight2 + 1;
         } else {
            this.avatarSize = this.cardLayout.cardHeight;
            if(this.avatarSize > 150) {
               this.avatarSize = 150;
            }

            if(this.avatarSize < 40) {
               this.avatarSize = 40;
            }

            // The avatar column and half a line are taken off the width. The avatar starts at the
            // card height clamped to 40..150 and shrinks one px at a time, down to 40, until at
            // least 10 cards fit in a row.
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;

            while(this.cardSpacing < 10 && this.avatarSize > 40) {
               --this.avatarSize;
               this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;
            }
         }

         // A card size change since the previous layout flags boundsDirty, so updateTopBox reloads
         // the card images.
         if(cw1 != this.cardLayout.cardWidth || ch1 != this.cardLayout.cardHeight) {
            this.boundsDirty = true;
         }

         try {
            if(this.tableArea.width < this.tableArea.height) {
               // Thumbnails scale against a 240 px wide portrait table or a 320 px tall landscape
               // one, e.g. a 480 px wide portrait table doubles them. Any throw, including
               // thumbSize still being null, leaves the previous thumbnail size.
               thumbSize.thumbWidth = thumbSize.width * this.tableArea.width / 240;
               thumbSize.thumbHeight = thumbSize.height * this.tableArea.width / 240;
            } else {
               thumbSize.thumbWidth = thumbSize.width * this.tableArea.height / 320;
               thumbSize.thumbHeight = thumbSize.height * this.tableArea.height / 320;
            }
         } catch (Throwable ignored) {
         }

         // The hand's horizontal origin and extent are taken from the table area.
         this.cardWidth = this.tableArea.left;
         this.cardGap = this.tableArea.width;
         if(this.cardSpacing < 20) {
            this.handTop = this.cardLayout.cardHeight + this.buttonWidth + this.bottomPadding + 2;
         } else {
            this.handTop = this.cardLayout.cardHeight + this.bottomPadding + 2;
         }

         // The margin under the hand grows with table height: 1, 3 or 8 px.
         if(this.tableArea.height < 220) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 1;
         } else if(this.tableArea.height < 320) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 3;
         } else {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 8;
         }

         // Compact mode, with an avatar column beside the hand, needs a table at least 280 px wide
         // and a hand top lying more than four card heights plus 36 px down.
         if(this.tableArea.width >= 280 && this.cardHeight - this.cardLayout.cardHeight * 2 > this.cardLayout.cardHeight * 2 + 32 + 4) {
            this.compactCards = true;
         } else {
            this.compactCards = false;
         }

         if(this.cardSpacing < 10) {
            this.compactCards = false;
         }

         // Same formulas as above, now with the compactCards just decided.
         if(!this.compactCards) {
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth) / this.cardHeight2 + 1;
         } else {
            this.avatarSize = this.cardLayout.cardHeight;
            if(this.avatarSize > 150) {
               this.avatarSize = 150;
            }

            if(this.avatarSize < 40) {
               this.avatarSize = 40;
            }

            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;

            while(this.cardSpacing < 10 && this.avatarSize > 40) {
               --this.avatarSize;
               this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth - this.avatarSize - ChatLayout.lineHeight / 2) / this.cardHeight2 + 1;
            }
         }

         // If even a 40 px avatar leaves fewer than 10 cards per row, compact mode is dropped.
         if(this.cardSpacing < 10 && this.compactCards) {
            this.compactCards = false;
            this.cardSpacing = (this.tableArea.width - this.cardLayout.cardWidth) / this.cardHeight2 + 1;
         }

         // Ten per row is the floor, whatever the width gives.
         if(this.cardSpacing < 10) {
            this.cardSpacing = 10;
         }

         // handTop is computed again because cardSpacing may have changed above. When a row holds
         // fewer than 20 cards the hand needs a second row, so the extra buttonWidth offset that
         // row uses is reserved as well.
         if(this.cardSpacing < 20) {
            this.handTop = this.cardLayout.cardHeight + this.buttonWidth + this.bottomPadding + 2;
         } else {
            this.handTop = this.cardLayout.cardHeight + this.bottomPadding + 2;
         }

         if(this.tableArea.height < 220) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 1;
         } else if(this.tableArea.height < 320) {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 3;
         } else {
            this.cardHeight = this.tableArea.top + this.tableArea.height - this.handTop - 8;
         }

         int h = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
         int gap = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
         // The action buttons sit 1.5 lines above the hand top.
         int buttonY = this.cardHeight - h - ChatLayout.lineHeight - ChatLayout.lineHeight / 2;
         int before = this.tableArea.left + (this.tableArea.width - ChatLayout.lineHeights[ChatLayout.lowIndex1] - gap * 2) / 2;
         this.actionButtonB.setBounds(before, buttonY, gap, h);
         this.actionButtonA.setBounds(before + gap + ChatLayout.lineHeights[ChatLayout.lowIndex1] * 2, buttonY, gap, h);
         if(screenWidth < 130) {
            // On screens narrower than 130 px the four buttons are sized to fit two digits and
            // placed 2 px apart.
            int buttonW = (int)ChatLayout.paints[ChatLayout.lowIndex1].measureText("15") + 2;
            int x = this.tableArea.left + (this.tableArea.width - 6 - buttonW * 4) / 2;

            for(int i = 0; i < this.actionButtons.length; ++i) {
               this.actionButtons[i].setBounds(x, buttonY, buttonW, ChatLayout.lineHeight + ChatLayout.lineHeight / 2);
               x += buttonW + 2;
            }
         } else {
            int buttonW = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 2;
            int buttonH = ChatLayout.lineHeight + ChatLayout.lineHeight / 2;
            int space = ChatLayout.lineHeight;
            // The gap shrinks from one line toward 0 until the row fits. For example, with
            // lineHeight 20 and width 240, 4 * 50 + 3 * 20 = 260 is too wide, and the gap reaches
            // 13 with x at 0. If the row still doesn't fit at gap 0, x stays negative.
            int x = (this.tableArea.width - space * 3 - buttonW * 4) / 2;

            while(x < 0 && space > 0) {
               --space;
               x = (this.tableArea.width - space * 3 - buttonW * 4) / 2;
            }

            for(int i = 0; i < this.actionButtons.length; ++i) {
               this.actionButtons[i].setBounds(x, buttonY, buttonW, buttonH);
               x += buttonW + space;
            }
         }

         if(this.bidPanel != null) {
            this.bidPanel.top = 0;
            this.bidPanel.left = 0;
         }

         MessageLogView.clampScroll(this.chatPanel2);
         this.layoutSideButtons();
         // The deal marker is a square at the top right, vertically centred on a card. At the
         // smallest size it is centred at the top.
         this.dealArea.width = ChatLayout.lineHeights[ChatLayout.lowIndex1] + 4;
         this.dealArea.height = ChatLayout.lineHeights[ChatLayout.lowIndex1] + 4;
         this.dealArea.left = this.tableArea.left + this.tableArea.width - this.dealArea.width - 5;
         this.dealArea.top = this.tableArea.top + (this.cardLayout.cardHeight - this.dealArea.height) / 2;
         if(ChatLayout.sizeLevel < 2) {
            this.dealArea.left = this.tableArea.left + (this.tableArea.width - this.dealArea.width) / 2;
            this.dealArea.top = this.tableArea.top + 0;
         }

         this.buttonGap = ChatLayout.lineHeight + ChatLayout.lineHeight;
         this.layoutScoreTable();
      }
   }

   private void layoutSideButtons() {
      if(!this.fullScreen) {
         int bw = ChatLayout.lineHeight * 2;
         int gap0 = ChatLayout.lineHeight / 2 + bw;
         int y0 = (screenHeight + dividerY - this.btnSkip.height) / 2;
         int openCount = TT365.getOpenItemCount();
         int w0 = screenHeight - dividerY - 4;
         // drawMode 2 shows only the skip button at the right edge, and the indicator is centred
         // in the strip while items are open.
         if(this.drawMode == 2) {
            this.btnSkip.width = gap0;
            this.btnSkip.setPosition(screenWidth - this.btnSkip.width - 1, y0);
            if(openCount > 0) {
               TT365.indicatorWidget.setBounds((screenWidth - w0) / 2, dividerY + 2, w0, w0);
            }
         } else if(openCount <= 0) {
            this.btnSkip.width = gap0;
            this.btnSkip.setPosition(screenWidth - gap0 - 1 - ChatLayout.lineHeight / 2, y0);
            int sendX = this.btnSkip.left - ChatLayout.lineHeight / 2 - gap0;
            this.btnSend.width = gap0;
            this.btnSend.setBounds(sendX, y0, gap0, this.btnSkip.height);
         } else {
            int iconX = screenWidth - 1 - w0;
            TT365.indicatorWidget.setBounds(iconX, dividerY + 2, w0, w0);
            // With the indicator at the right, both buttons shrink from 2.5 lines toward 2.25
            // lines while the spacing stays under a quarter line. Each px taken off a button adds
            // about 2/3 px to each gap.
            int space = (gap0 * 2 + ChatLayout.lineHeight * 3 / 2 - w0 - gap0 * 2) / 3;
            int gap1 = gap0;

            while(space < ChatLayout.lineHeight / 4 && gap1 > ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4) {
               --gap1;
               space = (gap0 * 2 + ChatLayout.lineHeight * 3 / 2 - w0 - gap1 * 2) / 3;
            }

            int skipX = iconX - space - gap1;
            this.btnSkip.width = gap1;
            this.btnSkip.setPosition(skipX, y0);
            this.btnSend.width = gap1;
            this.btnSend.setPosition(skipX - space - gap1, y0);
         }
      } else {
         this.btnSend.width = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight / 4;
         this.btnSend.height = this.topRect.height - 8;
         // The full-screen send button is 8 px shorter than the strip, unless that would leave it
         // under 1.25 lines; then it takes the full strip height.
         if(this.btnSend.height < ChatLayout.lineHeight + ChatLayout.lineHeight / 4) {
            this.btnSend.height = this.topRect.height;
         }

         int x = this.topRect.left + this.topRect.width - 2 - this.btnSend.width;
         int y = this.topRect.top + (this.topRect.height - this.btnSend.height) / 2;
         this.btnSend.setPosition(x, y);
      }

   }

   /**
    * Reloads card images only after a card size change, and the flag is cleared first.
    */
   private void updateTopBox() {
      if(this.boundsDirty) {
         this.boundsDirty = false;
         if(this.cardLayout != null) {
            this.cardLayout.loadImages();
         }

      }
   }

   private void reset() {
      this.detachPanel(this.chatPanel);
      // The score table (20 rows by 3 seats), the deltas and the round counter are replaced
      // together while this object's lock is held. A roundCount of -1 marks that no round has
      // started.
      synchronized(this) {
         this.scoreTable = new short[20][3];
         this.scoreDelta[0] = this.scoreDelta[1] = this.scoreDelta[2] = 0;
         this.roundCount = -1;
      }

      for(short i = 0; i < 3; ++i) {
         this.playerNames[i] = "";
         this.playerCardIds[i] = 0;
      }

      this.bombMultiplier = 1;
      this.cardDealer2 = new CardBoard(this);
      if(this.bidPanel != null) {
         if(this.bidPanel.listData != null) {
            this.bidPanel.listData.layoutTopBox();
         }

         this.bidPanel.top = 0;
         this.bidPanel.left = 0;
      }
   }

   /**
    * Puts the per-round state back to its bidding defaults. Seat fields of -1 mean no seat, and
    * the countdown restarts at 17.
    */
   private void resetRound() {
      this.bidState = 0;
      this.cardDealer2 = new CardBoard(this);
      this.bidValues = new byte[3];
      this.bidLevel = -1;
      this.bidLabels = new String[3];

      for(short i = 0; i < 3; ++i) {
         this.playCounts[i] = 0;
      }

      this.cardSelected = new byte[0];
      this.pendingCards = new Vector();
      this.currentSeat = -1;
      this.lastBidder = -1;
      this.bidRound = 0;
      this.setCountdown(17);
      this.phase = 0;
      this.lastSeat = -1;
      this.lastPlayer = 0;
      this.cardLevel = 0;
      this.chatText = "";
      this.comboRank = 3;
      this.bombMultiplier = 1;
      this.chatHistory = new Vector();
      this.lastCardValue = -1;
      this.lastCards = null;
      this.leftHand = null;
      this.discardHands = null;
      this.bidHands = null;
      this.lastHandNext = null;
      this.bottomCards = null;
      this.actionButtons[1].enabled = true;
      this.actionButtons[2].enabled = true;
      this.dirty = false;
   }

   private boolean isBusy() {
      return this.overlay != null || this.audienceDialog != null;
   }

   /**
    * Unlike isBusy, this also waits for the animator, cardDealer and album to finish and for any
    * TT365View overlay. A null member counts as finished.
    */
   private boolean isIdle() {
      return this.overlay == null && this.audienceDialog == null && (this.animator == null || this.animator.destroyed) && (this.cardDealer == null || this.cardDealer.finished) && (this.albumDialog == null || this.albumDialog.closed) && !TT365View.hasOverlay();
   }

   private void disableHints() {
      this.actionButtons[1].enabled = true;
      this.actionButtons[2].enabled = true;
   }

   /**
    * Computes cardX and cardY for card cardIndex. It does nothing for a negative index or in
    * autoPlay, and any exception leaves the previous position.
    */
   private void updateCardPosition() {
      try {
         if(this.cardIndex < 0 || this.autoPlay) {
            return;
         }

         // An index past the selection array gets a one-entry array when the array is empty and
         // the index is 0; otherwise it is clamped to the last card.
         if(this.cardIndex > this.cardSelected.length - 1) {
            if(this.cardIndex == 0) {
               this.cardSelected = new byte[this.cardIndex + 1];
            } else {
               this.cardIndex = this.cardSelected.length - 1;
            }
         }

         // The first deckPosition cards form the top row, stepping cardHeight2 per card, e.g. step
         // 28 puts index 3 at 84 px past the origin. A selected card (1) sits bottomPadding
         // higher.
         if(this.cardIndex < this.deckPosition) {
            this.cardX = this.boardX + this.cardWidth + this.cardHeight2 * this.cardIndex;
            if(this.cardSelected[this.cardIndex] == 1) {
               this.cardY = this.cardHeight;
            } else {
               this.cardY = this.cardHeight + this.bottomPadding;
            }
         } else {
            // Cards past the first row go on the second row.
            int column = this.cardIndex - this.deckPosition;
            // Indexes past boardCols on the second row leave cardX and cardY unchanged.
            if(column < this.boardCols) {
               this.cardX = column * this.cardHeight2 + (this.boardX + this.cardWidth);
               if(this.cardSelected[this.cardIndex] == 1) {
                  this.cardY = this.cardHeight + this.buttonWidth + 1;
               } else {
                  this.cardY = this.cardHeight + this.buttonWidth + this.bottomPadding + 1;
               }

               // The second row sits a card height plus buttonWidth below the first.
               this.cardY += this.cardLayout.cardHeight;
            }
         }
      } catch (Throwable ignored) {
      }

   }
}
