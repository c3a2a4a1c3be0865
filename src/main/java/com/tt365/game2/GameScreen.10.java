package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BaseView;
import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.Packet;
import com.tt365.Refreshable;
import com.tt365.RoundButton;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.editor.FileCallback;
import com.tt365.game2.split.SplitScreen;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.Vector;

/**
 * The game screen draws either one open sub-screen or the board scene, handles board panning and
 * cursor drags, and stores the chosen board and piece set. As a Runnable it also serves as the
 * body of its own worker thread.
 */
public final class GameScreen extends BaseView
implements FileCallback, ToolbarListener, VisibilityListener,
    Refreshable, LayoutPanel, Updatable,
    MenuListener, ItemClickListener, ValueHolder,
    TabListener, PanelHost, ScrollListener, PanelListener,
    Runnable {

    public int offsetX;
    public int offsetY;
    public int boardPixelWidth;
    public int cellSize = 22;
    public int boardHeight = 0;
    public int count = 0;
    public boolean finished2 = false;
    public int dianStage = 0;
    public byte pieceSpacing = 4;
    boolean[] chainReady = new boolean[2];
    public boolean active = true;
    public Thread timerThread = null;
    public boolean stopRequested = false;
    CellView[] infoSprite = new CellView[1];
    public ScrollableList clock = null;
    public BitmapHolder backgroundImage = null;
    public int halfSize = 0;
    public boolean musicOn = true;
    public ImageInfo fontPrimary = null;
	public ImageInfo boardSource = null;
	public Frame boardRect = new Frame();
	public Frame bottomArea = new Frame();
	public Frame boardArea = new Frame();
    
	public boolean isHorizontal = false;
	
	public Frame dragStart = new Frame();
	public Frame bottomBarRect = new Frame();
	/**
	 * -1 means no drag. Values 1 and 2 move the cursor along one axis, chosen by orientation, and
	 * 3 moves it vertically inside the editor.
	 */
	public int dragMode = -1;
	public Frame cursorRect = new Frame();
	public int dragIndex = -1;
	public int counterA = 0;
	public int counterB = 0;

	public GridTable boardView = null;
	public short[][] captureCounts;
	public byte[][] cardFlags;
	
	public boolean autoMenuA = true;
	public boolean autoMenuB = true;
	
    public ScrollableList buttonA;
    public BrightnessPopup colorPicker;
	public ScrollableList aboutButton;
	public ScrollableList boardPanel;
	public ArgbColor boardStyle;
    public BitmapHolder background;
    public SplitScreen overlay;
    public MatchScreen banner;
    public ChatInputPanel chatOverlay;
    public ContactListView aboutScreen2;
    public int chatState;
    public boolean compactMode;
    public ProfileEditor aboutScreen;
    public WeiboPage chatPanel;
    public PhotoAlbumView emojiPanel;
    public ChatInputEditor analysisState;
    public InputToolbar toolbar;
    public ChatInputEditor boardC;
    public StyleBar boardLayout;
    public ScrollableList hintLabel;
    public ScrollableList levelSelectPanel;
    public TabBar effect;
    public Button clockState;
    public RoundButton leftButton;
    public RoundButton minusButton;
	/**
	 * The pan offset of the board, kept between a negative limit and zero by onDrag.
	 */
	public int boardOriginX;
	public int boardOriginY;
	public boolean dragActive;
	public boolean dragConfirmed;
    public int dragStartX;
    public int dragStartY;
    public boolean compactMode2;
    public CellView[] buttons;
    public SavedGame playback;
    public int countA;
    public int countB;
    /**
     * Guarded by its own monitor, and the worker is woken through this object's monitor.
     */
    public Vector eventQueue;
    public ViewPool framePool;
    public int cardViewCount;
    public Timer gameTimer;
	public TimeoutTask gameTimerTask;
    
    @Override
    public final void draw(Canvas g) {
        // Each frame first cancels the pending timer, so at most one timer exists and it survives
        // only when this frame restarts it.
        try {
            Timer timer = gameTimer;
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
        }
        try {
            gameTimerTask = null;
            gameTimer = null;
            if (framePool != null) {
                try {
                    for (int i = 0; i < framePool.size; ++i) {
                        // Every pooled piece's drawn flag is cleared each frame, so the flag
                        // describes only the current frame.
                        final Piece piece = ViewPool.get(framePool, i);
                        if (piece != null) {
                            piece.drawn = false;
                        }
                    }
                } catch (Throwable ex) {
                }
            }
            // The count is zeroed before anything is drawn and read at the end of the frame.
            // startTimer runs only if this frame's drawing raised it.
            cardViewCount = 0;
            if (autoMenuA) {
                layoutViews();
            }
            if (autoMenuB) {
                this.layoutScore();
            }
            // Only the first open screen in this order is drawn, and the frame ends there. The
            // board scene is drawn only when none of them is open.
            if (overlay != null && overlay.paused) {
                final SplitScreen gameBoard = overlay;
                // Bounds are recomputed only while the active flag is set, and the flag is cleared
                // here, so one request costs one layout.
                if (gameBoard.active) {
                    gameBoard.active = false;
                    // The controller strip is the largest of three text-based minimums and is
                    // never below 120. Example: lineHeightBelow1 20, lineHeight 24 and
                    // lineHeightBelow2 20 give 48, 42 and 93, so minSize is 93 and max(120, 119)
                    // is 120.
                    int minSize = lineHeightBelow1 * 2 + 8;
                    if (minSize < lineHeight + 10 + 8) {
                        minSize = lineHeight + 10 + 8;
                    }
                    if (minSize < lineHeightBelow2 + 73) {
                        minSize = lineHeightBelow2 + 73;
                    }
                    final int max = Math.max(120, minSize + lineHeightBelow2 + 6);
                    // The controller takes a strip along the longer side; the rest is split between the two panels
                    if (gameBoard.leftBounds.width >= gameBoard.leftBounds.height) {
                        gameBoard.controller.setBounds4(gameBoard.leftBounds.left + gameBoard.leftBounds.width - max, gameBoard.leftBounds.top, max, gameBoard.leftBounds.height);
                        gameBoard.fullBounds.left = gameBoard.leftBounds.left;
                        gameBoard.fullBounds.top = gameBoard.leftBounds.top;
                        gameBoard.fullBounds.width = gameBoard.leftBounds.width - max;
                        gameBoard.fullBounds.height = gameBoard.leftBounds.height;
                    }
                    else {
                        gameBoard.controller.setBounds4(gameBoard.leftBounds.left, gameBoard.leftBounds.top + gameBoard.leftBounds.height - max, gameBoard.leftBounds.width, max);
                        gameBoard.fullBounds.left = gameBoard.leftBounds.left;
                        gameBoard.fullBounds.top = gameBoard.leftBounds.top;
                        gameBoard.fullBounds.width = gameBoard.leftBounds.width;
                        gameBoard.fullBounds.height = gameBoard.leftBounds.height - max;
                    }
                    // Side by side only when the area is at least 1.5 times as wide as tall.
                    // Example: 600x300 gives panels 400 and 200 wide and a 3 px divider at x 400.
                    if (gameBoard.fullBounds.width >= gameBoard.fullBounds.height * 3 / 2) {
                        gameBoard.splitVertical = false;
                        gameBoard.leftPanel.setBounds4(gameBoard.fullBounds.left, gameBoard.fullBounds.top, gameBoard.fullBounds.width * 2 / 3, gameBoard.fullBounds.height);
                        gameBoard.splitBounds.width = 3;
                        gameBoard.splitBounds.left = gameBoard.leftPanel.bounds.left + gameBoard.leftPanel.bounds.width;
                        gameBoard.splitBounds.top = gameBoard.fullBounds.top;
                        gameBoard.splitBounds.height = gameBoard.fullBounds.height;
                        gameBoard.rightPanel.setBounds4(gameBoard.fullBounds.left + gameBoard.fullBounds.width * 2 / 3, gameBoard.fullBounds.top, gameBoard.fullBounds.width - gameBoard.fullBounds.width * 2 / 3, gameBoard.fullBounds.height);
                    }
                    else {
                        gameBoard.splitVertical = true;
                        gameBoard.leftPanel.setBounds4(gameBoard.fullBounds.left, gameBoard.fullBounds.top, gameBoard.fullBounds.width, gameBoard.fullBounds.height * 2 / 3);
                        gameBoard.splitBounds.height = 3;
                        gameBoard.splitBounds.top = gameBoard.leftPanel.bounds.top + gameBoard.leftPanel.bounds.height;
                        gameBoard.splitBounds.left = gameBoard.fullBounds.left;
                        gameBoard.splitBounds.width = gameBoard.fullBounds.width;
                        // The lower panel starts below the 3 px divider and takes whatever height
                        // remains.
                        gameBoard.rightPanel.setBounds4(gameBoard.fullBounds.left, gameBoard.splitBounds.top + gameBoard.splitBounds.height, gameBoard.fullBounds.width, gameBoard.fullBounds.top + gameBoard.fullBounds.height - gameBoard.splitBounds.top - gameBoard.splitBounds.height);
                    }
                }
                // UNION widens the clip back to the whole screen, undoing any narrower clip left
                // by earlier drawing.
                g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
                gameBoard.leftPanel.draw(g);
                gameBoard.rightPanel.draw(g);
                gameBoard.controller.draw(g);
                TT365View.fillLeftRect(g, gameBoard.splitBounds);
                if (gameBoard.dragState != -1) {
                    TT365View.fillRightRect(g, gameBoard.dragBounds);
                    if (gameBoard.dragAxis != -1) {
                        TT365View.drawArrowButton(g, gameBoard.dragX, gameBoard.dragY, gameBoard.dragAxis);
                    }
                }
                return;
            }
            if (banner != null) {
                banner.draw(g);
                return;
            }
            if (chatOverlay != null) {
                chatOverlay.draw(g);
                return;
            }
            if (aboutScreen2 != null) {
                aboutScreen2.draw(g);
                return;
            }
            if (aboutScreen != null && !aboutScreen.destroyed) {
                aboutScreen.draw(g);
                return;
            }
            if (chatPanel != null && !chatPanel.closed) {
                chatPanel.draw(g);
                return;
            }
            if (emojiPanel != null && !emojiPanel.closed) {
                emojiPanel.draw(g);
                return;
            }
            g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
            this.drawScene(g);
            if (compactMode2) {
                super.draw(g);
                for (int i = 0; i < buttons.length; ++i) {
                    buttons[i].draw(g);
                }
            }
            else if (!compactMode) {
                if (chatState == 1) {
                    this.drawLayers(g);
                    final int openItemCount = TT365.getOpenItemCount();
                    if (openItemCount > 0) {
                        final int iconSize = toolbar.bounds.height - 4;
                        TT365.badgeIcon.setBounds(toolbar.sendButton.x - iconSize - lineHeight / 2, toolbar.bounds.top + 2, iconSize, iconSize);
                        TT365.badgeIcon.draw(g);
                    }
                    if (openItemCount > 1 && TT365.badgePopup.visible) {
                        TT365.badgePopup.draw(g);
                    }
                }
                else {
                    super.draw(g);
                    final int buttonsOffset = lineHeight * 2 + lineHeight;
                    final int buttonSize = BaseView.screenHeight - BaseView.dividerY - 4;
                    // The lineHeight terms cancel, leaving (screenWidth - 2*buttonSize)/2.
                    // Example: width 480 and buttonSize 40 put minus at 200 and the other button
                    // at 264 when lineHeight is 24, so the pair sits lineHeight/2 right of centre.
                    final int minusX = (buttonsOffset + (BaseView.screenWidth - lineHeight * 2) - buttonSize * 2 - lineHeight) / 2;
                    minusButton.setBounds(minusX, BaseView.dividerY + 2, buttonSize, buttonSize);
                    leftButton.setBounds(minusX + buttonSize + lineHeight, BaseView.dividerY + 2, buttonSize, buttonSize);
                    minusButton.draw(g);
                    leftButton.draw(g);
                }
            }
            else {
                boardView.draw(g);
                this.drawLayers(g);
                final ArgbColor color = new ArgbColor(ArgbColor.PALETTE_17, true);
                sizePaint.setARGB(255, 0, 132, 132);
                sizePaint.setStyle(Paint.Style.FILL);
                g.drawRect((float)bottomArea.left, (float)bottomArea.top, (float)(bottomArea.left + bottomArea.width), (float)(bottomArea.top + bottomArea.height), sizePaint);
                final ArgbColor lighten = color.lighten();
                sizePaint.setColor(lighten.getArgb());
                if (isHorizontal) {
                    g.drawLine((float)bottomArea.left, (float)bottomArea.top, (float)bottomArea.left, (float)(bottomArea.top + bottomArea.height - 1), sizePaint);
                }
                // The info sprite is centred in the bottom bar and is 4 px shorter than the bar,
                // with both offsets held at 2 px or more.
                int spriteX = bottomArea.left + (bottomArea.width - infoSprite[0].width) / 2;
                infoSprite[0].height = bottomArea.height - 4;
                int spriteY = (bottomArea.height - infoSprite[0].height) / 2;
                if (spriteX < 2) {
                    spriteX = 2;
                }
                if (spriteY < 2) {
                    spriteY = 2;
                }
                final int spriteTop = spriteY + bottomArea.top;
                infoSprite[0].setPosition(spriteX, spriteTop);
                infoSprite[0].draw(g);
                // The buttons are 1.25 line heights wide but must fit left of the sprite with 4 px
                // to spare. Example: bar 0..320 with a 100 px sprite at 110 and lineHeight 24
                // gives width 30, gap 40, minus at 40 and the other button at 250.
                int buttonWidth = lineHeight + lineHeight / 4;
                if (buttonWidth > infoSprite[0].left - 4) {
                    buttonWidth = infoSprite[0].left - 4;
                }
                final int buttonGap = (infoSprite[0].left - bottomArea.left - buttonWidth) / 2;
                minusButton.setBounds(bottomArea.left + buttonGap, spriteTop, buttonWidth, infoSprite[0].height);
                leftButton.setBounds(buttonGap + (infoSprite[0].left + infoSprite[0].width), spriteTop, buttonWidth, infoSprite[0].height);
                minusButton.draw(g);
                leftButton.draw(g);
                TT365View.fillLeftRect(g, dragStart);
                TT365View.fillLeftRect(g, bottomBarRect);
            }
            if (dragMode == 1 || dragMode == 2) {
                TT365View.fillRightRect(g, cursorRect);
                if (dragIndex != -1) {
                    TT365View.drawArrowButton(g, counterA, counterB, dragIndex);
                }
            }
            g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
            // Dragged lists are drawn after the scene and the cursor so they appear on top.
            if (buttonA != null && buttonA.dragging) {
                buttonA.draw(g);
            }
            if (boardPanel != null && boardPanel.dragging) {
                boardPanel.draw(g);
            }
            if (colorPicker != null && colorPicker.pressed) {
                colorPicker.draw(g);
            }
            if (aboutButton != null && aboutButton.dragging) {
                aboutButton.draw(g);
            }
            if (clock.dragging) {
                clock.draw(g);
            }
            g.clipRect(0.0f, 0.0f, BaseView.screenWidth, BaseView.screenHeight, Region.Op.UNION);
            final int openItemCount2 = TT365.getOpenItemCount();
            if (openItemCount2 > 0) {
                // The chatState == 1 branch already placed its own badge on the toolbar, so this
                // one covers the remaining layouts.
                if (compactMode || chatState <= 0) {
                    int x;
                    int y;
                    int size;
                    if (compactMode) {
                        size = bottomArea.height - 4;
                        y = bottomArea.top + (bottomArea.height - size) / 2;
                        // The badge is centred in the space between the sprite's right edge and
                        // the bar's right edge.
                        x = (bottomArea.left + bottomArea.width + infoSprite[0].left + infoSprite[0].width - size) / 2;
                    }
                    else {
                        size = BaseView.screenHeight - BaseView.dividerY - 4;
                        y = BaseView.dividerY + (BaseView.screenHeight - BaseView.dividerY - size) / 2;
                        x = BaseView.screenWidth - lineHeight / 2 - size;
                    }
                    TT365.badgeIcon.setBounds(x, y, size, size);
                    TT365.badgeIcon.draw(g);
                }
                if (openItemCount2 > 1 && TT365.badgePopup.visible) {
                    TT365.badgePopup.draw(g);
                }
            }
            if (clockState != null) {
                clockState.drawButton(g);
            }
            if (boardLayout != null) {
                boardLayout.drawPanel(g);
            }
            if (hintLabel != null) {
                hintLabel.draw(g);
            }
            if (levelSelectPanel != null) {
                levelSelectPanel.draw(g);
            }
            if (effect != null) {
                effect.draw(g);
            }
            if (cardViewCount > 0) {
                this.startTimer();
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // Restart the worker thread when it is not running
        if (timerThread == null) {
            cancelWorker();
            for (int j = 0; j < 2; ++j) {
                if (timerThread == null) {
                    break;
                }
                try {
                    Thread.sleep(250L);
                }
                catch (Throwable t2) {
                }
            }
            timerThread = null;
            if (timerThread == null) {
                // The flags are set before start(), so the new thread sees these values when it
                // begins.
                timerThread = new Thread(this);
                stopRequested = false;
                active = false;
                timerThread.start();
            }
        }
    }
	
	/**
	 * The queue is locked only while adding. notify() needs this object's monitor, so it is taken
	 * separately, and the caller never holds both locks at once.
	 */
	public final void queueEvent(final Packet packet) {
		synchronized (eventQueue) {
			eventQueue.addElement(packet);
		}
		synchronized (this) {
			this.notify();
		}
	}

	public final void setPlayback(final SavedGame playback) {
		this.playback = playback;
		// A null game or a null move list counts as zero moves. The position counter always
		// restarts at zero.
		if (playback != null && playback.moves != null) {
			this.countA = this.playback.moves.length;
		} else {
			this.countA = 0;
		}
		this.countB = 0;
	}
	
    @Override
    public final void drawSprite(ScrollableList list, int x, int y, int width, int height, boolean insideEditor) {
        if (x + width > analysisState.bounds.left + analysisState.bounds.width) {
            x = analysisState.bounds.left + analysisState.bounds.width - width;
        }
        if (x < analysisState.bounds.left) {
            x = analysisState.bounds.left;
        }
        // When the list is wider than the editor it is stretched to exactly the editor's width
        // instead of overhanging.
        if (x + width > analysisState.bounds.left + analysisState.bounds.width) {
            x = analysisState.bounds.left;
            width = analysisState.bounds.width;
        }
        // Height is capped at the span from the editor's top to boardC's bottom, less 2 px.
        final int maxHeight = boardC.bounds.top + boardC.bounds.height - analysisState.bounds.top - 2;
        if (height > maxHeight) {
            height = maxHeight;
        }
        if (insideEditor) {
            if (y + height > analysisState.bounds.top + analysisState.bounds.height) {
                y = analysisState.bounds.top + analysisState.bounds.height - height;
            }
            if (y < analysisState.bounds.top) {
                y = analysisState.bounds.top;
            }
        }
        else {
            if (y + height > boardC.bounds.top + boardC.bounds.height) {
                y = boardC.bounds.top + boardC.bounds.height - height;
            }
            if (y < boardC.bounds.top) {
                y = boardC.bounds.top;
            }
        }
        // This bottom limit is applied last, so it wins over the top clamp when the list is taller
        // than the chosen area.
        if (y + height > boardC.bounds.top + boardC.bounds.height) {
            y = boardC.bounds.top + boardC.bounds.height - height;
        }
        list.setBounds(x, y, width, height);
    }

    @Override
    public final void setPage(final FrameInfo frame, final boolean b) {
        // The frame is wrapped as a file element and added to boardC as a custom emoticon. The
        // flag argument is not used.
        final FileElement element = new FileElement();
        element.title = frame.name;
        element.file = frame.file;
        element.header = new FrameCursor(frame.image);
        element.widthHint = frame.width;
        element.heightHint = frame.height;
        boardC.addCustomEmoticon(element, false);
    }

    @Override
    public final void setSettings(final FileSavePanel fileSavePanel) {
    }

    @Override
	public final void onDrag(final Layout layout) {
		final int x = layout.left;
		final int y = layout.top;
		if (this.dragActive && this.dragConfirmed) {
			final int dx = x - this.dragStartX;
			final int dy = y - this.dragStartY;
			if (dx != 0 || dy != 0) {
				int boardOriginX = dx + this.boardOriginX;
				int boardOriginY = dy + this.boardOriginY;
				// The pan offset is held between a lower bound and zero. The lower bound keeps the
				// board's far edge from moving inside the view's far edge, less count. Example:
				// boardRect left 0 and width 300, count 0, offsetX 10, boardPixelWidth 500 gives a
				// range of -210 to 0.
				if (this.offsetX + boardOriginX + this.boardPixelWidth < this.boardRect.left + this.boardRect.width - this.count) {
					boardOriginX = this.boardRect.left + this.boardRect.width
							- this.count - this.offsetX - this.boardPixelWidth;
				}
				// This runs after the lower bound, so a board smaller than the view ends up pinned
				// at zero instead of at a negative offset.
				if (boardOriginX > 0) {
					boardOriginX = 0;
				}
				if (this.offsetY + boardOriginY + this.boardPixelWidth < this.boardRect.top
						+ this.boardRect.height - this.boardHeight) {
					boardOriginY = this.boardRect.top + this.boardRect.height
							- this.boardHeight - this.offsetY - this.boardPixelWidth;
				}
				if (boardOriginY > 0) {
					boardOriginY = 0;
				}
				// The anchor moves with every event, so each call applies only the step since the
				// last one.
				this.dragStartX = x;
				this.dragStartY = y;
				// Repaint is requested only when the clamped origin actually moved, so dragging
				// against a limit asks for no frames.
				if (boardOriginX != this.boardOriginX || boardOriginY != this.boardOriginY) {
					this.boardOriginX = boardOriginX;
					this.boardOriginY = boardOriginY;
					TT365.mainView.idleFrames = 0;
					TT365.isCurrentMark((LayoutPanel) this);
				}
			}
		} else if (this.dragMode == 3) {
			final int dy = y - this.dragStartY;
			if (dy != 0) {
				final Frame cursorRect = this.cursorRect;
				cursorRect.top += dy;
				// In mode 3 the cursor stays between the editor top and a point above boardArea's
				// bottom edge that leaves room for the toolbar.
				if (this.cursorRect.top < this.analysisState.bounds.top) {
					this.cursorRect.top = this.analysisState.bounds.top;
				} else if (this.cursorRect.top + this.cursorRect.height
						+ this.toolbar.bounds.height > this.boardArea.top + this.boardArea.height - 1) {
					this.cursorRect.top = this.boardArea.top + this.boardArea.height - 1 - this.cursorRect.height - this.toolbar.bounds.height;
				}
				this.dragStartY = y;
				// The counters hold the cursor edge plus one, and draw uses them to place the
				// arrow.
				this.counterB = this.cursorRect.top + 1;
				if (this.isReady()) {
					this.drawFrame();
				}
			}
		} else if (this.isHorizontal) {
			if (this.dragMode == 1) {
				final int dy = y - this.dragStartY;
				if (dy != 0) {
					final Frame cursorRect2 = this.cursorRect;
					cursorRect2.top += dy;
					if (this.cursorRect.top < TT365.topInset) {
						this.cursorRect.top = TT365.topInset;
					}
					if (this.cursorRect.top + this.cursorRect.height > BaseView.screenHeight - 1) {
						this.cursorRect.top = BaseView.screenHeight - 1 - this.cursorRect.height;
					}
					this.dragStartY = y;
					this.counterB = this.cursorRect.top + 1;
					TT365.isCurrentMark((LayoutPanel) this);
				}
			} else if (this.dragMode == 2) {
				final int dx = x - this.dragStartX;
				if (dx != 0) {
					final Frame cursorRect3 = this.cursorRect;
					cursorRect3.left += dx;
					if (this.cursorRect.left < 0) {
						this.cursorRect.left = 0;
					}
					if (this.cursorRect.left + this.cursorRect.width > BaseView.screenWidth
							- this.infoSprite[0].width - 4) {
						this.cursorRect.left = BaseView.screenWidth
								- this.infoSprite[0].width - 4 - this.cursorRect.width;
					}
					this.dragStartX = x;
					this.counterA = this.cursorRect.left + 1;
					TT365.isCurrentMark((LayoutPanel) this);
				}
			}
		} else if (this.dragMode == 1) {
			final int dx = x - this.dragStartX;
			if (dx != 0) {
				final Frame cursorRect4 = this.cursorRect;
				cursorRect4.left += dx;
				if (this.cursorRect.left < 0) {
					this.cursorRect.left = 0;
				}
				if (this.cursorRect.left + this.cursorRect.width > BaseView.screenWidth) {
					this.cursorRect.left = BaseView.screenWidth - this.cursorRect.width;
				}
				this.dragStartX = x;
				this.counterA = this.cursorRect.left + 1;
				TT365.isCurrentMark((LayoutPanel) this);
			}
		} else if (this.dragMode == 2) {
			final int dy = y - this.dragStartY;
			if (dy != 0) {
				final Frame cursorRect5 = this.cursorRect;
				cursorRect5.top += dy;
				// In portrait mode 2 the cursor stays below the bottom bar.
				if (this.cursorRect.top < this.bottomArea.top + this.bottomArea.height) {
					this.cursorRect.top = this.bottomArea.top + this.bottomArea.height;
				}
				if (this.cursorRect.top + this.cursorRect.height > BaseView.screenHeight) {
					this.cursorRect.top = BaseView.screenHeight - this.cursorRect.height;
				}
				this.dragStartY = y;
				this.counterB = this.cursorRect.top + 1;
				TT365.isCurrentMark((LayoutPanel) this);
			}
		}
	}

    public final void loadBoard(final ImageInfo boardSource, final ArgbColor boardStyle) {
        this.boardSource = boardSource;
        // The previous bitmap is released before loading. The new holder is stored even if loading
        // leaves it empty.
        BitmapHolder.recycle(this.background);
        try {
			this.background = new BitmapHolder();
			if (boardSource.fileName != null) {
				BitmapHolder.loadFromAssets(this.background, TT365.mainView.getResources()
						.getAssets(), boardSource.fileName,
						1);
			} else {
				BitmapHolder.loadFromFile(this.background, boardSource.file, 1);
			}
			this.boardStyle = boardStyle;
            if (this.boardSource != null) {
                try {
                    boolean fromAssets = false;
                    String fileName;
                    if (this.boardSource.fileName != null) {
                        fileName = this.boardSource.fileName;
                        fromAssets = true;
                    }
                    else {
                        fileName = null;
                        if (this.boardSource.file != null) {
                            fileName = this.boardSource.file.getName();
                        }
                    }
                    // Remember the chosen board: a flag byte (1 = bundled asset) followed by the encoded name
                    if (fileName != null && fileName.length() >= 4) {
                        final File file = new File(TT365.dataDir, "go");
                        if (!file.exists()) {
                            file.mkdir();
                        }
                        final File file2 = new File(file, "stores");
                        if (!file2.exists()) {
                            file2.mkdir();
                        }
                        // The old file is deleted first, so the file always holds exactly one flag
                        // byte and one name.
                        final File file3 = new File(file2, "qpset.tt");
                        if (file3.exists()) {
                            file3.delete();
                        }
                        file3.createNewFile();
                        final byte[] header = {(byte)(fromAssets ? 1 : 0)};
                        final byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
                        FileOutputStream fileOutputStream = null;
                        try {
                            fileOutputStream = new FileOutputStream(file3);
                            fileOutputStream.write(header);
                            fileOutputStream.write(nameBytes);
                            fileOutputStream.flush();
                        }
                        catch (Throwable t) {}
                        FileUtil.syncAndClose(fileOutputStream);
                    }
                }
                catch (Throwable t2) {
                }
            }
            // Settings are saved even when storing the name fails, because that failure is caught
            // by the inner handler.
            saveIntSettings();
        }
        catch (Throwable t3) {}
    }

    public final void loadPieceSet(final ImageInfo fontPrimary, final boolean musicOn) {
        this.fontPrimary = fontPrimary;
        this.musicOn = musicOn;
        BitmapHolder.recycle(this.backgroundImage);
        try {
			final BitmapHolder chessPiecesImage = new BitmapHolder();
			if (fontPrimary.fileName != null) {
				BitmapHolder.loadFromAssets(chessPiecesImage, TT365.mainView.getResources()
						.getAssets(), fontPrimary.fileName,
						1);
			} else {
				BitmapHolder.loadFromFile(chessPiecesImage, fontPrimary.file, 1);
			}
			// Only a successfully decoded image replaces the current piece set.
			if (chessPiecesImage.bitmap != null) {
				BitmapHolder.recycle(this.backgroundImage);
				this.backgroundImage = chessPiecesImage;
				// halfSize is half the loaded image width, so a 64 px image gives 32.
				this.halfSize = this.backgroundImage.width / 2;
			}
			// This makes the next frame call layoutScore for the new piece set.
			this.autoMenuB = true;
			this.saveIntSettings();
            boolean fromAssets = false;
            String fileName;
            if (this.fontPrimary.fileName != null) {
                fileName = this.fontPrimary.fileName;
                fromAssets = true;
            }
            else {
                fileName = null;
                if (this.fontPrimary.file != null) {
                    fileName = this.fontPrimary.file.getName();
                }
            }
            // Remember the chosen piece set: a flag byte (1 = bundled asset) followed by the encoded name
            if (fileName != null && fileName.length() >= 4) {
                final File file = new File(TT365.dataDir, "go");
                if (!file.exists()) {
                    file.mkdir();
                }
                final File file2 = new File(file, "stores");
                if (!file2.exists()) {
                    file2.mkdir();
                }
                final File file3 = new File(file2, "qiziset.tt");
                if (file3.exists()) {
                    file3.delete();
                }
                file3.createNewFile();
                final byte[] header = {(byte)(fromAssets ? 1 : 0)};
                final byte[] nameBytes = ByteCodec.encodeUtf8Prefixed(fileName);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file3);
                    fileOutputStream.write(header);
                    fileOutputStream.write(nameBytes);
                    fileOutputStream.flush();
                }
                catch (Throwable t) {}
                FileUtil.syncAndClose(fileOutputStream);
            }
        }
        catch (Throwable t3) {}
    }

    /**
     * Failures while saving are swallowed, but the new style stays assigned.
     */
    public final void setBoardStyle(final ArgbColor boardStyle) {
        try {
            this.boardStyle = boardStyle;
            this.saveIntSettings();
        }
        catch (Throwable t) {}
    }

    @Override
    public final void setItem(final BitmapHolder image, final int type, final boolean b) {
        // The image travels as the attachment of a command packet of the given type and is added
        // to boardC as a sticker.
        final CommandPacket packet = new CommandPacket(type);
        packet.attachment = image;
        packet.priority = lineHeight;
        packet.channel = lineHeight;
        boardC.addSticker(packet, false);
    }
}
