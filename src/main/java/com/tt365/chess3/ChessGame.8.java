package com.tt365.chess3;

import android.util.Log;

import com.tt365.AboutScreen;
import com.tt365.AnalysisPanel;
import com.tt365.Button;
import com.tt365.ChatLayout;
import com.tt365.GridTable;
import com.tt365.HelpScreen;
import com.tt365.InfoDialog;
import com.tt365.LayoutPanel;
import com.tt365.R;
import com.tt365.Refreshable;
import com.tt365.ScreenState;
import com.tt365.ScrollListener;
import com.tt365.TT365;
import com.tt365.Timed;
import com.tt365.ToolbarListener;
import com.tt365.ValueHolder;
import com.tt365.VisibilityListener;
import com.tt365.chess3.panel.SplitPane;
import com.tt365.editor.FileCallback;
import com.tt365.social.ClockScreen;
import com.tt365.album.PhotoAlbumView;
import com.tt365.social.blog.BlogView;
import com.tt365.social.chat.PanelAnimator;
import com.tt365.chat.frame.PanelHost;
import com.tt365.social.chat.SidePanel;
import com.tt365.social.chat.frame.FramePanel;
import com.tt365.capture.TabListener;
import com.tt365.util.ByteCodec;
import com.tt365.util.HitBox;
import com.tt365.util.PanelListener;
import com.tt365.util.Rect2;
import com.tt365.widget.BrightnessPopup;
import com.tt365.widget.ItemClickListener;
import com.tt365.widget.MenuListener;
import com.tt365.widget.ScrollableList;
import java.util.ArrayList;

