package com.tt365.table2;

import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.GridTable;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.PlayerInfo;
import com.tt365.Refreshable;
import com.tt365.ScreenListener;
import com.tt365.ToolbarListener;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.editor.FileCallback;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.FrameInfo;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.chat.msg.CommandPacket;
import com.tt365.chat.msg.FileElement;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FileSavePanel;
import com.tt365.util.FileUtil;
import com.tt365.util.FrameCursor;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;

import java.io.File;
import java.util.Timer;

public final class DoudizhuTable extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Updatable, MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost, ScreenListener, PanelListener, Runnable{
	public static BitmapHolder centerImage = null;
	public int areaWidth;
	public int areaHeight;
	public int areaInset;
	public PlayerInfo[] players = new PlayerInfo[3];
	public FrameCursor[] avatars = new FrameCursor[3];
	public int turnTimeout = 60;
	public int focusedSeat = -1;
	public CardRenderer cardRenderer = null;
	public Card[] handCards = new Card[0];
	public int drawnCount = 0;
	public int bidRound = 0;
	public int flagCount = 0;
	public int cardSpacing = 12;
	public CellView[] seatPanels = new CellView[4];
	public CellView[] bidButtons = new CellView[1];
	public int activeBidIndex = -1;
	private CellView passButton = null;
	private CellView bidButton = null;
	private CellView actionButton = null;
	public byte phase = 0;
	public byte activeSeat;
	public boolean autoPlay;
	private Thread gameThread;
	public CardTable bidTable;
	public byte animStep;
	public byte bonusLevel;
	public byte highlightedSeat;
	public int lastSlot;
	public ScrollableList menuPanel;
	public Frame boardArea;
	public Frame buttonArea;
	public Frame clipBounds;
	public boolean dealerFlag;
	public Frame leftDragZone;
	public Frame midArea;
	public int dialogMode;
	public Frame dialogRect;
	public int dragDirection;
	public int dragX;
	public int dragY;
	public GridTable handView;
	public GridTable dialogView;
	public boolean hasMenuOpen;
	public CellView confirmButton;
	public int menuTimeout;
	public int dragStartX;
	public int dragStartY;
	public boolean dirtyFlagA;
	public boolean dirtyFlagB;
	public boolean dirtyFlagC;
	public String currentFileName;
	public BitmapHolder backdrop;
	public boolean backgroundLoaded;
	public int bankerType;
	public int bankerCount;
	public ScrollableList chatPanel;
	public BrightnessPopup busyBar;
	public ScrollableList cancelButton;
	public ScrollableList actionMenu;
	public boolean backgroundChanged;
	public boolean hasChat;
	public ChatInputPanel popup;
	public ContactListView overlay;
	public int autoPlayMode;
	public boolean awaitingAnswer;
	public boolean fullScreenMode;
	public long lastLoadTime;
	public ProfileEditor menu;
	public WeiboPage aboutScreen;
	public PhotoAlbumView albumDialog;
	public ChatInputEditor buttonRowA;
	public InputToolbar anchor;
	public ChatInputEditor buttonRowB;
	public StyleBar cornerButton;
	public ScrollableList infoDialog;
	public ScrollableList bottomButton;
	public TabBar animator;
	public Button hint;
	public ViewPool spritePool;
	public int bitmapIndex;
	public Timer timer;
	public TimeoutTask aiTask;

