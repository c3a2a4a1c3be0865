package com.tt365;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.ChatSession;
import com.tt365.CacheEntry;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.frame.msg.FrameItem;
import com.tt365.chat.frame.msg.ImageItem;
import com.tt365.editor.FileCallback;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.PanelListener;
import com.tt365.util.Payload;
import com.tt365.util.Rect2;
import com.tt365.util.StatusEvent;
import com.tt365.util.TouchEvent;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

/**
 * Main board screen. One draw pass paints the board, the selection, the tooltip, the side or
 * bottom panels and then the menus and overlays on top. The same object also handles drags,
 * scrolling and chat input insertion.
 */
public final class BoardView extends BaseView implements FileCallback, ToolbarListener, Refreshable, LayoutPanel, Listener, QiPuListener, MenuListener, ItemClickListener, ListActionListener, TabListener, PanelHost, ScrollListener, PanelListener {
    public static BitmapHolder[][] cachedTiles;
    public static BitmapHolder activeTile;
    public static int modeInput;
    public static int modeSettings;
    public int slotCount = 3;
    /**
     * Index into cells of the highlighted cell; -1 means no selection and skips the highlight.
     */
    public short selectedIndex = -1;
    /**
     * Slot used for the start button check; it is drawn only when this is in 0..slotCount-1.
     */
    public byte activeSlot = 1;
    public int columnCount = 2;
    public int cursorIndex = -1;
    public int cellGapX = 15;
    public int cellGapY = 5;
    public int edgeInsetX = 0;
    public int edgeInsetY = 0;
    public int firstVisibleRow = 0;
    /**
     * Vertical scroll of the board in pixels. It is 0 at the top and negative when scrolled down,
     * and onScroll keeps it in boardRect.height - contentHeight..0.
     */
    public int scrollOffset = 0;
    public int lastTouchX = 0;
    public int lastTouchY = 0;
    public int moveCount = 0;
    public int rowHeight = 40;
    public short defaultLevel = 2;
    public int cellWidth = 70;
    public int cellHeight = 51;
    /**
     * Starts at 1, not 0. The scrollbar divides by this only when it exceeds boardRect.height and
     * is positive.
     */
    public int contentHeight = 1;
    public boolean drawnThisFrame = false;
    public ItemSlot[] cells = new ItemSlot[0];
    public StartButton startButton = null;
    public boolean startButtonShown = false;
    public InfoPopup tooltip = null;
    public boolean tooltipVisible = false;
    public int pendingPopupIndex = -1;
    public UiWidget[] hudButtons = new UiWidget[1];
    public UiWidget cancelButton = null;
    public UiWidget showLogButton = null;
    public ScrollableList popupMenu = null;
    public boolean busy = true;
    public Rect2 boardRect = new Rect2();
    public Rect2 hudRect = new Rect2();
    public Rect2 bottomRect = new Rect2();
    public Rect2 leftButtonRect = new Rect2();
    public Rect2 rightButtonRect = new Rect2();
    public Rect2 dragRect = new Rect2();
    /**
     * 1 and 2 drag a divider whose direction depends on sideLayout, 3 drags the chat divider, and
     * -1 means no drag.
     */
    public int dragMode = -1;
    public boolean sideLayout = false;
    public int dragArrow = -1;
    public int dragLineX = 0;
    public int dragLineY = 0;
    /**
     * -1 falls back to BaseView drawing, 1 shows the message log or compact panel, and 2 shows
     * tablePanel.
     */
    public int panelMode = -1;
    public GridTable tablePanel = null;
    public boolean firstLayout = true;
    public boolean initBoardOnLoad = true;
    public boolean initInfoOnLoad = true;
    public int headerHeight = 20;
    public int currentMode = 1;
    public ChatInputPanel inputPanel = null;
    public SettingsMenu settingsMenu = null;
    public MessageLogView messageLog = null;
    public Rect2 chatArea = new Rect2();
    public AppBase gameState = null;
    public BitmapHolder backgroundImage = null;
    public boolean backgroundDirty = true;
    public int brightnessMode = 0;
    public int brightnessLevel = 0;
    public ScrollableList backgroundMenu = null;
    public BrightnessPopup brightnessSlider = null;
    public ScrollableList brightnessMenu = null;
    public QiPuPanel qiPuPanel = null;
    public RankListView rankList = null;
    public ChatSession chatSession = null;
    public WeiboPage weiboPage = null;
    public CacheEntry cacheEntry = null;
    public ArrayList pendingMessages = null;
    public ChatInputEditor chatView = null;
    public InputToolbar inputToolbar = null;
    public ChatInputEditor inputEditor = null;
    public StyleBar styleBar = null;
    public ScrollableList overlayMenu = null;
    public ScrollableList contextMenu = null;
    public TabBar captureBar = null;
    public Button floatingButton = null;

