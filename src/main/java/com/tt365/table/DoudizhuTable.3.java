package com.tt365.table;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.tt365.Book;
import com.tt365.ChatLayout;
import com.tt365.LayoutPanel;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.MoveType;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.UpdateListener;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.anim.Piece;
import com.tt365.editor.FileCallback;
import com.tt365.util.BitmapHolder;
import com.tt365.util.FrameCursor;
import com.tt365.util.HitBox;
import com.tt365.util.Frame;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import com.tt365.widget.Slider;
import java.util.Vector;

public final class DoudizhuTable extends ChatLayout
	implements FileCallback, VisibilityListener, Refreshable, LayoutPanel,
			Updatable, MenuListener, ItemClickListener, ValueHolder,
			ScrollListener, UpdateListener, Runnable {
	public static BitmapHolder tableIcon = null;
	public static BitmapHolder seatIcon = null;

	public static String[] menuLabels = {
			"\u5F97\u5206", "\u63A5\u53D7\u804A\u5929", "\u5F00\u58F0\u97F3",
			"\u80CC\u666F",
			"\u534A\u5C4F\u6A21\u5F0F", "\u5E2E\u52A9", "\u53D6\u6D88",
			"\u79BB\u53BB" };
	public int cardWidth;
	public int cardHeight;
	public int cardGap;
	public int handTop;
	public int boardX;
	public FrameCursor[] avatars = new FrameCursor[3];
	public HitBox[] hitRects = new HitBox[3];
	public int avatarSize = 60;
	public int selectedSeat = -1;
	public Book[] friendList = new Book[3];

	public CardRenderer cardLayout = null;

	public byte[] cardSelected = new byte[0];

	public int deckPosition = 0;
	public int bidCount = 0;

	public int boardCols = 0;
	public int boardWidth = 0;

	public int cardSpacing = 12;
	public int cardHeight2 = 18;
	public int bottomPadding = 10;
	public int buttonWidth = 26;
	public CellView[] actionButtons = new CellView[4];

	public MoveType chatPanel = null;
	public byte[] bidValues = new byte[3];
	public byte bidLevel = -1;
	private Vector pendingCards = new Vector();
	public byte currentSeat = -1;
	public byte lastBidder = -1;
	public byte bidRound = 0;
	public byte phase = 0;
	public boolean busy = false;
	public int[] cardIds = new int[0];
	public int baseScore = 0;
	public byte cardLevel = 0;
	public String chatText = "";
	public byte comboRank = 3;
	public byte mySeat;
	public boolean autoPlay;
	private Thread animThread;
	private CardBoard cardDealer2;
	private StringBuffer keyBuilder;

	public short bombMultiplier;

	public boolean autoPlay2;
	public boolean finishFlag;
	public short countdown;

	public byte bidState;
	public byte actionIndex;

	public ScrollableList messageBox;

	public Frame tableArea;

	public boolean showAvatars;
	public GameConnection cardData;
	public BitmapHolder backgroundImage;
	public int brightnessMode;
	public int brightnessLevel;
	public ScrollableList bidMenu;
	public Slider brightnessBar;
	public ScrollableList actionMenu;
	public ScrollableList confirmPopup;
	public boolean chatAccepted;
	public boolean soundEnabled;
	public boolean halfScreenSent;
	public boolean fullScreen;
	public int effectIndex;
	public byte avatarEffects;

	/**
	 * The highest bid turns off the lower bid buttons. Any bid above 0 disables button 1, above 5
	 * also disables button 2, and actionIndex moves to the first option still open.
	 */
	private void updateBidLevel() {
		actionIndex = 0;
		byte maxBid = 0;
		for (int i = 0; i < 3; i++) {
			if (bidValues[i] > maxBid)
				maxBid = bidValues[i];
		}
		if (maxBid > 0) {

			actionButtons[1].enabled = false;

			actionIndex = 2;
			if (maxBid > 5) {

				actionButtons[2].enabled = false;

				actionIndex = 3;
			}
		}
	}

	private void wakeLoop() {
		synchronized (this) {
			notify();
		}
	}

	private void restartThread() {
		if (animThread != null) {
			requestStop();
		}

		// Waits at most 5 × 250 ms = 1.25 s for the running thread to clear animThread after being
		// asked to stop.
		int attempts = 0;
		while (attempts < 5) {
			if (animThread == null)
				break;
			attempts++;
			try {
				Thread.sleep(250L);
			} catch (Throwable e) {
			}
		}

		animThread = null;

		if (animThread == null) {
			animThread = new Thread(this);
			finishFlag = false;
			autoPlay2 = false;
			animThread.start();
		}
	}

	private void syncHalfScreen() {
		// Sends a packet only when the chat setting differs from the last value sent, so repeated
		// calls do not resend it.
		if (halfScreenSent == chatAccepted)
			return;
		if (chatAccepted) {
			byte[] data = { Commands.CHAT_ON };
			cardData.sendPacket(Commands.CHAT_ON, data);
		} else {
			byte[] data = { Commands.CHAT_OFF };
			cardData.sendPacket(Commands.CHAT_OFF, data);
		}
		halfScreenSent = chatAccepted;
	}

	private void registerTable() {
		synchronized (this) {
			bidState = 0;
		}

		TT365.isCurrentMark((LayoutPanel) this);
	}

	private void sendReadyIfPending() {
		// Checking and resetting bidState under the lock lets only one caller send READY for a
		// pending state 2.
		synchronized (this) {
			if (bidState != 2)
				return;
			bidState = 0;
		}

		registerTable();

		byte[] data = new byte[2];
		data[0] = mySeat;
		cardData.sendPacket(Commands.READY, data);
	}

	private boolean clearPopupFlags() {
		boolean cleared = false;
		if (bidMenu != null && bidMenu.dragging) {
			bidMenu.dragging = false;
			cleared = true;
		}
		if (confirmPopup != null && confirmPopup.dragging) {
			confirmPopup.dragging = false;
			cleared = true;
		}
		if (messageBox != null && messageBox.dragging) {
			messageBox.dragging = false;
			cleared = true;
		}
		if (brightnessBar != null && brightnessBar.pressed) {
			brightnessBar.pressed = false;
			cleared = true;
		}
		if (actionMenu != null && actionMenu.dragging) {
			actionMenu.dragging = false;
			cleared = true;
		}
		return cleared;
	}

	private void showMenu(int anchorX, int anchorY, boolean above) {
		try {
			clearPopupFlags();

			int itemHeight = fontHeight + fontHeight;
			messageBox.setRowHeight(itemHeight);

			if (fullScreen) {
				messageBox.labels = menuLabels;
			} else {
				messageBox.labels = playerMenuItems;
			}

			// The checkbox indexes differ between the two menus. The player menu must have at
			// least 5 entries, since index 4 is written.
			messageBox.checked = new boolean[messageBox.labels.length];

			for (int i = 0; i < messageBox.checked.length; i++) {
				messageBox.checked[i] = false;
			}

			if (fullScreen) {
				if (chatAccepted) {
					messageBox.checked[1] = true;
				} else {
					messageBox.checked[1] = false;
				}

				if (soundEnabled) {
					messageBox.checked[2] = true;
				} else {
					messageBox.checked[2] = false;
				}

				messageBox.checked[4] = true;
			} else {
				if (chatAccepted) {
					messageBox.checked[3] = true;
				} else {
					messageBox.checked[3] = false;
				}

				if (soundEnabled) {
					messageBox.checked[4] = true;
				} else {
					messageBox.checked[4] = false;
				}
			}

			// Each row is two font heights tall, and the 5 px adds bottom margin.
			int menuHeight = messageBox.labels.length * itemHeight + 5;

			int menuWidth = 100;
			Paint paint = paintBelow1;
			for (int i = 0; i < messageBox.labels.length; i++) {
				// A menu is at least 100 px wide, or one label plus two font heights if that is
				// wider.
				int width = fontHeight * 2
						+ (int) paint.measureText(messageBox.labels[i]);

				if (menuWidth < width) {
					menuWidth = width;
				}
			}

			int menuX = anchorX - menuWidth / 2;

			if (fullScreen) {
				menuX = screenWidth - menuWidth;
			}

			int menuY = anchorY - menuHeight;

			if (above) {
				menuY = anchorY;
			}

			// A menu that would rise above countAp + 1 is shortened to fit between that line and
			// the anchor.
			if (menuY < countAp + 1) {
				menuHeight = anchorY - countAp - 1;
				menuY = countAp + 1;
			}

			int minY = countAp + 1;
			int arrowY1 = above ? anchorY : minY;
			int arrowY2 = above ? dividerY : anchorY;

			placePopup(messageBox, menuX, menuY, menuWidth, menuHeight, arrowY1,
					arrowY2);
			messageBox.dragging = true;
		} catch (Throwable e) {
			Log.i("KKK", "ex1=" + e.toString());
			e.printStackTrace();
		}
	}

	private void onTurnFinished(int seat, boolean notifySelf) {
		try {
			synchronized (this) {
				// Acts only while bidState is 3. The player's own turn end also clears pending and
				// selected cards and restarts the countdown at 20.
				if (bidState != 3)
					return;
				if (seat == mySeat && notifySelf) {
					pendingCards.removeAllElements();
					for (int i = 0; i < cardSelected.length; i++) {
						cardSelected[i] = 0;
					}
					resetCardLayout();
					bidState = 0;
					countdown = 20;
					currentSeat = (byte) ((currentSeat + 1) % 3);
				}
			}
		} catch (Throwable e) {
		}

		currentSeat = (byte) ((seat + 1) % 3);

		if (notifySelf) {
			TT365.isCurrentMark((LayoutPanel) this);
			if (soundEnabled) {
				TT365.recordEvent(com.tt365.R.raw.ddz_pass);
			}
		}

		byte[] data = { mySeat };
		cardData.sendPacket(Commands.TURN_DONE, data);
	}

	private void drawTable(Canvas canvas, boolean revealAll) {
		try {
			cardDealer2.prepare(mySeat);
			int handSize;
			// While busy, the hand size comes from baseScore and cards are looked up through
			// cardIds, which must hold at least that many entries.
			if (busy) {
				handSize = this.baseScore;
			} else {
				handSize = cardDealer2.cardCount((int) mySeat);
			}
			if (backgroundImage != null && backgroundImage.bitmap != null) {
				ColorMatrixColorFilter filter = null;
				// brightness mode 1 lightens the background, any other mode darkens it
				if (brightnessMode != 0 && brightnessLevel != 0) {
					ColorMatrix matrix = new ColorMatrix();
					float scale;
					if (brightnessMode == 1) {
						// brightnessLevel is a percentage. Level 30 scales RGB by 1.3 in mode 1
						// and by 0.7 in other modes, and alpha is kept at 1.
						scale = brightnessLevel / 100.0F + 1.0F;
					} else {
						scale = 1.0F - brightnessLevel / 100.0F;
					}
					matrix.set(new float[] { scale, 0.0F, 0.0F, 0.0F, 0.0F,
							0.0F, scale, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, scale,
							0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
					filter = new ColorMatrixColorFilter(matrix);
				}
				TT365.drawBackground(canvas, backgroundImage, tableArea.x,
						tableArea.y, tableArea.x, cardHeight, cardGap,
						handTop, filter);
			} else {
				shapePaint.setARGB(255, 0, 64, 0);
				canvas.drawRect(tableArea.x, cardHeight, cardGap,
						cardHeight + handTop, shapePaint);
			}
			boardCols = 0;
			deckPosition = 0;
			boardWidth = 0;
			bidCount = 0;
			int rowCount;
			// The first row holds at most cardSpacing cards, each cardHeight2 px apart. With 12
			// cards, 18 px apart, the row is 198 + faceWidth px wide.
			if (handSize >= cardSpacing) {
				rowCount = cardSpacing;
			} else {
				rowCount = handSize;
			}
			int rowWidth;
			if (rowCount > 0) {
				rowCount--;
				rowWidth = rowCount * cardHeight2 + cardLayout.faceWidth;
			} else {
				rowWidth = 0;
			}
			if (showAvatars) {
				BitmapHolder avatar = null;
				if (!FrameCursor.isEmpty(avatars[mySeat])) {
					avatar = avatars[mySeat].currentFrame();
				}
				if (avatar == null || avatar.drawable == null) {
					avatar = TT365.defaultAvatar();
				}
				int areaHeight = handTop - 1 - this.bottomPadding;
				if (handSize <= cardSpacing) {
					areaHeight = cardLayout.faceHeight;
				}
				int avatarX = tableArea.x
						+ (tableArea.width - avatarSize - fontHeight / 2 - rowWidth) / 2;
				int avatarY;
				if (mySeat == bidLevel) {
					int top = cardHeight + 1 + this.bottomPadding;
					// The 32 px seat icon is centred above the avatar, and the avatar is pushed 37
					// px down below it.
					areaHeight -= 32;
					avatarY = (areaHeight - 5 - avatarSize) / 2 + top;
					if (avatarY < cardHeight) {
						avatarY = cardHeight;
					}
					if (seatIcon != null && seatIcon.bitmap != null) {
						canvas.drawBitmap(seatIcon.bitmap,
								(avatarSize - 32) / 2 + avatarX, avatarY, null);
					}
					avatarY += 37;
				} else {
					int top = cardHeight + 1 + this.bottomPadding;
					avatarY = (areaHeight - avatarSize) / 2 + top;
					if (avatarY < cardHeight) {
						avatarY = cardHeight;
					}
				}
				try {
					if (avatar != null && avatar.drawable != null) {
						avatar.drawable.setBounds(avatarX, avatarY,
								avatarSize + avatarX, avatarSize + avatarY);
						avatar.drawable.draw(canvas);
						if (avatarEffects > 0
								&& FrameCursor.hasFrames(avatars[mySeat])) {
							Piece piece = obtainPiece(effectIndex);
							effectIndex++;
							piece.area = tableArea;
							piece.frames = avatars[mySeat];
							piece.setBounds(avatarX, avatarY,
									avatarSize + avatarX, avatarSize + avatarY);
							piece.visible = true;
						}
					}
					// The hit box follows the drawn avatar so that touches on it can select the
					// seat.
					hitRects[mySeat].x = avatarX;
					hitRects[mySeat].y = avatarY;
					hitRects[mySeat].width = avatarSize;
					hitRects[mySeat].height = avatarSize;
					if (selectedSeat == mySeat) {
						shapePaint.setStyle(Paint.Style.STROKE);
						shapePaint.setARGB(255, 255, 0, 0);
						canvas.drawRect(avatarX - 2, avatarY - 2,
								avatarSize + avatarX + 2,
								avatarY + avatarSize + 2, shapePaint);
						shapePaint.setStyle(Paint.Style.FILL);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				boardX = avatarSize + avatarX + fontHeight / 2;
			} else {
				boardX = tableArea.x + (tableArea.width - rowWidth) / 2;
			}
			if (boardX < tableArea.x + 1) {
				boardX = tableArea.x + 1;
			}
			if (handSize > 0) {
				if (handSize >= cardSpacing) {
					deckPosition = cardSpacing;
				} else {
					deckPosition = handSize;
				}
				bidCount = (deckPosition - 1) * cardHeight2
						+ cardLayout.faceWidth;
				int cardX = boardX + tableArea.x;
				resetCardLayout();
				for (int n = 0; n < deckPosition; n++) {
					MessageType card;
					if (busy) {
						card = cardDealer2.cardAt(mySeat, cardIds[n]);
					} else {
						card = cardDealer2.cardAt(mySeat, n);
					}
					if (card != null) {
						int offset = this.bottomPadding + 1;
						int cardY = cardHeight + offset;
						// Reallocating when the hand size changes also clears every selection.
						if (cardSelected.length != handSize) {
							cardSelected = new byte[handSize];
						}
						// selected cards are raised
						if (cardSelected[n] == 1) {
							cardY -= this.bottomPadding;
						}
						// Cards are drawn face down while autoPlay is on, before phase 4, unless
						// revealAll is set.
						if (autoPlay && !revealAll && phase < 4) {
							cardLayout.drawCard(canvas, cardX, cardY, "BG", 0);
						} else {
							cardLayout.drawCard(canvas, cardX, cardY,
									card.label, card.suit);
						}
						cardX += cardHeight2;
					}
				}
				// cards beyond the first row go into a second row
				if (handSize > cardSpacing) {
					// The second row takes up to cardSpacing more cards. Cards beyond 2 *
					// cardSpacing are not drawn.
					if (handSize >= cardSpacing * 2) {
						boardCols = cardSpacing;
					} else {
						boardCols = handSize - cardSpacing;
					}
					int rowX = boardX + tableArea.x;
					boardWidth = (boardCols - 1) * cardHeight2
							+ cardLayout.faceWidth;
					for (int n = deckPosition; n < deckPosition + boardCols; n++) {
						MessageType card;
						if (busy) {
							card = cardDealer2.cardAt(mySeat, cardIds[n]);
						} else {
							card = cardDealer2.cardAt(mySeat, n);
						}
						if (card != null) {
							int offset = buttonWidth + 1 + this.bottomPadding;
							int cardY = cardHeight + offset;
							if (cardSelected[n] == 1) {
								cardY -= this.bottomPadding;
							}
							if (autoPlay && !revealAll && phase < 4) {
								cardLayout.drawCard(canvas, rowX, cardY, "BG", 0);
							} else {
								cardLayout.drawCard(canvas, rowX, cardY,
										card.label, card.suit);
							}
							rowX += cardHeight2;
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void placePopup(ScrollableList popup,
			int x, int y, int width, int height, int minY, int maxY) {
		if (x + width > screenWidth) {
			x = screenWidth - width;
		}

		if (x < 0) {
			x = 0;
		}

		// After the two x clamps, only a popup wider than the screen still overflows, and it is
		// cut to screen width.
		if (x + width > screenWidth) {
			width = screenWidth;
		}

		// Height is limited to the band from minY to maxY first, so that the y clamps below can
		// keep the whole popup inside it.
		if (height > maxY - minY) {
			height = maxY - minY;
		}

		if (y < minY) {
			y = minY;
		}

		if (y + height > maxY) {
			y = maxY - height;
		}

		// Checked again because moving the popup up to end at maxY can push it above minY.
		if (y < minY) {
			y = minY;
		}

		popup.setBounds(x, y, width, height);
	}

	// Checks whether the played cards form a valid combination that may follow the current one,
	// and records it as the new combination to beat.
	private boolean matchCombo(byte seat, MessageType[] cards) {
		boolean allowed = false;

		if (cards.length == 1) {

			// Any single card may lead. A single may follow only an ordinary single ("1*1" at
			// cardLevel 0), and only with a higher recvCode.
			if (seat == lastBidder && bidRound == 0) {

				allowed = true;
				cardLevel = 0;
				chatText = "1*1";
				comboRank = cards[0].recvCode;
			} else if (cardLevel == 0 && chatText.equals("1*1")) {

				if (cards[0].recvCode > comboRank) {
					allowed = true;
					comboRank = cards[0].recvCode;
				}
			}

		} else {

			boolean handled = false;

			// Two "w" cards are accepted at any time and set cardLevel 3 with comboRank 18, which
			// no other branch produces.
			if (cards.length == 2 && cards[0].label.equals("w")
					&& cards[1].label.equals("w")) {

				allowed = true;
				cardLevel = 3;
				chatText = "y";
				comboRank = 18;
				bombMultiplier *= 2;
				handled = true;
			} else {
				allowed = false;
			}

			if (!handled) {
				String key = "";

				int count = cards.length;
				if (count > 0) {
					// Every card starts with a group size of 1. Cards of equal recvCode must be
					// adjacent, because counting a group stops at the first card of a different
					// rank.
					for (int i = 0; i < count; i++) {
						cards[i].version = 1;
					}

					Vector group = new Vector();
					for (int i = 0; i < count; i++) {
						group.removeAllElements();
						MessageType head = cards[i];
						byte dup = 1;
						if (head.version == 1) {
							for (int j = i + 1; j < count; j++) {
								MessageType other = cards[j];
								if (other.version == 1) {
									if (head.recvCode != other.recvCode) {
										break;
									}
									dup = (byte) (dup + 1);
									group.addElement(other);
								}
							}
							if (dup > 1) {
								head.version = dup;
								for (int j = 0; j < group.size(); j++) {
									MessageType member = (MessageType) group
											.elementAt(j);
									member.version = dup;
								}
							}
						}
					}

					// Orders cards by group size, largest first, and within one size by
					// CardBoard.compareCards, larger first.
					for (int i = 0; i < count; i++) {
						for (int j = i + 1; j < count; j++) {
							MessageType a = cards[i];
							MessageType b = cards[j];
							if (a.version < b.version) {
								MessageType tmp = cards[i];
								cards[i] = cards[j];
								cards[j] = tmp;
							} else if (a.version == b.version) {
								if (CardBoard.compareCards(a, b) < 0) {
									MessageType tmp = cards[i];
									cards[i] = cards[j];
									cards[j] = tmp;
								}
							}
						}
					}

					group.removeAllElements();

					// Keeps one representative card per run of cards with the same group size and
					// rank.
					for (int i = 0; i < count; i++) {
						MessageType current = cards[i];
						group.addElement(current);
						for (; i + 1 < count; i++) {
							MessageType next = cards[i + 1];
							if (current.version != next.version) {
								break;
							}
							if (current.recvCode != next.recvCode) {
								break;
							}
						}
					}

					int groupCount = group.size();
					int[] lengths = new int[groupCount];
					int[] values = new int[groupCount];

					int groupIndex = -1;
					// Merges consecutive representatives of one group size into a chain while
					// compareCards returns exactly 1. lengths holds the group size and values the
					// chain length.
					for (int i = 0; i < groupCount; i++) {
						MessageType current = (MessageType) group.elementAt(i);
						groupIndex++;
						lengths[groupIndex] = current.version;
						int len = 1;
						while (i + 1 < groupCount) {
							MessageType next = (MessageType) group
									.elementAt(i + 1);
							if (current.version != next.version) {
								break;
							}
							if (CardBoard.compareCards(current, next) != 1) {
								break;
							}
							i++;
							len++;
							current = next;
						}
						values[groupIndex] = len;
					}

					for (int i = 0; i <= groupIndex; i++) {
						for (int j = i + 1; j <= groupIndex; j++) {
							int lenA = lengths[i];
							int lenB = lengths[j];
							boolean swap = false;
							if (lenA < lenB) {
								swap = true;
							} else if (lenA == lenB) {
								if (values[i] < values[j]) {
									swap = true;
								}
							}
							if (swap) {
								int tmp = lengths[i];
								lengths[i] = lengths[j];
								lengths[j] = tmp;
								tmp = values[i];
								values[i] = values[j];
								values[j] = tmp;
							}
						}
					}

					// Builds the shape key as "size*chain" entries, largest size first. For
					// example, 777888 plus a 3 and a 5 gives 3*2, 1*1 and 1*1.
					keyBuilder.setLength(0);
					for (int i = 0; i <= groupIndex; i++) {
						keyBuilder.append(String.valueOf(lengths[i]));
						keyBuilder.append("*");
						keyBuilder.append(String.valueOf(values[i]));
						keyBuilder.append(TT365.appDataPath);
					}
					key = keyBuilder.toString();
				}
				String[] parts = com.tt365.strings.StringSplitter.splitFields(
						key, 1);

				// With a single entry, value is the group size and repeat is the chain length.
				if (parts.length == 1) {

					int pos = parts[0].indexOf('*');
					String base = parts[0].substring(0, pos);
					String extra = parts[0].substring(pos + 1);
					int value = Integer.parseInt(base);
					int repeat = Integer.parseInt(extra);

					if (repeat == 1) {

						// When seat equals lastBidder and bidRound is 0, any shape is accepted and
						// becomes the combination to beat.
						if (seat == lastBidder && bidRound == 0) {

							allowed = true;
							if (value <= 4) {
								// Four of a kind is a bomb: cardLevel 1 and chatText "x". Each
								// bomb doubles bombMultiplier.
								if (value == 4) {

									cardLevel = 1;
									chatText = "x";
									bombMultiplier *= 2;
								} else {

									cardLevel = 0;
									chatText = parts[0];
								}
							}
							comboRank = cards[0].recvCode;
						} else {

							if (value <= 4) {
								if (value == 4) {
									// A bomb beats any cardLevel 0 combination, or a lower bomb.
									// It never beats cardLevel 3.
									if (cardLevel == 0) {
										allowed = true;
									} else if (cardLevel == 1) {
										if (cards[0].recvCode > comboRank) {
											allowed = true;
										}
									}

									if (allowed) {

										cardLevel = 1;
										chatText = "x";
										comboRank = cards[0].recvCode;
										bombMultiplier *= 2;
									}
								} else {
									// An ordinary shape must match the current chatText exactly
									// and carry a higher comboRank.
									if (cardLevel == 0) {
										if (chatText.equals(parts[0])) {
											if (cards[0].recvCode > comboRank) {
												allowed = true;
												comboRank = cards[0].recvCode;
											}
										}
									}
								}
							}
						}
					} else if (repeat * value >= 5) {

						if (seat == lastBidder && bidRound == 0) {

							allowed = true;
							cardLevel = 0;
							chatText = parts[0];
							comboRank = cards[0].recvCode;
						} else {
							if (cardLevel == 0) {
								if (chatText.equals(parts[0])) {
									if (cards[0].recvCode > comboRank) {
										allowed = true;
										comboRank = cards[0].recvCode;
									}
								}
							}
						}
					}
				} else {

					int[] counts = new int[parts.length];
					int[] ranks = new int[parts.length];
					for (int i = 0; i < parts.length; i++) {
						int pos = parts[i].indexOf('*');
						counts[i] = Integer.parseInt(parts[i].substring(0, pos));
						ranks[i] = Integer.parseInt(parts[i].substring(pos + 1));
					}

					// Triples with attachments: all attachments must share one group size of at
					// most 2, and their chain lengths must add up to the triple chain length. For
					// example, 777888 with 33 and 55 gives 3*2, 2*1 and 2*1, which is stored as
					// "3*2*4".
					if (counts[0] == 3) {
						boolean valid = true;
						int total = 0;
						for (int i = 1; i < parts.length; i++) {
							if (counts[i] != counts[1] || counts[i] > 2) {
								valid = false;
							}
							total += ranks[i];
						}
						if (valid && total != ranks[0]) {
							valid = false;
						}
						if (valid) {
							total = 0;
							if (valid) {
								for (int i = 1; i < parts.length; i++) {
									total += counts[i] * ranks[i];
								}
							}
							if (seat == lastBidder && bidRound == 0) {
								cardLevel = 0;
								chatText = parts[0] + "*" + total;
								comboRank = cards[0].recvCode;
								return true;
							}
							if (chatText.equals(parts[0] + "*" + total)) {
								if (cards[0].recvCode > comboRank) {
									allowed = true;
									cardLevel = 0;
									comboRank = cards[0].recvCode;
									return allowed;
								}
							}
						}
					} else if (counts[0] == 4) {
						boolean valid = true;
						int total = 0;
						for (int i = 1; i < parts.length; i++) {
							if (counts[i] != counts[1] || counts[i] > 2) {
								valid = false;
							}
							total += ranks[i];
						}
						if (valid && total != 2) {
							valid = false;
						}
						if (valid) {
							total = 0;
							if (valid) {
								for (int i = 1; i < parts.length; i++) {
									total += counts[i] * ranks[i];
								}
							}
							if (seat == lastBidder && bidRound == 0) {
								cardLevel = 0;
								chatText = parts[0] + "*" + total;
								comboRank = cards[0].recvCode;
								return true;
							}
							if (chatText.equals(parts[0] + "*" + total)) {
								if (cards[0].recvCode > comboRank) {
									allowed = true;
									cardLevel = 0;
									comboRank = cards[0].recvCode;
									return allowed;
								}
							}
						}
					}
				}
			}

		}

		return allowed;
	}
}
