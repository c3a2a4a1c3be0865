/*
 * Draws a panel with both players' board-piece icon, avatar, side name and score, and routes
 * touches on it. Touch down arrives in setSize and touch up in setScroll; each first hands the
 * event to an open profile, weibo or album view, then to the shared open-items button and menu,
 * and only then handles the bottom bar, the popup menu and the two avatar slots. Pressing and
 * releasing on one avatar opens a popup whose choice in onItemClick creates one of those
 * sub-views, which then takes over draw, touch and position calls while it is not closed. draw
 * records the avatar hit boxes and arms Piece sprites, and layoutTopBox starts the BlinkTask ticks
 * that animate them.
 */
package com.tt365.board2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.SaveData;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.TT365;
import com.tt365.MoveType;
import com.tt365.TreeNode;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.net.ChatManager;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

// 游戏视图 - 游戏双方头像显示条
public final class GameView extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {
	public AppBase owner = null;

	/**
	 * Panel rectangle stored by setBounds4 and returned by getController; draw fills and lays out
	 * inside it.
	 */
	public Frame bounds = new Frame();
	/**
	 * Copy of bounds minus the strip below dividerY, used as the clip rectangle for the animated
	 * sprites.
	 */
	public Frame layout = new Frame();
	public MoveType backButton = null;
	public GameFrame game = null;
	/**
	 * Avatar hit boxes by slot: the draw loop places slot 1 on top and slot 0 below it, and
	 * refreshes a box only when an avatar drawable is drawn.
	 */
	public HitBox[] slotRects = new HitBox[2];

	public ScrollList popupMenu = null;
	/**
	 * Set when a touch down only dismissed a menu, so setScroll swallows the matching touch up.
	 */
	public boolean ignoreUp = false;
	public int selectedIndex = -1;
	public int playerIndex = -1; // 当前点击的 slot
	public int pressedSlot = -1; // 正在按下的头像，抬起时松开
	public boolean needsRedraw = true;
	 
	/**
	 * True from touch down in setSize until the touch up in setScroll.
	 */
	public boolean touchActive = false; 
 
	public ProfileEditor profileDialog = null;
	public WeiboPage weiboView = null;
	public PhotoAlbumView albumView = null; 
	/**
	 * Avatar side length in pixels, recomputed by the constructor.
	 */
	public int slotSize = 60; 
	public boolean closed = false;

	/**
	 * Reusable sprite pool; draw deactivates every entry and re-arms only the first spriteCount of
	 * them.
	 */
	public ViewPool sprites = null;
	public int spriteCount = 0;
	/**
	 * Pending one-shot timer and its task; BlinkTask compares itself with timerTask so a tick from
	 * a replaced task does nothing.
	 */
	public Timer timer = null;
	public BlinkTask timerTask = null;


	public GameView(GameFrame gameFrame) {
		game = gameFrame;

		backButton = new MoveType("返回", 2);
		this.setTopItem(emptyTop);
		this.setBottomItem(backButton);

		for (int i = 0; i < 2; i++) {
			slotRects[i] = new HitBox();
		}

		popupMenu = new ScrollList(0);
		// Initial labels only; setScroll rebuilds the items each time the menu opens.
		popupMenu.items = new String[4];
		popupMenu.items[0] = "加为TT好友";
		popupMenu.items[1] = "看资料";
		popupMenu.items[2] = "看相册";
		popupMenu.items[3] = "看微博";
		popupMenu.anchor = -1;
		popupMenu.listener = this;
		popupMenu.pendingTap = false;

		// Two text lines high but at least two board cells, then clamped to 40..150; e.g.
		// lineHeight 30 and cellSize 24 give max(60, 48) = 60.
		slotSize = lineHeight * 2;
        if (slotSize < gameFrame.cellSize * 2) {slotSize = gameFrame.cellSize * 2;}
		if (slotSize < 40) {slotSize = 40;} else if (slotSize > 150) {slotSize = 150;}
	}