	@Override
	public final void draw(Canvas c){
		// Every paint cancels the pending timer and drops aiTask, so anything scheduled before
		// this frame never fires once the table repaints.
		try{
			if (timer != null){
				timer.cancel();
			}
		}	    catch(Throwable ex){}
		try{
			aiTask = null;
			timer = null;
			if (spritePool != null){
				try{
					for (int i=0; i < spritePool.count; i++){
						Piece sprite = ViewPool.get(spritePool, i);
						if (sprite != null) sprite.active = false;
					}
				}				catch(Throwable ex){}
			}
			// bitmapIndex is reset here so the layoutTopBox check near the end only reacts to
			// values set while drawing this frame.
			bitmapIndex = 0;
			if (dirtyFlagA) flushPendingX();
			if (dirtyFlagB) flushPendingY();
			if (dirtyFlagC) flushPendingZ();

			// Only one full-screen layer is painted, and the first one present wins. The table
			// itself is drawn only when none of them is showing.
			if (popup != null){
				popup.draw(c);
			}		    else if (overlay != null){
				overlay.draw(c);
			}		    else if (menu != null && !menu.destroyed){
				menu.draw(c);
			}		    else if (aboutScreen != null && !aboutScreen.finished){
				aboutScreen.draw(c);
			}		    else if (albumDialog != null && !albumDialog.closed){
				albumDialog.draw(c);
			}		    else{
				// Main draw so clipping is a concern.
				c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
				// onFileReady sets backgroundLoaded, so a newly copied background is picked up on
				// the next paint.
				if (backdrop == null || backgroundLoaded){
					reloadBackground();
					if (backdrop != null) TT365.mainView.viewState = (0);
				}
				if (backdrop != null && backdrop.bitmap != null){
					ColorMatrixColorFilter cf = null;
					if (this.bankerType != 0 && this.bankerCount != 0){
						// Scale the RGB channels: mode 1 brightens, any other mode darkens
						ColorMatrix colorMatrix = new ColorMatrix();
						// For example, bankerCount 20 gives a factor of 1.2 in mode 1 and 0.8
						// otherwise. The alpha row is left at 1, so transparency is unchanged.
						float var=(this.bankerType == 1) ? ((float) this.bankerCount/100 + 1) : (1 - (float) this.bankerCount/100);
						float[] colorMatrixData = new float[] {var, 0, 0, 0, 0,
							0, var, 0, 0, 0,
							0, 0, var, 0, 0,
							0, 0, 0, 1, 0
						};
						colorMatrix.set(colorMatrixData);
						cf = new ColorMatrixColorFilter(colorMatrix);
					}					TT365.drawTiled(c, backdrop, boardArea.left, boardArea.top, boardArea.width, boardArea.height,  cf);
				}
				else{
					paint.setARGB(255, 0, 64, 0);
					c.drawRect(boardArea.left, boardArea.top, boardArea.left + boardArea.width, boardArea.top + boardArea.height, paint);
				}
				if (hasChat){
					if ( centerImage != null){
						// For example, board width 300 with thumbWidth 100 places the image from
						// left+100 to left+200.
						centerImage.drawable.setBounds(boardArea.left + (boardArea.width - centerImage.thumbWidth) / 2, 
								boardArea.top + (boardArea.height - centerImage.thumbHeight) / 2,
								boardArea.left + (boardArea.width + centerImage.thumbWidth) / 2,
								boardArea.top + (boardArea.height + centerImage.thumbHeight) / 2);
						centerImage.drawable.draw(c);
					}
				}
				if (this.phase == 4){
					// The other two hands are laid out in columns along the left and right edges
					bidTable.getHand(activeSeat);
					bidTable.countCards((int) activeSeat);
					int height = areaHeight;
					int slop = cardRenderer.unitSize + 4;
					int step = cardRenderer.unitSize + 12;
					// rwc is the number of cards per column. For example, height 400, cardHeight
					// 60 and unitSize 20 give slop 24 and step 32, so rwc = (400-60-24)/32+1 = 10.
					// A new column only starts at index rwc and 2*rwc, so at most three columns
					// are laid out.
					int rwc = (height - cardRenderer.cardHeight - slop) / step + 1;
					// Left player hand (left edge)
					Card[] cards=bidTable.getHand((activeSeat+(2)) % 3);
					int cardCount=bidTable.countCards((activeSeat+(2)) % 3);
					int hx = boardArea.left;
					int hy = slop + boardArea.top;
					for (int i=0; i < cardCount;i++){
						if (i == rwc || i == rwc * (2)){
							hx+=(slop);
							hy = slop + boardArea.top;
						}						cardRenderer.drawCard(c, hx, hy, cards[i].suitName, cards[i].value);
						hy += step;
					}
					// Right player hand (right edge)
					cards=bidTable.getHand((activeSeat+(1)) % 3);
					cardCount=bidTable.countCards((activeSeat+(1)) % 3);
					hx = this.boardArea.left + this.boardArea.width - (this.cardRenderer.cardWidth);
					hy = slop + this.boardArea.top;
					// The right hand starts at the right edge, and each new column steps right by
					// slop, so the start is pulled left by cardCount / rwc columns to keep the
					// last column on screen. For example, 17 cards with rwc 10 shift left by one
					// slop.
					hx -= cardCount / rwc * slop;
					for (int i=0; i < cardCount;i++){
						if (i == rwc || i == rwc * (2)){
							hx+=(slop);
							hy = slop + boardArea.top;
						}						cardRenderer.drawCard(c, hx, hy, cards[i].suitName, cards[i].value);
						hy += step;
					}
					drawSlots(c);
					drawSeats(c, false);
				}				else{
					drawSeats2(c, false);
					drawSeats(c, false);
				}				if (!autoPlay){
					if (animStep == (3)){
						if (bidButton.enabled ) bidButton.draw(c);
						passButton.draw(c);
					}					else if (animStep == (2)){
						seatPanels[0].draw(c);
						seatPanels[1].draw(c);
						seatPanels[2].draw(c);
						seatPanels[3].draw(c);
					}				}
				drawSelector(c);
				if (!autoPlay && ((animStep == (2)))){
					// highlightedSeat must be -1 or 0..3 here. The old highlight is overdrawn in
					// the board green before the red frame is drawn on bonusLevel.
					if (this.highlightedSeat != -1 && this.highlightedSeat != this.bonusLevel){
						paint.setStyle(Paint.Style.STROKE);
						paint.setARGB(255, 0, 64, 0);
						c.drawRect(seatPanels[this.highlightedSeat].left, seatPanels[this.highlightedSeat].top,
								seatPanels[this.highlightedSeat].left + seatPanels[this.highlightedSeat].width,
								seatPanels[this.highlightedSeat].top + seatPanels[this.highlightedSeat].height,paint);
						paint.setStyle(Paint.Style.FILL);
					}					if (this.bonusLevel >= 0 && this.bonusLevel < 4){
						paint.setStyle(Paint.Style.STROKE);
						paint.setARGB(255, 255, 0, 0);
						c.drawRect(seatPanels[this.bonusLevel].left, seatPanels[this.bonusLevel].top,
								seatPanels[this.bonusLevel].left + seatPanels[this.bonusLevel].width,
								seatPanels[this.bonusLevel].top + seatPanels[this.bonusLevel].height,paint);
						paint.setStyle(Paint.Style.FILL);
						// The highlight is remembered only when bonusLevel is a valid panel index,
						// so next frame can erase it.
						this.highlightedSeat = this.bonusLevel;
					}				}				if (this.actionButton.visible){
					int w = passButton.width;
					int h = passButton.height;
					// This centres the action button in the gap between pass and bid. For example,
					// pass at 10 with width 80, bid at 200 and w 80 give x = 105, so the button
					// spans 105..185 around the gap centre of 145.
					int x = (passButton.left + passButton.width + bidButton.left - w) / (2);
					int y = passButton.top;
					actionButton.setBounds(x, y, w, h);
					actionButton.draw(c);
				}				lastSlot = -1;
				if (!fullScreenMode){
					if (autoPlayMode == (1)){
						drawLayers(c);
						int openCount = TT365.getOpenItemCount();
						if (openCount > 0){
							// The square button is inset 2 px top and bottom within the anchor
							// bar.
							int d = anchor.bounds.height - (4);
							TT365.openItemsButton.setBounds(anchor.trailingButton.left - d - ChatLayout.lineHeight / (2), anchor.bounds.top + (2), d, d);
							TT365.openItemsButton.drawButton(c);
						}
						if (openCount > 1 && TT365.openItemsPopup.visible) TT365.openItemsPopup.draw(c);
					}					else{
						super.draw(c);
					}	                }				else{
					handView.draw(c);
					drawLayers(c);
					ArgbColor barColor = new ArgbColor(ArgbColor.TOOLBAR, true);
					paint.setARGB(255, 0, 132, 132);
					paint.setStyle(Paint.Style.FILL);
					c.drawRect(this.buttonArea.left, this.buttonArea.top, this.buttonArea.left + this.buttonArea.width, this.buttonArea.top + this.buttonArea.height, paint);
					ArgbColor buttonColor=barColor.lighten();
					paint.setColor(buttonColor.getArgb());
					if (dealerFlag){
						c.drawLine(this.buttonArea.left, this.buttonArea.top, 
								this.buttonArea.left, this.buttonArea.top + this.buttonArea.height - (1), paint);
					}
					// The bid button is centred in buttonArea and never placed closer than 2 px to
					// its left or top edge. by is relative to buttonArea.
					int bx = this.buttonArea.left + (this.buttonArea.width - this.bidButtons[0].width) / (2);
					this.bidButtons[0].height = this.buttonArea.height - ((byte) (4));
					int by = (this.buttonArea.height - this.bidButtons[0].height) / (2);
					bx = bx < 2 ? 2 : bx;					by = by < 2 ? 2 : by;
					bidButtons[0].setPosition(bx, by + this.buttonArea.top);
					bidButtons[0].draw(c);
					TT365View.fillLeftRect(c, this.leftDragZone);
					TT365View.fillLeftRect(c, this.midArea);
				}				if (this.dialogMode == 1 || this.dialogMode == 2)
				{
					TT365View.fillRightRect(c,dialogRect);
					if (this.dragDirection != -1)
					{
						TT365View.drawArrowButton(c, this.dragX, this.dragY, this.dragDirection);
					}				}				if (this.hasMenuOpen)
				{
					this.dialogView.draw(c);
					paint.setARGB(255, 192, 192, 192);
					// A grey strip menuTimeout pixels tall sits under dialogView, and the confirm
					// button is centred in it.
					c.drawRect(this.dialogView.bounds.left, this.dialogView.bounds.top + this.dialogView.bounds.height, this.dialogView.bounds.left + this.dialogView.bounds.width, this.dialogView.bounds.top + this.dialogView.bounds.height + this.menuTimeout, paint);
					// For example, lineHeight 20 gives a 60x30 button.
					int buttonW = ChatLayout.lineHeight * 2 + ChatLayout.lineHeight;
					int buttonH = ChatLayout.lineHeight + (ChatLayout.lineHeight / (2));
					int buttonX = this.dialogView.bounds.left + (this.dialogView.bounds.width - buttonW) / (2);
					int buttonY = this.dialogView.bounds.top + this.dialogView.bounds.height + (this.menuTimeout - buttonH) / (2);
					this.confirmButton.setBounds( buttonX, buttonY, buttonW, buttonH);
					this.confirmButton.draw(c);
				}				c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
				if ( this.chatPanel != null &&  this.chatPanel.visible){
					this.chatPanel.draw(c);
				}				if ( this.actionMenu != null && this.actionMenu.visible){
					this.actionMenu.draw(c);
				}				if ( this.busyBar != null && this.busyBar.showing){
					this.busyBar.draw(c);
				}				if ( this.cancelButton != null && this.cancelButton.visible){
					this.cancelButton.draw(c);
				}				if ( this.menuPanel .visible){
					this.menuPanel.draw(c);
				}				c.clipRect(0, 0, ChatLayout.screenWidth, ChatLayout.screenHeight, Region.Op.UNION);
				int openCount2 = TT365.getOpenItemCount();
				if (openCount2 > 0){
					int d;
					int left;
					int top;
					if(this.fullScreenMode){
						d = this.buttonArea.height - (4);
						top = this.buttonArea.top + (this.buttonArea.height - d) / (2);
						// This centres the square open-items button between the right edge of
						// bidButtons[0] and the right edge of buttonArea.
						left = (this.buttonArea.left + this.buttonArea.width + this.bidButtons[0].left + this.bidButtons[0].width - d) / (2);
					}				    else{
						d = ChatLayout.screenHeight- ChatLayout.dividerY - (4);
						top = ChatLayout.dividerY + (ChatLayout.screenHeight - ChatLayout.dividerY - d) / (2);
						left = ChatLayout.screenWidth - ChatLayout.lineHeight / (2) - d;
					}					TT365.openItemsButton.setBounds(left, top, d, d);
					TT365.openItemsButton.drawButton(c);
					if (openCount2 > 1 && TT365.openItemsPopup.visible) TT365.openItemsPopup.draw(c);
				}				if (hint != null){
					hint.drawButton(c);
				}				if (cornerButton != null){
					cornerButton.draw(c);
				}				if (infoDialog != null){
					infoDialog.draw(c);
				}				if (bottomButton != null){
					bottomButton.draw(c);
				}				if (this.animator != null){
					this.animator.draw(c);
				}				if (this.bitmapIndex > 0){
					this.layoutTopBox();
				}				if (this.gameThread == null) restartLoopThread();
			}		}	    catch(Throwable ex){
			Log.i("KKK", "DB paint, ex1=" + ex.toString());
			ex.printStackTrace();
		}
	}