    @Override
    public final void draw(Canvas canvas) {
        try {
            canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
            // A session, page or cache entry that is open takes the whole screen, checked in that
            // order, and nothing of the board is drawn.
            if (chatSession != null && !chatSession.closed) {
                chatSession.draw(canvas);
            } else if (weiboPage != null && !weiboPage.closed) {
                weiboPage.draw(canvas);
            } else if (cacheEntry != null && !cacheEntry.closed) {
                cacheEntry.draw(canvas);
            } else {
                // These run on every frame while their flag is set, before anything reads the
                // layout or board state.
                if (firstLayout) {
                    layoutViews();
                }
                if (initBoardOnLoad) {
                    initBoard();
                }
                if (initInfoOnLoad) {
                    initInfo();
                }
                if (currentMode == modeInput) {
                    if (inputPanel != null) {
                        inputPanel.draw(canvas);
                    }
                } else if (currentMode == modeSettings) {
                    if (settingsMenu != null) {
                        settingsMenu.draw(canvas);
                    }
                } else if (qiPuPanel != null && qiPuPanel.visible) {
                    qiPuPanel.draw(canvas);
                } else if (rankList != null && rankList.visible) {
                    rankList.draw(canvas);
                } else {
                    // previousLevel is updated before loading, so a level change reloads the table
                    // image once.
                    if (gameState.level != gameState.previousLevel) {
                        gameState.previousLevel = gameState.level;
                        loadTableImage();
                    }
                    try {
                        if (backgroundImage == null || backgroundDirty) {
                            loadBackground();
                            if (backgroundImage != null) {
                                // Reset only after a background actually loaded; a failed load
                                // keeps the current count.
                                TT365.view.redrawCount = 0;
                            }
                        }
                        drawnThisFrame = true;
                        canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                        if (backgroundImage != null && backgroundImage.bitmap != null) {
                            ColorMatrixColorFilter filter = null;
                            // mode 1 brightens the background by brightnessLevel percent, any other mode darkens it
                            if (brightnessMode != 0 && brightnessLevel != 0) {
                                ColorMatrix matrix = new ColorMatrix();
                                float scale;
                                if (brightnessMode == 1) {
                                    scale = 1.0F + brightnessLevel / 100.0F;
                                } else {
                                    scale = 1.0F - brightnessLevel / 100.0F;
                                }
                                // Only the RGB diagonal is scaled; alpha keeps 1.0 and all offsets
                                // are 0. Example: level 20 gives scale 1.2 in mode 1 and 0.8
                                // otherwise.
                                matrix.set(new float[]{scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F,
                                        0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F});
                                filter = new ColorMatrixColorFilter(matrix);
                            }
                            TT365.drawImage(canvas, backgroundImage, boardRect.x, boardRect.y, boardRect.width, boardRect.height, filter);
                        } else {
                            // Fallback fill when no background bitmap exists; small screens (both
                            // sides under 800) get a different green.
                            if (BaseView.screenWidth < 800 && BaseView.screenHeight < 800) {
                                paint.setARGB(255, 0, 96, 0);
                            } else {
                                paint.setARGB(255, 0, 88, 38);
                            }
                            canvas.drawRect(boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height, paint);
                        }
                        drawBoard(canvas);
                        canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                        ArgbColor titleColor = new ArgbColor(ArgbColor.TITLE, true);
                        int fontIndex = BaseView.fontIndex();
                        Paint titlePaint = BaseView.fontPaints[fontIndex];
                        titlePaint.setColor(titleColor.toArgb());
                        canvas.drawRect(0.0F, TT365.topOffset, screenWidth, TT365.topOffset + headerHeight, titlePaint);
                        titlePaint.setARGB(255, 0, 0, 255);
                        // Centres the title text vertically in the header. Example: header 20 and
                        // font height 14 puts the baseline at topOffset + 3 + ascent.
                        canvas.drawText(gameState.title, 5.0F, TT365.topOffset + (headerHeight - BaseView.fontHeights[fontIndex]) / 2 + BaseView.fontAscents[fontIndex], titlePaint);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        // Selection, start button, tooltip and banner are clipped to the board;
                        // the UNION clips after this block widen it back to the full screen.
                        canvas.clipRect(boardRect.x, boardRect.y, boardRect.x + boardRect.width, boardRect.y + boardRect.height, Region.Op.INTERSECT);
                        if (this.selectedIndex >= 0) {
                            int cellY = getCellY(this.selectedIndex);
                            if (cellY != -1) {
                                int cellX = getCellX(this.selectedIndex);
                                if (gameState.level == 0) {
                                    paint.setARGB(255, 0, 255, 0);
                                } else {
                                    paint.setARGB(255, 255, 255, 0);
                                }
                                paint.setStyle(Paint.Style.STROKE);
                                // Outline grows the cell by half the gap and by the inset on each
                                // side. With cellGapX 15 it starts 7 px left, and its width is
                                // cellWidth + 15 + 2 * edgeInsetX, so it reaches 8 px right.
                                canvas.drawRect(cellX - cellGapX / 2 - edgeInsetX, cellY - cellGapY / 2 - edgeInsetY, cellX - cellGapX / 2 - edgeInsetX + cellWidth + cellGapX + edgeInsetX * 2,
                                        cellY - cellGapY / 2 - edgeInsetY + cellHeight + cellGapY + edgeInsetY * 2, paint);
                                paint.setStyle(Paint.Style.FILL);
                                short selected = this.selectedIndex;
                                byte slot = activeSlot;
                                if (slot >= 0 && slot < slotCount) {
                                    // The start button shows only when the current turn matches
                                    // the slot's target and that slot's count is exactly 1. An
                                    // index past cells throws into the silent catch below, and the
                                    // rest of this block is skipped.
                                    synchronized (this) {
                                        if (gameState.currentTurn == cells[selected].targets[slot] && cells[selected].counts[slot] == 1) {
                                            placeStartButton(slot, cellX, cellY);
                                            startButton.draw(canvas);
                                            startButtonShown = true;
                                        }
                                    }
                                }
                            }
                        }
                        if (tooltipVisible && tooltip != null) {
                            tooltip.layout();
                            // The tooltip goes left of the anchor when the anchor lies beyond its
                            // previous right edge plus 2; otherwise it goes 4 px right of it.
                            if (tooltip.anchorX > tooltip.x + tooltip.width + 2) {
                                tooltip.x = tooltip.anchorX - 2 - tooltip.width;
                            } else {
                                tooltip.x = tooltip.anchorX + 4;
                            }
                            tooltip.y = tooltip.anchorY - tooltip.height / 2;
                            // A tooltip that overflows the board's right edge is pinned at x = 3.
                            if (tooltip.x + tooltip.width > boardRect.x + boardRect.width) {
                                tooltip.x = 3;
                            }
                            if (tooltip.y > boardRect.y + boardRect.height - tooltip.height - 5) {
                                tooltip.y = boardRect.y + boardRect.height - tooltip.height - 5;
                            }
                            // The top clamp runs last, so when the tooltip is taller than the
                            // space it stays below the header and may extend past the board
                            // bottom.
                            if (tooltip.y < TT365.topOffset + headerHeight + 3) {
                                tooltip.y = TT365.topOffset + headerHeight + 3;
                            }
                            tooltip.draw(canvas);
                        }
                        // banner shown across the board while a request is pending
                        if (busy) {
                            paint.setARGB(255, 128, 255, 255);
                            int bannerY = boardRect.y + (boardRect.height - textHeight - 10) / 2;
                            canvas.drawRect(boardRect.x + 5, bannerY, boardRect.x + 5 + boardRect.width - 10, textHeight + bannerY + 10, paint);
                            paint.setARGB(255, 0, 0, 0);
                            canvas.drawText("\u5904\u7406\u4e2d\uff0c\u7a0d\u7b49...",
                                    boardRect.x + 5
                                    + (boardRect.width - 10 - paint.measureText("\u5904\u7406\u4e2d\uff0c\u7a0d\u7b49...")) / 2.0F,
                                    bannerY + 5 + textAscent, paint);
                        }
                    } catch (Throwable e) {}
                    canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                    if (contentHeight > boardRect.height && contentHeight > 0) {
                        try {
                            canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                            // Example: board height 400, contentHeight 1000 and scrollOffset -300
                            // give a bar starting 120 px below boardRect.y, 160 px tall.
                            int barY = boardRect.height * (0 - scrollOffset) / contentHeight + boardRect.y;
                            int barHeight = boardRect.height * boardRect.height / contentHeight;
                            int barWidth = TT365.scrollBarWidth();
                            ArgbColor barColor = new ArgbColor(ArgbColor.SCROLLBAR, true);
                            paint.setColor(barColor.toArgb());
                            canvas.drawRect(screenWidth - 1 - barWidth, barY, screenWidth - 1, barY + barHeight, paint);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared on every board frame.
                    pendingPopupIndex = -1;
                    if (!gameState.tableMode) {
                        if (panelMode != -1) {
                            // Panels are laid out before they are drawn, only for wide screens or
                            // table panel mode.
                            if (gameState.wideScreen || panelMode == 2) {
                                layoutPanels();
                            }
                            if (panelMode == 1) {
                                if (gameState.wideScreen) {
                                    MessageLogView.drawFrame(canvas, bottomRect);
                                    MessageLogView.drawLog(canvas, messageLog);
                                } else {
                                    drawCompactPanel(canvas);
                                }
                            } else if (panelMode == 2) {
                                // tablePanel must be set whenever panelMode is 2 or tableMode is
                                // on; it is drawn without a null check.
                                tablePanel.draw(canvas);
                            }
                            if (gameState.wideScreen || panelMode == 2) {
                                BaseView.drawCommandBar(canvas);
                            }
                            int statusLevel = TT365.statusLevel();
                            if (statusLevel > 0) {
                                if (!gameState.wideScreen) {
                                    // On narrow screens the status icon is a square 4 px shorter
                                    // than the input toolbar, placed half a text height left of
                                    // the send button.
                                    int iconSize = inputToolbar.bounds.height - 4;
                                    TT365.statusIcon.setBounds(inputToolbar.sendButton.x - iconSize - BaseView.textHeight / 2, inputToolbar.bounds.y + 2, iconSize, iconSize);
                                }
                                TT365.statusIcon.draw(canvas);
                            }
                            if (gameState.wideScreen && panelMode == 1) {
                                showLogButton.draw(canvas);
                            }
                            if (gameState.wideScreen || panelMode == 2) {
                                cancelButton.draw(canvas);
                            }
                            if (statusLevel > 1 && TT365.statusPopup.visible) {
                                TT365.statusPopup.draw(canvas);
                            }
                        } else {
                            super.draw(canvas);
                        }
                    } else {
                        tablePanel.draw(canvas);
                        if (gameState.wideScreen) {
                            MessageLogView.drawFrame(canvas, bottomRect);
                            MessageLogView.drawLog(canvas, messageLog);
                            layoutPanels();
                            showLogButton.draw(canvas);
                        } else {
                            drawCompactPanel(canvas);
                        }
                        ArgbColor hudColor = new ArgbColor(ArgbColor.HUD, true);
                        paint.setARGB(255, 0, 132, 132);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(hudRect.x, hudRect.y, hudRect.x + hudRect.width, hudRect.y + hudRect.height, paint);
                        ArgbColor borderColor = hudColor.darker();
                        paint.setColor(borderColor.toArgb());
                        if (sideLayout) {
                            canvas.drawLine(hudRect.x, hudRect.y, hudRect.x, hudRect.y + hudRect.height - 1, paint);
                        }
                        // The HUD button is centred in hudRect, 4 px shorter than it, and never
                        // placed closer than 2 px to the left or top edge.
                        int buttonX = hudRect.x + (hudRect.width - hudButtons[0].width) / 2;
                        hudButtons[0].height = hudRect.height - 4;
                        int buttonY = (hudRect.height - hudButtons[0].height) / 2;
                        int left = buttonX < 2 ? 2 : buttonX;
                        int top = (buttonY < 2 ? 2 : buttonY) + hudRect.y;
                        hudButtons[0].setPosition(left, top);
                        hudButtons[0].draw(canvas);
                        TT365View.drawButton(canvas, leftButtonRect);
                        TT365View.drawButton(canvas, rightButtonRect);
                    }
                    if (dragMode == 1 || dragMode == 2) {
                        TT365View.drawDragBar(canvas, dragRect);
                        if (dragArrow != -1) {
                            TT365View.drawDragArrow(canvas, dragLineX, dragLineY, dragArrow);
                        }
                    }
                    canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                    if (backgroundMenu != null && backgroundMenu.visible) {
                        backgroundMenu.draw(canvas);
                    }
                    if (brightnessSlider != null && brightnessSlider.visible) {
                        brightnessSlider.draw(canvas);
                    }
                    if (brightnessMenu != null && brightnessMenu.visible) {
                        brightnessMenu.draw(canvas);
                    }
                    // Menus draw after the board and panels so they sit on top; popupMenu is read
                    // without a null check.
                    if (popupMenu.visible) {
                        popupMenu.draw(canvas);
                    }
                    canvas.clipRect(0.0F, 0.0F, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                    int statusLevel = TT365.statusLevel();
                    if (statusLevel > 0) {
                        if (gameState.tableMode || panelMode <= 0) {
                            int iconSize;
                            int iconY;
                            int iconX;
                            if (gameState.tableMode) {
                                iconSize = hudRect.height - 4;
                                iconY = (hudRect.height - iconSize) / 2 + hudRect.y;
                                // Centres the icon between the HUD button's right edge and the
                                // HUD's right edge.
                                iconX = (hudRect.x + hudRect.width + hudButtons[0].x + hudButtons[0].width - iconSize) / 2;
                            } else {
                                iconSize = screenHeight - bottomBarTop - 4;
                                iconY = (screenHeight - bottomBarTop - iconSize) / 2 + bottomBarTop;
                                iconX = screenWidth - BaseView.textHeight / 2 - iconSize;
                            }
                            TT365.statusIcon.setBounds(iconX, iconY, iconSize, iconSize);
                            TT365.statusIcon.draw(canvas);
                        }
                        if (statusLevel > 1 && TT365.statusPopup.visible) {
                            TT365.statusPopup.draw(canvas);
                        }
                    }
                    // These layers draw last, above menus and status popups.
                    if (floatingButton != null) {
                        floatingButton.draw(canvas);
                    }
                    if (styleBar != null) {
                        styleBar.draw(canvas);
                    }
                    if (overlayMenu != null) {
                        overlayMenu.draw(canvas);
                    }
                    if (contextMenu != null) {
                        contextMenu.draw(canvas);
                    }
                    if (captureBar != null) {
                        captureBar.draw(canvas);
                    }
                    finishFrame();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void placePopup(ScrollableList popup, int x, int y, int width, int height, boolean withinChat) {
        // Keeps the popup inside the chat view horizontally. A popup wider than the chat view is
        // moved to its left edge and takes its full width. Example: chat width 300 and popup width
        // 320 give x = chat x and width 300.
        if (x + width > chatView.bounds.x + chatView.bounds.width) {
            x = chatView.bounds.x + chatView.bounds.width - width;
        }
        if (x < chatView.bounds.x) {
            x = chatView.bounds.x;
        }
        if (x + width > chatView.bounds.x + chatView.bounds.width) {
            x = chatView.bounds.x;
            width = chatView.bounds.width;
        }
        // Height is capped to the span from chat top to input editor bottom, minus 2.
        int maxHeight = inputEditor.bounds.y + inputEditor.bounds.height - chatView.bounds.y - 2;
        if (height > maxHeight) {
            height = maxHeight;
        }
        // withinChat keeps the popup inside the chat view vertically; otherwise it is kept inside
        // the input editor's vertical span.
        if (withinChat) {
            if (y + height > chatView.bounds.y + chatView.bounds.height) {
                y = chatView.bounds.y + chatView.bounds.height - height;
            }
            if (y < chatView.bounds.y) {
                y = chatView.bounds.y;
            }
        } else {
            if (y + height > inputEditor.bounds.y + inputEditor.bounds.height) {
                y = inputEditor.bounds.y + inputEditor.bounds.height - height;
            }
            if (y < inputEditor.bounds.y) {
                y = inputEditor.bounds.y;
            }
        }
        // Whichever branch ran, the bottom edge never goes below the input editor's bottom.
        popup.setBounds(x, y + height > inputEditor.bounds.y + inputEditor.bounds.height ? inputEditor.bounds.y + inputEditor.bounds.height - height : y, width, height);
    }

    @Override
    public final void insertFrame(FrameInfo info, boolean z) {
        // Copies the capture frame's fields into a new item and appends it to the input editor.
        FrameItem item = new FrameItem();
        item.id = info.id;
        item.source = info.source;
        item.data = new Payload(info.data);
        item.width = info.width;
        item.height = info.height;
        inputEditor.append(item, false);
    }

    @Override
    public final void onStatus(StatusEvent event) {}

    @Override
    public final void onDrag(TouchEvent event) {
        int x = event.x;
        int y = event.y;
        // The last touch position changes only when the move is non-zero, so each delta is
        // measured from the last applied move. dragLine sits 1 px inside the dragged bar.
        if (dragMode == 3) {
            int dy = y - lastTouchY;
            if (dy != 0) {
                dragRect.y = dy + dragRect.y;
                if (dragRect.y < chatView.bounds.y) {
                    dragRect.y = chatView.bounds.y;
                } else if (dragRect.y + dragRect.height + inputToolbar.bounds.height > chatArea.y + chatArea.height - 1) {
                    dragRect.y = chatArea.y + chatArea.height - 1 - dragRect.height - inputToolbar.bounds.height;
                }
                lastTouchY = y;
                dragLineY = dragRect.y + 1;
                if (isChatVisible()) {
                    // The chat is laid out again directly; the other drag modes only request a
                    // redraw.
                    layoutChat();
                }
            }
        } else if (sideLayout) {
            if (dragMode == 1) {
                int dy = y - lastTouchY;
                if (dy != 0) {
                    dragRect.y = dy + dragRect.y;
                    // In side layout, mode 1 moves the divider vertically between the header
                    // bottom and the screen bottom.
                    if (dragRect.y < TT365.topOffset + headerHeight) {
                        dragRect.y = TT365.topOffset + headerHeight;
                    }
                    if (dragRect.y + dragRect.height > BaseView.screenHeight - 1) {
                        dragRect.y = BaseView.screenHeight - 1 - dragRect.height;
                    }
                    lastTouchY = y;
                    dragLineY = dragRect.y + 1;
                    TT365.requestRedraw((LayoutPanel) this);
                }
            } else if (dragMode == 2) {
                int dx = x - lastTouchX;
                if (dx != 0) {
                    dragRect.x = dx + dragRect.x;
                    if (dragRect.x < 0) {
                        dragRect.x = 0;
                    }
                    // Mode 2 in side layout leaves room for the HUD button plus 4 px at the right.
                    if (dragRect.x + dragRect.width > BaseView.screenWidth - hudButtons[0].width - 4) {
                        dragRect.x = BaseView.screenWidth - hudButtons[0].width - 4 - dragRect.width;
                    }
                    lastTouchX = x;
                    dragLineX = dragRect.x + 1;
                    TT365.requestRedraw((LayoutPanel) this);
                }
            }
        } else if (dragMode == 1) {
            int dx = x - lastTouchX;
            if (dx != 0) {
                dragRect.x = dx + dragRect.x;
                if (dragRect.x < 0) {
                    dragRect.x = 0;
                }
                if (dragRect.x + dragRect.width > BaseView.screenWidth) {
                    dragRect.x = BaseView.screenWidth - dragRect.width;
                }
                lastTouchX = x;
                dragLineX = dragRect.x + 1;
                TT365.requestRedraw((LayoutPanel) this);
            }
        } else if (dragMode == 2) {
            int dy = y - lastTouchY;
            if (dy != 0) {
                dragRect.y = dy + dragRect.y;
                // Without side layout, mode 2 keeps the divider between the HUD bottom and the
                // bottom panel top.
                if (dragRect.y < hudRect.y + hudRect.height) {
                    dragRect.y = hudRect.y + hudRect.height;
                }
                if (dragRect.y + dragRect.height > bottomRect.y) {
                    dragRect.y = bottomRect.y - dragRect.height;
                }
                lastTouchY = y;
                dragLineY = dragRect.y + 1;
                TT365.requestRedraw((LayoutPanel) this);
            }
        }
    }

    @Override
    public final void onScroll(TouchEvent event, int action) {
        // Stays 0 when the new offset is at or above the top, which pins the board to the top.
        int newOffset = 0;
        if (event != null) {
            try {
                int delta = event.deltaY;
                if (delta != 0) {
                    int offset = delta + scrollOffset;
                    // Stops scrolling past the end. A board taller than its content gets a
                    // positive offset here, which the next test turns into 0.
                    if (boardRect.height - offset > contentHeight) {
                        offset = boardRect.height - contentHeight;
                    }
                    if (offset >= 0) {
                        firstVisibleRow = 0;
                    } else {
                        // Rounds up. Example: offset -100 with rowHeight 40 gives 2 rows plus a 20
                        // px remainder, so the first visible row is 3.
                        firstVisibleRow = -offset / rowHeight;
                        if (-offset % rowHeight != 0) {
                            firstVisibleRow++;
                        }
                        newOffset = offset;
                    }
                    // Cells are refreshed and a redraw requested only when the offset actually
                    // changed.
                    if (scrollOffset != newOffset) {
                        scrollOffset = newOffset;
                        refreshCells(false);
                        TT365.requestRedraw((LayoutPanel) this);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void insertImage(BitmapHolder image, int id, boolean z) {
        ImageItem item = new ImageItem(id);
        item.image = image;
        // Inline images are squares one text line high so they sit in line with the text.
        item.width = BaseView.textHeight;
        item.height = BaseView.textHeight;
        inputEditor.append(item, false);
    }

    /**
     * Null messages are ignored and the list is created on first use. Adds are made while holding
     * the list itself as the lock, and any error is dropped.
     */
    public final void queueMessage(String message) {
        if (message != null) {
            try {
                if (pendingMessages == null) {
                    pendingMessages = new ArrayList<>();
                }
                synchronized (pendingMessages) {
                    pendingMessages.add(message);
                }
            } catch (Throwable e) {}
        }
    }
}
