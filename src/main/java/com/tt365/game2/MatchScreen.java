/*
 * Shows the two players' side panel of a match: piece image, avatar, name, score and remaining
 * time for each side. Tapping an avatar opens a popup menu to add that player as a friend or to
 * view their profile, album or weibo page. setSize handles a press, setPosition a move and
 * setScroll a release; while a profile, weibo or album overlay is open, these calls and draw go
 * only to that overlay. draw records avatar rectangles in hitAreas for the touch handlers and
 * registers animated avatars in pieceList. RefreshTask, started through layoutTopBox, advances
 * those avatars about every 80 ms while any is active.
 */
package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.AppBase;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.MoveType;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.SaveData;
import com.tt365.TT365;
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

public final class MatchScreen extends ChatLayout implements Refreshable, LayoutPanel, ItemClickListener {

	public AppBase boardView = null;

	public Frame boardRect = new Frame();
	/**
	 * boardRect holds the bounds from setBounds4; panelRect is the same rectangle minus the strip
	 * below dividerY and is used as the clip for animated avatars.
	 */
	public Frame panelRect = new Frame();
	public MoveType backButton = null;
	public GameScreen owner = null;
	/**
	 * Avatar rectangles indexed by side (0 or 1), written by draw and tested by the press and
	 * release handlers.
	 */
	public HitBox[] hitAreas = new HitBox[2];
	public ScrollList popupMenu = null;
	public boolean skipNextTouch = false; // skip next tap event
	public int lastIndex = -1;
	/**
	 * Side whose avatar opened the popup menu; the player it names is (selectedMove +
	 * owner.currentPlayer) % 2, the same mapping draw uses.
	 */
	public int selectedMove = -1;
	/**
	 * Side whose avatar is pressed, or -1; draw outlines it in red, and a release on the same
	 * avatar opens the menu.
	 */
	public int selectedIndex = -1;
	public boolean layoutDirty = true;
	public boolean touchDown = false;
	public ProfileEditor overlayView = null;
	public WeiboPage chessView = null;
	public PhotoAlbumView albumView = null;
	public int cellSize = 60; // avatar size
	public boolean destroyed = false;
	/**
	 * Reusable pool of animated avatar pieces; pieceCount counts the entries used by the latest
	 * draw, and entries past it stay inactive.
	 */
	public ViewPool pieceList = null;
	public int pieceCount = 0;
	/**
	 * Non-null while a RefreshTask is pending; layoutTopBox checks it to avoid scheduling twice,
	 * and draw and RefreshTask clear it.
	 */
	public Timer timer = null;
	public RefreshTask timerTask = null;

	public MatchScreen(GameScreen screen) {
		owner = screen;
		// setScroll recognizes the back action by comparing bottomItem against this exact
		// instance.
		backButton = new MoveType("返回", 2);
		setTopItem(emptyTop);
		setBottomItem(backButton);
		for (int i = 0; i < 2; i++) {
			hitAreas[i] = new HitBox();
		}
		// Initial menu; setScroll rebuilds the items before each showing.
		String[] menuItems = new String[4];
		menuItems[0] = "加为TT好友";
		menuItems[1] = "看资料";
		menuItems[2] = "看相册";
		menuItems[3] = "看微博";
		popupMenu = new ScrollList(0);
		popupMenu.items = menuItems;
		popupMenu.anchor = -1;
		popupMenu.listener = (ItemClickListener) this;
		popupMenu.pendingTap = false;
		// Avatar edge is twice the larger of lineHeight and the owner's cell size, clamped to
		// 40..150; e.g. lineHeight 18 and owner cellSize 30 give max(36, 60) = 60.
		int size = Math.max(lineHeight * 2, owner.cellSize * 2);
		cellSize = size;
		if (size < 40) {
			cellSize = 40;
		} else if (cellSize > 150) {
			cellSize = 150;
		}
	}

	/**
	 * Schedules a single RefreshTask run 80 ms ahead unless the screen is destroyed or a run is
	 * already pending; RefreshTask calls back here to keep the animation going.
	 */
	public final void layoutTopBox() {
		if (!destroyed && timer == null) {
			timer = new Timer();
			timerTask = new RefreshTask(this);
			timer.schedule(timerTask, 80);
		}
	}

