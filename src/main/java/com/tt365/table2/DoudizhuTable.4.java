package com.tt365.table2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;

import com.tt365.BaseView;
import com.tt365.CellView;
import com.tt365.Player;
import com.tt365.Refreshable;
import com.tt365.Resettable;
import com.tt365.ScrollListener;
import com.tt365.Sizable;
import com.tt365.TT365;
import com.tt365.Timed;
import com.tt365.ToolbarListener;
import com.tt365.VisibilityListener;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabListener;
import com.tt365.editor.FileCallback;
import com.tt365.anim.Piece;
import com.tt365.anim.ViewPool;
import com.tt365.util.ArgbColor;
import com.tt365.util.BitmapHolder;
import com.tt365.util.ByteCodec;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Frame;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

public final class DoudizhuTable extends BaseView implements FileCallback,
	ToolbarListener, VisibilityListener, Refreshable, Resettable, Timed,
	MenuListener, ItemClickListener, Sizable, TabListener,
	PanelHost, PanelListener, ScrollListener, Runnable {

	public static BitmapHolder laridImage = null;
	public int cardOffset;
	public int areaTop;
	public int areaExtent;
	public int currentPlayer;
	public Player[] players = new Player[3];
	public FrameCursor[] avatars = new FrameCursor[3];
	public HitBox[] avatarBounds = new HitBox[3];
	public int turnTimeout = 60;
	public int dealerSeat = -1;
	public int focusedSeat = -1;
	public CardRenderer cardRenderer = null;
	public Card[] handCards = new Card[0];
	public byte[] cardFlags = new byte[0];
	public int drawnCount = 0;
	public int backCount = 0;
	public int smallCardGap = 12;
	public int cardGap = 18;
	public int cardHeightHalf = 10;
	public int bottomGap = 26;
	public CellView[] seatPanels = new CellView[4];
	public int activeBidIndex = -1;
	private CellView bidButton = null;
	public byte[] bidValues = new byte[3];
	public byte bidSeat = -1;
	public byte currentTurn = -1;
	public byte dealer = -1;
	public byte bidRound = 0;
	public byte phase = 0;
	public boolean dirty = false;
	public byte activeSeat;
	public boolean autoPlay;
	private Thread gameThread;
	public CardTable bidTable;
	public short multiplier;
	public boolean running;
	public boolean autoPlay2;
	public byte animStep;
	public byte bonusLevel;
	public int cellIndex;
	public int cellX;
	public int cellY;
	public ScrollableList menuPanel;
	public boolean bidAccepted;
	public Frame cardSize;
	public Layout[] seatBounds;
	public Frame boardArea;
	public boolean cardSelectMode;
	public TableManager connection;
	public short gameId;
	public ScrollableList chatPanel;
	public BrightnessPopup busyBar;
	public ScrollableList cancelButton;
	public ScrollableList actionMenu;
	public ArgbColor colorRed;
	public ArgbColor colorYellow;
	public ArgbColor bottomNameStyle;
	public boolean acceptChat;
	public boolean sentSettings;
	public boolean fullScreenMode;
	public ChatInputEditor buttonRowA;
	public ChatInputEditor buttonRowB;
	public StyleBar cornerButton;
	public ScrollableList dialogH;
	public ScrollableList bottomButton;
	public ViewPool spritePool;
	public int bitmapIndex;
	public byte avatarAnimFlag;

	private void computeCellBounds() {
		try {
			if (this.cellIndex >= 0 && !this.autoPlay) {
				// An index past the end is clamped to the last flag. When the flags are empty and
				// the index is 0, a one-element array is allocated instead.
				if (this.cellIndex > this.cardFlags.length - 1) {
					if (this.cellIndex == 0) {
						this.cardFlags = new byte[this.cellIndex + 1];
					} else {
						this.cellIndex = this.cardFlags.length - 1;
					}
				}
				// Indexes below drawnCount are in the first row. The rest continue in a second row
				// that starts again at baseX, lower by bottomGap + cardHeight + 1. With cardGap
				// 18, index 3 gives x = currentPlayer + cardOffset + 54.
				if (this.cellIndex < this.drawnCount) {
					this.cellX = this.currentPlayer + this.cardOffset + this.cardGap * this.cellIndex;
					// A flag of 1 draws the card raised at the row top; any other value drops it
					// by cardHeightHalf.
					if (this.cardFlags[this.cellIndex] == 1) {
						this.cellY = this.areaTop;
					} else {
						this.cellY = this.areaTop + this.cardHeightHalf;
					}
				} else {
					int offset = this.cellIndex - this.drawnCount;
					if (offset < this.backCount) {
						int baseX = this.currentPlayer + this.cardOffset;
						this.cellX = offset * this.cardGap + baseX;
						if (this.cardFlags[this.cellIndex] == 1) {
							this.cellY = this.areaTop + this.bottomGap + 1;
						} else {
							this.cellY = this.areaTop + this.bottomGap + this.cardHeightHalf + 1;
						}
						this.cellY += this.cardRenderer.cardHeight;
					}
				}
			}
		} catch (Throwable t) {
		}
	}
	private void updateBonusLevel() {
		this.bonusLevel = 0;
		byte maxBid = 0;
		// Only positive bids count. A top bid above 0 disables panel 1 and sets level 2; above 5
		// it also disables panel 2 and sets level 3. Panels are never re-enabled here.
		for (int i = 0; i < 3; i++) {
			if (this.bidValues[i] > maxBid) {
				maxBid = this.bidValues[i];
			}
		}
		if (maxBid > 0) {
			this.seatPanels[1].enabled = false;
			this.bonusLevel = 2;
			if (maxBid > 5) {
				this.seatPanels[2].enabled = false;
				this.bonusLevel = 3;
			}
		}
	}
	private void wakeLoop() {
		// notify() needs this object's monitor. It wakes one thread waiting on this.
		synchronized (this) {
			notify();
		}
	}
	private void updateBidState() {
		if (this.phase >= 3) {
			this.animStep = 0;
			// In phase 3 without auto-play, animStep becomes 3 on this seat's turn. The bid button
			// is off on other seats' turns, and also in round 0 when this seat is the dealer.
			if (!this.autoPlay && this.phase == 3) {
				if (this.currentTurn == this.activeSeat && !this.autoPlay) {
					this.animStep = 3;
				}
				if ((this.bidRound == 0 && this.activeSeat == this.dealer)
						|| this.currentTurn != this.activeSeat) {
					this.bidButton.enabled = false;
				} else {
					this.bidButton.enabled = true;
				}
			}
		}
	}
	private void restartLoopThread() {
		if (this.gameThread != null) {
			stopGame();
		}
		// Polls at most five times at 250 ms (1.25 s in all) for gameThread to become null. After
		// that the reference is dropped regardless and a fresh thread is started.
		int attempts = 0;
		while (attempts < 5 && this.gameThread != null) {
			attempts++;
			try {
				Thread.sleep(250);
			} catch (Throwable t) {
			}
		}
		this.gameThread = null;
		if (this.gameThread == null) {
			// restartLoopThread resets running and autoPlay2 before start(), so the new thread's
			// run() always sees both as false.
			this.gameThread = new Thread(this);
			this.autoPlay2 = false;
			this.running = false;
			this.gameThread.start();
		}
	}
	private void sendSettings() {
		// Sends only when acceptChat differs from the last value sent, so repeated calls with no
		// change cost nothing.
		if (this.sentSettings != this.acceptChat) {
			byte[] gameIdBytes = ByteCodec.shortToBytes(this.gameId);
			byte[] packet = new byte[3];
			System.arraycopy(gameIdBytes, 0, packet, 0, 2);
			if (this.acceptChat) {
				// The third byte repeats the command code (66 is 0x42, 67 is 0x43).
				packet[2] = 66;
				this.connection.sendPacket((byte) 0x42, packet);
			} else {
				packet[2] = 67;
				this.connection.sendPacket((byte) 0x43, packet);
			}
			// Recorded only after sending, so the next call compares against what the peer was
			// last told.
			this.sentSettings = this.acceptChat;
		}
	}
	private void releaseTable() {
		synchronized (this) {
			this.animStep = 0;
		}
		TT365 instance = TT365.instance;
		TT365.isCurrentMark((Resettable) this);
	}
	private void sendBidAction() {
		// The check and the clear happen under one lock, so when two callers race while animStep
		// is 2, only one of them sends the packet.
		synchronized (this) {
			// Only an animStep of 2 triggers a send.
			if (this.animStep != 2) {
				return;
			}
			this.animStep = 0;
		}
		releaseTable();
		// Packet layout: two bytes of gameId, the acting seat, then a zero byte, sent as command
		// 0x48.
		byte[] gameIdBytes = ByteCodec.shortToBytes(this.gameId);
		byte[] packet = new byte[4];
		System.arraycopy(gameIdBytes, 0, packet, 0, 2);
		packet[2] = this.activeSeat;
		packet[3] = 0;
		this.connection.sendPacket((byte) 0x48, packet);
	}
	/**
	 * Clears every pending drag or press flag and returns whether anything was cleared.
	 */
	private boolean consumeDirtyFlags() {
		boolean changed = false;
		if (this.chatPanel != null && this.chatPanel.dragging) {
			this.chatPanel.dragging = false;
			changed = true;
		}
		if (this.actionMenu != null && this.actionMenu.dragging) {
			this.actionMenu.dragging = false;
			changed = true;
		}
		if (this.menuPanel != null && this.menuPanel.dragging) {
			this.menuPanel.dragging = false;
			changed = true;
		}
		if (this.busyBar != null && this.busyBar.pressed) {
			this.busyBar.pressed = false;
			changed = true;
		}
		if (this.cancelButton != null && this.cancelButton.dragging) {
			this.cancelButton.dragging = false;
			changed = true;
		}
		// At most one of dialogH, bottomButton and cornerButton is dropped per call, in that order
		// of priority.
		if (this.dialogH != null) {
			this.dialogH = null;
			changed = true;
		} else if (this.bottomButton != null) {
			this.bottomButton = null;
			changed = true;
		} else if (this.cornerButton != null) {
			this.cornerButton = null;
			changed = true;
		}
		if (this.buttonRowA != null && this.buttonRowA.editMenu != null && this.buttonRowA.editMenu.dragging) {
			this.buttonRowA.editMenu.dragging = false;
			changed = true;
		}
		if (this.buttonRowA != null && this.buttonRowA.pasteMenu != null && this.buttonRowA.pasteMenu.dragging) {
			this.buttonRowA.pasteMenu.dragging = false;
			changed = true;
		}
		if (this.buttonRowB != null && this.buttonRowB.editMenu != null && this.buttonRowB.editMenu.dragging) {
			this.buttonRowB.editMenu.dragging = false;
			changed = true;
		}
		if (this.buttonRowB != null && this.buttonRowB.pasteMenu != null && this.buttonRowB.pasteMenu.dragging) {
			this.buttonRowB.pasteMenu.dragging = false;
			changed = true;
		}
		return changed;
	}
	private void drawSeats2(Canvas canvas, boolean lite) {
		Paint paint;
		int fontHeight;
		int fontAscent;
		// Below size level 4 the size paint is used; otherwise the full-screen flag picks between
		// the two smaller font sets.
		if (sizeLevel < 4) {
			paint = sizePaint;
			fontHeight = lineHeight;
			fontAscent = ascent;
		} else if (!this.fullScreenMode) {
			paint = paintBelow1;
			fontHeight = lineHeightBelow1;
			fontAscent = ascentBelow1;
		} else {
			paint = paintBelow2;
			fontHeight = lineHeightBelow2;
			fontAscent = ascentBelow2;
		}
		// Picks the largest name font that still fits the fixed sample text within one card width.
		int textIndex = fitTextIndex("\u8fd9\u662f\u5927\u738b", this.cardRenderer.cardWidth, 1);
		int nameHeight = lineHeights[textIndex];
		int nameAscent = ascents[textIndex];
		Paint namePaint = paints[textIndex];
		if (this.phase >= 2) {
			// Fallback spacing for the three centre cards. With board width 240, fontHeight 16 and
			// cardWidth 40: (240 - 32 - 40) / 2 = 84, capped to 42.
			int cardGapX = (this.boardArea.width - fontHeight * 2 - this.cardRenderer.cardWidth)
					/ 2;
			if (cardGapX > this.cardRenderer.cardWidth + 2) {
				cardGapX = this.cardRenderer.cardWidth + 2;
			}
			// Centres three cards with two 10 px gaps: total width 3 * cardWidth + 20.
			int x = this.boardArea.left + (this.boardArea.width - this.cardRenderer.cardWidth * 3 - 20) / 2;
			// Phase 2 shows face-down centre cards plus the bids so far. Later phases show the
			// bottom cards and the multiplier.
			if (this.phase == 2) {
				if (!this.dirty) {
					for (int i = 0; i < 3; i++) {
						this.cardRenderer.drawCard(canvas, x, this.boardArea.top, "BG", 0);
						if (sizeLevel > 1) {
							x = this.cardRenderer.cardWidth + 10 + x;
						} else {
							x += cardGapX;
						}
					}
				}
				paint.setColor(this.colorRed.getArgb());
				for (int i = 0; i < 3; i++) {
					// Bids are listed from the landlord seat around the table and stop at the seat
					// whose turn it is. "??" marks that seat, "//" a zero bid.
					int seat = (this.bidTable.landlord + i) % 3;
					String text;
					if (seat == this.currentTurn) {
						text = "??";
					} else if (this.bidValues[seat] == 0) {
						text = "//";
					} else {
						text = "" + this.bidValues[seat];
					}
					int bx = this.boardArea.left + this.boardArea.width / 2;
					int by = this.boardArea.top + this.cardRenderer.cardHeight
							+ (this.areaTop - this.boardArea.top
									- this.cardRenderer.cardHeight - 40)
							/ 2;
					// Own seat is drawn 30 px below centre, the next seat to the right, and the
					// other seat right-aligned to the left.
					if (seat == this.activeSeat) {
						float tx = bx - paint.measureText(text) / 2.0F;
						by += 30;
						canvas.drawText(text, tx, by + fontAscent, paint);
					} else if (seat == (this.activeSeat + 1) % 3) {
						bx += 30;
						canvas.drawText(text, bx, by + fontAscent, paint);
					} else {
						bx -= 30;
						canvas.drawText(text, bx - paint.measureText(text), by
								+ fontAscent, paint);
					}
					if (seat == this.currentTurn) {
						break;
					}
				}
			} else {
				if (sizeLevel > 1 || this.bidAccepted) {
					Card[] bottomCards = this.bidTable.getBottomCards();
					if (bottomCards != null && bottomCards.length == 3) {
						for (int i = 0; i < 3; i++) {
							this.cardRenderer.drawCard(canvas, x, this.boardArea.top,
									bottomCards[i].suitName,
									bottomCards[i].value);
							if (sizeLevel > 1) {
								x = this.cardRenderer.cardWidth + 10 + x;
							} else {
								x += cardGapX;
							}
						}
					}
				}
				int multiplierTop = this.boardArea.top
						+ (this.cardRenderer.cardHeight - fontHeight) / 2;
				if (sizeLevel < 2) {
					multiplierTop = this.boardArea.top;
				}
				paint.setColor(this.colorYellow.getArgb());
				// Indexes bidValues by bidSeat, so bidSeat must be 0 to 2 in this phase.
				String multiplierText = new StringBuilder(String.valueOf(this.bidValues[this.bidSeat]))
						.append("x").append(this.multiplier).toString();
				canvas.drawText(multiplierText, this.boardArea.left, multiplierTop + fontAscent, paint);
			}	
		}
		int leftBaseY = this.boardArea.top + this.cardRenderer.cardHeight
				+ (this.areaTop - this.boardArea.top
						- this.cardRenderer.cardHeight - nameHeight * 3)
				/ 2;
		// Seats are relative to this player: +1 sits on the right, +2 on the left.
		int leftSeat = (this.activeSeat + 2) % 3;
		if (sizeLevel < 2) {
			leftBaseY = this.boardArea.top + fontHeight
					+ (this.areaTop - this.boardArea.top - fontHeight
							- nameHeight * 3) / 2;
			if (leftBaseY < this.boardArea.top + fontHeight) {
				leftBaseY = this.boardArea.top + fontHeight;
			}
		}
		int leftNameY = leftBaseY;
		if (sizeLevel > 1) {
			leftNameY += nameHeight - 2;
			int leftNameX = this.boardArea.left;
			if (this.cardSelectMode) {
				leftNameX += this.cardRenderer.cardWidth + 6;
				leftNameY += this.turnTimeout / 2 + 20;
			}
			int clipRight = this.boardArea.left + this.boardArea.width / 2 - 5;
			// Confines the left name to the left half of the board. The later UNION widens the
			// clip back to the whole screen.
			canvas.clipRect(leftNameX, leftNameY, clipRight, leftNameY + nameHeight, Region.Op.INTERSECT);
			namePaint.setColor(this.bottomNameStyle.getArgb());
			canvas.drawText(this.players[leftSeat].title, leftNameX, leftNameY + nameAscent, namePaint);
			this.seatBounds[leftSeat].left = leftNameX + 2;
			this.seatBounds[leftSeat].top = leftNameY + nameHeight + 2;
			canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
			// Undoes the name offset, so the card-count text below uses the base row.
			leftNameY -= nameHeight - 2;
		}
		int step = 0;
		int leftCount;
		int leftCardY;
		if (this.cardSelectMode) {
			if (this.phase >= 2) {
				leftCount = this.bidTable.countCards(leftSeat);
			} else {
				leftCount = 0;
			}
			// Height taken by the avatar, plus the landlord marker when this seat holds it
			int suitLineHeight = this.turnTimeout + lineHeight / 2;
			if (this.phase >= 2 && leftSeat == this.bidSeat) {
				suitLineHeight += 37;
			}
			int cardsTop = this.boardArea.top + this.cardRenderer.cardHeight;
			int rangeTop = this.cardRenderer.cardHeight / 4 + cardsTop;
			int rangeBottom = this.areaTop - this.cardRenderer.cardHeight / 4;
			step = 0;
			// Spreads the face-down cards over the free height, at most cardHeight / 6 and at
			// least 2 px apart. Example: free height 300, cardHeight 60, suitLineHeight 70, 17
			// cards: (300 - 60 - 70) / 16 = 10.
			if (leftCount > 1) {
				step = (rangeBottom - rangeTop - this.cardRenderer.cardHeight - suitLineHeight)
						/ (leftCount - 1);
			}
			if (step > this.cardRenderer.cardHeight / 6) {
				step = this.cardRenderer.cardHeight / 6;
			}
			if (step < 2) {
				step = 2;
			}
			// Centres the marker, avatar and card stack vertically within the range.
			int avatarY = (rangeBottom - rangeTop - this.cardRenderer.cardHeight - suitLineHeight
					- (leftCount - 1) * step) / 2 + rangeTop;
			if (this.phase >= 2 && leftSeat == this.bidSeat) {
				if (laridImage != null) {
					laridImage.drawable.setBounds(
							this.boardArea.left + 2
									+ (this.cardRenderer.cardWidth - 32)
									/ 2,
							avatarY,
							this.boardArea.left + 2
									+ (this.cardRenderer.cardWidth - 32)
									/ 2 + 32 - 1, avatarY
									+ 32 - 1);
					laridImage.drawable.draw(canvas);
				}
				// 37 is the 32 px marker plus a 5 px gap.
				avatarY += 37;
			}
			BitmapHolder leftAvatar = null;
			if (!FrameCursor.isEmpty(this.avatars[leftSeat])) {
				leftAvatar = this.avatars[leftSeat].currentFrame();
			}
			// Falls back to the default icon when the seat has no usable frame.
			if (leftAvatar == null || leftAvatar.drawable == null) {
				leftAvatar = TT365.getDicon150();
			}
			int avatarX = this.boardArea.left + 4
					+ (this.cardRenderer.cardWidth - this.turnTimeout) / 2;
			if (avatarX < this.boardArea.left + 4) {
				avatarX = this.boardArea.left + 4;
			}
			if (leftAvatar != null && leftAvatar.drawable != null) {
				leftAvatar.drawable.setBounds(avatarX, avatarY, this.turnTimeout
						+ avatarX, this.turnTimeout + avatarY);
				leftAvatar.drawable.draw(canvas);
				if (this.avatarAnimFlag > 0 && FrameCursor.isValid(this.avatars[leftSeat])) {
					// Each animated avatar drawn in this pass takes the next pool slot.
					Piece spriteObject = obtainSprite(this.bitmapIndex);
					this.bitmapIndex++;
					spriteObject.area = this.boardArea;
					spriteObject.frame = this.avatars[leftSeat];
					spriteObject.setBounds(avatarX, avatarY, this.turnTimeout + avatarX, this.turnTimeout + avatarY);
					spriteObject.visible = true;
				}
			}
			// Records where the avatar was drawn, even when no drawable was available.
			this.avatarBounds[leftSeat].left = avatarX;
			this.avatarBounds[leftSeat].top = avatarY;
			this.avatarBounds[leftSeat].width = this.turnTimeout;
			this.avatarBounds[leftSeat].height = this.turnTimeout;
			if (this.dealerSeat == leftSeat) {
				// sizePaint is shared, so its style is put back to FILL after the outline.
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255, 255, 0, 0);
				canvas.drawRect(avatarX - 2, avatarY - 2, this.turnTimeout
						+ avatarX + 2, this.turnTimeout + avatarY
						+ 2, sizePaint);
				// The red outline sits 2 px outside the avatar of dealerSeat.
				sizePaint.setStyle(Paint.Style.FILL);
			}
			leftCardY = this.turnTimeout + lineHeight / 2 + avatarY;
		} else {
			leftCount = 0;
			leftCardY = leftBaseY;
		}
		if (this.phase >= 2) {
			if (!this.cardSelectMode) {
				String countText = "x" + this.bidTable.countCards(leftSeat);
				if (this.phase > 2 && leftSeat == this.bidSeat) {
					countText = new StringBuilder(String.valueOf(countText)).append(",\u5730\u4e3b")
							.toString();
				}
				namePaint.setColor(this.colorYellow.getArgb());
				canvas.drawText(countText, this.boardArea.left, leftNameY + nameAscent, namePaint);
			} else if (!this.dirty) {
				for (int i = 0; i < leftCount; i++) {
					this.cardRenderer.drawCard(canvas, this.boardArea.left
							+ 2, leftCardY, "BG", 0);
					leftCardY += step;
				}
			}
		}
		int rightNameY = leftBaseY + nameHeight;
		int rightSeat = (this.activeSeat + 1) % 3;
		if (sizeLevel > 1) {
			rightNameY += nameHeight - 2;
			int rightNameX = this.boardArea.left + this.boardArea.width - 2
					- (int) namePaint.measureText(this.players[rightSeat].title);
			if (this.cardSelectMode) {
				rightNameX -= this.cardRenderer.cardWidth + 6;
				rightNameY -= this.turnTimeout / 2 + 20;
			}
			if (rightNameX < this.boardArea.left + this.boardArea.width / 2
					+ 5) {
				rightNameX = this.boardArea.left + this.boardArea.width / 2 + 5;
			}
			namePaint.setColor(this.bottomNameStyle.getArgb());
			canvas.drawText(this.players[rightSeat].title, rightNameX, rightNameY + nameAscent, namePaint);
			this.seatBounds[rightSeat].left = this.boardArea.left
					+ this.boardArea.width - 3 - this.cardSize.width;
			if (this.cardSelectMode) {
				this.seatBounds[rightSeat].left -= this.cardRenderer.cardWidth + 6;
			}
			this.seatBounds[rightSeat].top = rightNameY + nameHeight + 2;
			rightNameY -= nameHeight - 2;
		}
		int rightCardY = leftCardY;
		int rightCount;
		int rightStep;
		if (this.cardSelectMode) {
			if (this.phase >= 2) {
				rightCount = this.bidTable.countCards(rightSeat);
			} else {
				rightCount = 0;
			}
			int suitLineHeight = this.turnTimeout + lineHeight / 2;
			if (this.phase >= 2 && rightSeat == this.bidSeat) {
				suitLineHeight += 37;
			}
			int cardsTop = this.boardArea.top + this.cardRenderer.cardHeight;
			int rangeTop = this.cardRenderer.cardHeight / 4 + cardsTop;
			int rangeBottom = this.areaTop - this.cardRenderer.cardHeight / 4;
			if (rightCount > 1) {
				rightStep = (rangeBottom - rangeTop - this.cardRenderer.cardHeight - suitLineHeight)
						/ (rightCount - 1);
			} else {
				rightStep = 0;
			}
			if (rightStep > this.cardRenderer.cardHeight / 6) {
				rightStep = this.cardRenderer.cardHeight / 6;
			}
			if (rightStep < 2) {
				rightStep = 2;
			}
			// The right column is laid out from the bottom upwards
			int markerBottom = rangeBottom - (rangeBottom - rangeTop - this.cardRenderer.cardHeight
					- suitLineHeight - (rightCount - 1) * rightStep) / 2;
			if (this.phase >= 2 && rightSeat == this.bidSeat) {
				markerBottom -= 32;
				if (laridImage != null) {
					laridImage.drawable.setBounds(
							this.boardArea.left + this.boardArea.width
									- this.cardRenderer.cardWidth - 3
									+ (this.cardRenderer.cardWidth - 32)
									/ 2,
							markerBottom,
							this.boardArea.left + this.boardArea.width
									- this.cardRenderer.cardWidth - 3
									+ (this.cardRenderer.cardWidth - 32)
									/ 2 + 32 - 1, markerBottom
									+ 32 - 1);
					laridImage.drawable.draw(canvas);
				}
				markerBottom -= 5;
			}
			int avatarY = markerBottom - this.turnTimeout;
			BitmapHolder rightAvatar = null;
			if (!FrameCursor.isEmpty(this.avatars[rightSeat])) {
				rightAvatar = this.avatars[rightSeat].currentFrame();
			}
			if (rightAvatar == null || rightAvatar.drawable == null) {
				rightAvatar = TT365.getDicon150();
			}
			int avatarX = this.boardArea.left + this.boardArea.width
					- this.cardRenderer.cardWidth - 5
					+ (this.cardRenderer.cardWidth - this.turnTimeout) / 2;
			if (this.turnTimeout + avatarX > this.boardArea.left
					+ this.boardArea.width - 5) {
				avatarX = this.boardArea.left + this.boardArea.width - 5
						- this.turnTimeout;
			}
			if (rightAvatar != null && rightAvatar.drawable != null) {
				rightAvatar.drawable.setBounds(avatarX, avatarY, this.turnTimeout
						+ avatarX, this.turnTimeout + avatarY);
				rightAvatar.drawable.draw(canvas);
				if (this.avatarAnimFlag > 0 && FrameCursor.isValid(this.avatars[rightSeat])) {
					Piece piece = obtainSprite(this.bitmapIndex);
					this.bitmapIndex++;
					piece.area = this.boardArea;
					piece.frame = this.avatars[rightSeat];
					piece.setBounds(avatarX, avatarY, this.turnTimeout
									+ avatarX, this.turnTimeout
									+ avatarY);
					piece.visible = true;
				}
			}
			this.avatarBounds[rightSeat].left = avatarX;
			this.avatarBounds[rightSeat].top = avatarY;
			this.avatarBounds[rightSeat].width = this.turnTimeout;
			this.avatarBounds[rightSeat].height = this.turnTimeout;
			if (this.dealerSeat == rightSeat) {
				sizePaint.setStyle(Paint.Style.STROKE);
				sizePaint.setARGB(255, 255, 0, 0);
				canvas.drawRect(avatarX - 2, avatarY - 2, this.turnTimeout
						+ avatarX + 2, this.turnTimeout + avatarY
						+ 2, sizePaint);
				sizePaint.setStyle(Paint.Style.FILL);
			}
			rightCardY = avatarY - lineHeight / 2 - this.cardRenderer.cardHeight;
		} else {
			rightCount = 0;
			rightStep = 0;
		}
		if (this.phase >= 2) {
			if (!this.cardSelectMode) {
				String countText = "x" + this.bidTable.countCards(rightSeat);
				if (this.phase > 2 && rightSeat == this.bidSeat) {
					countText = new StringBuilder(String.valueOf(countText)).append(",\u5730\u4e3b")
							.toString();
				}
				namePaint.setColor(this.colorYellow.getArgb());
				canvas.drawText(countText, this.boardArea.left
						+ this.boardArea.width - namePaint.measureText(countText)
						- 2.0F, rightNameY + nameAscent, namePaint);
			} else if (!this.dirty) {
				for (int i = 0; i < rightCount; i++) {
					this.cardRenderer.drawCard(canvas, this.boardArea.left
							+ this.boardArea.width
							- this.cardRenderer.cardWidth - 2, rightCardY, "BG",
							0);
					// Right-hand cards stack upward from rightCardY.
					rightCardY -= rightStep;
				}
			}
		}
		String bottomName;
		if (sizeLevel > 1) {
			bottomName = this.players[this.activeSeat].title;
		} else {
			bottomName = "";
		}
		if (this.phase > 2) {
			if (this.activeSeat == this.bidSeat && !this.cardSelectMode) {
				bottomName = new StringBuilder(String.valueOf(bottomName)).append("[\u5730\u4e3b]").toString();
				namePaint.setColor(this.colorYellow.getArgb());
			} else {
				namePaint.setColor(this.bottomNameStyle.getArgb());
			}
		}
		int bottomNameX = this.boardArea.left
				+ (int) (this.boardArea.width - namePaint.measureText(bottomName)) / 2;
		if (bottomNameX < this.boardArea.left) {
			bottomNameX = this.boardArea.left;
		}
		canvas.drawText(bottomName, bottomNameX, this.areaTop - nameHeight - 3
				+ nameAscent, namePaint);
		this.seatBounds[this.activeSeat].left = bottomNameX
				- this.cardSize.width - 3;
		this.seatBounds[this.activeSeat].top = this.areaTop - 3
				- lineHeights[nameFontIndex];
		// Keeps the own-seat box at least 2 px inside the board's left edge.
		if (this.seatBounds[this.activeSeat].left < this.boardArea.left + 2) {
			this.seatBounds[this.activeSeat].left = this.boardArea.left + 2;
		}
		if (this.phase > 2) {
			drawSlots(canvas);
		}
		drawBadge(canvas);
	}
	/**
	 * An index below count reuses the pooled Piece. Any other index creates a new Piece and
	 * appends it. The pool is created on first use.
	 */
	private Piece obtainSprite(int index) {
		if (this.spritePool == null) {
			this.spritePool = new ViewPool();
		}
		Piece sprite;
		if (index < this.spritePool.count) {
			sprite = ViewPool.get(this.spritePool, index);
		} else {
			sprite = new Piece(0);
			ViewPool.add(this.spritePool, sprite);
		}
		return sprite;
	}
}
