package com.tt365.game2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.Log;

import com.tt365.Book;
import com.tt365.Button;
import com.tt365.ChatInputPanel;
import com.tt365.ChatLayout;
import com.tt365.ContactListView;
import com.tt365.InputToolbar;
import com.tt365.LayoutPanel;
import com.tt365.ListItem;
import com.tt365.MessageListener;
import com.tt365.PendingItem;
import com.tt365.Refreshable;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.TT365View;
import com.tt365.ToolbarListener;
import com.tt365.TreeNode;
import com.tt365.CellView;
import com.tt365.Updatable;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.net.ProfileEditor;
import com.tt365.album.PhotoAlbumView;
import com.tt365.chat.frame.ChatInputEditor;
import com.tt365.chat.frame.PanelHost;
import com.tt365.chat.frame.StyleBar;
import com.tt365.capture.TabBar;
import com.tt365.capture.TabListener;
import com.tt365.blacklist.data.WeiboPage;
import com.tt365.editor.FileCallback;
import com.tt365.game2.chess.ChessScreen;
import com.tt365.util.ArgbColor;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileSavePanel;
import com.tt365.util.HitBox;
import com.tt365.util.Layout;
import com.tt365.util.PanelListener;
import com.tt365.util.Position;
import com.tt365.util.Frame;
import com.tt365.util.TimeFormat;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