public final class ChessGame extends ChatLayout implements FileCallback,
		ToolbarListener, VisibilityListener, Refreshable, LayoutPanel, Timed,
		MenuListener, ItemClickListener, ValueHolder, TabListener, PanelHost,
		ScrollListener, PanelListener, Runnable {

	// 要画棋盘的左上点的坐标
	public int boardLeft;
	public int boardTop;
	byte pickedCol;
	byte pickedRow;
	public int boardWidth;
	public int boardHeight;
	int dragX;
	int dragY;
	byte colorA;
	byte colorB;
	public ConnectionContext connection;
	// 格子的边长，单位为像素
	public int cellSize = 22;
	// 玩家的棋子的颜色（阵营）
	public byte playerSide = 1;
	public byte myDirection = 1;
	public boolean paused = false;
	public boolean active = false;
	public ArrayList history = new ArrayList<>();
	public Position board2 = null;
	public PositionInfo currentRecord = null;
	byte pickedPiece = 0;
	int dragStartY = -1;
	int dragEndY = -1;
	boolean boardEnabled = true;
	// 轮到哪方走棋
	byte turnSide = 1;
	short[] sideCodes = new short[2];
	int[] baseTimes = new int[2];
	int[] limitCounts = new int[2];
	int[] timeLeft = new int[2];
	int[] counts = new int[2];
	int[] baseCounts = new int[2];
	long deadlineA = -1L;
	long deadlineB = -1L;
	int countA = 0;
	boolean extendedA = false;
	int[] elapsedMs = new int[2];
	int[] usedTime = new int[2];
	int moveElapsed = 0;
	long moveStartMs = 0L;
	public RuleBoard board = null;
	short roundCount = 0;
	byte quietMoves = 0;
	byte cursorRow = 7;
	byte cursorCol = 7;
	Button activePopup = null;
	Button[] cursorSprites = new Button[1];
	ScreenState moveState = null;
	ScreenState selectState = null;
	int pieceIndex = -1;
	boolean[] menuEnabled = new boolean[4];
	public ScrollableList mainMenu = null;
	public HitBox[] buttons = new HitBox[2];
	public int hp = -1;
	public boolean flipMode = false;
	public Rect2 boardRect = new Rect2();
	public Rect2 boardRect2 = new Rect2();
	public Rect2 gridRect = new Rect2();
	public Rect2 bottomRect = new Rect2();
	public boolean bottomTouched = false;
	public boolean autoMode = false;
	public Rect2 topRect = new Rect2();
	public Rect2 sideRect = new Rect2();
	public int dragEdge = -1;
	public Rect2 dragPanel = new Rect2();
	public int dragHighlight = -1;
	public int dragDrawX = 0;
	public int dragDrawY = 0;
	public GridTable aiPlayer = null;
	int touchStartX = 0;
	int touchStartY = 0;
	public byte viewMode = 0;
	public boolean moveMade = false;
	public short gameNumber = 0;
	public boolean soundOn;
	public ScrollableList backgroundMenu;
	public BrightnessPopup brightnessPanel;
	public ScrollableList boardSizeMenu;
	public ScrollableList contextMenu;
	public boolean ignoreNextTap;
	public SplitPane boardCache;
	public SettingsScreen settingsScreen;
	public HelpScreen helpScreen;
	public AboutScreen aboutScreen;
	public int viewState;
	public ScreenState currentState;
	public boolean canRequestMove;
	public boolean chatOpen;
	public boolean redrawOnMove;
	public boolean drawingMove;
	public int lastMovePiece;
	public int lastMoveFromA;
	public int lastMoveFromB;
	public int lastMoveToA;
	public int lastMoveToB;
	public ClockScreen clock;
	public BlogView blogView;
	public PhotoAlbumView albumView;
	public SidePanel leftPanel2;
	public Rect2 boardArea;
	public AnalysisPanel analysisPanel;
	public SidePanel rightPanel2;
	public PanelAnimator animator2;
	public ScrollableList alertDialog2;
	public ScrollableList buttonB;
	public FramePanel animator;
	public InfoDialog activeDialog;
	public boolean fullScreen;
	public Button[] clockBars;
	public int lockedSlot;
	public ArrayList pendingMessages;

	@Override
	public final void pointerPressed(int originX, int originY) {

		try {

			Log.i("KKK", "=====pointerPressed!");
			ignoreNextTap = false;

			// While the split pane is ready it takes every press. Nothing below sees the event.
			if (boardCache != null && boardCache.ready) {
				boardCache.invalidated = true;
				boardCache.dragState = -1;

				if (boardCache.horizontal) {

					// In a horizontal split the divider's hit area is widened by 8 px above and
					// below. In a vertical split it is widened by 8 px left and right.
					if (originX < boardCache.topRect.left
							|| originX >= boardCache.topRect.left
									+ boardCache.topRect.width
							|| originY < boardCache.topRect.top - 8
							|| originY >= boardCache.topRect.top
									+ boardCache.topRect.height + 8)

					;

					else {
						boardCache.dragState = 1;
						boardCache.dragAxis = 2;
					}
				} else {

					if (originX < boardCache.topRect.left - 8
							|| originX >= boardCache.topRect.left
									+ boardCache.topRect.width + 8
							|| originY < boardCache.topRect.top
							|| originY >= boardCache.topRect.top
									+ boardCache.topRect.height)

					;

					else {

						boardCache.dragState = 1;
						boardCache.dragAxis = 1;
					}
				}

				if (boardCache.dragState == 1) {

					boardCache.dragRect.set(boardCache.topRect);
					boardCache.touchStartX = originX;
					boardCache.touchStartY = originY;
					boardCache.lastDragX = originX;
					boardCache.lastDragY = originY;

					// The cross-axis coordinate is pinned just inside the divider so the drag
					// moves along one axis only.
					if (boardCache.dragAxis == 2)
						boardCache.lastDragY = boardCache.dragRect.top + 1;
					else
						boardCache.lastDragX = boardCache.dragRect.left + 1;

					TT365.mainView.clearFocus();
					// The pane is posted as a Runnable so it keeps following the drag after this
					// press returns.
					TT365.handlerH.post(boardCache);

				} else if (boardCache.leftPanel.rect.containsPoint(originX,
						originY)) {
					boardCache.leftPanel.onPress(originX, originY);

				} else if (boardCache.rightPanel.rect.containsPoint(originX,
						originY)) {

					boardCache.rightPanel.onPress(originX, originY);

				} else if (boardCache.dividerPanel.rect.containsPoint(originX,
						originY)) {

					boardCache.dividerPanel.pointerPressed(originX, originY);

				}

			} else if (settingsScreen != null) {
				settingsScreen.pointerPressed(originX, originY);

			} else if (helpScreen != null) {
				helpScreen.onPress(originX, originY);

			} else if (aboutScreen != null) {
				aboutScreen.pointerPressed(originX, originY);

			} else if (clock != null && !clock.destroyed) {
				clock.pointerPressed(originX, originY);

			} else if (blogView != null && !blogView.closed) {
				blogView.onPress(originX, originY);

			} else if (albumView != null && !albumView.closed) {
				albumView.pointerPressed(originX, originY);

			} else {

				// Any press that reaches here closes the open info dialog.
				if (activeDialog != null) {
					activeDialog = null;
					TT365.requestRepaint((LayoutPanel) this);
				}

				// Hit tests run in priority order and the first match takes the press. Overlays
				// and menus come before the board.
				if (animator2 != null
						&& animator2.bounds.containsPoint(originX, originY)) {
					animator2.onPress(originX, originY);

				} else if (alertDialog2 != null
						&& alertDialog2.contains(originX, originY)) {
					alertDialog2.onTouchDown(originX, originY);

				} else if (buttonB != null && buttonB.contains(originX, originY)) {
					buttonB.onTouchDown(originX, originY);

				} else if (animator != null
						&& animator.bounds.containsPoint(originX, originY)) {
					animator.onPress(originX, originY);

				} else if (leftPanel2 != null
						&& leftPanel2.editMenu != null
						&& leftPanel2.editMenu.visible
						&& leftPanel2.editMenu
								.containsPoint(originX, originY)) {
					leftPanel2.editMenu.onPress(originX, originY);

				} else if (leftPanel2 != null
						&& leftPanel2.pasteMenu != null
						&& leftPanel2.pasteMenu.visible
						&& leftPanel2.pasteMenu
								.containsPoint(originX, originY)) {
					leftPanel2.pasteMenu.onPress(originX, originY);

				} else if (rightPanel2 != null
						&& rightPanel2.editMenu != null
						&& rightPanel2.editMenu.visible
						&& rightPanel2.editMenu
								.containsPoint(originX, originY)) {
					rightPanel2.editMenu.onPress(originX, originY);

				} else if (rightPanel2 != null
						&& rightPanel2.pasteMenu != null
						&& rightPanel2.pasteMenu.visible
						&& rightPanel2.pasteMenu
								.containsPoint(originX, originY)) {
					rightPanel2.pasteMenu.onPress(originX, originY);

				} else if (boardSizeMenu != null && boardSizeMenu.dragging
						&& boardSizeMenu.contains(originX, originY)) {
					boardSizeMenu.onTouchDown(originX, originY);

				} else if (brightnessPanel != null && brightnessPanel.pressed
						&& brightnessPanel.contains(originX, originY)) {
					brightnessPanel.onTouchDown(originX, originY);

				} else if (backgroundMenu != null && backgroundMenu.dragging
						&& backgroundMenu.contains(originX, originY)) {
					backgroundMenu.onTouchDown(originX, originY);

				} else if (contextMenu != null && contextMenu.dragging
						&& contextMenu.contains(originX, originY)) {
					contextMenu.onTouchDown(originX, originY);

				} else if (mainMenu != null && mainMenu.dragging
						&& mainMenu.contains(originX, originY)) {
					mainMenu.onTouchDown(originX, originY);

				} else if (TT365.popupMenu.visible) {

					if (TT365.popupMenu.containsPoint(originX, originY))
						TT365.popupMenu.onPress(originX, originY);
					else {
						// A tap outside the popup only closes it. ignoreNextTap stops the matching
						// release from acting as a tap.
						TT365.popupMenu.visible = false;
						ignoreNextTap = true;
						TT365.requestRepaint((LayoutPanel) this);
					}
				} else if (consumeFlags()) {

					// After consumeFlags() succeeds, the release is ignored. A move is requested
					// only when requests are allowed and chat is closed.
					ignoreNextTap = true;
					if (canRequestMove && !chatOpen)
						requestMove(true);
					else
						TT365.requestRepaint((LayoutPanel) this);

				} else {

					hp = -1;

					if (activePopup != null && activePopup.visible
							&& activePopup.containsPoint(originX, originY)) {
						activePopup.disabled = true;
						if (isReady())
							activePopup.drawToSurface();

					} else if (TT365.getOpenItemCount() > 0
							&& TT365.badgeButton.containsPoint(originX, originY)) {
						TT365.badgeButton.selected = true;
						TT365.badgeButton.show();

					} else {

						if (fullScreen) {
							lockedSlot = -1;
							// clockBars must be non-null in full-screen mode. A pressed bar ends
							// handling here.
							for (int idx = 0; idx < clockBars.length; idx++)
								if (clockBars[idx].enabled
										&& clockBars[idx].containsPoint(
												originX, originY)) {
									lockedSlot = idx;
									break;
								}

							if (lockedSlot != -1) {
								clockBars[lockedSlot].disabled = true;
								if (isReady())
									clockBars[lockedSlot].drawToSurface();

								return;
							}
						}

						if (boardRect2 != null
								&& boardRect2.containsPoint(originX, originY)
								&& chatOpen) {

							for (int idx = 0; idx < cursorSprites.length; idx++) {

								if (cursorSprites[idx].containsPoint(originX,
										originY)) {

									pieceIndex = idx;
									cursorSprites[idx].disabled = true;
									if (isReady())
										cursorSprites[idx].drawToSurface();

									return;
								}
							}
						}

						if (originY >= boardRect.top + boardRect.height
								&& viewState <= 0 && !chatOpen) {

							int key = findSoftKey(originX, originY);
							// Only soft key 0 shows a pressed state.
							if (key != -1 && key == 0) {
								softKey.disabled = true;
								if (isReady())
									softKey.drawToSurface();
							}

						} else if (gridRect != null
								&& gridRect.containsPoint(originX, originY)
								&& chatOpen) {
							aiPlayer.onPress(originX, originY);

						} else if (topRect != null
								&& chatOpen
								&& topRect.hitEdge(originX, originY, 1,
										autoMode)) {

							// dragEdge 1 is the top panel edge and 2 is the side edge. autoMode
							// swaps which axis each edge drags along.
							dragEdge = 1;
							dragPanel.set(topRect);
							touchStartX = originX;
							touchStartY = originY;
							dragDrawX = originX;
							dragDrawY = originY;

							if (autoMode) {
								dragHighlight = 2;
								dragDrawY = dragPanel.top + 1;
							} else {
								dragHighlight = 1;
								dragDrawX = dragPanel.left + 1;
							}

							TT365.requestRepaint((LayoutPanel) this);
							// The view itself is posted as the Runnable that follows the drag.
							TT365.handlerH.post(this);

						} else if (sideRect != null
								&& chatOpen
								&& sideRect.hitEdge(originX, originY,
										2, autoMode)) {

							dragEdge = 2;
							dragPanel.set(sideRect);
							touchStartX = originX;
							touchStartY = originY;
							dragDrawX = originX;
							dragDrawY = originY;

							if (autoMode) {
								dragHighlight = 1;
								dragDrawX = dragPanel.left + 1;
							} else {
								dragHighlight = 2;
								dragDrawY = dragPanel.top + 1;
							}

							TT365.requestRepaint((LayoutPanel) this);
							TT365.handlerH.post(this);

						} else if (bottomRect != null
								&& bottomRect.containsPoint(originX,
										originY)
								&& (chatOpen || viewState == 1)) {

							bottomTouched = true;

							if (boardArea.hitEdge(originX, originY, 3, true)) {

								// dragEdge 3 always drags vertically.
								dragEdge = 3;
								dragPanel.set(boardArea);
								touchStartX = originX;
								touchStartY = originY;
								dragDrawX = originX;
								dragDrawY = originY;
								dragHighlight = 2;
								dragDrawY = dragPanel.top + 1;

								if (isReady())
									drawFrame();

								TT365.handlerH.post(this);

							} else if (analysisPanel.bounds.containsPoint(
									originX, originY))
								analysisPanel.onTouchDown(originX, originY);

							else if (leftPanel2.bounds.containsPoint(
									originX, originY))
								leftPanel2.onTouchDown(originX, originY);

							else if (rightPanel2.bounds.containsPoint(
									originX, originY))
								rightPanel2.onTouchDown(originX, originY);

						} else {
							hp = -1;
							if (originX >= boardLeft
									&& originX < boardLeft
											+ boardWidth
									&& originY >= boardTop
									&& originY < boardTop
											+ boardHeight) {

								// In full-screen mode, board taps do nothing.
								if (!fullScreen) {
									// Pixel to cell conversion. With boardLeft 10, cellSize 22 and
									// originX 60, the column is (60 - 10) / 22 = 2.
									setLastMove(
											(originX - boardLeft)
													/ cellSize,
											(originY - boardTop)
													/ cellSize);
									checkAndRedraw(false);
									moveMade = false;
									if (currentState != null) {
										if (currentState == selectState) {
											// A piece is picked only if the tapped cell is
											// non-zero. An empty cell leaves the state unchanged
											// and makes no sound.
											int picked = 0;
											byte ch = board2.getCell(
													pickedCol, pickedRow);
											if (ch > 0) {
												synchronized (this) {
													int oldP = dragX;
													int oldQ = dragY;
													pickedPiece = ch;
													dragX = boardLeft
															+ cursorCol
															* cellSize;
													dragY = boardTop
															+ cursorRow
															* cellSize;
													colorA = pickedCol;
													colorB = pickedRow;
												}
												currentState = idleState;
												picked = 1;
											}
											if (picked != 0) {
												TT365.requestRepaint((LayoutPanel) this);
												if (!flipMode && soundOn)
													TT365.playSound(R.raw.cch_select);
											}
										} else if (currentState == moveState) {

											byte turn;
											synchronized (this) {
												turn = turnSide;
											}
											// A destination tap is handled only when it is this
											// player's turn.
											if (turn == myDirection) {

												// State is set to idle before the attempt, so a
												// rejected or illegal move also leaves the selection
												// state.
												currentState = idleState;
												byte pickA, pickB;
												synchronized (this) {
													pickA = pickedCol;
													pickB = pickedRow;
												}

												try {
													// 已选中棋子时，尝试把它走到点中的格子
													if (pickedPiece > 0) {
														long currentTimeMillis = System
																.currentTimeMillis();
														// 只能走本方的棋子
														if ((myDirection != playerSide && pickedPiece <= 8)
																|| (myDirection == playerSide && pickedPiece > 8)) {

															currentRecord = new PositionInfo();
															currentRecord.state.piece = board2
																	.getCell(
																			colorA,
																			colorB);

															currentRecord.state.fromA = colorA;
															currentRecord.state.fromB = colorB;
															currentRecord.state.toA = pickA;
															currentRecord.state.toB = pickB;

															if (pickedPiece < 8)
																currentRecord.state.captured = 0;
															else
																currentRecord.state.captured = 1;

															if (board
																	.leavesKingExposed(currentRecord.state)) {

																if (!flipMode
																		&& soundOn)
																	TT365.playSound(R.raw.cch_warning);
															}

															else {

																byte target;
																// The target cell is read under the board lock
																// before makeMove. 0 means an empty square: the move
																// counts as quiet and plays the plain placing sound
																// instead of the capture sound.
																synchronized (board) {
																	target = board.states[board.head][board.side].position
																			.getCell(
																					currentRecord.state.toA,
																					currentRecord.state.toB);
																}

																byte oldTurn;
																synchronized (this) {

																	oldTurn = turnSide;
																	// Set to -1 while the move is checked and applied,
																	// so readers under this lock see no side to move. It
																	// becomes 1 - oldTurn on success or is restored to
																	// oldTurn when canMove rejects the move.
																	turnSide = (byte) (-1);
																}

																if (board
																		.canMove(
																				currentRecord.state.piece,
																				currentRecord.state.fromA,
																				currentRecord.state.fromB,
																				currentRecord.state.toA,
																				currentRecord.state.toB)) {

																	board.makeMove(
																			currentRecord.state.piece,
																			currentRecord.state.fromA,
																			currentRecord.state.fromB,
																			currentRecord.state.toA,
																			currentRecord.state.toB);

																	// The source cell is cleared before drawing so the
																	// animated piece is not also drawn in place. Errors
																	// while drawing are swallowed so drawingMove is
																	// always reset.
																	if (redrawOnMove) {
																		try {
																			lastMovePiece = currentRecord.state.piece;
																			lastMoveFromA = currentRecord.state.fromA;
																			lastMoveFromB = currentRecord.state.fromB;
																			lastMoveToA = currentRecord.state.toA;
																			lastMoveToB = currentRecord.state.toB;
																			synchronized (this) {

																				board2.setCell(
																						colorA,
																						colorB,
																						(byte) 0);
																			}

																			drawingMove = true;
																			redrawIfReady();

																		} catch (Throwable err) {
																		}
																		drawingMove = false;
																	}
																	synchronized (this) {
																		turnSide = (byte) (1 - oldTurn);
																		countA++;
																		baseCounts[myDirection]++;
																		// In the extended phase, reaching limitCounts[1]
																		// moves gives a fresh period. timeLeft becomes
																		// baseTimes[1] and every move and time counter for
																		// this side restarts at zero.
																		if (extendedA
																				&& countA >= limitCounts[1]) {
																			timeLeft[myDirection] = baseTimes[1];
																			moveElapsed = 0;
																			elapsedMs[myDirection] = usedTime[myDirection] = 0;
																			countA = 0;
																			counts[myDirection] = limitCounts[1];
																			baseCounts[myDirection] = 0;
																		} else {

																			// If the clock did not advance past moveStartMs, 100
																			// ms is charged so the move still uses time. A
																			// backwards clock would otherwise give a negative
																			// value.
																			if (currentTimeMillis > moveStartMs)
																				moveElapsed = (int) (currentTimeMillis - moveStartMs);
																			else
																				moveElapsed = 100;
																		}

																		// The shown position changes only after the rule
																		// board accepted the move.
																		board2.setCell(
																				colorA,
																				colorB,
																				(byte) 0);
																		board2.setCell(
																				pickA,
																				pickB,
																				pickedPiece);

																		usedTime[myDirection] += moveElapsed;
																		elapsedMs[myDirection] = usedTime[myDirection];
																		currentRecord.start = usedTime[myDirection];
																		currentRecord.end = timeLeft[myDirection];

																		// roundCount advances only on direction 1's moves,
																		// so it counts full rounds.
																		if (myDirection == 1)
																			roundCount++;

																		// A capture resets the quiet-move counter. It
																		// reaching 100 ends the game as a draw below.
																		if (target == 0)
																			quietMoves++;
																		else
																			quietMoves = 0;

																		// Time still left for this side after the move. The
																		// previous value moves to deadlineB.
																		long delta = timeLeft[myDirection]
																				- elapsedMs[myDirection];

																		deadlineB = deadlineA;
																		deadlineA = delta;
																	}

																	// 取消选中
																	synchronized (this) {
																		// The old selection is cleared and the marker moved
																		// to the destination. colorA/colorB = -1 means
																		// nothing is picked.
																		setSelection(
																				colorA,
																				colorB);
																		colorA = colorB = (byte) (-1);
																		dragX = dragY = -1;
																		pickedPiece = 0;
																		setMarker(
																				pickA,
																				pickB);
																	}

																	TT365.requestRepaint((LayoutPanel) this);
																	moveMade = true;

																	if (!flipMode
																			&& soundOn)
																		if (target == 0)
																			TT365.playSound(R.raw.cch_luozi);
																		else
																			TT365.playSound(R.raw.cch_eat);

																	// 检查对局结果并发送着法
																	SavedBoard savedData;
																	// A -1 from the opponent's lookup means this move
																	// won the game.
																	if (board
																			.findSoldierRow(1 - myDirection) == -1) {

																		onGameOver(
																				myDirection + 1,
																				"");

																		// Result packet: 2 bytes of gameNumber, 1 result
																		// byte, then the move bytes. A 10-byte move gives a
																		// 13-byte packet with the move at offset 3.
																		byte[] roomId = ByteCodec
																				.encodeShort(gameNumber);
																		byte[] moveData = toBytes(currentRecord);
																		byte[] cmdData = new byte[moveData.length + 3];
																		System.arraycopy(
																				roomId,
																				0,
																				cmdData,
																				0,
																				2);
																		// The result byte names the winner as direction + 1.
																		// Here that is myDirection + 1, so direction 1 sends
																		// 2 and direction 0 sends 1.
																		cmdData[2] = (byte) (myDirection + 1);
																		System.arraycopy(
																				moveData,
																				0,
																				cmdData,
																				3,
																				moveData.length);

																		connection
																				.send((byte) 79,
																						cmdData);

																		// The stored kind is always one above the command
																		// just sent (79/80, 81/82, 84/85, 77/78).
																		// pendingMessages must be non-null, because every
																		// branch below adds savedData to it.
																		savedData = new SavedBoard();
																		savedData.kind = 80;
																		savedData.data = cmdData;

																	} else {

																		// 连续未吃子步数达到100时结束对局
																		if (quietMoves < 100) {

																			int repeats = board
																					.countRepeatedChecks();
																			// The chase count is skipped (0) when repeats are
																			// already at least 2 or connection.remaining is at
																			// least 2. In those cases only repeats can end or
																			// warn.
																			int chases = (repeats >= 2 || connection.remaining >= 2) ? 0
																					: board.countChasingMoves();

																			// More than 2 repeats or chases loses the game for
																			// the mover. Exactly 2 only warns (81 or 84) and the
																			// game goes on.
																			if (repeats > 2
																					|| chases > 2) {

																				onGameOver(
																						2 - myDirection,
																						"");

																				byte[] roomId = ByteCodec
																						.encodeShort(gameNumber);
																				byte[] moveData = toBytes(currentRecord);
																				byte[] cmdData = new byte[moveData.length + 3];
																				System.arraycopy(
																						roomId,
																						0,
																						cmdData,
																						0,
																						2);
																				// 2 - myDirection is the opponent's direction + 1,
																				// so this records a loss for the mover. Direction 1
																				// sends 1 and direction 0 sends 2.
																				cmdData[2] = (byte) (2 - myDirection);
																				System.arraycopy(
																						moveData,
																						0,
																						cmdData,
																						3,
																						moveData.length);

																				connection
																						.send((byte) 79,
																								cmdData);

																				savedData = new SavedBoard();
																				savedData.kind = 80;
																				savedData.data = cmdData;

																			} else {

																				// Menu flags change only while the game is not
																				// paused.
																				synchronized (this) {
																					if (!paused) {
																						menuEnabled[0] = false;
																						menuEnabled[1] = true;
																						menuEnabled[2] = true;
																					}
																				}

																				if (repeats == 2) {

																					TT365.mainView
																							.showMessage(
																									MessageReader
																											.sideName(myDirection)
																											+ "长将，必须变着！",
																									0,
																									this);

																					byte[] roomId = ByteCodec
																							.encodeShort(gameNumber);
																					byte[] moveData = toBytes(currentRecord);
																					// Non-final packets have no result byte: 2 bytes of
																					// gameNumber followed by the move, so the move
																					// starts at offset 2.
																					byte[] cmdData = new byte[moveData.length + 2];
																					System.arraycopy(
																							roomId,
																							0,
																							cmdData,
																							0,
																							2);
																					System.arraycopy(
																							moveData,
																							0,
																							cmdData,
																							2,
																							moveData.length);

																					connection
																							.send((byte) 81,
																									cmdData);

																					savedData = new SavedBoard();
																					savedData.kind = 82;
																					savedData.data = cmdData;

																					if (!flipMode
																							&& soundOn)
																						TT365.playSoundDelayed(
																								R.raw.cch_warning,
																								750L, 0L);

																				} else if (chases == 2) {

																					TT365.mainView
																							.showMessage(
																									MessageReader
																											.sideName(myDirection)
																											+ "长打，必须变着！"
																											+ board.describeMaterial()
																											+ "。",
																									0,
																									this);

																					byte[] roomId = ByteCodec
																							.encodeShort(gameNumber);
																					byte[] moveData = toBytes(currentRecord);
																					byte[] cmdData = new byte[moveData.length + 2];
																					System.arraycopy(
																							roomId,
																							0,
																							cmdData,
																							0,
																							2);
																					System.arraycopy(
																							moveData,
																							0,
																							cmdData,
																							2,
																							moveData.length);

																					connection
																							.send((byte) 84,
																									cmdData);

																					savedData = new SavedBoard();
																					savedData.kind = 85;
																					savedData.data = cmdData;

																					if (!flipMode
																							&& soundOn)
																						TT365.playSoundDelayed(
																								R.raw.cch_warning,
																								750L, 0L);

																				} else {

																					byte[] roomId = ByteCodec
																							.encodeShort(gameNumber);
																					byte[] moveData = toBytes(currentRecord);
																					byte[] cmdData = new byte[moveData.length + 2];
																					System.arraycopy(
																							roomId,
																							0,
																							cmdData,
																							0,
																							2);
																					System.arraycopy(
																							moveData,
																							0,
																							cmdData,
																							2,
																							moveData.length);

																					connection
																							.send((byte) 77,
																									cmdData);

																					savedData = new SavedBoard();
																					savedData.kind = 78;
																					savedData.data = cmdData;

																					// The check sound is delayed 750 ms so it plays
																					// after the move sound.
																					if (board
																							.isCheck()
																							&& !flipMode
																							&& soundOn)
																						TT365.playSoundDelayed(
																								R.raw.cch_jiang,
																								750L,
																								750L);
																				}
																			}
																		} else {

																			onGameOver(
																					0,
																					"");

																			byte[] roomId = ByteCodec
																					.encodeShort(gameNumber);
																			byte[] moveData = toBytes(currentRecord);
																			byte[] cmdData = new byte[moveData.length + 3];
																			System.arraycopy(
																					roomId,
																					0,
																					cmdData,
																					0,
																					2);
																			// Result 0 is used only for the draw after 100 quiet
																			// moves.
																			cmdData[2] = 0;
																			System.arraycopy(
																					moveData,
																					0,
																					cmdData,
																					3,
																					moveData.length);

																			connection
																					.send((byte) 79,
																							cmdData);

																			savedData = new SavedBoard();
																			savedData.kind = 80;
																			savedData.data = cmdData;
																		}
																	}

																	synchronized (this) {
																		pendingMessages
																				.add(savedData);
																	}

																} else {
																	// An illegal move restores the turn and keeps the
																	// picked piece, so the player can try another
																	// square.
																	synchronized (this) {
																		turnSide = oldTurn;
																	}
																}
															}
														}
													}
												} catch (Throwable err) {
													err.printStackTrace();
												}
											}
										}
									}

									// A move already requested a repaint, so the redraw happens
									// only when no move was made.
									if (!moveMade)
										redrawIfReady();
								}
							}

							else if (viewMode > 0) {

								// Outside the board in view mode, hp holds the index of the
								// pressed button, or -1 if none was hit.
								for (int idx = 0; idx < buttons.length; idx++)
									if (buttons[idx]
											.contains(originX, originY)) {

										hp = idx;
										break;
									}

								if (hp != -1)
									TT365.requestRepaint((LayoutPanel) this);
								return;
							}
						}
					}
				}
			}

		} catch (Throwable err) {
			// Every error is logged and swallowed so a touch never throws into the view.
			Log.i("KKK", "ex1=" + err.toString());
			err.printStackTrace();
		}
	}

}