	@Override
	public final void drawSprite(ScrollableList sprite, int x, int y, int w, int h, boolean flag){
		// The sprite is first pushed inside buttonRowA horizontally. If it is still wider than the
		// row, it takes the row's full left and width.
		if (x + w > this.buttonRowA.bounds.left + this.buttonRowA.bounds.width)
			x = this.buttonRowA.bounds.left + this.buttonRowA.bounds.width - w;
		if (x < this.buttonRowA.bounds.left)
			x = this.buttonRowA.bounds.left;
		if (x + w > this.buttonRowA.bounds.left + this.buttonRowA.bounds.width)
		{
			x = this.buttonRowA.bounds.left;
			w = this.buttonRowA.bounds.width;
		}		int bot = this.buttonRowB.bounds.top + this.buttonRowB.bounds.height - this.buttonRowA.bounds.top - 2;
		if (h > bot)
			h = bot;
		// flag picks the row used for vertical clamping. In both cases the bottom is then kept
		// within row B.
		if (flag)
		{
			if (y + h > this.buttonRowA.bounds.top + this.buttonRowA.bounds.height)
				y = this.buttonRowA.bounds.top + this.buttonRowA.bounds.height - h;
			if (y < this.buttonRowA.bounds.top)
				y = this.buttonRowA.bounds.top;
		}		else
		{
			if (y + h > this.buttonRowB.bounds.top + this.buttonRowB.bounds.height)
				y = this.buttonRowB.bounds.top + this.buttonRowB.bounds.height - h;
			if (y < this.buttonRowB.bounds.top)
				y = this.buttonRowB.bounds.top;
		}		if (y + h > this.buttonRowB.bounds.top + this.buttonRowB.bounds.height)
			y = this.buttonRowB.bounds.top + this.buttonRowB.bounds.height - h;
		sprite.setBounds(x, y, w, h);
	}

