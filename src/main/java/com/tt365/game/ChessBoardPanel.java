/*
 * Draws a two-player info screen for a ChessGame: each player's piece icon, avatar, side label,
 * name, score and remaining time, plus the bottom-bar buttons and the open-items button. Touch
 * comes in two halves: setSize handles a press and setScroll handles the release, and they share
 * pressedButton, suppressNextClick and the top and bottom box flags. A release on the same avatar
 * that was pressed opens popupMenu, and onItemClick then creates a profile, album or Weibo view.
 * While that view is alive, drawing and touch are forwarded to it. Animated avatars are registered
 * in the thumbnails pool during draw and advanced by MenuHideTask through layoutTopBox.
 */
package com.tt365.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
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
import com.tt365.net.weibo.WeiboQuery;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.ScrollList;

import java.util.Timer;

public final class ChessBoardPanel extends ChatLayout implements Refreshable, LayoutPanel,
		ItemClickListener {

	public AppBase					screen				= null;
	public Frame					boardBounds			= new Frame();
	public Frame					menuBounds			= new Frame();
	public MoveType				backButton			= null;
	public ChessGame				game				= null;
	/**
	 * Hit boxes of the two avatars, indexed by the draw loop's i rather than by player; draw fills
	 * them and both touch handlers read them, so before the first draw they hold only default
	 * HitBox values.
	 */
	public HitBox[]					menuItemRects		= new HitBox[2];

	public ScrollList				popupMenu			= null;

	/**
	 * Set when a press only closes a menu, so that the matching release is swallowed by setScroll.
	 */
	public boolean					suppressNextClick	= false;
	public int						pendingIndex		= -1;
	/**
	 * Avatar slot i chosen for the popup; it maps to player (i + playerSide) % 2, and onItemClick
	 * relies on that same formula.
	 */
	public int						selectedPly			= -1;
	/**
	 * Avatar slot under the current press, or -1; draw outlines it in red and setScroll resets it
	 * on release.
	 */
	public int						pressedButton		= -1;
	public boolean					needsRedraw			= true;
	public boolean					touching			= false;
	public ProfileEditor			profileView			= null;

	public WeiboPage				weiboView			= null;

	public PhotoAlbumView			albumView			= null;
	/**
	 * Side length of the avatar square, clamped in the constructor.
	 */
	public int						cellSize			= 60;
	public boolean					destroyed			= false;
	/**
	 * Reused pool of avatar animators; thumbCount counts how many draw activated in the current
	 * pass.
	 */
	public ViewPool					thumbnails			= null;
	public int						thumbCount			= 0;
	/**
	 * At most one pending timer: layoutTopBox only schedules while this is null, and hideTask lets
	 * an older task recognise that it has been replaced.
	 */
	public Timer					hideTimer			= null;
	public MenuHideTask				hideTask			= null;

	/**
	 * The back button goes in the bottom bar; the popup's four labels here are replaced by
	 * setScroll before each opening.
	 */
	public ChessBoardPanel(ChessGame g) {
		game = g;
		backButton = new MoveType("返回", 2);
		setTopItem(emptyTop);
		setBottomItem(backButton);
		for (int i = 0; i < menuItemRects.length; i++) {
			menuItemRects[i] = new HitBox();
		}

		final String[] menus = { "加为TT好友", "看资料", "看相册", "看微博" };
		popupMenu = new ScrollList(0);
		popupMenu.items = menus;
		popupMenu.anchor = -1;
		popupMenu.listener = this;
		popupMenu.pendingTap = false;

		// Example: lineHeight 18 gives 36, game.cellSize 30 raises it to 60, and 60 lies inside
		// the 40..150 clamp, so it stays 60.
		cellSize = lineHeight * 2;
		if (cellSize < g.cellSize * 2)
			cellSize = g.cellSize * 2;
		if (cellSize < 40)
			cellSize = 40;
		else if (cellSize > 150)
			cellSize = 150;
	}

	@Override
	public void draw(Canvas g) {
		// A live profile, Weibo or album view, checked in that order, takes the whole draw;
		// otherwise the board screen is painted.
		try {
			if (profileView != null && !profileView.destroyed) {
				profileView.draw(g);
				return;
			}

			if (weiboView != null && !weiboView.destroyed) {
				weiboView.draw(g);
				return;
			}

			if (albumView != null && !albumView.closed) {
				albumView.draw(g);
				return;
			}

			// 停止头像动画并复位缓存
			try {
				// Cancelling the timer and deactivating every pooled piece lets the loop below
				// reactivate only the avatars that are still shown, so stale animations stop.
				if (hideTimer != null) {
					hideTimer.cancel();
				}
			} catch (Throwable ex) {
			}
			hideTask = null;
			hideTimer = null;
			if (thumbnails != null) {
				try {
					for (int i = 0; i < thumbnails.size; i++) {
						Piece tmp = ViewPool.get(thumbnails, i);
						if (tmp != null) {
							tmp.active = false;
						}
					}
				} catch (Throwable ex) {
				}
			}
			thumbCount = 0;

			final int bx = boardBounds.left;
			final int by = boardBounds.top;

			// REPLACE resets any clip left by earlier drawing to the full screen.
			g.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);

			sizePaint.setARGB(0xff, 0xff, 0xff, 0xff);
			g.drawRect(boardBounds.left, boardBounds.top, boardBounds.left + boardBounds.width,
					boardBounds.top + boardBounds.height, sizePaint);

			sizePaint.setARGB(0xff, 0, 0, 0);

			final int bx1 = bx + 10;
			int by1 = by + 10;
			// rowHeight fits a piece icon or a text line, and linesHeight fits both rowHeight and
			// the avatar square, so icon and avatar can share one row.
			final int rowHeight = game.cellSize > lineHeight ? game.cellSize : lineHeight;
			final int linesHeight = cellSize > rowHeight ? cellSize : rowHeight;
			// i runs 1 then 0, so player (playerSide + 1) % 2 is drawn above and player playerSide
			// below; with playerSide 0, player 1 comes first.
			for (int i = 1; i >= 0; i--) {
				final int j = (game.playerSide + i) % 2;
				final int k = j * 7;
				final int avatarY = by1 + (linesHeight - game.cellSize) / 2;
				// Clip to one cell, then draw the 7x2 sheet shifted so only one piece shows. j=1
				// shows row 0, column 0 and is labelled red. j=0 shows row 1, column 0. The REPLACE
				// below undoes the clip.
				g.clipRect(bx1, avatarY, bx1 + game.cellSize, avatarY + game.cellSize,
						Region.Op.INTERSECT);
				int dy = game.cellSize;
				int dx = k * game.cellSize;
				if (k >= 7) {
					dy = 0;
					dx = (k - 7) * game.cellSize;
				}
				game.bitmapCache.drawable.setBounds(bx1 - dx, avatarY - dy, bx1 - dx + 7
						* game.cellSize, avatarY - dy + 2 * game.cellSize);
				game.bitmapCache.drawable.draw(g);

				g.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);

				// The avatar sits 5 px to the right of the piece icon.
				int bx2 = bx1 + game.cellSize + 5;
				BitmapHolder img = null;
				// The player's current animation frame is shown, falling back to the default icon
				// when the cursor is empty or returns no frame.
				if (FrameCursor.isEmpty(game.avatarImages[j]) == false) {
					img = game.avatarImages[j].currentFrame();
				}
				if (img == null) {
					img = TT365.getDicon150();
				}
				if (img != null && img.drawable != null) {
					final int y2 = by1 + (linesHeight - cellSize) / 2;
					img.drawable.setBounds(bx2, y2, bx2 + cellSize, y2 + cellSize);
					img.drawable.draw(g);
					// The hit box is updated only when an image was drawn; otherwise it keeps its
					// last values.
					menuItemRects[i].left = bx2;
					menuItemRects[i].top = y2;
					menuItemRects[i].width = cellSize;
					menuItemRects[i].height = cellSize;
					// Animation is registered only while ChatManager.sending is set and the cursor
					// is valid; the pool entry at thumbCount is reused or a new Piece is appended,
					// clipped to menuBounds.
					if (ChatManager.sending && FrameCursor.isValid(game.avatarImages[j])) {
						final int index = thumbCount;
						Piece f = null;
						if (thumbnails == null) {
							thumbnails = new ViewPool();
						}
						if (index < thumbnails.size) {
							f = ViewPool.get(thumbnails, index);
						} else {
							f = new Piece(0);
							ViewPool.add(thumbnails, f);
						}
						thumbCount++;
						f.clip = menuBounds;
						f.cursor = game.avatarImages[j];
						f.setBounds(bx2, y2, cellSize, cellSize);
						f.active = true;
					}

					// A 2 px red outline marks the pressed avatar, and the paint is restored to
					// black fill so the text below draws normally.
					if (pressedButton == i) {
						sizePaint.setARGB(0xff, 0xff, 0, 0);
						sizePaint.setStyle(Paint.Style.STROKE);
						g.drawRect(menuItemRects[i].left - 2, menuItemRects[i].top - 2,
								menuItemRects[i].left + menuItemRects[i].width + 2,
								menuItemRects[i].top + menuItemRects[i].height + 2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
						sizePaint.setARGB(0xff, 0, 0, 0);
					}
				}
				bx2 = boardBounds.left + 10;

				final String flag = k >= 7 ? "红方：" : "黑方：";
				// The name baseline lies in the row under the icon row: by1 + linesHeight, centred
				// in rowHeight, plus ascent.
				g.drawText(flag + game.playerNames[j], bx2, by1 + linesHeight
						+ (rowHeight - lineHeight) / 2 + ascent, sizePaint);
				by1 += linesHeight;

				bx2 = boardBounds.left + 10;
				final int score2Y = by1 + lineHeight + 5;
				g.drawText("比分：" + ((int) game.scores[j]), bx2, score2Y + ascent, sizePaint);

				final int timeY = score2Y + lineHeight;
				// Remaining time is endTimes minus baseScores for that player, formatted by
				// TimeFormat.
				final String s = TimeFormat.formatDuration(game.endTimes[j] - game.baseScores[j]);
				g.drawText("剩余时间：" + s, bx2, timeY + ascent, sizePaint);

				// This skips three blank lines plus 20 px before the next block; with lineHeight
				// 20 that is timeY + 80.
				by1 = timeY + (lineHeight + lineHeight) + lineHeight + 20;
			}

			// The popup is painted before super.draw, so anything the base layout paints lands on
			// top of it.
			if (popupMenu.pendingTap) {
				popupMenu.draw(g);
			}
			super.draw(g);

			// 打开项按钮及其菜单
			final int nItems = TT365.getOpenItemCount();
			if (nItems > 0) {
				// The button is a square as tall as the bottom bar minus 4, centred in the bar;
				// for screenHeight 800 and dividerY 720, n is 76 at y 722.
				int n = (screenHeight - dividerY - 4);
				int x = (screenWidth - n) / 2;
				int y = dividerY + (screenHeight - dividerY - n) / 2;
				TT365.openItemsButton.setBounds(x, y, n, n);
				TT365.openItemsButton.draw(g);

				// The list is drawn only when there are at least two items.
				if (nItems > 1 && TT365.openItemsMenu.visible) {
					TT365.openItemsMenu.draw(g);
				}
			}
			// The next frame tick is scheduled only if some avatar was activated in this pass.
			if (thumbCount > 0) {
				layoutTopBox();
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void drawToSurface() {
	}

	// 80 毫秒后刷新头像动画
	public void layoutTopBox() {
		// A non-null hideTimer means a tick is already pending, so repeated calls do not stack;
		// draw and MenuHideTask clear it before calling here.
		if (!destroyed && hideTimer == null) {
			hideTimer = new Timer();
			hideTask = new MenuHideTask(this);
			hideTimer.schedule(hideTask, 80L);
		}
	}

	@Override
	public Frame getController() {
		return boardBounds;
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public boolean isPlaying() {
		return true;
	}

	@Override
	public boolean isReady() {
		// Also gates MenuHideTask, which stops animating while this is false.
		return this.game.isReady() && game.gameMode != null;
	}

	@Override
	public void setBounds4(int x, int y, final int w, final int h) {
		// menuBounds is the board minus the bottom bar height; for a board height of 800 with
		// screenHeight 800 and dividerY 720, it is 720 tall.
		if (boardBounds.left != x || boardBounds.top != y || boardBounds.width != w
				|| boardBounds.height != h) {
			boardBounds.left = x;
			boardBounds.top = y;
			boardBounds.width = w;
			boardBounds.height = h;
			menuBounds.set(boardBounds);
			menuBounds.height = boardBounds.height - (screenHeight - dividerY);
			needsRedraw = true;
		}
	}

	@Override
	public void setPosition(int x, int y) {
		// Positions are forwarded only to a live sub view; otherwise they are ignored.
		try {
			if (profileView != null && !profileView.destroyed) {
				profileView.setPosition(x, y);
				return;
			}
			if (weiboView != null && !weiboView.destroyed) {
				weiboView.setPosition(x, y);
				return;
			}
			if (albumView != null && !albumView.closed) {
				albumView.setPosition(x, y);
				return;
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public void setScroll(int x, int y) {
		// Release handling goes in priority order: sub view, open-items button, open-items menu,
		// swallowed release, bar boxes, then avatars or popup.
		try {
			// Menu entry count: 3 by default, 4 when adding a friend is offered.
			int n = 3;
			touching = false;
			if (profileView != null && !profileView.destroyed) {
				profileView.setScroll(x, y);
				return;
			}
			if (weiboView != null && !weiboView.destroyed) {
				weiboView.setScroll(x, y);
				return;
			}
			if (albumView != null && !albumView.closed) {
				albumView.setScroll(x, y);
				return;
			}

			// The open-items action runs only if the release is still inside the button that was
			// pressed.
			if (TT365.openItemsButton.active) {
				TT365.openItemsButton.active = false;
				if (TT365.openItemsButton.contains(x, y)) {
					TT365.processNextOp(this);
				}
				return;
			}

			if (TT365.openItemsMenu.visible) {
				TT365.openItemsMenu.onTouchUp(x, y);
				return;
			}

			if (suppressNextClick) {
				suppressNextClick = false;
				return;
			}

			// A press marks a bar box disabled; the release re-enables and redraws it. The back
			// action runs only when both press and release hit box 1 and it holds backButton.
			// There is no return here, so the avatar check below still runs.
			if (topBox.disabled || bottomBox.disabled) {
				int pressed;
				if (topBox.disabled) {
					topBox.disabled = false;
					topBox.drawToSurface();
					pressed = 0;
				} else {
					bottomBox.disabled = false;
					bottomBox.drawToSurface();
					pressed = 1;
				}
				if (pressed == hitTest(x, y) && pressed == 1) {
					MoveType item = bottomItem;
					if (item != null && item == backButton) {
						try {
							game.gameMode = null;
							game.setVisible(false);
							TT365 app = TT365.instance;
							TT365.showPanel((LayoutPanel) game);
						} catch (Throwable ex) {
						}
					}
				}
			}
			// If the popup is not being dragged, the release settles an avatar tap; otherwise it
			// goes to the popup.
			if (popupMenu.dragging == false) {
				final int n2 = pressedButton;
				pressedButton = -1;

				int hit = -1;
				for (int i = 0; i < menuItemRects.length; i++) {
					if (menuItemRects[i].contains(x, y)) {
						hit = i;
						break;
					}
				}
				// The popup opens only when press and release land on the same avatar.
				if (n2 != -1) {
					if (n2 == hit) {
						this.selectedPly = n2;
						try {
							if (popupMenu != null && popupMenu.pendingTap) {
								popupMenu.pendingTap = false;
							}
							final int itemHeight = lineHeight + lineHeight;
							popupMenu.setItemHeight(itemHeight);
							PendingItem pi = null;
							if (this.selectedPly != -1) {
								final int k = this.selectedPly;

								final int i = (k + this.game.playerSide) % 2;

								pi = new PendingItem();
								pi.text = this.game.playerNames[i];
							}
							// The add-friend entry is offered only when TT365.isItemInRoot reports
							// that the name is absent.
							if (pi != null && pi.sent == false && TT365.isItemInRoot(pi.text) == false) {
								n = 4;
							}
							if (n == 4) {
								popupMenu.items = new String[] { "加为TT好友", "看资料", "看相册", "看微博" };
							} else {
								popupMenu.items = new String[] { "看资料", "看相册", "看微博" };
							}
							// Height is item count × itemHeight + 5. Width is at least 65, widened
							// to the widest label plus two lineHeights; with lineHeight 20 and a
							// 64 px label, that gives 104.
							int rh = itemHeight * popupMenu.items.length + 5;
							int rw = 65;
							int mw = rw;
							int mx = 0;
							Paint pp = paintBelow1;
							for (int i = 0; i < popupMenu.items.length; i++) {
								mw = lineHeight * 2 + (int) pp.measureText(popupMenu.items[i]);
								if (rw < mw) {
									rw = mw;
								}
							}
							mw = rw;
							// The menu opens to the left of the touch, keeping a 70 px right
							// margin; for width 480, x 450 and mw 104, mx goes from 346 to 306.
							mx = x - mw;
							if (this.screenWidth - mx - mw < 70) {
								mx = this.screenWidth - mw - 70;
							}
							// The menu starts a fifth of its height above the touch and is then
							// clamped between the title bar and the divider, with its height
							// shrunk first if it cannot fit.
							int my = y - rh / 5;
							final int minY = TT365.titleBarHeight + 1;
							final int maxY = dividerY;
							// 菜单限制在标题栏与底栏之间
							if (mx + mw > this.screenWidth) {
								mx = this.screenWidth - mw;
							}
							if (mx < 4) {
								mx = 4;
							}
							final int width = mx + mw > this.screenWidth ? this.screenWidth : mw;
							if (rh > maxY - minY) {
								rh = maxY - minY;
							}
							if (my < minY) {
								my = minY;
							}
							if (my + rh > maxY) {
								my = maxY - rh;
							}
							popupMenu.setBounds(mx, my >= minY ? my : minY, width, rh);
							popupMenu.pendingTap = true;
						} catch (Throwable ex) {
							Log.i("KKK", "ex1=" + ex.toString());
							ex.printStackTrace();
						}
					}
					TT365.mainView.isReady2();
				}
			} else {
				// While the popup is dragging, the release goes to it alone.
				popupMenu.onTouchUp(y);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setSize(int x, int y) {
		// Press handling, mirroring setScroll; touching stays true until the release.
		try {
			touching = true;
			if (profileView != null && !profileView.destroyed) {
				profileView.setSize(x, y);
				return;
			}
			if (weiboView != null && !weiboView.destroyed) {
				weiboView.setSize(x, y);
				return;
			}
			if (albumView != null && !albumView.closed) {
				albumView.setSize(x, y);
				return;
			}

			// A press outside the open-items menu closes it and flags the release to be swallowed.
			if (TT365.openItemsMenu.visible) {
				if (TT365.openItemsMenu.contains(x, y)) {
					TT365.openItemsMenu.onTouchDown(x, y);
				} else {
					TT365.openItemsMenu.visible = false;
					suppressNextClick = true;
					TT365.mainView.isReady2();
				}
				return;
			}

			if (TT365.getOpenItemCount() > 0 && TT365.openItemsButton.contains(x, y)) {
				TT365.openItemsButton.active = true;
				TT365.openItemsButton.show();
				return;
			}

			pressedButton = -1;
			// Presses at or below the divider belong to the bars: hitTest 0 marks the top box and
			// any other hit marks the bottom box.
			if (y >= dividerY) {
				final int n = hitTest(x, y);
				if (n != -1) {
					if (n == 0) {
						topBox.disabled = true;
						topBox.drawToSurface();
					} else {
						bottomBox.disabled = true;
						bottomBox.drawToSurface();
					}
				}
				return;
			}
			// With no popup, a press on an avatar records it for the highlight; with the popup
			// open, a press outside it closes the popup and swallows the release.
			if (this.popupMenu.pendingTap == false) {
				for (int i = 0; i < menuItemRects.length; i++) {
					if (menuItemRects[i].contains(x, y)) {
						pressedButton = i;
						break;
					}
				}
				if (pressedButton != -1) {
					TT365.mainView.isReady2();
				}
			} else {
				if (popupMenu.contains(x, y)) {
					popupMenu.onTouchDown(x, y);
				} else {
					popupMenu.pendingTap = false;
					suppressNextClick = true;
					TT365.mainView.isReady2();
				}
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void setVisible(boolean v) {
	}

	// 是否有子视图、弹出菜单或打开项菜单遮挡棋盘
	public boolean release2() {
		// MenuHideTask checks this and skips advancing frames while it returns true.
		if (profileView != null && !profileView.destroyed) {
			return true;
		}
		if (weiboView != null && !weiboView.destroyed) {
			return true;
		}
		if (albumView != null && !albumView.closed) {
			return true;
		}
		if (popupMenu.pendingTap) {
			return true;
		}
		return TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible;
	}

	@Override
	public void refresh2() {
	}

	@Override
	public void onItemClick(int itemType, String text, Object extra) {
		// Only popup clicks are handled; the player is recovered from selectedPly exactly as
		// setScroll did, and pi.time comes from that player's dialog view.
		if (extra == popupMenu) {
			popupMenu.pendingTap = false;
			PendingItem pi = null;
			if (this.selectedPly != -1) {
				final int k = this.selectedPly;

				final int i = (k + this.game.playerSide) % 2;
				pi = new PendingItem();
				pi.text = this.game.playerNames[i];
				pi.time = this.game.dialogViews[i].time;
			}
			if (pi != null) {
				// Actions are matched by label text, so these strings must equal the labels that
				// setScroll puts in the menu.
				if (text.equals("加为TT好友")) {
					TT365.startAddFriend(pi);
				} else if (text.equals("看资料")) {
					final SaveData info = ChatManager.getPeerInfo(pi.text);
					final TreeNode sItem = new TreeNode();
					sItem.name = pi.text;
					sItem.id = pi.time;
					// The new view covers everything below the title bar, and from then on draw
					// and touch go to it until it is destroyed.
					profileView = new ProfileEditor(sItem, info, true, this, 0);
					profileView.setBounds4(0, TT365.titleBarHeight, screenWidth, screenHeight
							- TT365.titleBarHeight);
					ChatManager.putGroupInfo(sItem.name, profileView);
					profileView.loadProfile();
				} else if (text.equals("看相册")) {
					albumView = new PhotoAlbumView(pi.text, pi.time, true, this, 0);
					albumView.setFolderId(pi.time);

					final int albumY = TT365.titleBarHeight;
					albumView.setBounds4(0, albumY, screenWidth, screenHeight - albumY);

					ChatManager.putProfile(pi.text, albumView);
					albumView.loadList();
				} else if (text.equals("看微博")) {
					final WeiboQuery item = new WeiboQuery();
					item.title = pi.text;
					weiboView = new WeiboPage(pi.text, pi.time, item, 2, this, 0);

					final int y = TT365.titleBarHeight;
					weiboView.setBounds4(0, y, screenWidth, screenHeight - y);

					ChatManager.putContact(pi.text, weiboView);
					weiboView.start();
				} else {
					TT365.mainView.isReady2();
				}
			} else {
				TT365.mainView.isReady2();
			}
		}
	}

	@Override
	public void reset2() {

	}

	@Override
	public void setEnabled(boolean v) {
	}

	@Override
	public void showOpenItemsMenu() {
		// Width is 7 font sizes + 30 and row height is 5/3 font size, with at least two rows; for
		// fontSize 18 and one item that is 156 wide and 65 tall, anchored to the right edge above
		// the divider.
		final int menuWidth = fontSize * 7 + 30;
		final int size = fontSize;
		final int itemHeight = fontSize * 2 / 3 + size;
		TT365.openItemsMenu.itemHeight = itemHeight;
		final int count = TT365.getOpenItemCount();
		int menuHeight = (count >= 2 ? count : 2) * itemHeight + 5;
		final int bottom = dividerY;
		if (menuHeight > bottom - TT365.titleBarHeight) {
			menuHeight = bottom - TT365.titleBarHeight;
		}
		TT365.openItemsMenu.setBounds(screenWidth - menuWidth, bottom - menuHeight, menuWidth, menuHeight);
		TT365.openItemsMenu.visible = true;
		TT365.openItemsMenu.show();
	}
}