public final class GameScreen extends ChatLayout implements FileCallback, ToolbarListener, VisibilityListener,
		Refreshable, LayoutPanel, MessageListener, MenuListener, ItemClickListener, ValueHolder, TabListener,
		PanelHost, ScrollListener, PanelListener, Runnable {

	public int boardLeft;
	public int boardTop;
	private byte[][] board;
	private byte[][] boardGrid;
	public int moveCount;
	public short[][] captureCounts;
	public byte[][] cardFlags;
	// 数点阶段的格子状态：1、2为棋子，3、4为白、黑方块标记
	public byte[][] board2;
	public GameConnection connection;
	public int cellSize = 22;
	public int boardPadding = 10;
	public int displayMode = 0;
	public int scrollOffset = 0;
	public int highlightIndex = 0;
	public int moveNumber = 0;
	public int boardSize = 19;
	public int selectedIndex = 0;
	private int lastRow = -1;
	private int lastCol = -1;
	private int groupSize = 0;
	public ArrayList moveHistory = null;
	public ArrayList capturedStones = null;
	public boolean gameOver = false;
	public int dianStage = 0;
	public byte firstPlayer = 0;
	public byte currentPlayer = 0;
	public byte handicapStones = 0;
	// 最后一步的坐标
	private int lastCol2 = -1;
	private int lastRow2 = -1;
	boolean paused = false;
	boolean[] chainReady = new boolean[2];
	public boolean playing = false;
	public ArrayList blockedNames = new ArrayList<>();
	public Thread timerThread = null;
	public Book[] players = new Book[2];
	long lastTick = 0L;
	public ScrollableList clock = null;
	// 玩家1和玩家2信息框的位置和大小
	public HitBox[] cardBounds = new HitBox[2];
	public int activePlayer2 = -1;
	public boolean canMove = false;
	public int dragMode = -1;
	public byte cursorMode = 0;
	public CellView panelView = null;
	public ListItem currentBoardInfo;
	public ScrollableList buttonA;
	public BrightnessPopup colorPicker;
	public ScrollableList optionMenu;
	public ScrollableList aboutButton;
	public ChessScreen overlay;
	public BannerView banner;
	public ChatInputPanel chatOverlay;
	public ContactListView friendList;
	public ArgbColor buttonRectA;
	public ArgbColor buttonRectB;
	public ArgbColor buttonRectC;
	public ArgbColor buttonRectD;
	public boolean backgroundLoaded;
	public ProfileEditor aboutScreen;
	public WeiboPage chatPanel;
	public PhotoAlbumView emojiPanel;
	public ChatInputEditor analysisState;
	public InputToolbar toolbar;
	public ChatInputEditor replyEditor;
	public StyleBar boardLayout;
	public ScrollableList hintLabel;
	public ScrollableList levelSelectPanel;
	public TabBar effect;
	public Updatable clockState;
	public int offsetX;
	public int offsetY;
	public long dragStartTime;
	public boolean asyncBusy;
	public Button[] buttons;
	public int countA;
	public int countB;
	// Timer和TimerTask实例
	public Timer gameTimer;
	public TimeoutTask gameTimerTask;
	public byte avatarAnimation;

	private void saveRecord(int i) throws IOException {
		// Creates go/qipus under TT365.fileBA one level at a time, because mkdir does not create
		// missing parents.
		File qipuDir = new File(TT365.fileBA, "go");
		if (!qipuDir.exists()) {
			qipuDir.mkdir();
		}
		File qipusDir = new File(qipuDir, "qipus");
		if (!qipusDir.exists()) {
			qipusDir.mkdir();
		}
		String date = TimeFormat.formatDate(lastTick);
		this.panelView = new SavedGame();

		byte firstPlayer2 = this.firstPlayer;
		// 超出范围时按0处理
		if (firstPlayer2 < 0 || firstPlayer2 > 1) {
			firstPlayer2 = 0;
		}
		// The name is date + first player's title + "-" + other title + "(" + lastTick % 1000000 +
		// ")". The first player is always named first.
		String fileName = date + this.players[firstPlayer2].title + "-" +
				this.players[1 - firstPlayer2].title + "("
				+ lastTick % 1000000
				+ ")";
		this.panelView.cacheFile = new File(qipusDir, fileName + ".qp");
		if (!this.panelView.cacheFile.exists()) {
			try {
				this.panelView.cacheFile.createNewFile();
			} catch (Throwable td) {
				fileName = fileName.replace('?', 'x');
				try {
					this.panelView.cacheFile = new File(qipusDir, fileName + ".qp");
					this.panelView.cacheFile.createNewFile();
				} catch (Throwable td2) {
					fileName = date + "(" + lastTick % 1000000 + ")";
					this.panelView.cacheFile = new File(qipusDir, fileName + ".qp");
					this.panelView.cacheFile.createNewFile();
				}
			}
		}
		this.panelView.labels[0] = this.players[0].title;
		this.panelView.labels[1] = this.players[1].title;
		this.panelView.timestamps[0] = this.players[0].timestamp;
		this.panelView.timestamps[1] = this.players[1].timestamp;
		this.panelView.version = this.firstPlayer;
		this.panelView.flags = this.currentPlayer;
		this.panelView.label = "于" + TimeFormat.formatDateTime(lastTick);
		this.panelView.state = 4;
		int count;
		synchronized (this) {
			count = this.moveHistory != null ? this.moveHistory.size() : 0;
		}
		// count is read under the lock first, and both loops below use that same count. This keeps
		// the sized buffer and the written bytes in step even if moveHistory grows meanwhile.
		synchronized (this) {
			// Record layout: a 2-byte move count, then for each move one code byte, a 2-byte label
			// length, the label bytes, a 2-byte point count and one x,y byte pair per point.
			// Example: one move with a 4-byte label and 2 points gives 2 + 3 + 4 + 2 + 4 = 15
			// bytes.
			int dataLen = 2;
			for (int i3 = 0; i3 < count; i3++) {
				MoveRecord mr = (MoveRecord) this.moveHistory.get(i3);
				dataLen += 3;
				if (mr != null && mr.label != null) {
					dataLen += mr.label.length;
				}
				dataLen += 2;
				if (mr != null && mr.xs != null) {
					dataLen += mr.xs.length * 2;
				}
			}
			this.panelView.data = new byte[dataLen];
			System.arraycopy(ByteCodec.encodeUnsignedShort(count), 0, this.panelView.data, 0, 2);
			dataLen = 2;
			for (int i2 = 0; i2 < count; i2++) {
				MoveRecord mr = (MoveRecord) this.moveHistory.get(i2);
				this.panelView.data[dataLen] = mr.code;
				dataLen++;
				byte[] lenBytes = ByteCodec.encodeUnsignedShort((mr == null || mr.label == null) ? 0 : mr.label.length);
				System.arraycopy(lenBytes, 0, this.panelView.data, dataLen, 2);
				dataLen += 2;
				if (mr != null && mr.label != null) {
					System.arraycopy(mr.label, 0, this.panelView.data, dataLen, mr.label.length);
					dataLen += mr.label.length;
				}
				lenBytes = ByteCodec.encodeUnsignedShort((mr == null || mr.xs == null) ? 0 : mr.xs.length);
				System.arraycopy(lenBytes, 0, this.panelView.data, dataLen, 2);
				dataLen += 2;
				if (mr != null && mr.xs != null) {
					for (int j = 0; j < mr.xs.length; j++) {
						this.panelView.data[dataLen] = mr.xs[j];
						dataLen++;
						this.panelView.data[dataLen] = mr.ys[j];
						dataLen++;
					}
				}
			}
		}
	}

	private void drawBoard2(Canvas canvas) {
		// Stone values are 1 and 2. With firstPlayer 0, ownColor is 1 and otherColor is 2; with
		// firstPlayer 1 they swap.
		int ownColor = this.firstPlayer + 1;
		int otherColor = 1 - this.firstPlayer + 1;

		Paint paint = ChatLayout.paints[this.moveNumber];

		synchronized (this) {
			if (this.dianStage < 2) {
				for (int j = 0; j < this.boardSize; ++j) {
					for (int i = 0; i < this.boardSize; ++i) {
						int posX, posY;
						if (this.board[i][j] == 0) {
							continue;
						}
						// When currentPlayer is not 1 the board is drawn rotated 180 degrees. On a
						// 19 board, index 0 is drawn at column 18.
						if (this.currentPlayer == 1) {
							posX = this.offsetX + this.boardLeft + this.boardPadding + i * this.cellSize;
							posY = this.offsetY + this.boardTop + this.boardPadding + j * this.cellSize;
						} else {
							posX = this.offsetX + this.boardLeft + this.boardPadding
									+ (this.boardSize - 1 - i) * this.cellSize;
							posY = this.offsetY + this.boardTop + this.boardPadding
									+ (this.boardSize - 1 - j) * this.cellSize;
						}

						drawShadow(canvas, this.board[i][j], posX, posY, ownColor, otherColor);

						int posY1;
						// highlightIndex 1 numbers every stone, and 2 numbers only the last-move
						// square. The text is white on ownColor stones and black on the rest.
						if (this.highlightIndex == 1) {
							if (this.board[i][j] == ownColor) {
								paint.setARGB(255, 255, 255, 255);
							} else {
								paint.setARGB(255, 0, 0, 0);
							}

							String lastMove = this.captureCounts[i][j] + "";
							posX += (this.cellSize - (int) paint.measureText(lastMove)) / 2;
							posY1 = posY + (this.cellSize + ChatLayout.ascents[this.moveNumber]) / 2;
							canvas.drawText(lastMove, posX, posY1, paint);
							continue;
						}
						if (this.highlightIndex == 2 && i == this.lastRow2 && j == this.lastCol2) {
							if (this.board[i][j] == ownColor) {
								paint.setARGB(255, 255, 255, 255);
							} else {
								paint.setARGB(255, 0, 0, 0);
							}

							String lastMove = this.captureCounts[i][j] + "";
							posX += (this.cellSize - (int) paint.measureText(lastMove))
									/ 2;
							posY1 = posY + (this.cellSize + ChatLayout.ascents[this.moveNumber]) / 2;
							canvas.drawText(lastMove, posX, posY1, paint);
							continue;
						}
					}
				}
			} else if (this.dianStage >= 2) {
				for (int j = 0; j < this.boardSize; ++j) {
					for (int i = 0; i < this.boardSize; ++i) {
						int posX, posY;
						if (this.board2[i][j] == 0) {
							continue;
						}
						if (this.currentPlayer == 1) {
							posX = this.offsetX + this.boardLeft + this.boardPadding + i * this.cellSize;
							posY = this.offsetY + this.boardTop + this.boardPadding + j * this.cellSize;
						} else {
							posX = this.offsetX + this.boardLeft + this.boardPadding
									+ ((this.boardSize - 1) - i) * this.cellSize;
							posY = this.offsetY + this.boardTop + this.boardPadding
									+ ((this.boardSize - 1) - j) * this.cellSize;
						}

						if (this.board2[i][j] == 2 || this.board2[i][j] == 1) {
							int textX;
							drawShadow(canvas, this.board2[i][j], posX, posY, ownColor, otherColor);

							if (this.dianStage == 2) {
								// Only in stage 2, a red x marks a stone whose cardFlags equals
								// its value + 4, that is 5 for stone 1 and 6 for stone 2.
								if (this.cardFlags[i][j] == (this.board2[i][j] + 4)) {
									sizePaint.setARGB(255, 255, 0, 0);
									textX = posX + (this.cellSize - (int) sizePaint.measureText("x")) / 2;
									posY += (this.cellSize - ChatLayout.lineHeight) / 2 + ChatLayout.ascent;
									canvas.drawText("x", textX, posY, sizePaint);
								}
							}

						} else if (this.board2[i][j] == 4) {
							sizePaint.setARGB(255, 0, 0, 0);
							// The square is inset 5 px with side cellSize - 13. With cellSize 22
							// that is a 9 px square from posX + 5 to posX + 14.
							canvas.drawRect(posX + 5, posY + 5, posX + 5 + this.cellSize - 13, posY + 5 + this.cellSize - 13,
									sizePaint);
						} else if (this.board2[i][j] == 3) {
							sizePaint.setARGB(255, 255, 255, 255);
							canvas.drawRect(posX + 5, posY + 5, posX + 5 + this.cellSize - 13, posY + 5 + this.cellSize - 13,
									sizePaint);
						}

					}
				}

			}

		}

		// A UNION with the whole screen widens the clip again, so later drawing is not held to an
		// earlier clip.
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.UNION);
	}

	// 判断是否为劫争位置
	private boolean isKoMove(int player) {
		// The && chain short-circuits, so the board is only indexed once the two moves are
		// orthogonally adjacent. Each neighbour test accepts the board edge, a stone of value
		// player + 1, or the square just played. For player 0 this means a lone stone of value 2
		// at (lastRow2, lastCol2) whose other neighbours are all 1.
		boolean adjacent = (this.lastRow == this.lastRow2 && (this.lastCol == this.lastCol2 + 1 || this.lastCol == this.lastCol2 - 1))
				|| (this.lastCol == this.lastCol2
						&& (this.lastRow == this.lastRow2 + 1 || this.lastRow == this.lastRow2 - 1));
		return adjacent && this.board[this.lastRow2][this.lastCol2] == 2 - player
				&& (this.lastRow2 <= 0 || this.board[this.lastRow2 - 1][this.lastCol2] == player + 1
						|| this.lastRow2 - 1 == this.lastRow && this.lastCol2 == this.lastCol)
				&& (this.lastRow2 >= this.boardSize - 1 || this.board[this.lastRow2 + 1][this.lastCol2] == player + 1
						|| this.lastRow2 + 1 == this.lastRow && this.lastCol2 == this.lastCol)
				&& (this.lastCol2 <= 0 || this.board[this.lastRow2][this.lastCol2 - 1] == player + 1
						|| this.lastRow2 == this.lastRow && this.lastCol2 - 1 == this.lastCol)
				&& (this.lastCol2 >= this.boardSize - 1 || this.board[this.lastRow2][this.lastCol2 + 1] == player + 1
						|| this.lastRow2 == this.lastRow && this.lastCol2 + 1 == this.lastCol);
	}

	private void openReplay(boolean show) {
		try {
			// The list is built only once and is reused while friendList is set.
			if (this.friendList == null) {
				int count = this.blockedNames.size();
				ArrayList list = new ArrayList<>();

				for (int index = 0; index < count; ++index) {
					// Each name must parse as a short player id, and a parse failure lands in the
					// catch. Unknown ids still get an empty Book, so the list keeps one entry per
					// name in blockedNames order.
					String name = (String) this.blockedNames.get(index);
					Book player = this.connection.findPlayer(Short.parseShort(name));
					if (player != null) {
						list.add(player);
					} else {
						Short.parseShort(name);
						list.add(new Book());
					}
				}

				this.friendList = new ContactListView(this, this, 0);
				this.friendList.setBounds4(0, TT365.countAp, ChatLayout.screenWidth, ChatLayout.screenHeight - TT365.countAp);
				this.friendList.setFriends(list);
				ListItem selected = TT365View.getSelectedPanel();
				if (selected != null && selected == this.currentBoardInfo) {
					this.setEnabled(false);
					TT365.isCurrentMark(this);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	private void dismissInfoPanel(boolean mark) {
		// This has effect only while the clock list is open. Closing it saves the setting, and
		// marks this screen as current when asked.
		if (this.clock.dragging) {
			this.clock.dragging = false;
			if (mark) {
				TT365.isCurrentMark(this);
			}

			this.saveSetting();
		}
	}

	private void showInfoPanel(int x, int y) {
		try {
			this.consumeFlags();
			int length = this.buttonA.itemColors.length;
			// Fills slots length-5 to length-2 and leaves the last colour slot as it is.
			// itemColors must hold at least 5 entries.
			this.buttonA.itemColors[length - 5] = this.buttonRectA;
			this.buttonA.itemColors[length - 4] = this.buttonRectB;
			this.buttonA.itemColors[length - 3] = this.buttonRectC;
			this.buttonA.itemColors[length - 2] = this.buttonRectD;
			int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
			this.buttonA.setRowHeight(rowHeight);
			int height = rowHeight * this.buttonA.labels.length + 5;
			// The width starts at 130 and grows to the widest label plus three line heights.
			int width = 130;
			Paint paint = ChatLayout.paintBelow1;

			for (int index = 0; index < this.buttonA.labels.length; ++index) {
				int itemWidth = ChatLayout.lineHeight * 3 + (int) paint.measureText(this.buttonA.labels[index]);
				if (width < itemWidth) {
					width = itemWidth;
				}
			}

			// The menu's right edge sits at x. When x is within 2 px of the screen edge, it is
			// moved to keep a 2 px margin.
			int left = x - width;
			if (screenWidth - left - width < 2) {
				left = screenWidth - width - 2;
			}

			// The top is raised by a fifth of the height. With lineHeight 16 and 5 labels, the
			// height is 5 * 32 + 5 = 165 and the top is y - 33.
			clampMenuRect(this.buttonA, left, y - height / 5, width, height, TT365.countAp + 1, ChatLayout.dividerY);
			this.buttonA.dragging = true;
		} catch (Throwable e) {
			Log.i("KKK", "ex1=" + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Buttons are enabled and disabled only on a state change, and repainted only when after is
	 * set and the view is ready. asyncBusy is copied under the lock so the branch sees a single
	 * value.
	 */
	private void updateTimerSlots(boolean after) {
		boolean asyncInFlight;
		synchronized (this) {
			asyncInFlight = this.asyncBusy;
		}
		if (!asyncInFlight) {
			// When no async work is running, button 0 can only be turned on here and buttons 1 to
			// 3 are always turned off.
			if (this.countB < this.countA) {
				if (!this.buttons[0].enabled) {
					this.buttons[0].enabled = true;
					if (after && this.isReady()) {
						this.buttons[0].repaint();
					}
				}
			}
			for (int index = 1; index < 4; ++index) {
				if (this.buttons[index].enabled) {
					this.buttons[index].enabled = false;
					if (after && this.isReady()) {
						this.buttons[index].repaint();
					}
				}
			}
			return;
		} else {
			// While busy, buttons 0 and 2 follow countB < countA, and buttons 1 and 3 follow
			// countB > 0.
			if (this.countB < this.countA) {
				if (!this.buttons[0].enabled) {
					this.buttons[0].enabled = true;
					if (after && this.isReady()) {
						this.buttons[0].repaint();
					}
				}
				if (!this.buttons[2].enabled) {
					this.buttons[2].enabled = true;
					if (after && this.isReady()) {
						this.buttons[2].repaint();
					}
				}
			} else {
				if (this.buttons[0].enabled) {
					this.buttons[0].enabled = false;
					if (after && this.isReady()) {
						this.buttons[0].repaint();
					}
				}
				if (this.buttons[2].enabled) {
					this.buttons[2].enabled = false;
					if (after && this.isReady()) {
						this.buttons[2].repaint();
					}
				}
			}

			if (this.countB > 0) {
				if (!this.buttons[1].enabled) {
					this.buttons[1].enabled = true;
					if (after && this.isReady()) {
						this.buttons[1].repaint();
					}
				}
				if (!this.buttons[3].enabled) {
					this.buttons[3].enabled = true;
					if (after && this.isReady()) {
						this.buttons[3].repaint();
					}
				}
			} else {
				if (this.buttons[1].enabled) {
					this.buttons[1].enabled = false;
					if (after && this.isReady()) {
						this.buttons[1].repaint();
					}
				}
				if (this.buttons[3].enabled) {
					this.buttons[3].enabled = false;
					if (after && this.isReady()) {
						this.buttons[3].repaint();
					}
				}
			}

			return;
		}
	}

	private void showMenuPanel(int x, int y) {
		try {
			int itemCount = 3;
			this.consumeFlags();
			int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
			this.aboutButton.setRowHeight(rowHeight);
			PendingItem pending = null;
			if (this.activePlayer2 != -1) {
				pending = new PendingItem();
				pending.text = this.players[this.activePlayer2].title;
			}

			if (pending != null && !pending.sent && !TT365.isItemInRoot(pending.text)) {
				itemCount = 4;
			}

			// The four-item case adds a friend-request entry in front. The avatar-animation toggle
			// is always the last entry, and it is checked when avatarAnimation > 0.
			if (itemCount == 4) {
				this.aboutButton.labels = new String[] { "加为TT好友", "看资料", "看相册", "看微博", "头像动画" };
			} else {
				this.aboutButton.labels = new String[] { "看资料", "看相册", "看微博", "头像动画" };
			}

			int length = this.aboutButton.labels.length;
			this.aboutButton.checked = new boolean[length];
			for (int i = 0; i < length; ++i) {
				this.aboutButton.checked[i] = false;
			}

			if (this.avatarAnimation > 0) {
				this.aboutButton.checked[length - 1] = true;
			}

			int height = this.aboutButton.labels.length * rowHeight + 5;
			int width = 65;
			Paint paint = ChatLayout.paintBelow1;

			for (int index = 0; index < this.aboutButton.labels.length; ++index) {
				int itemWidth = ChatLayout.lineHeight * 2 + (int) paint.measureText(this.aboutButton.labels[index]);
				if (width < itemWidth) {
					width = itemWidth;
				}
			}
			int pos;
			if (this.activePlayer2 != -1) {
				// With cursorMode 2 the menu opens 3 px to the left of the player card, otherwise
				// 3 px to its right.
				if (this.cursorMode == 2) {
					pos = this.cardBounds[this.activePlayer2].left - 3 - width;
				} else {
					pos = this.cardBounds[this.activePlayer2].left + this.cardBounds[this.activePlayer2].width + 3;
				}
			} else {
				pos = x;
			}
			clampMenuRect(this.aboutButton, pos, y - height / 5, width, height, TT365.countAp + 1, ChatLayout.dividerY);
			this.aboutButton.dragging = true;
		} catch (Throwable e) {
			Log.i("KKK", "ex1=" + e.toString());
			e.printStackTrace();
		}
	}

	private void sendMove(int x, int y) {
		canMove = false; // 重置标志

		// In drag mode 3 a touch-up is posted as an event with flags 2, carrying how long the
		// press lasted in ms. Otherwise it goes to the first widget still tracking a touch, in
		// this order.
		if (this.dragMode == 3) {
			Layout event = new Layout();
			event.flags = 2;
			event.left = x;
			event.top = y;
			event.index = (int) (System.currentTimeMillis() - this.dragStartTime);
			TT365.handlerH.post(event);
		} else if (this.toolbar.touching) {
			this.toolbar.onTouchUp(x, y);
		} else if (this.analysisState.touchActive) {
			this.analysisState.onTouchUp(x, y);
		} else if (this.replyEditor.touchActive) {
			this.replyEditor.onTouchUp(x, y);
		}

	}

	// 标记与(x, y)相连、状态为3的格子，记录数量和位置
	private void markGroup(int x, int y) {
		this.groupSize++;
		// 使用4作为已标记
		this.boardGrid[x][y] = 4;
		if (this.capturedStones == null) {
			this.capturedStones = new ArrayList<>();
		}
		Position position = new Position();
		position.posX = (byte) x;
		position.posY = (byte) y;
		this.capturedStones.add(position);

		// 递归检查四个方向
		if (x > 0 && this.boardGrid[x - 1][y] == 3) {
			// 递归检查左侧
			this.markGroup(x - 1, y);
		}

		if (x < this.boardSize - 1 && this.boardGrid[x + 1][y] == 3) {
			// 递归检查右侧
			this.markGroup(x + 1, y);
		}

		if (y > 0 && this.boardGrid[x][y - 1] == 3) {
			// 递归检查上侧
			this.markGroup(x, y - 1);
		}

		if (y < this.boardSize - 1 && this.boardGrid[x][y + 1] == 3) {
			// 递归检查下侧
			this.markGroup(x, y + 1);
		}
	}

	@Override
	public final void onClose() {
		if (this.levelSelectPanel == null) {
			this.levelSelectPanel = new ScrollableList(1, ChatLayout.lineHeight, 0);
			this.levelSelectPanel.visible = true;
			// One label per spacing value, stored at spacing - minSpacing. With spacing 1 to 5 the
			// labels are "1" to "5" at indexes 0 to 4.
			String[] labels = new String[ChatLayout.maxSpacing - ChatLayout.minSpacing + 1];

			int spacing;
			for (spacing = ChatLayout.minSpacing; spacing <= ChatLayout.maxSpacing; ++spacing) {
				labels[spacing - ChatLayout.minSpacing] = spacing + "";
			}

			this.levelSelectPanel.labels = labels;
			boolean[] checked = new boolean[labels.length];

			for (spacing = ChatLayout.minSpacing; spacing <= ChatLayout.maxSpacing; ++spacing) {
				if (TT365.settings.spacing == spacing) {
					checked[spacing - ChatLayout.minSpacing] = true;
				} else {
					checked[spacing - ChatLayout.minSpacing] = false;
				}
			}

			this.levelSelectPanel.checked = checked;
			this.levelSelectPanel.listener = this;
		} else {
			int index;
			// On reuse, all checks are cleared and only the current spacing is checked again.
			for (index = 0; index < this.levelSelectPanel.checked.length; ++index) {
				this.levelSelectPanel.checked[index] = false;
			}

			for (index = ChatLayout.minSpacing; index <= ChatLayout.maxSpacing; ++index) {
				if (TT365.settings.spacing == index) {
					this.levelSelectPanel.checked[index - ChatLayout.minSpacing] = true;
					break;
				}
			}
		}

		int rowHeight = ChatLayout.lineHeight + ChatLayout.lineHeight;
		this.levelSelectPanel.setRowHeight(rowHeight);
		int height = rowHeight * this.levelSelectPanel.labels.length + 5;
		// The list opens above boardLayout, aligned with its third button box.
		int top = this.boardLayout.bounds.top - height;
		int width = this.boardLayout.buttonBoxes[2].width;
		int left = this.boardLayout.buttonBoxes[2].left;
		Paint paint = ChatLayout.paintBelow1;

		for (int index = 0; index < this.levelSelectPanel.labels.length; ++index) {
			int itemWidth = ChatLayout.lineHeight + 20 + ChatLayout.lineHeightBelow1 * 4 / 5
					+ (int) paint.measureText(this.levelSelectPanel.labels[index]);
			if (width < itemWidth) {
				width = itemWidth;
			}
		}

		// If the list would rise above TT365.countAp, its top is pinned there and the height is
		// cut so it ends at boardLayout's top.
		if (top < TT365.countAp) {
			top = TT365.countAp;
			height = this.boardLayout.bounds.top - top;
		}

		this.levelSelectPanel.setBounds(left, top, width, height);
		this.levelSelectPanel.dragging = true;
		this.levelSelectPanel.redraw();
	}

	@Override
	public final byte getMode() {
		return 0;
	}

	@Override
	public final ChatInputEditor getChatScreen() {
		return analysisState;
	}

	@Override
	public final Frame getBounds() {
		// The area reaches down to boardLayout's top when it exists, otherwise to the bottom of
		// analysisState.
		int bottom = this.analysisState.bounds.top + this.analysisState.bounds.height;
		if (this.boardLayout != null) {
			bottom = this.boardLayout.bounds.top;
		}
		return new Frame(this.analysisState.bounds.left, this.analysisState.bounds.top,
				this.analysisState.bounds.width, bottom - this.analysisState.bounds.top);

	}

	@Override
	public final TreeNode getChatInfo() {
		return null;
	}

	@Override
	public final FileSavePanel getSettings() {
		return null;
	}

	@Override
	public final int getType() {
		return 0;
	}

	@Override
	public final void refresh() {

	}

	@Override
	public final boolean isBusy() {
		// True while any overlay, popup or open menu owns the screen. Only clock is read without a
		// null check.
		return this.overlay != null && this.overlay.paused
				|| this.banner != null || this.chatOverlay != null || this.friendList != null
				|| this.aboutScreen != null && !this.aboutScreen.destroyed
				|| this.chatPanel != null && !this.chatPanel.closed
				|| this.emojiPanel != null && !this.emojiPanel.closed
				|| this.buttonA != null && this.buttonA.dragging
				|| this.aboutButton != null && this.aboutButton.dragging
				|| this.colorPicker != null && this.colorPicker.pressed
				|| this.optionMenu != null && this.optionMenu.dragging || this.clock.dragging
				|| TT365.getOpenItemCount() > 1 && TT365.objectDS.active || this.clockState != null
				|| this.boardLayout != null || this.hintLabel != null
				|| this.levelSelectPanel != null || this.effect != null;
	}

	/**
	 * 开始定时器任务
	 */
	public final void startTimer() {
		// Runs once, only while gameTimer is unset and the background is not loaded yet.
		if (!this.backgroundLoaded && this.gameTimer == null) {
			this.gameTimer = new Timer();
			this.gameTimerTask = new TimeoutTask(this);
			// 80毫秒后执行一次
			this.gameTimer.schedule(gameTimerTask, 80L);
		}
	}
}