	// 启动头像闪烁定时器
	public final void layoutTopBox() {
		if (closed) {return;}
		// A timer is created only when none is pending, so repeated calls inside one 80 ms window
		// schedule a single tick.
		if (timer == null) {
			timer = new Timer();
			timerTask = new BlinkTask(this);
			timer.schedule(timerTask, 80L);
		}
	}

	@Override
	public final void setSize(int x, int y){
		try{
			touchActive = true;
			// An open sub-view takes the whole touch, checked in the same order as in draw and
			// setScroll.
			if (profileDialog != null && profileDialog.destroyed == false) {
				profileDialog.setSize(x, y);
				return;
			}
			if (weiboView != null && weiboView.closed == false) {
				weiboView.setSize(x, y);
				return;
			}
			if (albumView != null && albumView.closed == false) {
				albumView.setSize(x, y);
				return;
			}
			
			// A touch outside the visible open-items menu only hides it, and the matching touch up
			// is ignored.
			if (TT365.openItemsMenu.visible) {
	            if (TT365.openItemsMenu.contains(x, y)) {
	                TT365.openItemsMenu.onTouchDown(x, y);
	            } else {
	                TT365.openItemsMenu.visible = false;
	                ignoreUp = true;
	                TT365.mainView.isReady2();
	            }
	            return;
	        }
	        int openCount = TT365.getOpenItemCount();
	        if (openCount > 0 && TT365.openItemsButton.contains(x, y)) {
	            TT365.openItemsButton.active = true;
	            TT365.openItemsButton.redraw();
	            return;
	        }
	        
			// The press is only recorded here; setScroll decides on release whether it becomes a
			// tap.
			pressedSlot = -1;
			// Below the divider, hitTest result 0 flags the top box and any other non -1 result
			// the bottom box; setScroll clears the flag and compares the release position.
			if (y >= dividerY) {
				int c = hitTest(x, y);
				if (c != -1) {
					if (c == 0) {topBox.disabled = true; topBox.drawToSurface();}
					else {bottomBox.disabled = true; bottomBox.drawToSurface();}
					
				}
			} else if (popupMenu.pendingTap) {
				// With the popup open, a touch outside it closes the popup and the following touch
				// up is swallowed.
				if (popupMenu.contains(x, y)) {
					popupMenu.onTouchDown(x, y);
				} else {
					popupMenu.pendingTap = false;
					ignoreUp = true;
					TT365.mainView.isReady2();
				}
			} else {
				for (int i = 0; i < slotRects.length; i++) {
					if (slotRects[i].contains(x, y)) {
						pressedSlot = i; break;
					}
				}
				if (pressedSlot != -1) {TT365.mainView.isReady2();}
			}
		}catch(Throwable ee){ee.printStackTrace();}
	}

	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		// Only a real change updates layout and flags a redraw; e.g. height 800 with screenHeight
		// 800 and dividerY 720 gives a layout height of 720.
		if (bounds.left != x || bounds.top != y || bounds.width != w || bounds.height != h) {
			bounds.left = x; bounds.top = y; bounds.width = w; bounds.height = h;
			layout.set(bounds); layout.height = bounds.height - (ChatLayout.screenHeight - ChatLayout.dividerY);
			needsRedraw = true;
		}
	}

	// 弹出菜单被点击
	@Override
	public final void onItemClick(int index, String item, Object source) {
		if (source == popupMenu) {
			popupMenu.pendingTap = false; 
			PendingItem talk = null;
			if (playerIndex != -1) {
				// Slot to player is (slot + turnBase) % 2, the same mapping draw uses; e.g. slot 1
				// with turnBase 1 is player 0.
				int qq = (playerIndex + game.turnBase) % 2;
				talk = new PendingItem();
				talk.text = game.players[qq].title;
			}
			if (talk != null) {
				// Items are matched by label text, so these strings must match the ones setScroll
				// puts into the menu.
				if (item.equals("加为TT好友")) {
					TT365.startAddFriend(talk);
					return;
				} else if (item.equals("看资料")) {
					SaveData value = ChatManager.getPeerInfo(talk.text);
					TreeNode value2 = new TreeNode();
					value2.name = talk.text;
					// The new view stays in a field; while not destroyed it receives draw, touch
					// and position calls instead of this panel.
					profileDialog = new ProfileEditor(value2, value, true, this, 0);
					profileDialog.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
					ChatManager.putGroupInfo(value2.name, profileDialog);
					profileDialog.loadProfile();
					return;
				} else if (item.equals("看相册")) {
					albumView = new PhotoAlbumView(talk.text, talk.time, true, game, 0);
					albumView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
					ChatManager.putProfile(talk.text, albumView);
					albumView.loadList();
					return;
				} else if (item.equals("看微博")) {
					com.tt365.blacklist.data.TreeNode weiboItem = new com.tt365.blacklist.data.TreeNode();
					weiboItem.title = talk.text;
					weiboView = new WeiboPage(talk.text, talk.time, weiboItem, 2, this, 0);
					weiboView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
					ChatManager.putContact(talk.text, weiboView);
					weiboView.load();
					return;
				}
			}
			// Reached when no slot was chosen or the label matched nothing.
			TT365.mainView.isReady2(); return;
		}
	}

	@Override
	public final void draw(Canvas canvas){
		try{
			if (profileDialog != null && profileDialog.destroyed == false) {profileDialog.draw(canvas); return;}
			if (weiboView != null && weiboView.closed == false) {weiboView.draw(canvas); return;}
			if (albumView != null && albumView.closed == false) {albumView.draw(canvas); return;}
			
			// Each draw cancels the pending tick and deactivates all sprites; the avatar loop
			// re-arms those still needed and layoutTopBox restarts the timer at the end.
			try{if (timer != null) {timer.cancel();} } catch(Throwable ee){}
			timerTask = null; timer = null;
			
			// 停止上次的精灵动画
			if (sprites != null) {
				try{
				for (int i = 0; i < sprites.size; i++) {
					Piece piece = ViewPool.get(sprites, i);
					if (piece == null) {continue;}
					piece.active = false;
				}}catch(Throwable ee){}
			}
			spriteCount = 0;
			
			// REPLACE discards any clip left on the canvas before the background is filled.
			canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
			sizePaint.setARGB(255, 255, 255, 255);
			canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, sizePaint);
			sizePaint.setARGB(255, 0, 0, 0);
			int lastX = bounds.left + 10, lastY = bounds.top + 10;
			int size1 = lineHeight;
			if (game.cellSize > size1) {size1 = game.cellSize;}
			int size2 = slotSize; 
			if (size2 < size1) {size2 = size1;}
			// Slot 1 is drawn first, on top; qq is the player shown in slot i.
			for (int i = 1; i >= 0; i--) { 
				lastX = bounds.left + 10; 
				int qq = (game.turnBase + i) % 2; BitmapHolder focus = null;
				int playerBase = qq * 7; 
				
				// The board icon is centred vertically in a row of height size2.
				int ybase = lastY + ((size2 - game.cellSize) / 2);
				canvas.clipRect(lastX, ybase, lastX + game.cellSize, ybase + game.cellSize, Region.Op.INTERSECT);
				int dy = game.cellSize, dx = (game.cellSize) * playerBase;
				// The board drawable is a sheet 7 cells wide and 2 high, shifted so the one-cell
				// clip shows a single piece: player 0 gets column 0 of the second row, player 1
				// column 0 of the first row.
				if (playerBase >= 7) {dy = 0; dx = (game.cellSize) * (playerBase - 7);}
				game.board.drawable.setBounds(
					lastX - dx, ybase - dy, 
					lastX - dx + game.cellSize * 7, ybase - dy + game.cellSize * 2
				);
				game.board.drawable.draw(canvas);
				// The REPLACE clip undoes the one-cell clip before the avatar is drawn.
				canvas.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE); 
				lastX += (game.cellSize + 5);
				if (FrameCursor.isEmpty(game.cursors[qq]) == false) {
					focus = game.cursors[qq].currentFrame();
				}
				// Falls back to a default avatar when the player's cursor has no frame.
				if (focus == null) {focus = TT365.getDicon150();}
				if (focus != null && focus.drawable != null) {
					int ybase2 = lastY + ((size2 - slotSize) / 2);
					focus.drawable.setBounds(lastX, ybase2, lastX + slotSize, ybase2 + slotSize);
					focus.drawable.draw(canvas);
					
					slotRects[i].left = lastX;
					slotRects[i].top = ybase2;
					slotRects[i].width = slotSize;
					slotRects[i].height = slotSize;

					// A sprite is armed only while ChatManager.sending is set and the player's
					// cursor is valid.
					if (ChatManager.sending && FrameCursor.isValid(game.cursors[qq])) {
						int pos = this.spriteCount;
						if (sprites == null) {sprites = new ViewPool();}
						Piece piece = null;
						// Pool entries are reused by position and the pool grows only when more
						// sprites are needed than before.
						if (pos < sprites.size) {piece = ViewPool.get(sprites, pos);}
						else {piece = new Piece(0); ViewPool.add(sprites, piece);}
						++spriteCount;
						piece.clip = layout; piece.cursor = game.cursors[qq]; 
						piece.setBounds(lastX, ybase2, slotSize, slotSize); 
						piece.active = true;
					}
					
					// Red 2 px outline around the pressed avatar; the paint goes back to black
					// fill because the text below uses it.
					if (pressedSlot == i) {
						sizePaint.setARGB(255, 255, 0, 0);
						sizePaint.setStyle(Paint.Style.STROKE);
						canvas.drawRect(
							slotRects[i].left - 2, slotRects[i].top - 2, 
							slotRects[i].left + slotRects[i].width + 2, slotRects[i].top + slotRects[i].height + 2,
							sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
						sizePaint.setARGB(255, 0, 0, 0);
					}
				}
				lastX = bounds.left + 10;
				lastY += size2;
				String teamName = "黑方：";
				if (playerBase >= 7) {teamName = "红方：";}
				// Text baseline is the row top plus ascent, centred inside size1.
				canvas.drawText(teamName + game.players[qq].title, lastX, lastY + ((size1 - lineHeight) / 2) + ascent, sizePaint);

				lastX = bounds.left + 10;
				lastY += (lineHeight + 5);
				canvas.drawText("比分：" + game.scores[qq], lastX, lastY + ascent, sizePaint);
				lastY += lineHeight;
				canvas.drawText("比分：" + game.scores[qq], lastX, lastY + ascent, sizePaint);
				lastY += (lineHeight + lineHeight);
				lastY += lineHeight + 20;
			}

			// The popup is drawn over the avatars, before super.draw draws the bottom bar.
			if (popupMenu.pendingTap) {popupMenu.draw(canvas);}
			
			super.draw(canvas);

			int _oiC = TT365.getOpenItemCount();
            if (_oiC > 0) {
                // Square button 4 px smaller than the strip below the divider and centred in it;
                // e.g. screenHeight 800 and dividerY 720 give a 76 px button at y 722.
                int dtSize = screenHeight - dividerY - 4;
                TT365.openItemsButton.setBounds(
                        (screenWidth - dtSize) / 2,
                        dividerY + (screenHeight - dividerY - dtSize) / 2,
                        dtSize, dtSize);
                TT365.openItemsButton.draw(canvas);
                // The open-items menu is drawn only when there is more than one item.
                if (_oiC > 1 && TT365.openItemsMenu.visible) {
                    TT365.openItemsMenu.draw(canvas);
                }
            }

			if (spriteCount > 0) {layoutTopBox();}
		}catch(Throwable ee){ee.printStackTrace();}
	}

    @Override
    public final void setVisible(boolean b){
    }

    @Override
    public final void setPosition(int x, int y){
		try{
			// Position changes are forwarded only to an open sub-view; otherwise they are ignored.
			if (profileDialog != null && profileDialog.destroyed == false) {profileDialog.setPosition(x, y);}
			else if (weiboView != null && weiboView.closed == false) {weiboView.setPosition(x, y);}
			else if (albumView != null && albumView.closed == false) {albumView.setPosition(x, y);}
		}catch(Throwable ee){}
	}

    @Override
    public final void setEnabled(boolean b){}

	public final boolean release2(){
		// True while any sub-view, the popup or the open-items menu covers the panel; BlinkTask
		// stops animating in that case.
		return ((profileDialog != null && profileDialog.destroyed == false) || 
					(weiboView != null && weiboView.closed == false) || 
					(albumView != null && albumView.closed == false)
					|| (popupMenu.pendingTap)
					|| (TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible));
	}

    @Override
    public final void setScroll(int x, int y){
		try{
			int selected = -1, i = 0;
			boolean checkEscape = false;
			touchActive = false; 
			if (profileDialog != null && profileDialog.destroyed == false) {profileDialog.setScroll(x, y); return;}
			if (weiboView != null && weiboView.closed == false) {weiboView.setScroll(x, y); return;}
			if (albumView != null && albumView.closed == false) {albumView.setScroll(x, y); return;}
			// After the open-items button was pressed, the release acts only inside the button.
			if (TT365.openItemsButton.active) {
				TT365.openItemsButton.active = false;
				if (TT365.openItemsButton.contains(x, y)) {TT365.processNextOp(this);}
				return;
			}
			if (TT365.openItemsMenu.visible) {TT365.openItemsMenu.onTouchUp(x, y); return;}
			if (ignoreUp) {ignoreUp = false; return;}
			
			// Releasing after a bottom-bar press clears the pressed look; the action runs only if
			// hitTest at release gives the same index. For the bottom box while it holds
			// backButton, this clears activeMove and the busy state, then handling continues to
			// the avatar check.
			if (topBox.disabled || bottomBox.disabled) {
				if (topBox.disabled) {topBox.disabled = false; i = 0; topBox.drawToSurface();}
				else {bottomBox.disabled = false; i = 1; bottomBox.drawToSurface();}
				int current = hitTest(x, y);
				if (i == current) {
					if (i == 1) { // 底部按钮被点击
						boolean isGroup = (bottomItem != null && bottomItem == backButton);
						if (isGroup) {
							try {
								game.activeMove = null; game.setBusy(false);
								TT365.isCurrentMark(game);
							} catch (Throwable ee) { }
						}
					}
				}
			}
			
			if (popupMenu.dragging) {popupMenu.onTouchUp(y); return;}

			// selected holds the slot pressed on touch down; i becomes the slot under the release
			// point, or -1.
			selected = pressedSlot; pressedSlot = -1;
			for (i = 0; i < slotRects.length; i++) {
				if (slotRects[i].contains(x, y)) {
					checkEscape = true;
					break;
				}
			}
			if (checkEscape == false) {i = -1;}
			
			// The popup opens only when press and release land on the same avatar.
			if (selected != -1) {
				if (selected == i) {
					playerIndex = selected;
					try {
						if (popupMenu != null && popupMenu.pendingTap) {popupMenu.pendingTap = false;}
						int _lh = ChatLayout.lineHeight;
						int _uih = _lh + _lh;
						popupMenu.setItemHeight(_uih);
						PendingItem talk = null;
						if (playerIndex != -1) {
							int qq = (playerIndex + game.turnBase) % 2;
							talk = new PendingItem();
							talk.text = game.players[qq].title;
						}
						// The add-friend entry is left out when there is no player, the item is
						// marked sent, or TT365.isItemInRoot finds the name.
						int itemCount = (talk == null || talk.sent || TT365.isItemInRoot(talk.text)) ? (3) : 4;
						if (itemCount == 4) {
							popupMenu.items = new String[4];
							popupMenu.items[0] = "加为TT好友";
							popupMenu.items[1] = "看资料";
							popupMenu.items[2] = "看相册";
							popupMenu.items[3] = "看微博";
						} else {
							popupMenu.items = new String[3];
							popupMenu.items[0] = "看资料";
							popupMenu.items[1] = "看相册";
							popupMenu.items[2] = "看微博";
						}
						// Width is the widest label plus two line heights, at least 65.
						int menuHeight = popupMenu.items.length * _uih + 5;
						int menuWidth = 65;
						Paint menuPaint = ChatLayout.paintBelow1;
						for (i = 0; i < popupMenu.items.length; i++) {
							selected = _lh + _lh + (int) menuPaint.measureText(popupMenu.items[i]);
							if (menuWidth < selected) {menuWidth = selected;}
						}
						// i and selected are reused as the menu's left and top. The menu sits left
						// of the touch point with at least 70 px to the right edge; e.g.
						// screenWidth 480, menuWidth 120 and x 460 give 340, moved to 290.
						i = x - menuWidth;
						if (screenWidth - i - menuWidth < 70) {i = screenWidth - menuWidth - 70;}
						// The top starts a fifth of the menu height above the touch point; the
						// height is cut to fit between the top bar and dividerY, and the top is
						// clamped to that band.
						selected = y - menuHeight/5;
						int top = TT365.topBarHeight + 1;
						int bottom = dividerY;
						if (i + menuWidth > screenWidth) {i = screenWidth - menuWidth;}
						if (i < 4) {i = 4;}
						if (i + menuWidth > screenWidth) {menuWidth = screenWidth - i;}

						if (menuHeight > bottom - top) {menuHeight = bottom - top;}
						if (selected < top) {selected = top;}
						if (selected + menuHeight > bottom) {selected = bottom - menuHeight;}
						if (selected < top) {selected = top;}
						popupMenu.setBounds(i, selected, menuWidth, menuHeight);
						popupMenu.pendingTap = true;
					}catch(Throwable ee){Log.i("KKK", "ex1="+ee.toString()); ee.printStackTrace();}
				}
				TT365.mainView.isReady2();
			}

		}catch(Throwable ee){ee.printStackTrace();}
	}

    @Override
    public final void reset2(){}
	@Override
	public final boolean isFinished(){return false;}
	@Override
	public final void drawToSurface(){}
	@Override
	public final boolean isPlaying(){return true;}
	/**
	 * Animation ticks continue only while the game is ready and has an active move.
	 */
	@Override
	public final boolean isReady(){return game.isReady() && game.activeMove != null;}
	@Override
	public final void release(){}
	@Override
	public final Frame getController(){return bounds;}

    @Override
    public final void refresh2(){
        // Rows are 5/3 of lineHeightBelow1 and the menu is sized for at least two items, anchored
        // just above the divider at the right edge; e.g. line height 30 gives 50 px rows, so 3
        // items make it 155 px high and 240 px wide.
        int _lh = lineHeightBelow1;
        int _uih2 = _lh + _lh * 2 / 3;
        TT365.openItemsMenu.rowHeight = _uih2;
        int _oiC = TT365.getOpenItemCount();
        if (_oiC < 2) _oiC = 2;
        int _dH = _oiC * _uih2 + 5;
        if (_dH > dividerY - TT365.topBarHeight) _dH = dividerY - TT365.topBarHeight;
        TT365.openItemsMenu.setBounds(screenWidth - 7 * lineHeightBelow1 - 30, dividerY - _dH,
                7 * lineHeightBelow1 + 30, _dH);
        TT365.openItemsMenu.visible = true;
        TT365.openItemsMenu.redraw();
    }
}
