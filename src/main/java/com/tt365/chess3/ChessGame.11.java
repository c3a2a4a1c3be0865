package com.tt365.chess3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.UiWidget;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.board.ui2.BoardScreen;
import com.tt365.editor.FileCallback;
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
import com.tt365.pool.Piece;
import com.tt365.pool.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.ImageInfo;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Timer;

/**
 * Chess game screen. The first drawing branch whose view is present and still open takes the whole
 * frame, and the game thread is started on demand from draw.
 */
public final class ChessGame extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, Resettable, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScrollListener, PanelListener, Runnable
{
	public int boardHeight;
	byte turnState;
	public int cellSize = 22;
	public byte playerSide = 1;
	public ArrayList history = new ArrayList();
	byte animFrame = 0;
	int dragStartY = -1;
	int fromCol = -1;
	boolean isDragging = false;
	boolean boardFlipped = true;
	Thread gameThread = null;
	short[] scores = new short[2];
	long moveStartMs = 0L;

	UiWidget[] cursorSprites = new UiWidget[1];
	public ScrollableList mainMenu = null;
	public BitmapHolder background = null;
	public int cellSize2 = 0;
	public boolean fixedSize = true;
	public ImageInfo leftPanel = null;
	public ImageInfo rightPanel = null;
	public Rect2 boardRect2 = new Rect2();
	public Rect2 bottomRect = new Rect2();
	public boolean autoMode = false;
	public Rect2 topRect = new Rect2();
	public Rect2 arrowPaintSet = new Rect2();
	public int dragEdge = -1;
	public Rect2 dragPanel = new Rect2();
	public int dragHighlight = -1;
	public int dragDrawX = 0, dragDrawY = 0;
	public GridTable aiPlayer = null;

	int touchStartX = 0;
	int touchStartY = 0;

	public boolean hasChatEnabled = true;
	public boolean hasSoundEnabled = true;

	public ScrollableList backgroundMenu;
	public BrightnessPopup brightnessPanel;
	public ScrollableList boardSizeMenu;
	public ScrollableList contextMenu;

	public ArgbColor boardLineColor;
	public BitmapHolder boardImage;
	public BoardScreen boardCache;
	public ChessPanel settingsScreen;

	public ChatInputPanel helpScreen;
	public ContactListView aboutScreen;
	public int viewState;
	public boolean chatOpen;

	public ProfileEditor clock;
	public WeiboPage blogView;
	public PhotoAlbumView albumView;
	public ChatInputEditor leftPanel2;
	public InputToolbar analysisPanel;
	public ChatInputEditor rightPanel2;
	public StyleBar animator2;
	public ScrollableList alertDialog2;
	public ScrollableList buttonB;
	public TabBar animator;
	public Button activeDialog;
	public boolean fullScreen;
	public UiWidget[] clockBars;
	public GameRecord moveData;
	public int leftCount;
	public int moveCursor;
	public ViewPool entryList;
	public int pendingCount;
	public Timer reconnectTimer;
	public HeartbeatTask heartbeatTask;