	@Override
	public final void setPage(FrameInfo info, boolean useCompositeKey){
		FileElement se = new FileElement();
		se.title = info.name;
		se.file = info.file;
		se.header = new FrameCursor(info.image);
		se.widthHint = info.width;
		se.heightHint = info.height;
		buttonRowB.addCustomEmoticon(se, false);
	}

	@Override
	public final void setSettings(FileSavePanel panel){
	}

	/**
	 * Deltas are taken from the last drag position, and dragStartX/Y is updated after each move,
	 * so every call only applies the new movement.
	 */
	@Override
	public final void onDrag(Layout layout){
		int cx=layout.left;
		int cy=layout.top;
		// Mode 3 keeps the rect between the top of buttonRowA and the bottom of clipBounds,
		// leaving room for the anchor bar beneath it.
		if (dialogMode == 3){
			int dy=cy - dragStartY;
			if (dy != 0){
				dialogRect.top += dy;
				if (this.dialogRect.top < buttonRowA.bounds.top)
					dialogRect.top = buttonRowA.bounds.top;
				else if (dialogRect.top + dialogRect.height + anchor.bounds.height > clipBounds.top + clipBounds.height - 1)
					dialogRect.top = clipBounds.top + clipBounds.height - 1 - dialogRect.height - anchor.bounds.height;
				dragStartY = cy;
				dragY = dialogRect.top + 1;
				// Mode 3 renders directly, but only when ready. The other modes request a repaint.
				if( isReady() ) renderFrame();
			}
		}        else if (dealerFlag){
			if (dialogMode == 1){ // h
				int delta=cy - dragStartY;
				if (delta != 0){
					dialogRect.top += delta;
					if (dialogRect.top < TT365.topInset) dialogRect.top = TT365.topInset;
					if (dialogRect.top + dialogRect.height > ChatLayout.screenHeight-1){
						dialogRect.top = ChatLayout.screenHeight-1 - dialogRect.height;
					}
					dragStartY = cy;
					dragY = dialogRect.top + 1;
					TT365.repaint((LayoutPanel) this);
				}
			}	            else if (dialogMode == 2){// v
				int delta=cx - dragStartX;
				if (delta != 0){
					dialogRect.left += delta;
					if (dialogRect.left < (0)) dialogRect.left = 0;
					if (dialogRect.left + dialogRect.width > ChatLayout.screenWidth - (bidButtons[0].width + 4)){
						dialogRect.left = ChatLayout.screenWidth - (bidButtons[0].width + 4) - dialogRect.width;
					}
					dragStartX = cx;
					dragX = dialogRect.left + 1;
					TT365.repaint((LayoutPanel) this);
				}
			}
		}        else if (dialogMode == 1){
			int delta=cx - dragStartX;
			if (delta != 0){
				dialogRect.left += delta;
				if (dialogRect.left < 0) dialogRect.left = 0;
				if (dialogRect.left + dialogRect.width > ChatLayout.screenWidth)
					dialogRect.left = ChatLayout.screenWidth - dialogRect.width;
				dragStartX = cx;
				dragX = dialogRect.left + 1;

				TT365.repaint((LayoutPanel) this);
			}
		}        else if (dialogMode == 2){
			// Vertical moves keep the rect below buttonArea and above the screen bottom.
			int delta=cy - dragStartY;
			if (delta != 0){
				dialogRect.top += delta;
				if (dialogRect.top < (this.buttonArea.top + this.buttonArea.height))
					dialogRect.top = buttonArea.top + buttonArea.height;
				if (dialogRect.top + dialogRect.height > screenHeight)
					dialogRect.top = screenHeight - dialogRect.height;
				dragStartY = cy;
				dragY = dialogRect.top + 1;
				TT365.repaint((LayoutPanel) this);
			}
		}	}

