/*
 * Side panel drawn next to the board: for each player it shows a stone swatch, avatar, name, score
 * and remaining time, and tapping an avatar opens a popup whose entries can open a full-screen
 * profile, album or posts overlay. While such an overlay is open, draw and the touch methods
 * forward to it. setSize handles a press and setScroll the release that completes it, with
 * suppressClick and pressed flags carrying state between them. Animated avatars become Piece
 * markers during draw, and layoutTopBox schedules BoardTimerTask ticks that advance them.
 */
package com.tt365.game3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.chat.frame.PanelHost;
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

public final class MatchPanel extends ChatLayout implements Refreshable,
		LayoutPanel, ItemClickListener {

	public PanelHost host = null;

	/**
	 * Panel rectangle set by setBounds4 and filled white in draw; getController hands out this
	 * same object.
	 */
	public Frame bounds = new Frame();

	/**
	 * Copy of bounds with the strip below dividerY cut off; used as the clip for avatar animation
	 * pieces.
	 */
	public Frame innerBounds = new Frame();

	public MoveType backButton = null;

	public ChessGame game = null;

	/**
	 * Avatar rectangles per slot, filled in by draw; slot i shows player (currentSide + i) % 2.
	 */
	public HitBox[] hitAreas = new HitBox[2];

	public ScrollList popupMenu = null;

	/**
	 * Set when a press only closed a menu, so the release that follows is swallowed once in
	 * setScroll.
	 */
	public boolean suppressClick = false;

	public int cursorIndex = -1;

	/**
	 * Slot whose avatar opened the popup; onItemClick maps it back to a player.
	 */
	public int pressedIndex = -1;

	/**
	 * Slot pressed on the last touch-down, outlined in red by draw; -1 means none.
	 */
	public int selectedIndex = -1;

	public boolean needsLayout = true;

	public boolean touchActive = false;

	public ProfileEditor profileView = null;

	public WeiboPage albumView = null;

	public PhotoAlbumView bookView = null;

	/**
	 * Side of the square avatar, fixed in the constructor to the range 40..150.
	 */
	public int rowHeight = 60;

	public boolean finished = false;

	/**
	 * Pieces reused across frames; only the first markerCount of them belong to the current draw.
	 */
	public ViewPool markers = null;

	public int markerCount = 0;

	public Timer timer = null;

	public BoardTimerTask timerTask = null;

	public MatchPanel(ChessGame aParamGameBoard) {
		game = aParamGameBoard;
		this.backButton = new MoveType("返回", 2);
		setTopItem(emptyTop);
		setBottomItem(this.backButton);
		for (int i = 0; i < this.hitAreas.length; i++)
			this.hitAreas[i] = new HitBox();
		this.popupMenu = new ScrollList(0);
		this.popupMenu.items = new String[4];
		this.popupMenu.items[0] = "加为TT好友";
		this.popupMenu.items[1] = "看资料";
		this.popupMenu.items[2] = "看相册";
		this.popupMenu.items[3] = "看微博";
		this.popupMenu.anchor = -1;
		this.popupMenu.listener = this;
		this.popupMenu.pendingTap = false;

		// Twice the larger of lineHeight and cellSize, clamped to 40..150; e.g. lineHeight 18,
		// cellSize 30 gives 60, while lineHeight 10, cellSize 15 gives 30, raised to 40.
		this.rowHeight = (ChatLayout.lineHeight * 2);
		if (this.rowHeight < aParamGameBoard.cellSize * 2)
			this.rowHeight = (aParamGameBoard.cellSize * 2);
		if (this.rowHeight < 40)
			this.rowHeight = 40;
		else if (this.rowHeight > 150)
			this.rowHeight = 150;
	}

	/**
	 * True while something on top takes input: an unclosed overlay, the pending popup, or the
	 * open-items menu showing more than one item; BoardTimerTask skips frame advances then.
	 */
	public final boolean release2() {
		return this.profileView != null && !profileView.destroyed ||
			this.albumView != null && !albumView.closed ||
			this.bookView != null && !bookView.closed ||
			this.popupMenu.pendingTap ||
			TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible;
	}

	/**
	 * Schedules one tick 80 ms ahead; the null check keeps a second Timer from being made while
	 * one is set.
	 */
	public final void layoutTopBox() {
		if (!this.finished && this.timer == null) {
			this.timer = new Timer();
			this.timer.schedule(new BoardTimerTask(this), 80L);
		}
	}

	@Override
	public final void refresh2() {
		// Places the open-items menu at the right edge ending at dividerY, at least two items tall
		// plus 5, capped at the space under the title bar; lineHeightBelow1 15 with three items
		// gives width 135, item height 25, height 80.
		int l = 30;
		int cellH;
		l += cellH = ChatLayout.lineHeightBelow1 * 7;
		TT365.openItemsMenu.itemHeight = (cellH = ChatLayout.lineHeightBelow1)
				+ cellH * 2 / 3;
		int i = TT365.getOpenItemCount();
		if (i < 2)
			i = 2;
		cellH = TT365.openItemsMenu.itemHeight * i + 5;
		if (cellH > ChatLayout.dividerY - TT365.titleHeight)
			cellH = (ChatLayout.dividerY - TT365.titleHeight);
		TT365.openItemsMenu.setBounds(ChatLayout.screenWidth - l,
				ChatLayout.dividerY - cellH, l, cellH);
		TT365.openItemsMenu.visible = true;
		TT365.openItemsMenu.refresh();
	}

	@Override
	public final void setPosition(int x, int y) {
		// Only the first open overlay in the order profile, album, book receives the position;
		// with none open it is ignored.
		try {
			if (this.profileView != null && !profileView.destroyed)
				profileView.setPosition(x, y);
			else if (this.albumView != null && !albumView.closed)
				albumView.setPosition(x, y);
			else if (this.bookView != null && !bookView.closed)
				bookView.setPosition(x, y);
		} catch (Throwable localThrowable) {
		}
	}

	@Override
	public final void draw(Canvas canvas) {
		// An open overlay replaces the whole panel; the same profile, album, book order as the
		// touch handlers decides which.
		try {
			if (this.profileView != null && !this.profileView.destroyed)
				profileView.draw(canvas);
			else if (this.albumView != null && !this.albumView.closed)
				albumView.draw(canvas);
			else if (this.bookView != null && !this.bookView.closed)
				bookView.draw(canvas);
			else {
				try {
					// Each plain draw starts by stopping the tick and deactivating all markers, so
					// only avatars drawn in this pass stay animated.
					if (this.timer != null)
						this.timer.cancel();
				} catch (Throwable localThrowable) {
				}
				this.timerTask = null;
				this.timer = null;
				if (this.markers != null) {
					int i = 0;
					try {
						for (; i < this.markers.size; i++) {
							Piece box = ViewPool.get(this.markers, i);
							if (box != null)
								box.active = false;
						}
					} catch (Throwable localThrowable) {
					}
				}
				this.markerCount = 0;
				// REPLACE widens the clip back to the full screen after an earlier INTERSECT.
				canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth, ChatLayout.screenHeight,
						Region.Op.REPLACE);
				sizePaint.setARGB(255, 255, 255, 255);
				canvas.drawRect(this.bounds.left, this.bounds.top, this.bounds.left + this.bounds.width, this.bounds.top + this.bounds.height,
								sizePaint);
				sizePaint.setARGB(255, 0, 0, 0);
				int x = this.bounds.left + 10;
				int y = this.bounds.top + 10;
				int itemHeight = ChatLayout.lineHeight;
				if (game.cellSize > ChatLayout.lineHeight)
					itemHeight = game.cellSize;
				int slotHeight = this.rowHeight;
				if (slotHeight < itemHeight)
					slotHeight = itemHeight;
				int cellSize = game.cellSize;
				// one block per player, the side to move is drawn last
				for (int i = 1; i >= 0; i--) {
					int index = (game.currentSide + i) % 2;
					// Centres the swatch in the slot; slotHeight 60 and cellSize 30 put it 15
					// below y.
					int cellY = y + (slotHeight - cellSize) / 2;
					canvas.clipRect(x, cellY, x + cellSize,
							cellY + cellSize, Region.Op.INTERSECT);
					// the board image holds both stone colours side by side
					int side = index == game.currentPlayer ? 0 : 1;
					// Shifting the double-width image left one cell shows its right half; cellSize
					// 30, side 1 draws x-30..x+30 with only x..x+30 visible.
					int offset = cellSize * side;
					this.game.boardImage.drawable
							.setBounds(x - offset, cellY + 0, x - offset
									+ cellSize * 2, cellY + 0
									+ cellSize);
					this.game.boardImage.drawable.draw(canvas);
					canvas.clipRect(0.0F, 0.0F, ChatLayout.screenWidth,
							ChatLayout.screenHeight, Region.Op.REPLACE);
					int avatarX = x + (game.cellSize + 5);
					BitmapHolder bitmap = null;
					if (!FrameCursor.isEmpty(game.avatars[index]))
						bitmap = game.avatars[index].currentFrame();
					if (bitmap == null)
						bitmap = TT365.getDefaultAvatar();
					if (bitmap != null && bitmap.drawable != null) {
						// Centres the avatar vertically; slotHeight is never below rowHeight, so
						// the offset is not negative.
						int avatarY = (slotHeight - this.rowHeight) / 2 + y;
						bitmap.drawable.setBounds(avatarX,
								avatarY, rowHeight + avatarX,
								rowHeight + avatarY);
						bitmap.drawable.draw(canvas);
						this.hitAreas[i].left = avatarX;
						this.hitAreas[i].top = avatarY;
						this.hitAreas[i].width = this.rowHeight;
						this.hitAreas[i].height = this.rowHeight;
						if (ChatManager.animateAvatars
								&& FrameCursor.isValid(game.avatars[index])) {
							// Reuses the Piece at markerCount if the pool has one, else appends a
							// new one, so the pool only grows.
							int j = this.markerCount;
							if (markers == null)
								markers = new ViewPool();
							Piece localFx;
							if (j < markers.size) {
								localFx = ViewPool.get(this.markers, j);
							} else {
								localFx = new Piece(0);
								ViewPool.add(this.markers, localFx);
							}
							++this.markerCount;
							// Clipped to innerBounds so animation frames do not paint over the
							// strip below dividerY.
							localFx.clip = this.innerBounds;
							localFx.cursor = game.avatars[index];
							localFx.setBounds(avatarX, avatarY, this.rowHeight,
									this.rowHeight);
							localFx.active = true;
						}

						if (this.selectedIndex == i) {
							sizePaint.setARGB(255, 255, 0, 0);
							sizePaint.setStyle(Paint.Style.STROKE);
							canvas.drawRect(hitAreas[i].left - 2,
									hitAreas[i].top - 2, hitAreas[i].left
											+ hitAreas[i].width + 2,
									hitAreas[i].top + hitAreas[i].height + 2,
									sizePaint);
							sizePaint.setStyle(Paint.Style.FILL);
							sizePaint.setARGB(255, 0, 0, 0);
						}
					}
					int textX = this.bounds.left + 10;
					int textY = y + slotHeight;
					// Label follows the swatch half: the right half is labelled white, the left
					// half black.
					String text = side == 1 ? "白方：" : "黑方：";
					canvas.drawText(String.valueOf(text) + game.players[index].title,
							textX, (itemHeight - ChatLayout.lineHeight) / 2
									+ textY + ascent, sizePaint);
					x = this.bounds.left + 10;
					textY += ChatLayout.lineHeight + 5;
					canvas.drawText("比分：" + (int) game.scores[index],
							x, ascent + textY, sizePaint);
					textY += ChatLayout.lineHeight;
					canvas.drawText("剩余时间："
							+ TimeFormat.formatDuration(game.animRow[index] - game.animFrom[index]),
							x, ascent + textY, sizePaint);
					textY += ChatLayout.lineHeight + ChatLayout.lineHeight;
					// Each player block is slotHeight + 5 lines + 25 tall; slotHeight 60 with
					// lineHeight 20 moves y down 185.
					y = ChatLayout.lineHeight + 20 + textY;
				}
				if (this.popupMenu.pendingTap)
					this.popupMenu.draw(canvas);
				super.draw(canvas);
				int i = TT365.getOpenItemCount();
				if (i > 0) {
					// Open-items button is a square filling the strip below dividerY less 4 px,
					// centred horizontally; a 480x800 screen with dividerY 740 gives side 56 at
					// (212, 742).
					int l = ChatLayout.screenHeight - ChatLayout.dividerY - 4;
					int t = (ChatLayout.screenWidth - l) / 2;
					int r = ChatLayout.dividerY
							+ (ChatLayout.screenHeight - ChatLayout.dividerY - l)
							/ 2;
					TT365.openItemsButton.setBounds(t, r, l, l);
					TT365.openItemsButton.draw(canvas);
					if (i > 1 && TT365.openItemsMenu.visible) {
						TT365.openItemsMenu.draw(canvas);
					}
				}
				// Timer was cancelled and cleared above, so layoutTopBox can schedule a fresh tick
				// whenever an animated avatar was drawn.
				if (this.markerCount > 0)
					layoutTopBox();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void onItemClick(int paramInt, String paramString, Object paramObject) {
		// Actions are matched by item text, so the popup may omit its first entry without shifting
		// the others.
		if (paramObject == this.popupMenu) {
			this.popupMenu.pendingTap = false;
			PendingItem info = null;
			if (this.pressedIndex != -1) {
				int index = this.pressedIndex;
				// Undoes the slot mapping used in draw: slot 0 is the player currentSide.
				index = (index + game.currentSide) % 2;
				info = new PendingItem();
				info.text = game.players[index].title;
			}
			if (info == null) {
				TT365.mainView.isReady2();
			} else {
				if (paramString.equals("加为TT好友"))
					TT365.startAddFriend(info);
				else if (paramString.equals("看资料")) {
					SaveData node = ChatManager.getPeerInfo(info.text);
					// Each overlay is sized below the title bar, registered with ChatManager under
					// the player's title, then loaded; once assigned it takes draw and touch until
					// closed.
					TreeNode treeNode = new TreeNode();
					treeNode.name = info.text;
					this.profileView = new ProfileEditor(treeNode, node, true,
							this, 0);
					this.profileView.setBounds4(0, TT365.titleHeight,
							ChatLayout.screenWidth, ChatLayout.screenHeight
									- TT365.titleHeight);
					ChatManager.putGroupInfo(treeNode.name, this.profileView);
					this.profileView.loadProfile();
				} else if (paramString.equals("看相册")) {
					this.bookView = new PhotoAlbumView(info.text, info.time,
							true, this, 0);
					this.bookView.setBounds4(0, TT365.titleHeight,
							ChatLayout.screenWidth, ChatLayout.screenHeight
									- TT365.titleHeight);
					ChatManager.putProfile(info.text, this.bookView);
					this.bookView.loadList();
				} else if (paramString.equals("看微博")) {
					com.tt365.blacklist.data.TreeNode treeNode1 = new com.tt365.blacklist.data.TreeNode();
					treeNode1.title = info.text;
					this.albumView = new WeiboPage(info.text, info.time, treeNode1, 2,
							this, 0);
					albumView.setBounds4(0, TT365.titleHeight,
							ChatLayout.screenWidth, ChatLayout.screenHeight
									- TT365.titleHeight);
					ChatManager.putContact(info.text, this.albumView);
					albumView.load();
				} else
					TT365.mainView.isReady2();
			}
		}
	}

	@Override
	public final Frame getController() {
		return this.bounds;
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	@Override
	public final void setBounds4(int paramInt1, int paramInt2, int paramInt3,
			int paramInt4) {
		if ((this.bounds.left != paramInt1) || (this.bounds.top != paramInt2)
				|| (this.bounds.width != paramInt3)
				|| (this.bounds.height != paramInt4)) {
			this.bounds.left = paramInt1;
			this.bounds.top = paramInt2;
			this.bounds.width = paramInt3;
			this.bounds.height = paramInt4;
			this.innerBounds.set(this.bounds);
			// E.g. height 760 with screenHeight 800 and dividerY 740 leaves an inner height of
			// 700.
			this.innerBounds.height = (this.bounds.height - (ChatLayout.screenHeight - ChatLayout.dividerY));
			this.needsLayout = true;
		}
	}

	@Override
	public final boolean isReady() {
		// False when the game is not ready or has no board view, which also halts BoardTimerTask.
		return (!this.game.isReady()) || this.game.boardView == null ? false
				: true;
	}

	@Override
	public final void reset2() {
	}

	@Override
	public final void setSize(int paramInt1, int paramInt2) {
		try {
			// Touch-down order: overlays, the open-items menu, the open-items button, then bars,
			// avatars and the popup; flags set here are read by the release in setScroll.
			this.touchActive = true;

			if (this.profileView != null && !profileView.destroyed)
				profileView.setSize(paramInt1, paramInt2);
			else if (this.albumView != null && !albumView.closed)
				this.albumView.setSize(paramInt1, paramInt2);
			else if (this.bookView != null && !bookView.closed)
				this.bookView.setSize(paramInt1, paramInt2);
			else if (TT365.openItemsMenu.visible) {
				// Pressing outside the menu closes it and swallows the matching release.
				if (!TT365.openItemsMenu.contains(paramInt1, paramInt2)) {
					TT365.openItemsMenu.visible = false;
					this.suppressClick = (true);
					TT365.mainView.isReady2();
				} else
					TT365.openItemsMenu.onTouchDown(paramInt1, paramInt2);
			} else if (TT365.getOpenItemCount() <= 0
					|| !TT365.openItemsButton.contains(paramInt1, paramInt2)) {
				this.selectedIndex = -1;
				// Below dividerY the bars take the press: hitTest 0 marks the top box, any other
				// non -1 value the bottom box, through its disabled flag.
				if (paramInt2 >= ChatLayout.dividerY) {
					int i = hitTest(paramInt1, paramInt2);
					if (i != -1)
						if (i != 0) {
							this.bottomBox.disabled = (true);
							this.bottomBox.drawToSurface();
						} else {
							this.topBox.disabled = (true);
							this.topBox.drawToSurface();
						}
				} else if (!this.popupMenu.pendingTap) {
					int i = 0;
					while (i < this.hitAreas.length) {
						if (this.hitAreas[i].contains(paramInt1, paramInt2)) {
							this.selectedIndex = i;
							break;
						}
						i++;
					}
					if (this.selectedIndex != -1)
						TT365.mainView.isReady2();
				} else if (this.popupMenu.contains(paramInt1, paramInt2))
					this.popupMenu.onTouchDown(paramInt1, paramInt2);
				else {
					this.popupMenu.pendingTap = false;
					this.suppressClick = true;
					TT365.mainView.isReady2();
				}
			} else {
				// Press on the open-items button; setScroll acts on it only if the release is
				// still inside.
				TT365.openItemsButton.pressed = (true);
				TT365.openItemsButton.refresh();
			}
		} catch (Throwable localThrowable) {
			localThrowable.printStackTrace();
		}
	}

	@Override
	public final void drawToSurface() {
	}

	@Override
	public final void setScroll(int paramInt1, int paramInt2) {
		try {
			this.touchActive = false;
			// Release: the same overlay order as setSize, then the pressed open-items button, the
			// open menu, a swallowed release, and finally bar and avatar taps.
			if (this.profileView != null && !profileView.destroyed)
				profileView.setScroll(paramInt1, paramInt2);
			else if (this.albumView != null && !albumView.closed)
				this.albumView.setScroll(paramInt1, paramInt2);
			else if (this.bookView != null && !bookView.closed)
				this.bookView.setScroll(paramInt1, paramInt2);
			else if (TT365.openItemsButton.pressed) {
				TT365.openItemsButton.pressed = false;
				if (TT365.openItemsButton.contains(paramInt1, paramInt2))
					TT365.processNextOp((Refreshable) this);
			} else if (TT365.openItemsMenu.visible) {
				TT365.openItemsMenu.onTouchUp(paramInt1, paramInt2);
			} else if (this.suppressClick) {
				this.suppressClick = (false);
			} else {
				int i = -1;
				// A bar flagged by setSize is released here; the back action runs only when the
				// bottom bar was pressed and released and it still holds backButton.
				if (this.topBox.disabled || this.bottomBox.disabled) {
					if (this.topBox.disabled) {
						i = 0;
						this.topBox.disabled = (false);
						this.topBox.drawToSurface();
					} else {
						i = 1;
						this.bottomBox.disabled = (false);
						this.bottomBox.drawToSurface();
					}
					int j = hitTest(paramInt1, paramInt2);
					if ((i == j) && (j == 1) && (this.bottomItem != null)
							&& (this.bottomItem == backButton))
						try {
							// Drops the board view and hides the game before handing it to
							// TT365.instance.isCurrentMark.
							game.boardView = (null);
							game.setVisible(false);
							TT365.instance.isCurrentMark((LayoutPanel) this.game);
						} catch (Throwable localThrowable) {
						}
				}
				if (this.popupMenu.dragging)
					this.popupMenu.onTouchUp(paramInt2);
				else {
					// An avatar tap needs press and release in the same slot; a release in another
					// slot only clears the selection.
					int k = this.selectedIndex;
					this.selectedIndex = -1;
					i = -1;
					for (int j = 0; j < this.hitAreas.length; j++)
						if (this.hitAreas[j].contains(paramInt1, paramInt2)) {
							i = j;
							break;
						}
					if (k != -1) {
						if (k == i) {
							this.pressedIndex = k;
							try {
								if (this.popupMenu != null
										&& this.popupMenu.pendingTap)
									this.popupMenu.pendingTap = false;
								int min = ChatLayout.lineHeight;
								int l = ChatLayout.lineHeight;
								l += min;
								this.popupMenu.setItemHeight(l);
								PendingItem info = null;
								if (this.pressedIndex != -1) {
									int index = this.pressedIndex;
									index = (index + game.currentSide) % 2;
									info = new PendingItem();
									info.text = game.players[index].title;
								}
								// Friend entry is left out when the item is marked sent or
								// TT365.isItemInRoot reports the player's title.
								boolean noFriend = (info == null || info.sent
										|| TT365.isItemInRoot(info.text));

								if (noFriend) {
									this.popupMenu.items = new String[3];
									this.popupMenu.items[0] = "看资料";
									this.popupMenu.items[1] = "看相册";
									this.popupMenu.items[2] = "看微博";
								} else {
									this.popupMenu.items = new String[4];
									this.popupMenu.items[0] = "加为TT好友";
									this.popupMenu.items[1] = "看资料";
									this.popupMenu.items[2] = "看相册";
									this.popupMenu.items[3] = "看微博";
								}
								// Width is the widest entry plus two lines of padding, at least
								// 65.
								int i1 = 65;
								int i2 = 0;
								Paint localPaint = ChatLayout.paintBelow1;
								while (i2 < this.popupMenu.items.length) {
									int i3 = ChatLayout.lineHeight * 2 + (int) localPaint
											.measureText(this.popupMenu.items[i2]);
									i1 = i1 < i3 ? i3 : i1;
									i2++;
								}
								int j1 = l * this.popupMenu.items.length + 5;
								// Opens left of the touch, pushed further left to keep 70 px on
								// its right; width 100 on a 480 screen turns x 450 into 350, then
								// 310.
								int j = paramInt1 - i1;
								if (ChatLayout.screenWidth - j - i1 < 70)
									j = ChatLayout.screenWidth - i1 - 70;
								ScrollList slist = this.popupMenu;
								// Raised by a fifth of its height, then clamped between
								// titleHeight + 1 and dividerY; three rows of 40 give height 125,
								// raised 25.
								paramInt2 -= j1 / 5;
								int k1 = TT365.titleHeight + 1;
								int k2 = ChatLayout.dividerY;
								j = j + i1 > ChatLayout.screenWidth ? ChatLayout.screenWidth
										- i1
										: j;
								i2 = j < 4 ? 4 : j;
								i1 = i2 + i1 > ChatLayout.screenWidth ? ChatLayout.screenWidth
										: i1;
								j1 = j1 > k2 - k1 ? k2 - k1 : j1;
								paramInt2 = paramInt2 < k1 ? k1 : paramInt2;
								paramInt2 = paramInt2 + j1 > k2 ? k2 - j1
										: paramInt2;
								paramInt2 = paramInt2 < k1 ? k1 : paramInt2;
								slist.setBounds(i2, paramInt2, i1, j1);
								this.popupMenu.pendingTap = true;
							} catch (Throwable localThrowable1) {
								Log.i("KKK", "ex1=" + localThrowable1.toString());
								localThrowable1.printStackTrace();
							}
						}
						// Runs for every avatar release after a press, whether or not the popup
						// opened.
						TT365.mainView.isReady2();
					}
				}
			}
		} catch (Throwable localThrowable2) {
			localThrowable2.printStackTrace();
		}
	}

	@Override
	public final void setVisible(boolean aParamBoolean) {
	}

	@Override
	public final void setEnabled(boolean aParamBoolean) {
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void release() {
	}
}
