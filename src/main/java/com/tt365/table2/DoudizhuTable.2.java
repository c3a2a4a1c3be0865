package com.tt365.table2;
import android.graphics.Paint;
import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.IntArraySum;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.util.Vector;

public final class DoudizhuTable extends ChatLayout implements FileCallback,
        ToolbarListener, VisibilityListener, Refreshable, LayoutPanel,
        Updatable, MenuListener, ItemClickListener, ValueHolder,
        TabListener, PanelHost, ScrollListener, PanelListener, Runnable {
    private static final String BG_SYNC_KEY = "doudz3";
    public static BitmapHolder bgImage = null;
    public static String[] menuItemsShort = {"\u5f97\u5206", "\u63a5\u53d7\u804a\u5929", "\u5f00\u58f0\u97f3", "\u80cc\u666f",
            "\u534a\u5c4f\u6a21\u5f0f", "\u5e2e\u52a9", "\u53d6\u6d88", "\u79bb\u53bb"};
    public int cardOffset;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int turnTimeout = 60;
    public CardRenderer cardRenderer = null;
    public Card[] handCards = new Card[0];
    public byte[] cardFlags = new byte[0];
    public int cardSpacing = 12;
    public int cardGap = 18;
    public int cardHeightHalf = 10;
    public int bottomGap = 26;
    public CellView[] seatPanels = new CellView[4];
    public int activeBidIndex = -1;
    private CellView passButton = null;
    private CellView bidButton = null;
    private Vector history = new Vector<>();
    public byte currentTurn = -1;
    public byte activeSeat;
    public short cardDelay;
    public byte animStep;
    public int cellY;
    public ScrollableList menuPanel;
    public Frame cardSize;
    public Frame boardArea;
    public Frame buttonArea;
    public Frame bottomArea;
    public Frame clipBounds;
    public boolean dealerFlag;
    public Frame leftDragZone;
    public Frame midArea;
    public GridTable handView;
    public int menuTimeout;
    public boolean dirtyFlagA;
    public boolean dirtyFlagB;
    public boolean dirtyFlagC;
    public boolean cardSelectMode;
    public TableManager connection;
    public short gameId;
    public int backgroundIndex;
    public String currentFileName;
    public BitmapHolder backdrop;
    public boolean backgroundLoaded;
    public int bankerType;
    public int bankerCount;
    public boolean backgroundChanged;
    public ArgbColor colorRed;
    public ArgbColor colorYellow;
    public ArgbColor bottomNameStyle;
    public boolean acceptChat;
    public boolean soundEnabled;
    public boolean fullScreenMode;
    public boolean destroyed;
    public ChatInputEditor buttonRowA;
    public Frame centerRect;
    public InputToolbar anchor;
    public ChatInputEditor buttonRowB;

   /**
    * The backdrop is loaded from the asset at backgroundIndex when there is no file name,
    * otherwise from the file in backgroundDir. A failed or empty load falls back to argsList[0],
    * and the result is always persisted. It does nothing once destroyed.
    */
   private void reloadBackground() {
        if (destroyed) {
            return;
        }

        backgroundLoaded = false;
        // The previous bitmap is recycled before the new load, so nothing may still draw it after
        // this point.
        BitmapHolder.recycle(backdrop);
        this.backdrop = null;

        try {
            if (currentFileName == null) {
                // The index is clamped so that the argsList lookup cannot throw, and the clamped
                // value is what gets saved.
                if (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length-1) {
                    backgroundIndex = 0;
                }

                // Load from assets
                backdrop = new BitmapHolder();
                BitmapHolder.loadFromAssets(backdrop, TT365.mainView.getResources().getAssets(), 
                                           "images/backgrounds/" + TT365.argsList[backgroundIndex], 1);
            } else {
                File bgFileName = new File(TT365.backgroundDir, currentFileName);
                if (bgFileName.exists()) {
                    // Load from file
                    backdrop = new BitmapHolder();
                    BitmapHolder.loadFromFile(backdrop, bgFileName, 1);
                }
            }

            // Check bitmap validity
            if (backdrop != null) {
                // A holder whose bitmap stayed null counts as a failed load, so the default below
                // is used.
                if (backdrop.bitmap == null) {
                    BitmapHolder.recycle(backdrop);
                    backdrop = null;
                }
            }
        } catch(Throwable ex) {
            this.backdrop = null;
        }

        // The default load sits outside the try block, so an exception here propagates to the
        // caller.
        if(backdrop == null) {
            // Load default background
            backdrop = new BitmapHolder();
            BitmapHolder.loadFromAssets(backdrop, TT365.mainView.getResources().getAssets(), 
                                       "images/backgrounds/" + TT365.argsList[0], 1);
        }
        saveGameState();
    }

/**
 * The save has three cases. A pending backgroundChanged skips one save and clears the flag. A
 * built-in index outside argsList with no file stores only the colours. Otherwise the background
 * name and its theme record are written.
 */
private void saveGameState() {
    if( backgroundChanged ) {
        backgroundChanged = false;
    } else if( currentFileName == null && (backgroundIndex < 0 || backgroundIndex > TT365.argsList.length-1) ) {
        // For example, colours -1, -256 and -16777216 are stored as "\n-1\n-256\n-16777216\n0\n".
        // The leading newline is what restoreGameState uses to tell this form from a background
        // name.
        com.tt365.storage.ThemeStore.saveBackground(BG_SYNC_KEY, "\n"+ colorRed.getArgb() 
                + "\n" +colorYellow.getArgb() + "\n" +bottomNameStyle.getArgb()
                + "\n0\n" ) ;
    } else {
        if( currentFileName != null ) {
            com.tt365.storage.ThemeStore.saveBackground(BG_SYNC_KEY, currentFileName) ;
            ArgbColor[] saveColors = {colorRed, colorYellow, bottomNameStyle};
            com.tt365.storage.ThemeStore.writeTheme(BG_SYNC_KEY, currentFileName, 
                    bankerType, bankerCount, saveColors) ;
        } else {
            com.tt365.storage.ThemeStore.saveBackground(BG_SYNC_KEY, TT365.argsList[backgroundIndex]) ;
            ArgbColor[] saveColors = {colorRed, colorYellow, bottomNameStyle};
            com.tt365.storage.ThemeStore.writeTheme(BG_SYNC_KEY, TT365.argsList[backgroundIndex], 
                    bankerType, bankerCount, saveColors) ;
        }
    }
}


/**
 * The saved value is either the colour-only form written by saveGameState or a background name.
 * Any exception is swallowed, so the fields parsed before the failure keep their new values.
 */
private void restoreGameState() {
    try {
        String savedData = com.tt365.storage.ThemeStore.readBackground(BG_SYNC_KEY);
        if(savedData != null) {
            // Either newline-separated colors or the name of a background
            if( savedData.startsWith("\n")) {
                int startPos = 1;
                int endPos = savedData.indexOf('\n', startPos);
                if( endPos == -1 ) {
                    return;
                }
                int newRed = Integer.parseInt(savedData.substring(startPos, endPos));
                colorRed = new ArgbColor(newRed, false);
                // startPos points at the newline itself, so each following field begins at
                // startPos + 1. A missing terminator stops parsing with the earlier colours
                // already applied. The trailing "0" field is not read.
                startPos = endPos;

                endPos = savedData.indexOf('\n', startPos+1);
                if( endPos == -1 ) {
                    return;
                }
                {
                    int newYellow = Integer.parseInt(savedData.substring(startPos + 1, endPos));
                    colorYellow = new ArgbColor(newYellow, false);
                }

                startPos = endPos;
                endPos = savedData.indexOf('\n', startPos + 1);
                if( endPos == -1 ) {
                    return;
                }
                {
                    int newBottomColor = Integer.parseInt(savedData.substring(startPos + 1, endPos));
                    bottomNameStyle = new ArgbColor(newBottomColor, false);
                }
                return;
            }
            int[] themeCfg = com.tt365.storage.ThemeStore.readTheme(BG_SYNC_KEY, savedData);
            // A theme record of two or fewer entries is ignored entirely, including bankerType and
            // bankerCount.
            if( themeCfg == null || themeCfg.length <= 2 ) {
                return;
            }
            bankerType = themeCfg[0];
            bankerCount = themeCfg[1];
            if( themeCfg.length > 2 ) {
                colorRed = new ArgbColor(themeCfg[2], false);
            }
            if( themeCfg.length > 3 ) {
                colorYellow = new ArgbColor(themeCfg[3], false);
            }
            if( themeCfg.length > 4 ) {
                bottomNameStyle = new ArgbColor(themeCfg[4], false);
            }

            // A name equal to an argsList entry restores the asset index. Any other name is taken
            // as a file in backgroundDir.
            int bgIndex = -1;
            for(int si=0; si < TT365.argsList.length; si++) {
                if( savedData.equals(TT365.argsList[si]) ) {
                    bgIndex = si;
                    break;
                }
            }

            if( bgIndex == -1 ) {
                currentFileName = savedData;
            } else {
                backgroundIndex = bgIndex;
            }
        }
    } catch(Throwable ex) {}
}

/**
 * This runs once per setting of dirtyFlagA. The editors and the toolbar are created on first use.
 * In full-screen mode, a portrait screen gives the board the top three quarters. A landscape
 * screen gives it the left three quarters, with side columns for the table, buttons and chat.
 * Outside full-screen mode the chat starts at two thirds of dividerY.
 */
private void flushPendingX() {
    if (!dirtyFlagA) return;
    dirtyFlagA = false;

    if (this.buttonRowA == null) {
        this.buttonRowA = new com.tt365.chat.frame.ChatInputEditor(0, this, 0);
        this.buttonRowB = new com.tt365.chat.frame.ChatInputEditor(1, this, 0);
        this.anchor = new InputToolbar(this, 0);
    }

    if (this.fullScreenMode) {
        this.boardArea.x = 0;
        this.boardArea.y = TT365.topOffset;
        int screenW = this.screenWidth;
        int screenH = this.screenHeight;

        if (screenW < screenH) {
            this.dealerFlag = true;
            this.boardArea.width = screenW;
            this.boardArea.height = screenH * 3 / 4;

            this.leftDragZone.x = 0;
            this.leftDragZone.y = this.boardArea.y + this.boardArea.height;
            this.leftDragZone.width = screenW;
            this.leftDragZone.height = TT365.getColumnCount();

            this.clipBounds.x = 0;
            this.clipBounds.width = screenW * 3 / 5;
            this.clipBounds.y = this.leftDragZone.y + this.leftDragZone.height;
            this.clipBounds.height = screenH - this.clipBounds.y;

            this.midArea.x = this.clipBounds.x + this.clipBounds.width;
            this.midArea.width = TT365.getColumnCount();
            this.midArea.y = this.leftDragZone.y + this.leftDragZone.height;
            this.midArea.height = screenH - this.midArea.y;

            this.bottomArea.x = this.midArea.x + this.midArea.width;
            this.bottomArea.y = this.midArea.y;
            this.bottomArea.width = screenW - this.bottomArea.x;

            this.buttonArea.width = this.bottomArea.width;
            this.buttonArea.x = this.bottomArea.x;

            // On screens shorter than 500 the button area is one and a half lines. Otherwise it
            // spans from dividerY to the bottom.
            if (screenHeight < 500) {
                this.buttonArea.height = lineHeight + lineHeight/2;
            } else {
                this.buttonArea.height = screenHeight - dividerY;
            }

            this.buttonArea.y = screenH - this.buttonArea.height;
            this.bottomArea.height = this.buttonArea.y - this.bottomArea.y;
        } else {
            this.dealerFlag = false;
            this.boardArea.width = screenW * 3 / 4;
            this.boardArea.height = screenH - this.boardArea.y;

            this.leftDragZone.x = this.boardArea.x + this.boardArea.width;
            this.leftDragZone.y = TT365.topOffset;
            this.leftDragZone.width = TT365.getColumnCount();
            this.leftDragZone.height = screenH - this.leftDragZone.y;

            this.buttonArea.x = this.leftDragZone.x + this.leftDragZone.width;
            this.buttonArea.width = screenW - this.buttonArea.x;
            this.buttonArea.y = this.leftDragZone.y;

            if (screenHeight < 500) {
                this.buttonArea.height = lineHeight + lineHeight/2;
            } else {
                this.buttonArea.height = screenHeight - dividerY;
            }

            this.bottomArea.x = this.buttonArea.x;
            this.bottomArea.width = this.buttonArea.width;
            this.bottomArea.y = this.buttonArea.y + this.buttonArea.height;
            this.bottomArea.height = screenH / 3;

            this.midArea.x = this.bottomArea.x;
            this.midArea.width = this.bottomArea.width;
            this.midArea.y = this.bottomArea.y + this.bottomArea.height;
            this.midArea.height = TT365.getColumnCount();

            this.clipBounds.x = this.midArea.x;
            this.clipBounds.width = this.midArea.width;
            this.clipBounds.y = this.midArea.y + this.midArea.height;
            this.clipBounds.height = screenH - this.clipBounds.y;
        }
    } else {
        this.boardArea.x = 0;
        this.boardArea.y = TT365.topOffset;
        this.boardArea.width = screenWidth;
        this.boardArea.height = dividerY - this.boardArea.y;

        this.clipBounds.x = 0;
        this.clipBounds.width = screenWidth;
        this.clipBounds.y = dividerY * 2 / 3;
        this.clipBounds.height = screenHeight - this.clipBounds.y;
    }

    // The chat column is stacked top to bottom as buttonRowA, the centerRect strip, the anchor
    // input row and buttonRowB. For example, with lineHeight 20 the input row is 20+5+4 = 29. With
    // a clip height of 300 and a strip of 10, 261 remains, so B = 87 clamped to 40 and A = 221. If
    // the clip is shorter than the input row plus the strip, A's height goes negative.
    int chatOffset = this.clipBounds.y;
    int inputRowHeight = lineHeight + lineHeight/4 + 4;

    this.centerRect.x = this.clipBounds.x;
    this.centerRect.width = this.clipBounds.width;
    this.centerRect.height = TT365.getColumnCount();
    
    int chatAreaAvailableHeight = this.clipBounds.height - inputRowHeight - this.centerRect.height;
    
    // buttonRowB gets a third of the area, kept between one and two lines; buttonRowA gets the rest
    int buttonRowBHeight = chatAreaAvailableHeight / 3;
    if (buttonRowBHeight < lineHeight) {
        buttonRowBHeight = lineHeight;
    } else if (buttonRowBHeight > lineHeight * 2) {
        buttonRowBHeight = lineHeight * 2;
    }
    
    int buttonRowAHeight = chatAreaAvailableHeight - buttonRowBHeight;

    this.buttonRowA.setBounds(this.clipBounds.x, chatOffset, this.clipBounds.width, buttonRowAHeight);

    chatOffset += buttonRowAHeight;
    this.centerRect.y = chatOffset;
    chatOffset += this.centerRect.height;

    this.anchor.setBounds(this.clipBounds.x, chatOffset, this.clipBounds.width, inputRowHeight);

    chatOffset += inputRowHeight;

    this.buttonRowB.setBounds(this.clipBounds.x, chatOffset, this.clipBounds.width, buttonRowBHeight);

    this.handView.paintIndex = lowIndex3;
    this.handView.textPaintIndex = lowIndex4;
    this.handView.headerHeight = lineHeights[this.handView.paintIndex] + 4;

    // The weights 3,5,3,4 sum to 15. For a width of 298 this gives 59,99,59,79 = 296, and the
    // leftover 2 goes to column 1.
    int[] columnWeights = new int[]{3, 5, 3, 4};
    int totalWeight = 0;
    for (int i = 0; i < columnWeights.length; i++) {
        totalWeight += columnWeights[i];
    }

    int[] columns = new int[4];
    int tableWidth = this.bottomArea.width - 2;
    int columnsSum = 0;
    for (int i = 0; i < columns.length; i++) {
        columns[i] = columnWeights[i] * tableWidth / totalWeight;
        columnsSum += columns[i];
    }
    if (columnsSum < tableWidth) {
        columns[1] += (tableWidth - columnsSum);
    }

    Paint textPaint = paints[this.handView.paintIndex];
    int requiredWidth = (int) textPaint.measureText("\u6211\u6211")+1;
    int wideWidth = (int) textPaint.measureText("\u6211\u6211\u6211")+1;

    // Columns with a weight above 3 get at least three glyph widths plus 7, and the others get
    // two. These minimums can push the total past tableWidth.
    for (int i = 0; i < columnWeights.length; i++) {
        if (columnWeights[i] > 3) {
            if (columns[i] < wideWidth+7) {
                columns[i] = wideWidth+7;
            }
        } else  {
            if (columns[i] < requiredWidth+7) {
                columns[i] = requiredWidth+7;
            }
        }
    }

    this.handView.columnWidths = new IntArraySum(columns);

    // This is the same Frame object as bottomArea, so later changes to bottomArea also move the
    // table.
    this.handView.bounds = bottomArea;
}

/**
 * The card size is chosen from sizeLevel and the board's shorter side (hor) and longer side (ver).
 * Every later value in this method depends on that card size.
 */
private void flushPendingY() {
    if( !dirtyFlagB ){
        return;
    }
    dirtyFlagB = false;

    this.layoutHints();

    int oldWidth = cardRenderer.cardWidth;
    int oldHeight = cardRenderer.cardHeight;
    int hor, ver;
    if( boardArea.width <= boardArea.height ) {
        hor = boardArea.width;
        ver = boardArea.height;
    } else {
        hor = boardArea.height;
        ver = boardArea.width;
    }

    cardRenderer.useFancyFace = false;

    if( sizeLevel < 2 ) {
        cardRenderer.cardWidth = 23;
        cardRenderer.cardHeight = 31;
        cardRenderer.unitSize = 7;
        cardRenderer.indexWidth = 7;
        cardRenderer.pipWidth = 7;
        cardRenderer.pipHeight = 8;

        cardHeightHalf = 7;
        bottomGap = 17;
    } else {
        if( sizeLevel == 2 || ver < 250 ) {
            cardRenderer.cardWidth = 29;
            cardRenderer.cardHeight = 40;
            cardRenderer.unitSize = 7;
            cardRenderer.indexWidth = 7;
            cardRenderer.pipWidth = 7;
            cardRenderer.pipHeight = 8;

            cardHeightHalf = 8;
            bottomGap = 20;

        } else {
            if( hor >= 320 && ver >= 400 ) {
                if( boardArea.width > 500 && boardArea.height > 700 ) {
                    cardRenderer.useFancyFace = true;
                    // These sizes scale from a 500-pixel reference width. For example, a width of
                    // 600 gives scale 1.2, card 85x115 and gap 43.
                    cardRenderer.scale = boardArea.width / 500.0;
                    cardRenderer.cardWidth = boardArea.width * 71 / 500;
                    cardRenderer.cardHeight = boardArea.width * 96 / 500;
                    cardRenderer.unitSize = boardArea.width * 17 / 500;
                    cardRenderer.indexWidth = boardArea.width * 17 / 500;
                    cardRenderer.pipWidth = boardArea.width * 17 / 500;
                    cardRenderer.pipHeight = boardArea.width * 21 / 500;

                    cardGap = boardArea.width * 36 / 500;
                    cardHeightHalf = boardArea.width * 20 / 500;
                    bottomGap = boardArea.width * 48 / 500;
                } else {
                    if( hor >= 600 && ver >= 600 ) {
                        cardRenderer.cardWidth = 71;
                        cardRenderer.cardHeight = 96;
                        cardRenderer.unitSize = 17;
                        cardRenderer.indexWidth = 17;
                        cardRenderer.pipWidth = 17;
                        cardRenderer.pipHeight = 21;

                        cardGap = 45;
                        cardHeightHalf = 25;
                        bottomGap = 60;
                    } else {
                        if( hor < 450 ) {
                            cardRenderer.cardWidth = 51;
                            // The height keeps the 71:96 ratio. For example, 51 gives 68 and 69
                            // gives 93.
                            cardRenderer.cardHeight = 96 * cardRenderer.cardWidth / 71;

                            cardRenderer.unitSize = 11;
                            cardRenderer.indexWidth = 11;
                            cardRenderer.pipWidth = 11;
                            cardRenderer.pipHeight = 14;

                            cardGap = 30;
                            cardHeightHalf = 15;
                            bottomGap = 40;
                        } else {
                            cardRenderer.cardWidth = 69;
                            cardRenderer.cardHeight = 96 * cardRenderer.cardWidth / 71;

                            cardRenderer.unitSize = 11;
                            cardRenderer.indexWidth = 11;
                            cardRenderer.pipWidth = 11;
                            cardRenderer.pipHeight = 14;

                            cardGap = 38;
                            cardHeightHalf = 20;
                            bottomGap = 50;
                        }
                    }
                }
            } else {
                cardRenderer.cardWidth = 36;
                cardRenderer.cardHeight = 48;
                cardRenderer.unitSize = 11;
                cardRenderer.indexWidth = 11;
                cardRenderer.pipWidth = 11;
                cardRenderer.pipHeight = 14;

                if( ver < 300 ) {
                    cardHeightHalf = 8;
                    bottomGap = 30;
                } else {
                    cardHeightHalf = 10;
                    bottomGap = 35;
                }

                if( boardArea.width < 240 ) {
                    cardGap = 20;
                } else if( boardArea.width < 260 ) {
                    cardGap = 22;
                } else if( boardArea.width < 280 ) {
                    cardGap = 24;
                } else if( boardArea.width < 300 ) {
                    cardGap = 26;
                } else if( boardArea.width < 320 ) {
                    cardGap = 28;
                } else {
                    cardGap = 30;
                }
            }
        }
    }

    // This caps the gap so that ten overlapping cards fit: one full card plus nine gaps. For
    // example, (320 - 36) / 9 = 31.
    int maxCardGap = ( boardArea.width - cardRenderer.cardWidth ) / 9;
    if( cardGap > maxCardGap ) {
        cardGap = maxCardGap;
    }

    // This keeps neighbouring cards overlapping by at least unitSize + 2 pixels, even when the
    // width would allow a wider gap.
    if( cardGap > cardRenderer.cardWidth-2-cardRenderer.unitSize ) {
        cardGap = cardRenderer.cardWidth-2-cardRenderer.unitSize;
    }

    cardRenderer.offsets[0] = cardRenderer.indexWidth * 2;

    cardRenderer.offsets[1] = cardRenderer.indexWidth * 3;

    cardRenderer.offsets[2] = cardRenderer.indexWidth;

    cardRenderer.offsets[3] = 0;

    // cardSpacing is how many cards fit across: one full card, then one per cardGap. For example,
    // a width of 320 with card 36 and gap 28 gives 284/28+1 = 11. Select mode reserves a column of
    // turnTimeout (card height clamped to 40..150) plus half a line. It shrinks that column one
    // pixel at a time, down to 40, to reach ten cards. A cardGap of zero makes these divisions
    // throw.
    if( !cardSelectMode ) {
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth)/ cardGap + 1;
    } else {
        turnTimeout = cardRenderer.cardHeight;
        if( turnTimeout > 150 ) {
            turnTimeout = 150;
        }
        if( turnTimeout < 40 ) {
            turnTimeout = 40;
        }
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;

        while( cardSpacing < 10 ) {
            if( turnTimeout > 40 ) {
                turnTimeout--;
                cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;
            } else {
                break;
            }
        }
    }

    // A changed card size sets dirtyFlagC, so flushPendingZ reloads the card images.
    if( oldWidth != cardRenderer.cardWidth || oldHeight != cardRenderer.cardHeight ) {
        dirtyFlagC = true;
    }

    // The thumbnail scales against 240 on a portrait board and 320 on a landscape one. An
    // exception here, such as with bgImage still null, is ignored.
    try {
        if( boardArea.width < boardArea.height ) {
            bgImage.thumbWidth = bgImage.width * boardArea.width / 240;
            bgImage.thumbHeight = bgImage.height * boardArea.width / 240;
        } else {
            bgImage.thumbWidth = bgImage.width * boardArea.height / 320;
            bgImage.thumbHeight = bgImage.height * boardArea.height / 320;
        }
    } catch( Throwable ex ) {
    }

    cardOffset = boardArea.x;
    areaWidth = boardArea.width;

    // With fewer than twenty cards per row, bottomGap is added to the hand area height.
    if( cardSpacing < 20 ) {
        areaHeight = cardRenderer.cardHeight + bottomGap + cardHeightHalf + 2;
    } else {
        areaHeight = cardRenderer.cardHeight + cardHeightHalf + 2;
    }

    // The margin below the hand is 1, 3 or 8 pixels depending on the board height.
    if( boardArea.height < 220 ) {
        areaTop = boardArea.y + boardArea.height - areaHeight - 1;
    } else if( boardArea.height < 320 ) {
        areaTop = boardArea.y + boardArea.height - areaHeight - 3;
    } else {
        areaTop = boardArea.y + boardArea.height - areaHeight - 8;
    }

    // Select mode needs a board at least 280 wide. The room above the hand, less two card heights,
    // must also exceed two card heights plus 36.
    if( boardArea.width < 280 || areaTop - cardRenderer.cardHeight*2 <= cardRenderer.cardHeight * 2 + 32 + 4 ) {
        cardSelectMode = false;
    } else {
        cardSelectMode = true;
    }

    if( cardSpacing < 10 ) {
        cardSelectMode = false;
    }

    // This second pass is needed because the first pass ran with the previous cardSelectMode. The
    // first pass only serves to get areaHeight and areaTop, which the checks above use to pick the
    // new mode. The count is then recomputed for the mode actually chosen.
    if( !cardSelectMode ) {
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth)/ cardGap + 1;
    } else {
        turnTimeout = cardRenderer.cardHeight;
        if( turnTimeout > 150 ) {
            turnTimeout = 150;
        }
        if( turnTimeout < 40 ) {
            turnTimeout = 40;
        }
        cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;

        while( cardSpacing < 10 ) {
            if( turnTimeout > 40 ) {
                turnTimeout--;
                cardSpacing = ( boardArea.width - cardRenderer.cardWidth - turnTimeout - lineHeight/2 ) / cardGap + 1;
            } else {
                break;
            }
        }
    }

    // If even the narrowest side column leaves fewer than ten cards per row, select mode is
    // dropped and the full width is used.
    if( cardSpacing < 10 ) {
        if( cardSelectMode ) {
            cardSelectMode = false;
            cardSpacing = ( boardArea.width - cardRenderer.cardWidth)/ cardGap + 1;
        }
    }

    // This is a floor of ten cards per row, applied even when ten do not fit the board width.
    if( cardSpacing < 10 ) {
        cardSpacing = 10;
    }

    if( cardSpacing < 20 ) {
        areaHeight = cardRenderer.cardHeight + bottomGap + cardHeightHalf + 2;
    } else {
        areaHeight = cardRenderer.cardHeight + cardHeightHalf + 2;
    }

    if( boardArea.height < 220 ) {
        areaTop = boardArea.y + boardArea.height - areaHeight - 1;
    } else if( boardArea.height < 320 ) {
        areaTop = boardArea.y + boardArea.height - areaHeight - 3;
    } else {
        areaTop = boardArea.y + boardArea.height - areaHeight - 8;
    }

    int buttonHeight = lineHeight + lineHeight/2;

    int buttonWidth = lineHeight*2 + lineHeight/2;
    int buttonTop = areaTop - buttonHeight - lineHeight - lineHeight/2;
    int buttonLeft = boardArea.x + (boardArea.width - lineHeights[lowIndex1] - buttonWidth * 2)/2;

    bidButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);
    buttonLeft += buttonWidth + lineHeights[lowIndex1] * 2;
    passButton.setBounds(buttonLeft, buttonTop, buttonWidth, buttonHeight);

    // On screens narrower than 130, the four seat labels are sized to the text "15" with 2-pixel
    // gaps, on the same row as the buttons.
    if( screenWidth < 130 ) {
        int labelCount = 4;
        int labelWidth = (int)paints[lowIndex1].measureText("15") + 2;

        int gap = 2;
        int labelLeft = boardArea.x + (boardArea.width - labelCount*labelWidth - gap*(labelCount-1)) / 2;

        for(int si=0; si<seatPanels.length; si++) {
            seatPanels[si].setBounds(labelLeft, buttonTop, labelWidth, lineHeight + lineHeight/2);
            labelLeft += labelWidth + gap;
        }
    } else {
        int labelCount = 4;
        int labelWidth = lineHeight*2 + lineHeight/2;
        int labelHeight = lineHeight + lineHeight/2;

        int labelGap =  lineHeight;
        int labelLeft = (boardArea.width - labelCount*labelWidth - 3*labelGap) / 2;

        // The gap narrows one pixel at a time until the row fits or the gap reaches 0. labelLeft
        // may still be negative after that.
        while( labelLeft < 0 ) {
            if( labelGap <= 0 ) {
                break;
            }
            labelGap--;
            labelLeft = (boardArea.width - labelCount*labelWidth - 3*labelGap) / 2;
        }

        for(int si=0; si<seatPanels.length; si++) {
            seatPanels[si].setBounds(labelLeft, buttonTop, labelWidth, labelHeight);
            labelLeft += labelWidth + labelGap;
        }
    }

    if( handView != null ) {
        handView.scrollX = 0;
        handView.scrollY = 0;
    }

    cardSize.width = lineHeights[lowIndex1] + 4;
    cardSize.height = lineHeights[lowIndex1] + 4;

    cardSize.x = boardArea.x + boardArea.width - cardSize.width - 5;
    cardSize.y = boardArea.y + (cardRenderer.cardHeight - cardSize.height)/2;

    // At the small size levels the marker is centred at the top of the board instead of at the
    // right at card mid-height.
    if( sizeLevel < 2 ) {
        cardSize.x = boardArea.x + (boardArea.width - cardSize.width)/2;
        cardSize.y = boardArea.y + 0;
    }

    menuTimeout = lineHeight + lineHeight;

    layoutScoreBoard();
}