	@Override
	public final void setItem(BitmapHolder item, int stickerId, boolean avatar){
		CommandPacket cmd = new CommandPacket(stickerId);
		cmd.attachment = item;
		// priority and channel are both set to the current line height.
		cmd.priority = ChatLayout.lineHeight;
		cmd.channel = ChatLayout.lineHeight;
		buttonRowB.addSticker(cmd, false);
	}

	@Override
	public final void showPopup(String text, int x, int y, int w, int h, boolean flag){
		// Each call replaces the previous hint. It is painted near the end of draw, above the
		// other widgets.
		hint = new Button(0);
		hint.text = text;
		hint.setBounds(x, y, w, h);
		hint.redraw();
	}

	@Override
	public final void onFileReady(String fileName, File srcPhoto){
		if (srcPhoto.exists()){
			File dstPhoto = new File(TT365.backgroundDir, fileName);
			File target;
			if (dstPhoto.exists()){
				// Pick the first free "name_N.ext" in the background folder
				try{
					// The split is at the first dot, so "a.b.jpg" becomes "a_2.b.jpg". Numbering
					// starts at 2 and counts up until a name is free.
					int idx = fileName.indexOf(".");
					String dn, en;
					if (idx != -1){
						en = fileName.substring(idx+1);
						dn = fileName.substring((0), idx);
					}	                    else{
						en = "";
						dn = fileName;
					}
					int i=(2);
					String t;
					while (true){
						t = dn + "_" + i;
						if (!en.equals("")){
							t += "." + en;
						}
						target = new File(TT365.backgroundDir, t);
						if (!target.exists()) break;
						i++;
					}
					fileName = t;
				}			catch(Throwable ex){
					// If naming fails, the existing file is copied over instead.
					target = dstPhoto;
				}
			}
			else{
				target = dstPhoto;
			}
			try{
				target.createNewFile();
				FileUtil.copyFile(srcPhoto, target);
			}		catch(Throwable ex){ex.printStackTrace(); return;}
			try{
				// The source is removed only after a successful copy, and a failed delete is
				// ignored.
				srcPhoto.delete();
			}		catch(Throwable ex){}
			this.currentFileName = fileName;
			// A new background starts with no brightness adjustment.
			this.bankerType = 0;
			this.bankerCount = 0;
			this.backgroundChanged = false;
			this.backgroundLoaded = true;
			// This keeps the background list length in step with TT365.backgroundNames.
			if (this.chatPanel != null && this.chatPanel.itemCount != TT365.backgroundNames.length){
				this.chatPanel.itemCount = TT365.backgroundNames.length;
			}
			if (this.busyBar != null && this.busyBar.showing){
				this.busyBar.showing = false;
			}
			TT365.mainView.viewState = (0);
			TT365.repaint((LayoutPanel) this);
		}
	}