	@Override
	public final void draw(Canvas canvas)
	{
		try {
			// The reconnect timer and its task are dropped on every frame. Cancel errors are
			// ignored so that drawing still goes ahead.
			try { if (reconnectTimer != null) reconnectTimer.cancel(); } catch (Throwable e) {}
			heartbeatTask = null;
			reconnectTimer = null;
			{
				if (entryList != null) {
					try {
						// Marks every pooled piece as not released and then zeroes pendingCount.
						// If pendingCount rises again during this frame, layoutTopBox runs at the
						// end.
						for (int i = 0; i < entryList.count; ++i) {
							Piece piece = ViewPool.get(entryList, i);
							if (piece != null) piece.released = false;
						}
					} catch (Throwable e) {}
				}
				pendingCount = 0;
			}
			if (hasChatEnabled) layoutViews();
			if (hasSoundEnabled) layoutBoard();

			if (boardCache != null && boardCache.ready) {
				BoardScreen boardcache = boardCache;
				if (boardcache.enabled) {
					// recompute the split between the two panels and the divider bar
					boardcache.enabled = false;
					// The divider bar's thickness is the largest of three font-based heights. For
					// example, with line heights of 10, 12 and 12, the three values are 28, 30 and
					// 85, so the thickness is 85.
					int dragbarHeight1 = ChatLayout.lineHeightBelow1 * 2 + 8;
					int dragbarHeight2 = ChatLayout.lineHeight + 10 + 8;
					int dragbarHeight3 = ChatLayout.lineHeightBelow2 + 68 + 5;

					int dragbarHeight = dragbarHeight1;

					if (dragbarHeight < dragbarHeight2) {
						dragbarHeight = dragbarHeight2;
					}
					if (dragbarHeight < dragbarHeight3) {
						dragbarHeight = dragbarHeight3;
					}

					// The bar's length is at least 120 and at least thickness plus
					// lineHeightBelow2 plus 6. With the values above, that is 12 + 6 + 85 = 103,
					// so it stays 120.
					int dragbarWidth = 120;
					if (dragbarWidth < ChatLayout.lineHeightBelow2 + 6 + dragbarHeight) {
						dragbarWidth = ChatLayout.lineHeightBelow2 + 6 + dragbarHeight;
					}

					// A landscape area puts the divider bar along the right edge. Otherwise it
					// goes along the bottom, and rightRect is whatever area is left.
					if (boardcache.leftRect.width >= boardcache.leftRect.height)
					{
						boardcache.dividerPanel.setBounds4(boardcache.leftRect.left+boardcache.leftRect.width-dragbarWidth,boardcache.leftRect.top,dragbarWidth,boardcache.leftRect.height);
						boardcache.rightRect.left = boardcache.leftRect.left;
						boardcache.rightRect.top = boardcache.leftRect.top;
						boardcache.rightRect.width = boardcache.leftRect.width - dragbarWidth;
						boardcache.rightRect.height = boardcache.leftRect.height;
					}
					else
					{
						boardcache.dividerPanel.setBounds4(boardcache.leftRect.left,boardcache.leftRect.top+boardcache.leftRect.height-dragbarWidth,boardcache.leftRect.width,dragbarWidth);
						boardcache.rightRect.left = boardcache.leftRect.left;
						boardcache.rightRect.top = boardcache.leftRect.top;
						boardcache.rightRect.width = boardcache.leftRect.width;
						boardcache.rightRect.height = boardcache.leftRect.height - dragbarWidth;
					}

					// The panels sit side by side only when the width is at least 1.5 times the
					// height. Otherwise they are stacked. In both cases the left panel gets two
					// thirds of the space.
					if (boardcache.rightRect.width >= (boardcache.rightRect.height*3/2))
					{
						boardcache.horizontal = false;

						boardcache.leftPanel.setBounds4(boardcache.rightRect.left,boardcache.rightRect.top,(boardcache.rightRect.width*2)/3,boardcache.rightRect.height);

						boardcache.topRect.width = 3;
						boardcache.topRect.left = boardcache.leftPanel.bounds.left + boardcache.leftPanel.bounds.width;
						boardcache.topRect.top = boardcache.rightRect.top;
						boardcache.topRect.height = boardcache.rightRect.height;

						// The right panel takes width minus two thirds, not one third, so rounding
						// loses no pixel. For example, a width of 301 gives 200 plus 101.
						boardcache.rightPanel.setBounds4(boardcache.rightRect.left + (boardcache.rightRect.width*2)/3,boardcache.rightRect.top,boardcache.rightRect.width-(boardcache.rightRect.width*2)/3,boardcache.rightRect.height);
					}
					else
					{
						boardcache.horizontal = true;
						boardcache.leftPanel.setBounds4(boardcache.rightRect.left,boardcache.rightRect.top,boardcache.rightRect.width,(boardcache.rightRect.height*2)/3);

						boardcache.topRect.height = 3;
						boardcache.topRect.top = boardcache.leftPanel.bounds.top + boardcache.leftPanel.bounds.height;
						boardcache.topRect.left = boardcache.rightRect.left;
						boardcache.topRect.width = boardcache.rightRect.width;

						// In the stacked layout, the right panel starts below the 3 px bar and
						// runs to the bottom of rightRect.
						boardcache.rightPanel.setBounds4(boardcache.rightRect.left,boardcache.topRect.top+boardcache.topRect.height,boardcache.rightRect.width,(boardcache.rightRect.top+boardcache.rightRect.height)-boardcache.topRect.top-boardcache.topRect.height);
					}
				}

				// Drawing order matters: the panels come first, then the divider and split bar,
				// and the drag overlay last so it is on top.
				canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
				boardcache.leftPanel.draw(canvas);
				boardcache.rightPanel.draw(canvas);
				boardcache.dividerPanel.draw(canvas);

				TT365View.fillRightRect(canvas,boardcache.topRect);

				if (boardcache.dragState != -1) {
					TT365View.drawDragRect(canvas,boardcache.dragRect);
					int dragAxis = boardcache.dragAxis;
					if (dragAxis != -1) {
						TT365View.drawArrowButton(canvas,boardcache.lastDragX, boardcache.lastDragY, dragAxis);
						// This path returns early, so menus, badges, dialogs and the thread check
						// inside the try are skipped while the board cache is shown.
						return;
					}
				}
				return;
			}

			if (settingsScreen != null) {
				settingsScreen.draw(canvas);
				return;
			}

			if (helpScreen != null) {
				helpScreen.draw(canvas);
				return;
			}

			if (aboutScreen != null) {
				aboutScreen.draw(canvas);
				return;
			}

			// The clock, blog and album views take the frame only while they are still open. A
			// closed one falls through to the board.
			if (clock != null) {
				if (!clock.destroyed) {
					clock.draw(canvas);
					return;
				}
			}

			if (blogView != null) {
				if (!blogView.finished) {
					blogView.draw(canvas);
					return;
				}
			}

			if (albumView != null) {
				if (!albumView.closed) {
					albumView.draw(canvas);
					return;
				}
			}

			canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
			drawBoard2(canvas);

			if (fullScreen) {
				super.draw(canvas);

				for (int i = 0;i < clockBars.length;++i) {
					clockBars[i].draw(canvas);
				}
			}
			else {
				if (chatOpen) {
					aiPlayer.draw(canvas);
					drawLayers(canvas);

					ArgbColor panelColor = new ArgbColor(ArgbColor.PALETTE_17, true);

					sizePaint.setARGB(255, 0, 132, 132);
					sizePaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(boardRect2.left, boardRect2.top, boardRect2.left + boardRect2.width, boardRect2.top + boardRect2.height, sizePaint);

					panelColor = panelColor.lighten();
					sizePaint.setColor(panelColor.getArgb());

					if (autoMode) {
						canvas.drawLine(boardRect2.left, boardRect2.top, boardRect2.left, boardRect2.top + boardRect2.height - 1, sizePaint);
					}

					int btnx = boardRect2.left + (boardRect2.width - cursorSprites[0].width) / 2;

					// The sprite is 4 px shorter than the strip, so the computed offset is 2. For
					// example, a 40 px strip gives a 36 px sprite at top + 2. The minimum of 2
					// also covers a sprite wider than the strip.
					cursorSprites[0].height = boardRect2.height - 4;

					int btny = (boardRect2.height - cursorSprites[0].height) / 2;

					if (btnx < 2) {
						btnx = 2;
					}

					if (btny < 2) {
						btny = 2;
					}

					btny += boardRect2.top;

					cursorSprites[0].setPosition(btnx, btny);
					cursorSprites[0].draw(canvas);

					TT365View.fillRightRect(canvas,topRect);
					TT365View.fillRightRect(canvas,arrowPaintSet);
				}
				else {
					if (viewState == 1) {
						drawLayers(canvas);
						int openCount = TT365.getOpenItemCount();

						if (openCount > 0) {
							int iconSize = analysisPanel.bounds.height - 4;
							TT365.countBadge.setBounds(analysisPanel.sendButton.left - iconSize - ChatLayout.lineHeight / 2, analysisPanel.bounds.top + 2, iconSize, iconSize);
							TT365.countBadge.draw(canvas);
						}
						if (openCount > 1) {
							if (TT365.countPopup.visible) {
								TT365.countPopup.draw(canvas);
							}
						}

					}
					else {
						super.draw(canvas);
					}
				}

				// The drag overlay is drawn only for edges 1 and 2. Edge 3 is drawn elsewhere.
				if ((dragEdge == 1) || (dragEdge == 2))
				{
					TT365View.drawDragRect(canvas,dragPanel);
					if (dragHighlight != -1) {
						TT365View.drawArrowButton(canvas,dragDrawX, dragDrawY, dragHighlight);
					}
				}
			}

			canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
			{
				if (backgroundMenu != null) {
					if (backgroundMenu.dragging) backgroundMenu.draw(canvas);
				}
				if (contextMenu != null) {
					if (contextMenu.dragging) contextMenu.draw(canvas);
				}

				if (brightnessPanel != null) {
					if (brightnessPanel.pressed) brightnessPanel.draw(canvas);
				}

				if (boardSizeMenu != null) {
					if (boardSizeMenu.dragging) boardSizeMenu.draw(canvas);
				}
				if (mainMenu.dragging) mainMenu.draw(canvas);

				canvas.clipRect(0f, 0f, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
				int count = TT365.getOpenItemCount();
				if (count > 0) {
					if ((chatOpen) || (viewState <= 0)) {
						int iconSize, isize, jsize;

						if (chatOpen) {
							iconSize = boardRect2.height - 4;
							isize = (boardRect2.height - iconSize) / 2;
							jsize = boardRect2.top + isize;
							// The badge is centred horizontally between the strip's right end and
							// the cursor sprite's right end, and sized 4 px less than the strip
							// height.
							isize = boardRect2.left + boardRect2.width + cursorSprites[0].left + cursorSprites[0].width - iconSize;
							isize = isize / 2;
						}
						else {
							iconSize = screenHeight - dividerY - 4;
							jsize = dividerY + (screenHeight - dividerY - iconSize) / 2;
							isize = screenWidth - ChatLayout.lineHeight / 2 - iconSize;
						}

						TT365.countBadge.setBounds(isize, jsize, iconSize, iconSize);
						TT365.countBadge.draw(canvas);
					}
					if (count > 1) {
						if (TT365.countPopup.visible) {
							TT365.countPopup.draw(canvas);
						}
					}
				}
			}
			if (activeDialog != null) activeDialog.drawButton(canvas);

			if (animator2 != null) animator2.drawPanel(canvas);

			if (alertDialog2 != null) alertDialog2.draw(canvas);
			if (buttonB != null) buttonB.draw(canvas);
			if (animator != null) animator.draw(canvas);
			if (pendingCount > 0) {
				layoutTopBox();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// This runs after the try, so a drawing error does not stop the game thread from being
		// started.
		if (gameThread == null) {
			stopThinking();

			int k = 0;

			while ((k < 2) && (gameThread != null)) {

				++k;

				try {
					Thread.sleep(250);
				} catch (Throwable e) {}
			}

			gameThread = null;

			if (gameThread == null) {

				// The start time and the two flags are set before start(), so the new thread sees
				// them.
				gameThread = new Thread(this);
				moveStartMs = System.currentTimeMillis();
				isDragging = false;

				boardFlipped = false;

				gameThread.start();
			}
		}
	}


	/**
	 * Places the given list inside the left panel, keeping it above the bottom of the right panel.
	 */
	@Override
	public final void drawSprite(ScrollableList comp, int x, int y, int w, int h, boolean highlight) {

		// The list is kept inside the left panel horizontally. A list wider than the panel is
		// given exactly the panel's bounds.
		if ((x+w) > leftPanel2.bounds.left+leftPanel2.bounds.width) {
			x = (leftPanel2.bounds.left+leftPanel2.bounds.width) - w;
		}
		if (x < leftPanel2.bounds.left) {
			x = leftPanel2.bounds.left;
		}

		if ((x+w) > leftPanel2.bounds.left+leftPanel2.bounds.width) {
			x = leftPanel2.bounds.left;
			w = leftPanel2.bounds.width;
		}
		// The height is capped at the span from the left panel's top to the right panel's bottom,
		// minus 2.
		int maxHeight = (rightPanel2.bounds.top + rightPanel2.bounds.height) - leftPanel2.bounds.top - 2;
		if (h > maxHeight) {
			h = maxHeight;
		}

		// A highlighted list is fitted into the left panel. Any other list is fitted into the
		// right panel.
		if (highlight) {
			if ((y + h) > (leftPanel2.bounds.top+leftPanel2.bounds.height)) {
				y = (leftPanel2.bounds.top+leftPanel2.bounds.height) - h;
			}
			if (y < leftPanel2.bounds.top) {
				y = leftPanel2.bounds.top;
			}
		}
		else {
			if ((y + h) > (rightPanel2.bounds.top+rightPanel2.bounds.height)) {
				y = (rightPanel2.bounds.top+rightPanel2.bounds.height) - h;
			}
			if (y < rightPanel2.bounds.top) {
				y = rightPanel2.bounds.top;
			}
		}

		// The last check keeps the bottom edge above the right panel's bottom, even if that moves
		// the list above the panel's top.
		if ((y + h) > (rightPanel2.bounds.top+rightPanel2.bounds.height)) {
			y = (rightPanel2.bounds.top+rightPanel2.bounds.height) - h;
		}

		comp.setBounds(x, y, w, h);
	}


	public final void setMoveData(GameRecord data)
	{
		moveData = data;

		if ((moveData != null) && (moveData.moves != null)) {
			// A null record or null move array counts as zero moves. The cursor always restarts at
			// the first move.
			leftCount = moveData.moves.length;
		} else {
			leftCount = 0;
		}
		moveCursor = 0;
	}


	@Override
	public final void setPage(FrameInfo imageInfo,boolean bSavePage)
	{
		FileElement fileElement = new FileElement();

		fileElement.title = imageInfo.name;
		fileElement.file = imageInfo.file;
		fileElement.header = new FrameCursor(imageInfo.image);
		fileElement.widthHint = imageInfo.width;
		fileElement.heightHint = imageInfo.height;

		// The frame is added as a custom emoticon. bSavePage is not used.
		rightPanel2.addCustomEmoticon(fileElement,false);
	}


	@Override
	public final void setSettings(FileSavePanel fileSavePanel)
	{
	}


	@Override
	public final void onDrag(Layout layout)
	{
		int isize = layout.left;
		int jsize = layout.top;

		if (dragEdge == 3) {
			// The touch origin moves only when the pointer has moved, so each call applies just
			// the new offset.
			int delta = jsize - touchStartY;
			if (delta != 0) {
				touchStartY = jsize;

				dragPanel.top += delta;

				// Only one bound is applied. The top stays below the left panel's top, and the
				// bottom, plus the analysis panel's height, stays inside bottomRect.
				if (dragPanel.top < leftPanel2.bounds.top)
					dragPanel.top = leftPanel2.bounds.top;
				else if (dragPanel.top+dragPanel.height+analysisPanel.bounds.height > bottomRect.top+bottomRect.height-1)
					dragPanel.top = bottomRect.top+bottomRect.height-1 - dragPanel.height - analysisPanel.bounds.height;

				dragDrawY = dragPanel.top+1;

				if (isReady()) drawFrame();
			}
		}
		else if (autoMode) {
			// In auto mode, edge 1 drags vertically and edge 2 horizontally. Outside auto mode the
			// axes are swapped.
			if (dragEdge == 1) {
				int delta = jsize - touchStartY;
				if (delta != 0) {
					dragPanel.top += delta;
					touchStartY = jsize;
					if (dragPanel.top < TT365.topBarHeight) dragPanel.top = TT365.topBarHeight;
					if (dragPanel.top+dragPanel.height > screenHeight-1) dragPanel.top = screenHeight-1 - dragPanel.height;
					dragDrawY = dragPanel.top+1;
					TT365.isCurrentMark((Resettable) this);
				}
			}
			else if (dragEdge == 2) {
				int delta = isize - touchStartX;
				if (delta != 0) {
					dragPanel.left += delta;
					touchStartX = isize;
					if (dragPanel.left < 0) dragPanel.left = 0;
					// The strip keeps room on the right for the cursor sprite plus 4 px. The upper
					// clamp runs last, so it wins when the panel is wider than the room left.
					if (dragPanel.left+dragPanel.width > screenWidth-cursorSprites[0].width-4) dragPanel.left = screenWidth-cursorSprites[0].width-4 - dragPanel.width;
					dragDrawX = dragPanel.left+1;
					TT365.isCurrentMark((Resettable) this);
				}
			}
		}
		else if (dragEdge == 1) {
			int delta = isize - touchStartX;
			if (delta != 0) {
				dragPanel.left += delta;
				touchStartX = isize;
				if (dragPanel.left < 0) dragPanel.left = 0;
				if (dragPanel.left+dragPanel.width > screenWidth) dragPanel.left = screenWidth - dragPanel.width;
				dragDrawX = dragPanel.left+1;
				TT365.isCurrentMark((Resettable) this);
			}
		}
		else if (dragEdge == 2) {
			int delta = jsize - touchStartY;
			if (delta != 0) {
				dragPanel.top += delta;
				touchStartY = jsize;
				// The panel cannot move above the bottom of boardRect2.
				if (dragPanel.top < boardRect2.top+boardRect2.height) dragPanel.top = boardRect2.top+boardRect2.height;
				if (dragPanel.top+dragPanel.height > screenHeight) dragPanel.top = screenHeight - dragPanel.height;
				dragDrawY = dragPanel.top+1;
				TT365.isCurrentMark((Resettable) this);
			}
		}
	}


	public final void saveSkinSetting(ImageInfo paletteImage,ArgbColor color)
	{
		this.rightPanel = paletteImage;

		// The old board bitmap is released before the new one loads, and boardImage is always
		// replaced.
		BitmapHolder.recycle(boardImage);

		try {
			boardImage = new BitmapHolder();

			if (paletteImage.fileName != null) {
				BitmapHolder.loadFromAssets(boardImage, TT365.mainView.getResources().getAssets(), paletteImage.fileName, 1);
			} else {
				BitmapHolder.loadFromFile(boardImage, paletteImage.file, 1);
			}

			this.boardLineColor = color;

			if (rightPanel != null) {
				try {
					// 1 for an asset name, 0 for a file
					byte type = 0;

					String f = null;

					if (rightPanel.fileName != null) {
						type = 1;
						f = rightPanel.fileName;
					} else if (rightPanel.file != null) {
						f = rightPanel.file.getName();
					}

					// The file holds one type byte followed by the UTF-8 name from
					// encodeUtf8Prefixed. Names shorter than 4 characters are not stored, and any
					// old file is deleted first.
					if ((f != null) && (f.length() >= 4)) {

						File f1 = new File(TT365.dataDir, "cchess");
						if (!f1.exists()) {
							f1.mkdir();
						}

						f1 = new File(f1, "stores");
						if (!f1.exists()) {
							f1.mkdir();
						}

						f1 = new File(f1, "qpset.tt");

						if (f1.exists()) {
							f1.delete();
						}

						f1.createNewFile();

						byte[] bArray = {type};
						byte[] bf = ByteCodec.encodeUtf8Prefixed(f);


						FileOutputStream fs = null;

						try {
							fs = new FileOutputStream(f1);
							fs.write(bArray);
							fs.write(bf);
							fs.flush();
						} catch (Throwable t) {}

						FileUtil.syncAndClose(fs);
					}
				} catch (Throwable t1) {
				}
			}
			// Integer settings are saved even if writing the skin file failed. They are skipped
			// only if loading the image throws.
			saveIntSettings();
		} catch (Throwable e) {}
	}


	public final void savePieceSetting(ImageInfo setting,boolean flag)
	{
		this.leftPanel = setting;
		this.fixedSize = flag;

		BitmapHolder.recycle(background);

		try {
			BitmapHolder image = new BitmapHolder();

			if (setting.fileName != null) {
				BitmapHolder.loadFromAssets(image, TT365.mainView.getResources().getAssets(), setting.fileName, 1);
			} else {
				BitmapHolder.loadFromFile(image, setting.file, 1);
			}

			// The background changes only when a bitmap actually loaded. cellSize2 is one seventh
			// of its width, for example 308 px gives 44.
			if (image.bitmap != null) {
				background = image;
				cellSize2 = background.width / 7;
			}

			this.hasSoundEnabled = true;
			saveIntSettings();

			// 1 for an asset name, 0 for a file
			byte type = 0;

			String f = null;

			if (this.leftPanel.fileName != null) {
				type = 1;
				f = this.leftPanel.fileName;
			} else if (this.leftPanel.file != null) {
				f = this.leftPanel.file.getName();
			}

			if ((f != null) && (f.length() >= 4)) {

				File f1 = new File(TT365.dataDir, "cchess");
				if (!f1.exists()) {
					f1.mkdir();
				}

				f1 = new File(f1, "stores");
				if (!f1.exists()) {
					f1.mkdir();
				}

				// This uses the same layout as qpset.tt, one type byte and then the prefixed UTF-8
				// name.
				f1 = new File(f1, "qiziset.tt");

				if (f1.exists()) {
					f1.delete();
				}

				f1.createNewFile();

				byte[] bArray = {type};
				byte[] bf = ByteCodec.encodeUtf8Prefixed(f);

				FileOutputStream fs = null;

				try {
					fs = new FileOutputStream(f1);
					fs.write(bArray);
					fs.write(bf);
					fs.flush();
				} catch (Throwable t) {}

				FileUtil.syncAndClose(fs);

			}
		} catch (Throwable t) {}
	}


	public final void setBoardStyle(ArgbColor color)
	{
		try {
			this.boardLineColor = color;
			saveIntSettings();
		} catch (Throwable t) {}
	}


	@Override
	public final void setItem(BitmapHolder image,int i,boolean flag)
	{
		CommandPacket msg = new CommandPacket(i);
		msg.attachment = image;
		msg.priority = ChatLayout.lineHeight;
		msg.channel = ChatLayout.lineHeight;
		rightPanel2.addSticker(msg,false);
	}


	@Override
	public final void showPopup(String s,int x, int y, int w, int h, boolean flag) {
		// Any popup already shown is replaced. The new one is drawn from draw through drawButton.
		activeDialog = new Button(0);
		activeDialog.caption = s;
		activeDialog.setBounds(x, y, w, h);
		activeDialog.redraw();
	}

}