	/**
	 * Press handler. It gives the press to the first open overlay, else to the open-items menu or
	 * button, else marks the pressed bottom-bar box or the pressed avatar. Each branch returns
	 * after acting, so one press reaches only one target.
	 */
	@Override
	public final void setSize(int x, int y) {
		try {
			touchDown = true;
			if (overlayView != null && !overlayView.destroyed) {
				overlayView.setSize(x, y);
				return;
			}

			if (chessView != null && !chessView.closed) {
				chessView.setSize(x, y);
				return;
			}

			if (albumView != null && !albumView.closed) {
				albumView.setSize(x, y);
				return;
			}

			// A press outside the visible open-items menu hides it and sets skipNextTouch, so
			// setScroll swallows the matching release instead of acting on what lies underneath.
			if (TT365.openItemsMenu.visible) {
				if (TT365.openItemsMenu.contains(x, y)) {
					TT365.openItemsMenu.onTouchDown(x, y);
				} else {
					TT365.openItemsMenu.visible = false;
					skipNextTouch = true;
					TT365.mainView.isReady2();
				}
				return;
			}

			if (TT365.getOpenItemCount() > 0 && TT365.openItemsButton.contains(x, y)) {
				TT365.openItemsButton.armed = true;
				TT365.openItemsButton.show();
				return;
			}
			// Cleared first so a press that misses every avatar leaves no outline.
			selectedIndex = -1;
			if (y >= dividerY) {
				int hitIndex = hitTest(x, y);
				if (hitIndex != -1) {
					// hitTest gives 0 for the top box and 1 for the bottom box; the box stays
					// disabled until setScroll re-enables it on release.
					if (hitIndex == 0) {
						topBox.disabled = true;
						topBox.drawToSurface();
					} else {
						bottomBox.disabled = true;
						bottomBox.drawToSurface();
					}
				}
			} else { // y < dividerY
				// With no menu pending, the press can select an avatar; a redraw is requested only
				// when one was hit.
				if (!popupMenu.pendingTap) {
					int i = 0;
					while (true) {
						if (i >= hitAreas.length) {
							break;
						}
						if (hitAreas[i].contains(x, y)) {
							selectedIndex = i;
							break;
						}
						i++;
					}
					if (selectedIndex != -1) {
						TT365.mainView.isReady2();
					}
					return;
				}
				// With the menu pending, a press inside goes to the menu; a press outside closes
				// it and arms skipNextTouch, as in the open-items case.
				if (popupMenu.contains(x, y)) {
					popupMenu.onTouchDown(x, y);
				} else {
					popupMenu.pendingTap = false;
					skipNextTouch = true;
					TT365.mainView.isReady2();
				}
			} 
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Copies new bounds only when they differ. panelRect drops the bottom strip of screenHeight -
	 * dividerY; e.g. height 800, screenHeight 800 and dividerY 720 give a panel height of 720.
	 */
	@Override
	public final void setBounds4(int left, int top, int width, int height) {
		if (boardRect.left != left || boardRect.top != top || boardRect.width != width || boardRect.height != height) {
			boardRect.left = left;
			boardRect.top = top;
			boardRect.width = width;
			boardRect.height = height;
			panelRect.set(boardRect);
			panelRect.height = boardRect.height - (screenHeight - dividerY);
			layoutDirty = true;
		}
	}

	/**
	 * Acts on a popup menu choice by matching the item text, so these labels must equal the ones
	 * set in the constructor and setScroll. Each view choice builds an overlay covering the screen
	 * below the top bar, registers it with ChatManager under the player's name and starts loading
	 * it. draw and the touch handlers then route to that overlay until it is closed.
	 */
	@Override
	public final void onItemClick(int position, String item, Object source) {
		if (source == popupMenu) {
			popupMenu.pendingTap = false;
			PendingItem target = null;
			if(selectedMove != -1) {
				int player = (selectedMove + owner.currentPlayer) % 2;
				target = new PendingItem();
				target.text = owner.players[player].title;
			}

			if (target != null) {
				if (item.equals("加为TT好友")) {
					TT365.startAddFriend(target);
				} else {
					if (item.equals("看资料")) {
						SaveData savedata = ChatManager.getPeerInfo(target.text);
						TreeNode treenode = new TreeNode();
						treenode.name = target.text;
						overlayView = new ProfileEditor(treenode, savedata, true, this, 0);
						overlayView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
						ChatManager.putGroupInfo(treenode.name, overlayView);
						overlayView.loadProfile();
					} else {
						if (item.equals("看相册")) {
							albumView = new PhotoAlbumView(target.text, target.time, true, this, 0);
							albumView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
							ChatManager.putProfile(target.text, albumView);
							albumView.loadList();
						} else {
							if (item.equals("看微博")) {
								com.tt365.blacklist.data.TreeNode node = new com.tt365.blacklist.data.TreeNode();
								node.title = target.text;
								chessView = new WeiboPage(target.text, target.time, node, 2, this, 0);
								chessView.setBounds4(0, TT365.topBarHeight, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.topBarHeight);
								ChatManager.putContact(target.text, chessView);
								chessView.load();
							} else {
								TT365.mainView.isReady2();
							}
						}
					}
				} 
			} else {
				TT365.mainView.isReady2();
			}
		}
	}

	/**
	 * When an overlay is open, draws only that overlay. Otherwise it cancels any pending refresh
	 * timer, deactivates every piece and repaints the panel, registering animated avatars again
	 * along the way. Only avatars drawn in this frame stay animated.
	 */
	@Override
	public final void draw(Canvas canvas) {
		try {
			if (overlayView != null && !overlayView.destroyed) {
				overlayView.draw(canvas);
				return;
			}

			if (chessView != null && !chessView.closed) {
				chessView.draw(canvas);
				return;
			}

			if (albumView != null && !albumView.closed) {
				albumView.draw(canvas);
				return;
			}

			try {
				if (timer != null) {
					timer.cancel();
				}
			} catch (Throwable e) {
			}
			timerTask = null;
			timer = null;
			if (pieceList != null) {
				try {
					int i = 0;
					while (i < pieceList.size) {
						Piece piece = ViewPool.get(pieceList, i);
						if (piece != null) {
							piece.active = false;
						}
						i++;
					}
				} catch (Throwable e) {
				}
			}
			// Restarted so this frame reuses pool entries from the front.
			pieceCount = 0;
			// REPLACE widens the clip back to the whole screen after the INTERSECT used for the side
			// image.
			canvas.clipRect(0.0F, 0.0F, (float) screenWidth, (float) screenHeight, Region.Op.REPLACE);
			sizePaint.setARGB(255, 255, 255, 255);
			canvas.drawRect((float) boardRect.left, (float) boardRect.top, (float) (boardRect.left + boardRect.width), (float) (boardRect.top + boardRect.height), sizePaint);
			sizePaint.setARGB(255, 0, 0, 0);
			int x = boardRect.left + 10;
			int y = boardRect.top + 10;
			// rowHeight is the larger of lineHeight and the owner's cell size; minExtent, the
			// height of each side's top row, is the larger of that and the avatar size.
			int rowHeight = lineHeight;
			if (owner.cellSize > lineHeight) {
				rowHeight = owner.cellSize;
			}
			int minExtent = cellSize;
			if (minExtent < rowHeight) {
				minExtent = rowHeight;
			}
			int pieceSize = owner.cellSize;
			// Side 1 is drawn first, at the top, then side 0; player = (currentPlayer + side) % 2,
			// so with currentPlayer 1, side 1 shows player 0.
			for (int side = 1; side >= 0; side--) {
				int player = (owner.currentPlayer + side) % 2;
				int imageTop = y + (minExtent - pieceSize) / 2;
				// The piece image is two cells wide and clipped to one cell. For the player who is
				// not firstPlayer it is shifted left by a cell to show its other half; e.g.
				// pieceSize 30 lays it over x-30..x+30 and shows only x..x+30.
				canvas.clipRect(x, imageTop, x + pieceSize, imageTop + pieceSize,
						Region.Op.INTERSECT);
				int rel = owner.firstPlayer == player ? 0 : 1;
				int turnBit = pieceSize * rel;

				int imageLeft = x - turnBit;
				owner.backgroundImage.drawable.setBounds(imageLeft, 0 + imageTop, imageLeft + pieceSize * 2,
						imageTop + 0 + pieceSize);
				owner.backgroundImage.drawable.draw(canvas);
				canvas.clipRect(0.0F, 0.0F, (float) screenWidth,
						(float) screenHeight, Region.Op.REPLACE);
				
				// The avatar starts 5 pixels right of the piece cell and is centred vertically in
				// the minExtent row.
				int avatarLeft = x + (owner.cellSize + 5);
				BitmapHolder icon = null;
				if (!FrameCursor.isEmpty(owner.avatars[player])) {
					icon = owner.avatars[player].currentFrame();
				}
				// Falls back to the default icon when the player has no avatar frames.
				if (icon == null) {
					icon = TT365.getDicon150();
				}

				if (icon != null && icon.drawable != null) {
					int avatarTop = (minExtent - cellSize) / 2 + y;
					icon.drawable.setBounds(avatarLeft, avatarTop, avatarLeft + cellSize,
							avatarTop + cellSize);
					icon.drawable.draw(canvas);
					// Recorded so taps are tested against where the avatar was last drawn; with no
					// icon, earlier values are kept.
					hitAreas[side].left = avatarLeft;
					hitAreas[side].top = avatarTop;
					hitAreas[side].width = cellSize;
					hitAreas[side].height = cellSize;
					// Only while ChatManager.sending is set and the avatar cursor is valid does
					// the avatar become an animated piece. It reuses pool entry pieceCount or
					// appends a new one, clipped to panelRect.
					if (ChatManager.sending
							&& FrameCursor.isValid(owner.avatars[player])) {
						int index = pieceCount;
						if (pieceList == null) {
							pieceList = new ViewPool();
						}
						Piece newPiece;

						if (index < pieceList.size) {
							newPiece = ViewPool.get(pieceList, index);

						} else {
							newPiece = new Piece(0);
							ViewPool.add(pieceList, newPiece);

						}
						pieceCount = pieceCount + 1;
						newPiece.clip = panelRect;
						newPiece.cursor = owner.avatars[player];
						newPiece.setBounds(avatarLeft, avatarTop, cellSize, cellSize);
						newPiece.active = true;
					} 
					if(selectedIndex == side) {
						sizePaint.setARGB(255,255,0,0);
						sizePaint.setStyle(Paint.Style.STROKE);
						canvas.drawRect((float)hitAreas[side].left-2, (float)hitAreas[side].top-2, (float)(hitAreas[side].left + hitAreas[side].width)+2,
								(float)(hitAreas[side].top + hitAreas[side].height)+2, sizePaint);
						sizePaint.setStyle(Paint.Style.FILL);
						sizePaint.setARGB(255,0,0,0);
					}
				} 

				// Below the row come the name with a white or black label chosen by rel (white for
				// the player who is not firstPlayer), the score, and the remaining time, which is
				// the bid total minus elapsed milliseconds.
				int textX = boardRect.left + 10;
				int textTop = y + minExtent;
				String label = rel == 1 ? "白方：" : "黑方：";
				canvas.drawText(new StringBuilder(String.valueOf(label)).append(owner.players[player].title).toString(),
								textX, textTop + (rowHeight - lineHeight) / 2 + ascent, sizePaint);
				x = boardRect.left + 10;
				int scoreTop = textTop + (5 + lineHeight);
				int intval = (int) owner.elapsed[player];
				canvas.drawText("比分：" + intval, x, scoreTop + ascent, sizePaint);
				int timeTop = scoreTop + lineHeight;
				canvas.drawText("剩余时间："
						+ TimeFormat.formatDuration(owner.bidTotals[player] - owner.elapsedMs[player]), x,
						timeTop + ascent, sizePaint);
				// Moves y down three line heights plus 20 pixels from the time line to start the
				// next side.
				y = timeTop + (lineHeight + lineHeight) + (lineHeight + 20);
			}

			if (popupMenu.pendingTap) {
				popupMenu.draw(canvas);
			}
			super.draw(canvas);
			// The open-items button is a square 4 pixels shorter than the bottom strip and centred
			// in it; its menu is drawn only when more than one item is open.
			int openCount = TT365.getOpenItemCount();
			if (openCount > 0) {
				int buttonSize = screenHeight - dividerY - 4;
				TT365.openItemsButton.setBounds(
						(screenWidth - buttonSize) / 2,
						dividerY
								+ ((screenHeight - dividerY - buttonSize) / 2),
						buttonSize, buttonSize);
				TT365.openItemsButton.draw(canvas);
				if (openCount > 1 && TT365.openItemsMenu.visible) {
					TT365.openItemsMenu.draw(canvas);
				}
			}
			// Starts the animation timer only if this frame registered animated avatars.
			if (pieceCount > 0) {
				layoutTopBox();
			} 
		} catch (Throwable e1) {
			e1.printStackTrace();
			return;
		}
	}

	@Override
	public final void setVisible(boolean visible) {
	}

	/**
	 * Forwards a pointer move to the first open overlay; with none open, moves are ignored.
	 */
	@Override
	public final void setPosition(int x, int y) {
		try {
			if (overlayView != null && !overlayView.destroyed) {
				overlayView.setPosition(x, y);
				return;
			}

			if (chessView != null && !chessView.closed) {
				chessView.setPosition(x, y);
				return;
			}

			if (albumView != null && !albumView.closed) {
				albumView.setPosition(x, y);
				return;
			}
		} catch (Throwable e) {
			return;
		}
	}

	@Override
	public final void setEnabled(boolean enabled) {
	}

	/**
	 * Reports whether anything covers the panel: an open overlay, the pending popup menu, or the
	 * open-items menu with more than one item. RefreshTask pauses animation while this is true.
	 */
	public final boolean hasOverlay() {
		if (overlayView != null && !overlayView.destroyed || chessView != null && !chessView.closed) {
			return true;
		}

		if (albumView != null && !albumView.closed || popupMenu.pendingTap) {
			return true;
		}

		if (TT365.getOpenItemCount() > 1 && TT365.openItemsMenu.visible) {
			return true;
		}

		return false;
	}

	/**
	 * Release handler that mirrors setSize. An open overlay takes the release first, then the
	 * armed open-items button (which acts only if the release is still inside it), then the
	 * visible open-items menu. A release that follows an outside press is swallowed through
	 * skipNextTouch.
	 */
	@Override
	public final void setScroll(int x, int y) {
		try {
			touchDown = false;
			if (overlayView != null && !overlayView.destroyed) {
				overlayView.setScroll(x, y);
				return;
			}

			if (chessView != null && !chessView.closed) {
				chessView.setScroll(x, y);
				return;
			}

			if (albumView != null && !albumView.closed) {
				albumView.setScroll(x, y);
				return;
			}

			if (TT365.openItemsButton.armed) {
				TT365.openItemsButton.armed = false;
				if (TT365.openItemsButton.contains(x, y)) {
					TT365.processNextOp(this);
					return;
				}
				return;
			}

			if (TT365.openItemsMenu.visible) {
				TT365.openItemsMenu.onTouchUp(x, y);
				return;
			}

			if (skipNextTouch) {
				skipNextTouch = false;
				return;
			}

			// A pressed bar box is re-enabled on release. Releasing inside the bottom box while it
			// holds backButton clears the owner's banner and hides the owner.
			if (topBox.disabled || bottomBox.disabled) {
				int index;
				if (topBox.disabled) {
					topBox.disabled = false;
					topBox.drawToSurface();
					index = 0;
				} else {
					bottomBox.disabled = false;
					bottomBox.drawToSurface();
					index = 1;
				}

				if (index == hitTest(x, y)
						&& index == 1 && bottomItem != null
						&& bottomItem == backButton) {
					try {
						owner.banner = null;
						owner.setVisible(false);
						TT365.isCurrentMark(owner);
					} catch (Throwable e) {
					}
				}
			}
			// Unless the menu is being dragged, releasing on the same avatar that was pressed
			// opens the popup menu for that player. Any release that follows an avatar press asks
			// for a redraw so the outline disappears.
			if (!popupMenu.dragging) {
				int prevIndex = selectedIndex;
				selectedIndex = -1;
				int hitIndex = 0;
				while (true) {
					if (hitIndex >= hitAreas.length) {
						hitIndex = -1;
						break;
					}
					if (hitAreas[hitIndex].contains(x, y)) {
						break;
					}
					hitIndex++;
				}
				if (prevIndex != -1) {
					if (prevIndex == hitIndex) {
						selectedMove = prevIndex;
						try {
							if (popupMenu != null && popupMenu.pendingTap) {
								popupMenu.pendingTap = false;
							}
							int itemHeight = lineHeight + lineHeight;
							popupMenu.setItemHeight(itemHeight);

							int count = 3;
							PendingItem target = null;
							if (selectedMove != -1) {
								int player = (selectedMove + owner.currentPlayer) % 2;
								target = new PendingItem();
								target.text = owner.players[player].title;
							}

							// The add-friend entry is offered only when the target is not marked
							// sent and TT365.isItemInRoot does not find the name.
							if (target != null && !target.sent && !TT365.isItemInRoot(target.text)) {
								count = 4;
							}

							if (count == 4) {
								String[] fullItems = new String[4];
								fullItems[0] = "加为TT好友";
								fullItems[1] = "看资料";
								fullItems[2] = "看相册";
								fullItems[3] = "看微博";
								popupMenu.items = fullItems;
							} else {
								String[] viewItems = new String[3];
								viewItems[0] = "看资料";
								viewItems[1] = "看相册";
								viewItems[2] = "看微博";
								popupMenu.items = viewItems;
							}

							// Height is 5 plus one row per item. Width is at least 65 and fits the
							// widest label plus two line heights. E.g. 3 items with lineHeight 20
							// give 5 + 3 * 40 = 125.
							int menuHeight = 5 + popupMenu.items.length
									* itemHeight;
							int menuWidth = 65;
							Paint paint = paintBelow1;
							int i = 0;
							while (i < popupMenu.items.length) {
								int textWidth = (int) paint
										.measureText(popupMenu.items[i])
										+ lineHeight * 2;
								if (menuWidth < textWidth) {
									menuWidth = textWidth;
								}
								i += 1;
							}

							// The menu opens to the left of the release point and is then kept 70
							// pixels from the right edge and at least 4 from the left. It is
							// fitted between the top bar and dividerY, shrinking its height when
							// that space is smaller.
							int menuX = x - menuWidth;
							if (screenWidth - menuX - menuWidth < 70) {
								menuX = screenWidth - menuWidth - 70;
							}
							ScrollList menu = popupMenu;
							int menuY = y - menuHeight / 5;
							int minY = TT365.topBarHeight + 1;
							int maxY = dividerY;
							if (menuX + menuWidth > screenWidth) {
								menuX = screenWidth - menuWidth;
							}
							if (menuX < 4) {
								menuX = 4;
							}
							if (menuX + menuWidth > screenWidth) {
								menuWidth = screenWidth - menuX;
							}
							if (menuHeight > maxY - minY) {
								menuHeight = maxY - minY;
							}
							if (menuY < minY) {
								menuY = minY;
							}
							if (menuY + menuHeight > maxY) {
								menuY = maxY - menuHeight;
							}
							if (menuY < minY) {
								menuY = minY;
							}
							menu.setBounds(menuX, menuY, menuWidth,
									menuHeight);
							popupMenu.pendingTap = true;
						} catch (Throwable e) {
							Log.i("KKK", "ex1=" + e.toString());
							e.printStackTrace();
						}
					}
					TT365.mainView.isReady2();
				}
			} else {
				// While the menu is being dragged, the release goes to the menu itself.
				popupMenu.onTouchUp(y);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
	}

	@Override
	public final void reset2() {
	}

	@Override
	public final boolean isFinished() {
		return false;
	}

	@Override
	public final void drawToSurface() {
	}

	@Override
	public final boolean isPlaying() {
		return true;
	}

	/**
	 * Ready only while the owner is ready and still has a banner; the back action in setScroll
	 * clears the banner, which also stops RefreshTask.
	 */
	@Override
	public final boolean isReady() {
		return owner.isReady() && owner.banner != null;
	}

	@Override
	public final void release() {
	}

	@Override
	public final Frame getController() {
		return boardRect;
	}

	/**
	 * Shows the open-items menu against the right edge, just above dividerY. Width is seven
	 * lineHeightBelow1 plus 30 and each row is 5/3 of it. Height leaves room for at least two rows
	 * and is capped at the space between the top bar and dividerY. E.g. lineHeightBelow1 18 with 3
	 * items gives 156 wide by 5 + 3 * 30 = 95 high.
	 */
	@Override
	public final void refresh2() {
		int dialogWidth = lineHeightBelow1 * 7 + 30;
		int rowHeight = lineHeightBelow1 + lineHeightBelow1 * 2 / 3;

		TT365.openItemsMenu.rowHeight = rowHeight;
		int openCount = TT365.getOpenItemCount();
		if (openCount < 2) {
			openCount = 2;
		}
		int dialogHeight = 5 + openCount * rowHeight;
		dialogHeight = dialogHeight > dividerY - TT365.topBarHeight ? dividerY
				- TT365.topBarHeight : dialogHeight;

		TT365.openItemsMenu.setBounds(screenWidth - dialogWidth, dividerY - dialogHeight,
				dialogWidth, dialogHeight);
		TT365.openItemsMenu.visible = true;
		TT365.openItemsMenu.show();
	}
}