	@Override
	public final void setMode(short mode){
	}

	@Override
	public final void setVisible(boolean visible){
		// Nothing happens while a popup or overlay is up. Mode 1 always raises awaitingAnswer, and
		// the next branch consumes it straight away.
		if (this.popup == null && this.overlay == null){
			if (this.autoPlayMode == (1)){
				this.awaitingAnswer = true;
			}
			if (this.awaitingAnswer || (this.fullScreenMode)){
				this.awaitingAnswer = false;
				if (!this.fullScreenMode){
					this.autoPlayMode = (1);
				}
				if (visible) TT365.mainView.refreshView();
			}
			if ((this.fullScreenMode) || (this.autoPlayMode == (1))){
				if (this.buttonRowB != null){
					this.buttonRowB.onShow();
					this.buttonRowB.scheduleRedraw();
				}
				if (this.buttonRowA != null){
					this.buttonRowA.scheduleRedraw();
				}
			}
		}	}

	@Override
	public final void onVisibilityChanged(boolean reload, boolean repaintAfter){
		if (reload){
			boolean changed=false;
			try{
				for (int i=0; i < 3; ++i){
					// A userId of 0 marks an empty seat and is skipped.
					long id=players[i].userId;
					if (id != 0){
						// The main avatar folder is checked first, then the cache. Only files
						// modified since lastLoadTime are reloaded.
						File af=new File(TT365.avatarDir,id+".ttjpg");
						if (!af.exists()) af=new File(TT365.avatarCacheDir,id+".ttjpg");
						if (af.exists() && af.lastModified() >= lastLoadTime){
							FrameCursor.release(avatars[i]);
							avatars[i]= FrameCursor.load(af);
							changed=true;
						}					}				}
			}		    catch (Throwable e) {}
			if (repaintAfter && changed) TT365.repaint((LayoutPanel) this);
		}
	}
}