/**
 * The card images are reloaded only after a pass of flushPendingY that changed the card size.
 */
private void flushPendingZ() {
    if( !dirtyFlagC ) {
        return;
    }
    dirtyFlagC = false;

    if( this.cardRenderer != null ) {
        this.cardRenderer.loadImages();
    }
}

/**
 * The dirty flags are consumed first so that the layout is current before the menu is placed. The
 * checked indices differ by mode: in full-screen mode 1 is chat, 2 is sound and 4 is always
 * checked; otherwise 3 is chat and 4 is sound. Reordering either label array means updating these
 * indices.
 */
private void showMenu(int anchorX, int anchorY, boolean clip) {
    try {
        consumeDirtyFlags();

        int menuWatch = lineHeight;
        int menuPadding = lineHeight + menuWatch;

        this.menuPanel.setRowHeight(menuPadding);

        if( fullScreenMode ) {
            menuPanel.labels = menuItemsShort;
        } else {
            menuPanel.labels = menuItemsFull;
        }

        menuPanel.checked = new boolean[menuPanel.labels.length];
        for(int i=0; i<menuPanel.checked.length; i++) {
            menuPanel.checked[i] = false;
        }

        if( fullScreenMode ) {
            if(acceptChat) {
                menuPanel.checked[1] = true;
            } else {
                menuPanel.checked[1] = false;
            }

            if(soundEnabled) {
                menuPanel.checked[2] = true;
            } else {
                menuPanel.checked[2] = false;
            }

            menuPanel.checked[4] = true;
        } else {
            if(acceptChat) {
                menuPanel.checked[3] = true;
            } else {
                menuPanel.checked[3] = false;
            }

            if(soundEnabled) {
                menuPanel.checked[4] = true;
            } else {
                menuPanel.checked[4] = false;
            }
        }

        int menuHeight = menuPanel.labels.length * menuPadding + 5;
        int menuWidth = 100;

        Paint textPaint = paintBelow1;

        for(int li=0; li < menuPanel.labels.length; li++) {
            int itemWidth = lineHeight*2 + (int)textPaint.measureText(menuPanel.labels[li]);
            if( menuWidth < itemWidth ) {
                menuWidth = itemWidth;
            }
        }

        int menuLeft = anchorX - menuWidth/2;

        if( fullScreenMode ) {
            menuLeft = screenWidth - menuWidth;
        }

        // The menu opens above the anchor, or below it when clip is set. Full-screen mode pins it
        // to the right edge.
        int menuTop = anchorY - menuHeight;

        if( clip ) {
            menuTop = anchorY;
        }

        // If the menu would rise above topOffset + 1, it is shortened to fit between that line and
        // the anchor.
        int menuLimit = TT365.topOffset + 1;
        if( menuTop < menuLimit ) {
            menuHeight = anchorY - TT365.topOffset - 1;
            menuTop = menuLimit;
        }

        int clipY = menuLimit;
        int clipHeight = dividerY;

        // With clip set, the clip region starts at the anchor and is dividerY tall. Otherwise it
        // runs from the top line and is as tall as the anchor's y.
        if( clip ) {
            clipY = anchorY;
        }

        if( !clip ) {
            clipHeight = anchorY;
        }

        placeClipped(menuPanel, menuLeft, menuTop, menuWidth, menuHeight, clipY, clipHeight);

        menuPanel.dragging = true;
    } catch(Throwable ex) {
        Log.i("KKK", "ex1=" + ex.toString());
        ex.printStackTrace();
    }
}

