/*
 * Screen showing both players of a chess game: each band has an avatar tile, a side label, the
 * score and the remaining time. Tapping an avatar opens a popup menu whose choices open modal
 * profile, album or weibo sub-pages, and while one is open, drawing and touches go to it instead.
 * Touch down (setSize) records which avatar or footer box was pressed, and touch up (setScroll)
 * acts only if the release lands on the same target. During draw, animated avatars become Piece
 * effects in a reused pool. An AnimationTask queued 80 ms later by layoutTopBox advances them, and
 * every draw cancels any pending frame first.
 */
package com.tt365.chess3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.SaveData;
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
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

public final class ChessPanel extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {
	public Frame boardRect = new Frame();
	public Frame panelRect = new Frame();

	public MoveType backButton = null;

	public ChessGame game = null;

	/**
	 * Avatar hit boxes indexed by band gi, filled in by draw; the player shown in band gi is
	 * (game.myDirection + gi) % 2.
	 */
	public HitBox[] pieceSlots = new HitBox[2];
	/**
	 * -1 means no avatar is pressed; set on touch down and compared with the avatar under the
	 * finger on touch up.
	 */
	public int pressedSlot = -1;
	/**
	 * Band index of the last avatar pressed and released in place; onItemClick maps it to a player
	 * the same way draw does.
	 */
	public int selectedSide = -1;

	// effects
	public ViewPool effects = null;
	/**
	 * Number of pool entries reused in the current draw; entries past it stay inactive.
	 */
	public int effectCount = 0;
	public boolean needsRedraw = true;

	// info
	public int cellSize = 60;

	public ScrollList popupMenu = null;
	/**
	 * Set when a touch down only dismisses a menu, so the matching touch up is ignored.
	 */
	public boolean skipNextUp = false;
	public int sideOffset = -1;

	public boolean touchActive = false;
	public ProfileEditor profileView = null;
	public WeiboPage weiboView = null;
	public PhotoAlbumView photoView = null;

	/**
	 * Once true, layoutTopBox schedules nothing and a running AnimationTask drops the timer.
	 */
	public boolean finished = false;

	// animation task
	public Timer animTimer = null;
	public AnimationTask animTask = null;

	public ChessPanel(ChessGame g) {
		this.game = g;
		for (int i = 0; i < pieceSlots.length; i++)
			pieceSlots[i] = new HitBox();

		backButton = new MoveType("返回", 2);
		setTopItem(this.emptyTop);
		setBottomItem(backButton);

		popupMenu = new ScrollList(0);
		popupMenu.items = new String[4];
		popupMenu.items[0] = "加为TT好友";
		popupMenu.items[1] = "看资料";
		popupMenu.items[2] = "看相册";
		popupMenu.items[3] = "看微博";
		popupMenu.anchor = -1;
		popupMenu.listener = this;
		// pendingTap acts as the popup's visibility flag: draw paints it, and touches go to it
		// only while it is true.
		popupMenu.pendingTap = false;

		// Avatar size is twice the line height, raised to twice the game's cell size, then clamped
		// to 40..150; e.g. lineHeight 18 and game.cellSize 25 give 36, raised to 50.
		cellSize = lineHeight * 2;
		if (cellSize < game.cellSize * 2)
			cellSize = game.cellSize * 2;
		if (cellSize < 40)
			cellSize = 40;
		else if (cellSize > 150)
			cellSize = 150;
	}

	/** Schedule animation task if not already running. */
	public final void layoutTopBox() {
		if (this.finished || this.animTimer != null)
			return;
		this.animTimer = new Timer();
		// A new Timer fires a single AnimationTask after 80 ms; the task clears animTimer so the
		// next call can queue again.
		this.animTimer.schedule(new AnimationTask(this), 80L);
	}