/**
 * Nothing happens unless animStep is 3, because the early return leaves the whole method. A forced
 * end from the active seat also resets the hand state and restarts the animation.
 */
private void onTurnEnded(int startSeat, boolean forced) {
    try {
        synchronized (this) {
            if( animStep != 3 ) {
                return;
            }
            if( startSeat == activeSeat && forced ) {
                history.removeAllElements();
                for(int si=0; si<cardFlags.length; si++) {
                    cardFlags[si] = 0;
                }
                this.computeCellBounds();
                animStep = 0;
                cardDelay = 20;
                currentTurn = (byte) ((currentTurn + 1) % 3);
            }
        }
    } catch(Throwable ex) {}

    // currentTurn always ends here as the seat after startSeat, modulo three seats, whatever the
    // block above set.
    currentTurn = (byte) ((startSeat + 1) % 3);
    if( forced ) {
        TT365.isCurrentMark((LayoutPanel) this);
        if( soundEnabled ) {
            TT365.recordEvent(com.tt365.R.raw.ddz_pass);
        }

    }

    // The packet 76 body is three bytes: the first two bytes from encodeShort(gameId), then
    // activeSeat.
    byte[] gidBytes = ByteCodec.encodeShort(gameId);
    byte[] msgData = new byte[3];
    System.arraycopy(gidBytes, 0, msgData, 0, 2);
    msgData[2] = activeSeat;

    connection.sendPacket((byte) 76, msgData);
}


}