	/**
	 * Touch-down handler, in priority order: an open sub-page takes the event; then the shared
	 * open-items menu or button; then the footer boxes below dividerY; then the popup and avatars
	 * above it.
	 */
	@Override
	public final void setSize(int x, int y) {
		try {
			this.touchActive = true;

			if (this.profileView != null && !this.profileView.destroyed) {
				this.profileView.setSize(x, y);
				return;
			} else if (this.weiboView != null && !this.weiboView.closed) {
				this.weiboView.setSize(x, y);
				return;
			} else if (this.photoView != null && !this.photoView.closed) {
				this.photoView.setSize(x, y);
				return;
			}

			// A tap outside the open-items menu closes it and sets skipNextUp, so the matching
			// touch up does nothing else.
			if (TT365.openItemsMenu.visible) {
				if (TT365.openItemsMenu.contains(x, y))
					TT365.openItemsMenu.onTouchDown(x, y);
				else {
					TT365.openItemsMenu.visible = false;
					skipNextUp = true;
					TT365.mainView.isReady2();
				}
			} else if (TT365.getOpenItemCount() > 0 && TT365.openItemsButton.contains(x, y)) {
				TT365.openItemsButton.active = true;
				TT365.openItemsButton.show();
			} else {
				pressedSlot = -1;
				// Below dividerY is the footer: hitTest index 0 marks topBox pressed, any other
				// index bottomBox, and setScroll clears the mark on release.
				if (y >= dividerY) {
					int tapped = this.hitTest(x, y);
					if (tapped != -1) {
						if (tapped == 0) {
							this.topBox.disabled = true;
							this.topBox.drawToSurface();
						} else {
							this.bottomBox.disabled = true;
							this.bottomBox.drawToSurface();
						}
					}
				} else {
					// While the popup shows, it swallows the touch: a tap inside goes to the menu,
					// and one outside closes it and skips the touch up.
					if (popupMenu.pendingTap) {
						if (popupMenu.contains(x, y)) {
							popupMenu.onTouchDown(x, y);
							return;
						} else {
							popupMenu.pendingTap = false;
							skipNextUp = true;
							TT365.mainView.isReady2();
							return;
						}
					}
					for (int i = 0; i < pieceSlots.length; i++) {
						if (pieceSlots[i].contains(x, y)) {
							pressedSlot = i;
							break;
						}
					}
					// Repaint only when an avatar was hit, so draw can add its red outline.
					if (pressedSlot != -1)
						TT365.mainView.isReady2();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	public final void setBounds4(int x, int y, int w, int h) {
		// Redraws only on a real change. panelRect is the same rectangle without the footer and
		// clips the avatar effects; e.g. height 800, screenHeight 800 and dividerY 720 give 720.
		if (boardRect.left != x || boardRect.top != y || boardRect.width != w || boardRect.height != h) {
			boardRect.left = x;
			boardRect.top = y;
			boardRect.width = w;
			boardRect.height = h;
			panelRect.set(boardRect);
			panelRect.height = boardRect.height - (screenHeight - dividerY);
			needsRedraw = true;
		}
	}

	/** ItemClickListener callback.
	 * Handles the choice made in the player's popup menu. */
	@Override
	public final void onItemClick(int listIndex, String itemLabel, Object listRef) {
		if (listRef == popupMenu) {
			popupMenu.pendingTap = false;

			PendingItem item = null;
			String uname = null;
			if (selectedSide != -1) {
				// Same band-to-player mapping as draw: with myDirection 1, band 0 is player 1.
				int q = (selectedSide + game.myDirection) % 2;
				uname = game.players[q].title;
				item = new PendingItem();
				item.text = uname;
			}

			// Without a selected side there is no name to act on, so only a repaint is requested.
			if (item == null) {
				TT365.mainView.isReady2();
			} else if (itemLabel.equals("加为TT好友")) {
				TT365.startAddFriend(item);
			} else if (itemLabel.equals("看资料")) {
				// Each choice builds a modal sub-page below the title bar, registers it with
				// ChatManager under the name and starts loading it. From then on, draw and touches
				// go to it until it is destroyed or closed.
				SaveData dataPack = ChatManager.getPeerInfo(uname);
				TreeNode node = new TreeNode();
				node.name = uname;
				profileView = new ProfileEditor(node, dataPack, true, this, 0);
				profileView.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
				ChatManager.putGroupInfo(node.name, profileView);
				profileView.loadProfile();
			} else if (itemLabel.equals("看相册")) {
				photoView = new PhotoAlbumView(uname, item.time, true, this, 0);
				photoView.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
				ChatManager.putProfile(uname, photoView);
				photoView.loadList();
			} else if (itemLabel.equals("看微博")) {
				com.tt365.blacklist.data.TreeNode node = new com.tt365.blacklist.data.TreeNode();
				node.title = uname;
				weiboView = new WeiboPage(uname, item.time, node, 2, this, 0);
				weiboView.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight - TT365.titleBarHeight);
				ChatManager.putContact(uname, weiboView);
				weiboView.load();
			} else {
				TT365.mainView.isReady2();
			}
		}
	}

	@Override
	public final void draw(Canvas c) {
		try {
		// modal pages take priority
		if (this.profileView != null && !this.profileView.destroyed) {
			this.profileView.draw(c);
			return;
		} else if (this.weiboView != null && !this.weiboView.closed) {
			this.weiboView.draw(c);
			return;
		} else if (this.photoView != null && !this.photoView.closed) {
			this.photoView.draw(c);
			return;
		}

		// stop the animation timer and hide all effects before redrawing
		try {
			// Any queued frame is cancelled and every effect deactivated; the band loop
			// reactivates only avatars still animating, counted again from zero in effectCount.
			if (this.animTimer != null)
				this.animTimer.cancel();
		} catch (Throwable ex) {
		}
		this.animTask = null;
		this.animTimer = null;
		if (this.effects != null) {
			try {
				for (int i = 0; i < this.effects.size; i++) {
					Piece p = ViewPool.get(this.effects, i);
					if (p != null)
						p.active = false;
				}
			} catch (Throwable ex) {
			}
		}
		this.effectCount = 0;

		// A REPLACE with the full screen widens the clip again after the INTERSECT used for sprite
		// cells.
		c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
		sizePaint.setARGB(255, 255, 255, 255);
		c.drawRect(boardRect.left, boardRect.top, boardRect.left + boardRect.width,
				boardRect.top + boardRect.height, sizePaint);

		// draw both players' bands
		sizePaint.setARGB(255, 0, 0, 0);
		// btnLeft/btnTop walk down the board. Each band is a row of height cellH (the larger of
		// cellSize and bandH), then name, score and time lines, then three blank lines plus 20 px.
		int btnLeft = boardRect.left + 10;
		int btnTop = boardRect.top + 10;
		int bandH = lineHeight;
		if (game.cellSize > bandH)
			bandH = game.cellSize;
		int cellH = cellSize;
		if (cellH < bandH)
			cellH = bandH;

		// gi runs 1 then 0, so band 1 is painted on top.
		for (int gi = 1; gi >= 0; gi--) {
			int q = (game.myDirection + gi) % 2;
			int posIdx = 7 * q;
			int offsetY = btnTop + (cellH - game.cellSize) / 2;

			c.clipRect(btnLeft, offsetY, btnLeft + game.cellSize, offsetY + game.cellSize, Region.Op.INTERSECT);
			// The background is a 7-by-2 grid of cells; shifting its bounds by xShift/yShift and
			// clipping to one cell shows a single tile. For example, q 0 shows column 0 of row 1
			// and q 1 shows column 0 of row 0.
			int yShift = game.cellSize, xShift = game.cellSize * posIdx;
			if (posIdx >= 7) {
				yShift = 0;
				xShift = game.cellSize * (posIdx - 7);
			}
			game.background.drawable.setBounds(btnLeft - xShift, offsetY - yShift,
					btnLeft - xShift + game.cellSize * 7,
					offsetY - yShift + game.cellSize * 2);
			game.background.drawable.draw(c);

			c.clipRect(0, 0, screenWidth, screenHeight, Region.Op.REPLACE);
			btnLeft += game.cellSize + 5;

			BitmapHolder holder = null;
			if (!FrameCursor.isEmpty(game.avatarImages[q]))
				holder = game.avatarImages[q].currentFrame();
			// Falls back to the shared default icon; the hit box is updated only when something is
			// drawn, so a missing icon keeps the previous box.
			if (holder == null)
				holder = TT365.getDicon150();
			if (holder != null && holder.drawable != null) {
				offsetY = (cellH - cellSize) / 2 + btnTop;
				holder.drawable.setBounds(btnLeft, offsetY, btnLeft + cellSize, offsetY + cellSize);
				holder.drawable.draw(c);
				pieceSlots[gi].left = btnLeft;
				pieceSlots[gi].top = offsetY;
				pieceSlots[gi].width = cellSize;
				pieceSlots[gi].height = cellSize;

				// An animating avatar gets an effect Piece: pool entries are reused in order, new
				// ones are appended, and effectCount rises so a frame is queued at the end of
				// draw.
				if (ChatManager.sending && FrameCursor.isValid(game.avatarImages[q])) {
					int ei = this.effectCount;
					if (this.effects == null)
						this.effects = new ViewPool();
					Piece p;
					if (ei < this.effects.size) {
						p = ViewPool.get(this.effects, ei);
					} else {
						p = new Piece(0);
						ViewPool.add(this.effects, p);
					}
					this.effectCount++;
					p.clip = panelRect;
					p.cursor = game.avatarImages[q];
					p.setBounds(btnLeft, offsetY, cellSize, cellSize);
					p.active = true;
				}

				// The pressed avatar gets a 2 px red outline; style and colour are reset because
				// sizePaint also draws the text below.
				if (pressedSlot == gi) {
					sizePaint.setARGB(255, 255, 0, 0);
					sizePaint.setStyle(Paint.Style.STROKE);
					c.drawRect(pieceSlots[gi].left - 2, pieceSlots[gi].top - 2,
							pieceSlots[gi].left + pieceSlots[gi].width + 2,
							pieceSlots[gi].top + pieceSlots[gi].height + 2,
							sizePaint);
					sizePaint.setStyle(Paint.Style.FILL);
					sizePaint.setARGB(255, 0, 0, 0);
				}
			}
			btnLeft = boardRect.left + 10;
			btnTop += cellH;
			String sideLabel = (posIdx < 7) ? "黑方：" : "红方：";
			c.drawText(sideLabel + game.players[q].title, btnLeft,
					btnTop + (bandH - lineHeight) / 2 + ascent, sizePaint);
			btnTop += lineHeight + 5;

			btnLeft = boardRect.left + 10;
			c.drawText("比分：" + (int) game.scores[q], btnLeft, btnTop + ascent, sizePaint);
			btnTop += lineHeight;

			// Remaining time is the player's timeLeft minus elapsedMs, formatted by TimeFormat.
			c.drawText(
					"剩余时间：" + TimeFormat.formatDuration(game.timeLeft[q] - game.elapsedMs[q]),
					btnLeft, btnTop + ascent, sizePaint);
			btnTop += lineHeight + lineHeight + lineHeight + 20;
		}

		// draw popup menu when visible
		if (popupMenu.pendingTap)
			popupMenu.draw(c);

		// The base layout goes over the bands and popup, and the open-items overlay goes over
		// everything.
		super.draw(c);

		// status overlay (highest z-order)
		int roundSz = TT365.getOpenItemCount();
		if (roundSz > 0) {
			// The open-items button is a square centred in the footer and 4 px shorter than it;
			// e.g. screenHeight 800 and dividerY 720 give 76 px at y 722.
			int dialSz = screenHeight - dividerY - 4;
			TT365.openItemsButton.setBounds((screenWidth - dialSz) / 2,
					dividerY + (screenHeight - dividerY - dialSz) / 2,
					dialSz, dialSz);
			TT365.openItemsButton.draw(c);
			if (roundSz > 1 && TT365.openItemsMenu.visible)
				TT365.openItemsMenu.draw(c);
		}

		// Effects registered in this pass get their first frame queued; AnimationTask then keeps
		// requeuing while any stays active.
		if (this.effectCount > 0)
			layoutTopBox();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void setVisible(boolean x) {
	}

	/**
	 * Moves reach only an open sub-page; otherwise they are ignored.
	 */
	@Override
	public final void setPosition(int x, int y) {
		try{
			// forward the move to the open sub-page
			if (this.profileView != null && !this.profileView.destroyed) {
				this.profileView.setPosition(x, y);
			} else if (this.weiboView != null && !this.weiboView.closed) {
				this.weiboView.setPosition(x, y);
			} else if (this.photoView != null && !this.photoView.closed) {
				this.photoView.setPosition(x, y);
			}
		}catch (Throwable e) {
			return;
		}
	}

	@Override
	public final void setEnabled(boolean x) {
	}

	/**
	 * True while any modal layer is up: a sub-page, the popup, or the open-items menu when it has
	 * more than one item. AnimationTask does not animate while this holds.
	 */
	public final boolean release2() {
		return ((this.profileView != null && !this.profileView.destroyed)
				|| (this.weiboView != null && !this.weiboView.closed)
				|| (this.photoView != null && !this.photoView.closed)
				|| this.popupMenu.pendingTap
				|| TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible);
	}

	/**
	 * Touch-up handler, checked in roughly the same order as setSize. A release inside the
	 * open-items button runs processNextOp, and a release flagged by skipNextUp is dropped.
	 */
	@Override
	public final void setScroll(int x, int y) {
		try{
		this.touchActive = false;
		// modal sub-viewers
		if (this.profileView != null && !this.profileView.destroyed) {
			this.profileView.setScroll(x, y);
			return;
		} else if (this.weiboView != null && !this.weiboView.closed) {
			this.weiboView.setScroll(x, y);
			return;
		} else if (this.photoView != null && !this.photoView.closed) {
			this.photoView.setScroll(x, y);
			return;
		}

		// status dialog on top
		if (TT365.openItemsButton.active) {
			TT365.openItemsButton.active = false;
			if (TT365.openItemsButton.contains(x, y))
				TT365.processNextOp(this);
			return;
		} else if (TT365.openItemsMenu.visible) {
			TT365.openItemsMenu.onTouchUp(x, y);
			return;
		}

		if (skipNextUp) {
			skipNextUp = false;
			return;
		}

		// footer buttons
		if (this.topBox.disabled || this.bottomBox.disabled) {
			boolean isBottom = true;
			if (this.topBox.disabled) {
				this.topBox.disabled = false;
				this.topBox.drawToSurface();
				isBottom = false;
			} else {
				this.bottomBox.disabled = false;
				this.bottomBox.drawToSurface();
				isBottom = true;
			}

			int zone = this.hitTest(x, y);
			if (isBottom == (zone == 1) && isBottom) {
				if (this.bottomItem != null && this.bottomItem == backButton) {
					try {
						// Clearing settingsScreen also makes isReady false, which stops animation.
						game.settingsScreen = null;
						game.setVisible(false);
						TT365.isCurrentMark(game);
					} catch (Throwable ex) {
					}
				}
			}
		}

		if (this.popupMenu.dragging) {
			this.popupMenu.onTouchUp(y);
			return;
		}

		// A tap counts only when press and release fall on the same avatar; otherwise the press is
		// dropped and the repaint removes the outline.
		int oldPressed = pressedSlot;
		pressedSlot = -1;
		int hitSlot = -1;
		for (int i = 0; i < pieceSlots.length; i++) {
			if (pieceSlots[i].contains(x, y)) {
				hitSlot = i;
				break;
			}
		}
		if (oldPressed != -1) {
			if (oldPressed == hitSlot) {
				selectedSide = oldPressed;

				try {
					if (this.popupMenu != null && this.popupMenu.pendingTap) {
						this.popupMenu.pendingTap = false;
					}

					int bh = lineHeight;
					int lineH = bh + bh;
					this.popupMenu.setItemHeight(lineH);

					String uname = null;
					PendingItem pi = null;
					if (selectedSide != -1) {
						int q = (selectedSide + game.myDirection) % 2;
						uname = game.players[q].title;
						pi = new PendingItem();
						pi.text = uname;
					}
					// The four-item list with add-friend is used only when pi.sent is false and
					// TT365.isItemInRoot does not find the name; otherwise three items.
					boolean inList = (pi == null || pi.sent
							|| TT365.isItemInRoot(pi.text));
					int msgCount = inList ? 3 : 4;

					if (msgCount == 4) {
						this.popupMenu.items = new String[4];
						this.popupMenu.items[0] = "加为TT好友";
						this.popupMenu.items[1] = "看资料";
						this.popupMenu.items[2] = "看相册";
						this.popupMenu.items[3] = "看微博";
					} else {
						this.popupMenu.items = new String[3];
						this.popupMenu.items[0] = "看资料";
						this.popupMenu.items[1] = "看相册";
						this.popupMenu.items[2] = "看微博";
					}

					// Menu width is the widest label plus two line heights, at least 65.
					int popupW = 65;
					int popupH = this.popupMenu.items.length * lineH + 5;

					Paint tp = paintBelow1;
					for (int i = 0; i < this.popupMenu.items.length; i++) {
						int w = lineHeight * 2 + (int) tp.measureText(this.popupMenu.items[i]);
						if (popupW < w)
							popupW = w;
					}

					// Placed left of the touch, at least 70 px from the right and 4 px from the
					// left edge, and kept between the title bar and dividerY with its height
					// capped to that band. E.g. x 300, popupW 150 and screenWidth 480 give px 150,
					// which leaves 180 px on the right.
					int px = x - popupW;
					if (screenWidth - px - popupW < 70)
						px = screenWidth - popupW - 70;
					int py = y - popupH / 5;
					int minY = TT365.titleBarHeight + 1;
					int maxY = dividerY;
					if (px + popupW > screenWidth)
						px = screenWidth - popupW;
					if (px < 4)
						px = 4;
					int menuW = px + popupW > screenWidth ? screenWidth : popupW;
					if (popupH > maxY - minY)
						popupH = maxY - minY;
					if (py < minY)
						py = minY;
					if (py + popupH > maxY)
						py = maxY - popupH;
					this.popupMenu.setBounds(px, py >= minY ? py : minY, menuW, popupH);
					// Showing the popup takes effect on the repaint requested below.
					this.popupMenu.pendingTap = true;
				} catch (Throwable ex) {
					Log.i("KKK", "ex1=" + ex.toString());
					ex.printStackTrace();
				}
			}
			TT365.mainView.isReady2();
		}
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	public final void drawToSurface() {
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void release() {
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	/**
	 * Animation runs only while the game is ready and its settingsScreen is set.
	 */
	@Override
	public final boolean isReady() {
		return game.isReady() && game.settingsScreen != null;
	}

	@Override
	public final Frame getController() {
		return boardRect;
	}

	@Override
	public final void reset2() {
	}

	/** Opens the open-items menu above the bottom bar. */
	@Override
	public final void refresh2() {
		// Width is seven small line heights plus 30, with at least two rows of 5/3 line height
		// each (integer math), capped below the title bar and right-aligned above dividerY. E.g.
		// lineHeightBelow1 15 gives width 135, rows of 25, and an 80 px height for three items.
		int dialogW = lineHeightBelow1 * 7 + 30;
		int itemH = lineHeightBelow1 + (lineHeightBelow1 * 2 / 3);
		TT365.openItemsMenu.itemHeight = itemH;
		int roundSz = TT365.getOpenItemCount();
		if (roundSz < 2)
			roundSz = 2;
		int dialogH = itemH * roundSz + 5;
		int areaH = dividerY;
		if (dialogH > areaH - TT365.titleBarHeight)
			dialogH = areaH - TT365.titleBarHeight;
		int dx = screenWidth - dialogW;
		int dy = areaH - dialogH;
		TT365.openItemsMenu.setBounds(dx, dy, dialogW, dialogH);
		TT365.openItemsMenu.visible = true;
		TT365.openItemsMenu.show();
	}
}
