/*
 * Keeps a Xiangqi game's recent positions and classifies each move so that repeating cycles of
 * checks, mates and chases can be detected and described. makeMove writes the position after every
 * move into a 30-row ring of cells, with one column per side. It tags that cell with a status code
 * in toIndex and logs the move as a ByteBlock in moveLog. countThreats later walks back through
 * the ring and calls resolveCell, which runs MateSearch and MoveSearch on cells not yet
 * classified, then sets chainStart when the current position recurs; describeStatus summarises the
 * cycle from chainStart. The search stack and the history arrays stay null until resetSearch or
 * resetHistory allocate them, and the public methods that read the ring lock the instance.
 */
package com.tt365.game;

import java.util.ArrayList;

/**
 * 象棋对局状态：保存局面历史、搜索栈，并判断长将、长捉等循环情况
 */
public final class XiangqiBoard {
	public static int moveLimit = 100;
	
	// 中文数字表示（用于局面描述）
	public static String[] CHINESE_NUMERALS = new String[] { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	
	// ==================== 游戏状态变量 ====================
	// 游戏状态矩阵（30个回合×2方），循环存放历史局面
	public GameState[][] cells = new GameState[30][2];
	// 当前回合在状态矩阵中的位置游标
	public short cursor = 0;
	public int phase = 0;
	// 当前回合数
	public short turn = 0;
	// 最后走子的一方：0-黑方, 1-红方
	public byte side = 0;
	// 走法记录
	public ArrayList moveLog = null;
	
	// ==================== 搜索状态变量 ====================
	// 搜索栈，用于记录搜索路径
	public GameState[] stack = null;
	// 栈顶位置（表示栈中空位起始下标）
	public int stackTop = 0;
	// 栈中曾达到的最大对象数量
	public int stackPeak = 0;
	// 最大搜索深度
	public int maxDepth = 2;
	
	// ==================== 历史记录 ====================
	// 历史局面列表
	public GameState[] historyCells = null;
	// 历史局面列表中记录的数量
	public int historyCount = 0;
	// 保留计数，仅在重置时清零
	public int reserved = 0;
	// 历史记录容量
	public int maxHistory = 17;
	public int initialHistory = 17;
	// 历史走法列表
	public Move[] historyMoves = null;
	
	// 最近记录的走子终点X坐标
	public byte lastToX = -1;
	// 最近记录的走子终点Y坐标
	public byte lastToY = -1;
	
	// 搜索开始时间（毫秒）
	public long startTime = 0;
	// 历史记录开始时间（毫秒）
	public long historyStartTime = 0;
	
	// 循环链的起始位置，-1表示没有
	public int chainStart = -1;
	// 额外的走法列表
	public ArrayList extraMoves = null;

	/**
	 * 构造函数，初始化游戏状态
	 */
	public XiangqiBoard() {
		// 初始化状态矩阵
		for (int i = 0; i < 30; i++) {
			for (int j = 0; j < 2; j++) {
				cells[i][j] = new GameState();
			}
		}
		moveLog = new ArrayList();
		// 拷贝起始阵式
		setupOpening(cells[0][0]);
		// Row 0 of both columns gets the opening, so either side can move first. Side 1 advances
		// to row 1 and copies cells[0][0]; side 0 stays in row 0 and copies cells[0][1].
		setupOpening(cells[0][1]);
	}

	/**
	 * 解析指定局面的状态（杀、捉、闲等），只处理尚未确定状态的局面
	 * @param cell 游戏局面
	 * @param logIndex 该局面最后一步在走法记录中的下标
	 * @param row 局面在状态矩阵中的行
	 * @param column 局面所属方
	 */
	private void resolveCell(GameState cell, int logIndex, int row, byte column) {
		// Only unclassified cells are processed. A -2 cell skips the mate search and then matches
		// none of the later branches, so it stays -2.
		if (cell.toIndex < 0) {
			if (cell.toIndex != -2) {
				// 逐步加深搜索是否成杀
				for (int depth = 2; depth <= 9; depth += 3) {
					// Iterative deepening at depths 2, 5 and 8 runs MateSearch for side 1 -
					// column; a positive result marks the cell 7.
					setDepth(depth);
					int found = MateSearch.search(cell, 1 - column, this);
					if (found > 0) {
						cell.toIndex = 7;
						break;
					}
					// Deeper levels are tried only when the search returns -3; any other
					// non-positive result ends the deepening.
					if (found == -1 || found != -3) {
						break;
					}
				}
			}
			// The ByteBlock is filled by makeMove, and its fields first to sixth hold the piece,
			// the captured code, fromX, fromY, toX and toY.
			ByteBlock move = (ByteBlock) moveLog.get(logIndex);
			// For a mate cell the move is taken back, using fromIndex as the captured piece, and
			// the search is repeated. If the mate already existed before the move, the cell
			// becomes 4, so only mates this move created keep 7 or 9. The move is then replayed,
			// leaving the stored position unchanged.
			if (cell.toIndex == 7 || cell.toIndex == 9) {
				// 撤回这一步后再搜索一次
				byte captured = cell.fromIndex;
				byte piece = move.first;
				cell.setPiece(move.third, move.fourth, piece);
				cell.setPiece(move.fifth, move.sixth, captured);
				resetSearch();
				if (MateSearch.search(cell, 1 - column, this) > 0) {
					cell.toIndex = 4;
				}
				cell.setPiece(move.third, move.fourth, 0);
				cell.setPiece(move.fifth, move.sixth, piece);
			}
			if (cell.toIndex == -1) {
				// 对方上一手的局面
				int opColumn;
				// Side 1 moves first in a row, so its opponent's previous move is column 0 of the
				// row before, while side 0's opponent is in column 1 of the same row. Example: row
				// 0, column 1 wraps to row 29.
				if (column == 1) {
					row = (row - 1 + 30) % 30;
					opColumn = 0;
				} else {
					opColumn = 1;
				}
				GameState opCell = cells[row][opColumn];
				// If the opponent's previous cell carries any code above 2 other than 5, this move
				// is classed as idle, 0.
				if (opCell.toIndex > 2 && opCell.toIndex != 5) {
					cell.toIndex = 0;
				} else {
					// An unclassified opponent cell gets the same mate analysis, searched for this
					// side, with its move one moveLog entry earlier. If it ends as 4, 7 or 9, this
					// move is idle and no chase test follows.
					if (opCell.toIndex == -1) {
						for (int depth = 2; depth <= 9; depth += 3) {
							setDepth(depth);
							int found = MateSearch.search(opCell, column, this);
							if (found > 0) {
								opCell.toIndex = 7;
								break;
							}
							if (found == -1 || found != -3) {
								break;
							}
						}
						if (opCell.toIndex == 7 || opCell.toIndex == 9) {
							ByteBlock opMove = (ByteBlock) moveLog.get(logIndex - 1);
							byte captured = opCell.fromIndex;
							byte piece = opMove.first;
							opCell.setPiece(opMove.third, opMove.fourth, piece);
							opCell.setPiece(opMove.fifth, opMove.sixth, captured);
							resetSearch();
							if (MateSearch.search(opCell, column, this) > 0) {
								opCell.toIndex = 4;
							}
							opCell.setPiece(opMove.third, opMove.fourth, 0);
							opCell.setPiece(opMove.fifth, opMove.sixth, piece);
						}
						if (opCell.toIndex == 4 || opCell.toIndex == 7 || opCell.toIndex == 9) {
							cell.toIndex = 0;
							return;
						}
					}
					// 走子后新出现的可吃目标即为捉
					ArrayList chased;
					// A capturing move (second non-zero), or a piece whose base type is 7 or 1,
					// never counts as a chase in this difference test.
					if (move.second != 0) {
						chased = null;
					} else {
						byte type = BoardRules.toBaseType(move.first);
						if (type != 7 && type != 1) {
							int moverSide;
							if (move.first > 8) {
								moverSide = 1;
							} else {
								moverSide = 0;
							}
							// Collects the moves available to the mover's side after the move;
							// codes above 8 belong to side 1.
							ArrayList after = MoveSearch.generateMoves((byte) moverSide, cell, this);
							if (after != null && after.size() > 0) {
								chased = new ArrayList();
								for (int k = 0; k < after.size(); k++) {
									chased.add((Move) after.get(k));
								}
								// 临时撤回这一步，取走子前的目标
								byte fromPiece = cell.position.getPiece(move.third, move.fourth);
								byte toPiece = cell.position.getPiece(move.fifth, move.sixth);
								// The pre-move board is rebuilt directly on position, the pre-move
								// moves are generated, and the current pieces are then put back,
								// so the cell ends as it started.
								cell.position.setPiece(move.third, move.fourth, move.first);
								cell.position.setPiece(move.fifth, move.sixth, move.second);
								ArrayList before = MoveSearch.generateMoves((byte) moverSide, cell, this);
								cell.position.setPiece(move.third, move.fourth, fromPiece);
								cell.position.setPiece(move.fifth, move.sixth, toPiece);
								if (before != null && before.size() > 0) {
									for (int k = 0; k < before.size(); k++) {
										before.get(k);
									}
									// Only after-moves with no before-move equal in all six fields
									// remain as new targets. If no before-moves exist, every
									// after-move stays in chased. Example: three after-moves, two
									// also present before, leave one.
									ArrayList fresh = new ArrayList();
									for (int k = 0; k < chased.size(); k++) {
										Move candidate = (Move) chased.get(k);
										boolean found = false;
										for (int n = 0; n < before.size(); n++) {
											Move old = (Move) before.get(n);
											if (candidate.piece == old.piece && candidate.fromX == old.fromX
													&& candidate.fromY == old.fromY && candidate.toX == old.toX
													&& candidate.toY == old.toY && candidate.captured == old.captured) {
												found = true;
												break;
											}
										}
										if (!found) {
											fresh.add(candidate);
										}
									}
									chased = fresh;
								}
							} else {
								chased = null;
							}
						} else {
							chased = null;
						}
					}
					// Any new target marks the cell 5, and so does a non-empty result from
					// MoveSearch.findChases when there is none; otherwise the cell ends as 0.
					if (chased != null && chased.size() > 0) {
						cell.toIndex = 5;
					}
					if (cell.toIndex != 5) {
						ArrayList chases = MoveSearch.findChases(move, cell, this);
						if (chases != null && chases.size() > 0) {
							cell.toIndex = 5;
						}
					}
					if (cell.toIndex == -1) {
						cell.toIndex = 0;
					}
				}
			}
		}
	}

	/**
	 * 设置搜索深度（不小于2）并重置搜索栈
	 * @param searchDepth 搜索深度
	 */
	private void setDepth(int searchDepth) {
		// Depths below 2 become 2. The resulting maxDepth sizes the stack that resetSearch
		// allocates with maxDepth + 1 slots.
		if (searchDepth < 2) {
			maxDepth = 2;
		} else if (maxDepth > 9) {
			maxDepth = 9;
		} else {
			maxDepth = searchDepth;
		}

		resetSearch();
	}

	/**
	 * 设置开局阵式
	 * @param handler 游戏局面处理器
	 */
	private synchronized void setupOpening(GameState handler) {
		// 清空棋局
		for (int x = 0; x < 9; x++) {
			// Every square, x 0..8 by y 0..9, is cleared first, so no piece of a previous position
			// survives.
			for (int y = 0; y < 10; y++) {
				handler.setPiece(x, y, 0);
			}
		}

		// 底线棋子：车马象士将士象马车
		byte[] pieces = new byte[] { 5, 4, 3, 2, 1, 2, 3, 4, 5 };
		// Each pass places one army. Pass 0 writes codes 9..15 on rows y 9, 7 and 6, and pass 1
		// writes codes 1..7 on rows y 0, 2 and 3. Example: in pass 0, x 4 gets 8 + 1 = 9 on y 9.
		for (int side = 0; side < 2; side++) {
			// 放置底线棋子
			for (int x = 0; x < 9; x++) {
				handler.setPiece(x, 9 - side * 9, (1 - side) * 8 + pieces[x]);
			}
			// 放置炮
			handler.setPiece(1, 7 - side * 5, (1 - side) * 8 + 6);
			handler.setPiece(7, 7 - side * 5, (1 - side) * 8 + 6);
			// 放置兵卒
			for (int x = 0; x < 9; x += 2) {
				handler.setPiece(x, 6 - side * 3, (1 - side) * 8 + 7);
			}
		}
	}

	/**
	 * 重置搜索栈
	 */
	private void resetSearch() {
		// pushStack writes at stackTop with no size test, so more than maxDepth + 1 pushes between
		// resets throw ArrayIndexOutOfBoundsException. startTime restarts with each reset.
		stack = new GameState[maxDepth + 1];
		stackTop = 0;
		stackPeak = 0;
		startTime = System.currentTimeMillis();
	}

	/**
	 * 查找指定方的将（帅）所在的X坐标
	 * @param side 方
	 * @return 将（帅）的X坐标，未找到返回-1
	 */
	public final synchronized int findPieceRow(int side) {
		try {
			// Reads the position after the last move, which depends on the field side rather than
			// the parameter.
			BoardPosition grid = cells[cursor][this.side].position;
			int start = side * 7;
			// getPiece takes x then y. Here x runs over palace files 3..5, and y runs over 0..2
			// for side 0 or 7..9 for side 1, looking for code side * 8 + 1. Example: side 1 seeks
			// 9 in y 7..9.
			for (int row = 3; row < 6; row++) {
				for (int col = (start + 0); col < (start + 3); col++) {
					if (grid.getPiece(row, col) == (side * 8 + 1)) {
						return row;
					}
				}
			}
		} catch (Throwable exception) {
			return 1;
		}
		return -1;
	}

	/**
	 * 获取历史局面的副本
	 * @param steps 回合数
	 * @param column 方
	 * @return 历史局面的副本
	 */
	public final BoardPosition copyGrid(int steps, int column) {
		BoardPosition held = new BoardPosition();
		synchronized (this) {
			// steps is a turn number, and the row found is the one that turn used. Example: turn
			// 40, cursor 10 and steps 35 give loc 5 and row 5. Only the last 30 turns remain in
			// the ring.
			int loc = (turn - steps);
			held.copyFrom(cells[((cursor - loc + 30) % 30)][column].position);
		}
		return held;
	}

	/**
	 * 重置历史记录
	 */
	public final void resetHistory() {
		// Both arrays get maxHistory + 1 slots. addHistory indexes them by historyCount without a
		// size test, so callers must stop at that many entries.
		historyCells = new GameState[maxHistory + 1];
		historyMoves = new Move[maxHistory + 1];
		for (int i = 0; i < historyMoves.length; i++) {
			historyMoves[i] = null;
		}
		historyCount = 0;
		reserved = 0;
		lastToX = -1;
		lastToY = -1;
		historyStartTime = System.currentTimeMillis();
	}

	/**
	 * 将指定的局面压入搜索栈
	 * @param handler 局面处理器
	 */
	public final void pushStack(GameState handler) {
		// 计算将的位置
		BoardRules.locateKings(handler);
		
		stack[stackTop] = handler;
		stackTop++;
		// stackPeak keeps the deepest fill since the last reset, and findSamePosition scans up to
		// it.
		if (stackPeak < stackTop) {
			stackPeak = stackTop;
		}
	}

	// ==================== 规则判断 ====================
	/**
	 * 判断一个移动是否合法（含将帅照面检查）
	 * @param piece 棋子类型
	 * @param fromX 起始X坐标
	 * @param fromY 起始Y坐标
	 * @param toX 结束X坐标
	 * @param toY 结束Y坐标
	 * @return 如果是合法移动返回true
	 */
	public final synchronized boolean isValidMove(int piece, int fromX, int fromY, int toX, int toY) {
		// Works on the pre-move cell that makeMove would copy: column 0 of row cursor for side 1,
		// column 1 of row cursor for side 0. Nothing in the ring changes apart from a trial move
		// that is undone before returning.
		byte moveSide = BoardRules.sideOf(piece);
		int turnNum = turn;
		int row = cursor;
		if (moveSide == 1) {
			turnNum++;
			row = (short) (turnNum % 30);
		}
		int column = 1;
		if (moveSide == 1) {
			row = (row - 1 + 30) % 30;
			column = 0;
		}
		GameState holder = cells[row][column];
		int pieceSide = 0;
		int captureSide = 0;
		boolean result = false;
		// A piece with code 9..15 counts as side 1, and any other as side 0. On the target, 9..15
		// gives 1, empty gives -1 and other codes give 0, so equal values mean capturing one's own
		// piece. Example: piece 13 onto 10 gives 1 and 1, so the result is false.
		if (piece > 8 && piece < 16) {
			pieceSide = 1;
		}
		if (holder.position.getPiece(toX, toY) > 8 && holder.position.getPiece(toX, toY) < 16) {
			captureSide = 1;
		} else if (holder.position.getPiece(toX, toY) == 0) {
			captureSide = -1;
		}
		if (pieceSide == captureSide) {
			// 不能吃自己人
			return false;
		} else {
			// dx and dy become absolute distances and mx and my the step signs, so each rule tests
			// shape by distance and walks paths by sign.
			int dx = toX - fromX;
			int dy = toY - fromY;
			int mx;
			if (dx == 0) {
				mx = 0;
			} else if (dx > 0) {
				mx = 1;
			} else {
				mx = -1;
				dx = -dx;
			}
			int my;
			if (dy == 0) {
				my = 0;
			} else if (dy > 0) {
				my = 1;
			} else {
				my = -1;
				dy = -dy;
			}
			switch (piece) {
				case 1 :
				case 9 : // 将（帅）
					if ((dx == 0 && dy == 1) || (dx == 1 && dy == 0)) {
						result = BoardRules.isInPalace(fromX, fromY, toX, toY, piece);
					}
					break;
				case 2 :
				case 10 : // 士（仕）走斜线
					if (dx == 1 && dy == 1) {
						result = BoardRules.isInPalace(fromX, fromY, toX, toY, piece);
					}
					break;
				case 3 :
				case 11 : // 象（相）不过河
					// The elephant needs an exact 2-by-2 jump that stays on its own half: toY
					// above 4 for codes above 8, below 5 otherwise. The midpoint square must be
					// empty.
					if ((dx == 2 && dy == 2) && (piece > 8 && toY > 4 || piece < 8 && toY < 5)) {
						// 象眼无子才能走
						if (holder.position.getPiece((fromX + toX) / 2, (fromY + toY) / 2) == 0) {
							result = true;
						}
					}
					break;
				case 4 :
				case 12 : // 马，检查马腿
					if ((dx == 1 && dy == 2) || (dx == 2 && dy == 1)) {
						// For a two-step along x, the horse's blocking square is one step along x
						// from the start; for a two-step along y, it is one step along y. Each
						// sign combination checks its own blocking square.
						if (mx == 1 && my == 1 && (dx == 2 && holder.position.getPiece(fromX + 1, fromY) == 0
								|| dx == 1 && holder.position.getPiece(fromX, fromY + 1) == 0)) {
							result = true;
						} else if (mx == 1 && my == -1 && (dx == 2 && holder.position.getPiece(fromX + 1, fromY) == 0
								|| dx == 1 && holder.position.getPiece(fromX, fromY - 1) == 0)) {
							result = true;
						} else if (mx == -1 && my == 1 && (dx == 2 && holder.position.getPiece(fromX - 1, fromY) == 0
								|| dx == 1 && holder.position.getPiece(fromX, fromY + 1) == 0)) {
							result = true;
						} else if (mx == -1 && my == -1 && (dx == 2 && holder.position
								.getPiece(fromX - 1, fromY) == 0
								|| dx == 1 && holder.position.getPiece(fromX, fromY - 1) == 0)) {
							result = true;
						}
					}
					break;
				case 6 :
				case 14 : // 炮：吃子时须隔一子，不吃子时与车相同
					// Cannon moves on a diagonal are rejected. A capture needs exactly one piece
					// strictly between the squares. With an empty target there is no break, so
					// control falls into the rook case and a quiet cannon move needs a clear path.
					if (mx != 0 && my != 0) {
						break;
					}
					if (holder.position.getPiece(toX, toY) != 0) {
						int middle = 0;
						if (mx == 0) {
							for (int y = fromY + my; y != toY; y += my) {
								if (holder.position.getPiece(fromX, y) != 0) {
									middle++;
								}
							}
						} else {
							for (int x = fromX + mx; x != toX; x += mx) {
								if (holder.position.getPiece(x, fromY) != 0) {
									middle++;
								}
							}
						}
						if (middle == 1) {
							result = true;
						}
						break;
					}
				case 5 :
				case 13 : // 车：路径上不能有子
				{
					// The rook counts pieces strictly between the two squares, because the loops
					// stop before the target, and accepts the move only when that count is 0.
					if (mx != 0 && my != 0) {
						break;
					}
					int middle = 0;
					if (mx == 0) {
						for (int y = fromY + my; y != toY; y += my) {
							if (holder.position.getPiece(fromX, y) != 0) {
								middle++;
							}
						}
					} else {
						for (int x = fromX + mx; x != toX; x += mx) {
							if (holder.position.getPiece(x, fromY) != 0) {
								middle++;
							}
						}
					}
					if (middle == 0) {
						result = true;
					}
					break;
				}
				case 7 : // 兵卒：未过河只能前进一步，过河后可横走
					// Code 7 starts on the low-y side. Before the river (fromY 0..4) it may take
					// only one step toward higher y; after it, one orthogonal step that is not
					// backward. Code 15 mirrors this, with fromY above 4 as home.
					if (fromY <= 4) {
						if (mx == 0 && my == 1 && dy <= 1) {
							result = true;
						}
					} else if (my != -1 && dx <= 1 && dy <= 1 && !(dx == 1 && dy == 1)) {
						result = true;
					}
					break;
				case 15 : // 兵卒：未过河只能前进一步，过河后可横走
					if (fromY > 4) {
						if ((mx == 0 && my == -1 && dy <= 1)) {
							result = true;
						}
					} else if (my != 1 && dx <= 1 && dy <= 1 && !(dx == 1 && dy == 1)) {
						result = true;
					}
					break;
				default :
					break;
			}
			// A move with a legal shape is tried on the board so that one leaving the two kings
			// facing on an open file is rejected.
			if (result) {
				// 判断将帅照面
				byte tmp = holder.position.getPiece(toX, toY);
				holder.setPiece(fromX, fromY, 0);
				holder.setPiece(toX, toY, piece);
				int dx1 = -1;
				int dy1 = -1;
				// Code 9 is sought at x 3..5, y 9 down to 7, and code 1 at x 3..5, y 0..2. The
				// break leaves only the inner loop. If code 1 is absent, dx2 stays -1 and no file
				// can match.
				for (int y = 3; y < 6; y++) {
					for (int x = 9; x > 6; x--) {
						if (holder.position.getPiece(y, x) == 9) {
							dx1 = y;
							dy1 = x;
							break;
						}
					}
				}
				if (dy1 != -1) {
					int dx2 = -1;
					int dy2 = -1;
					for (int y = 3; y < 6; y++) {
						for (int x = 0; x < 3; x++) {
							if (holder.position.getPiece(y, x) == 1) {
								dx2 = y;
								dy2 = x;
								break;
							}
						}
					}
					if (dx1 == dx2) {
						// 同一列时中间须有子
						result = false;
						// On a shared file the move stays legal only if some piece stands between
						// the kings. Example: kings at (4,0) and (4,9) with y 1..8 empty give
						// false.
						for (int x = (dy2 + 1); x < dy1; x++) {
							if (holder.position.getPiece(dx1, x) != 0) {
								result = true;
								break;
							}
						}
					}
				}
				// 恢复
				holder.setPiece(fromX, fromY, piece);
				holder.setPiece(toX, toY, tmp);
			}
		}
		return result;
	}

	/**
	 * 判断走这一步后的局面是否与搜索栈中的某个局面相同
	 * @param handler 局面处理器
	 * @param move 走法
	 * @return 如果相同返回true
	 */
	public final boolean findSamePosition(GameState handler, Move move) {
		boolean verdict = false;
		// 模拟走动
		handler.setPiece(move.fromX, move.fromY, 0);
		handler.setPiece(move.toX, move.toY, move.piece);
		// 检查是否与之前的局面相同
		for (int i = stackPeak - 1; i >= 0; i--) {
			if (handler.isSamePosition(stack[i])) {
				verdict = true;
				break;
			}
		}
		// 恢复走法
		handler.setPiece(move.fromX, move.fromY, move.piece);
		handler.setPiece(move.toX, move.toY, move.captured);
		return verdict;
	}

	/**
	 * 走子前本方未被将、且不是吃对方将时，判断走这一步后本方是否被将
	 * @param move 走法块
	 * @return 走后本方被将返回true
	 */
	public final synchronized boolean isSafeMove(ByteBlock move) {
		// Returns true when the mover's own king is attacked after the move. It returns false
		// without trying the move when the target holds the opposing king code (1 - side) * 8 + 1,
		// or when the mover is already attacked.
		boolean result = false;
		byte side = BoardRules.sideOf((int) move.first);
		int sideNum = cursor;
		int column = 1;
		if (side == 1) {
			// The row works out to cursor for either side, giving the same pre-move cell
			// isValidMove uses.
			sideNum = (cursor + 1 - 1 + 30) % 30;
			column = 0;
		}
		GameState holder = cells[sideNum][column];
		byte ori = holder.position.getPiece(move.fifth, move.sixth);
		if (ori != ((1 - side) * 8 + 1) && !MoveGenerator.isKingAttacked(holder, side)) {
			byte tmp = holder.position.getPiece(move.third, move.fourth);
			holder.position.setPiece(move.third, move.fourth, 0);
			holder.position.setPiece(move.fifth, move.sixth, move.first);
			result = MoveGenerator.isKingAttacked(holder, side);
			// 恢复
			holder.position.setPiece(move.third, move.fourth, tmp);
			holder.position.setPiece(move.fifth, move.sixth, ori);
		}
		return result;
	}
	
	// ==================== 历史管理 ====================
	/**
	 * 记录一步走法，并根据是否吃子、是否将军设置局面状态
	 */
	public final synchronized void makeMove(int piece, int fromX, int fromY, int toX, int toY) {
		byte moveSide = BoardRules.sideOf(piece);
		// A side-1 move opens a new row: turn rises and cursor becomes turn % 30, overwriting the
		// cell from 30 turns earlier.
		if (moveSide == 1) {
			turn++;
			cursor = (short) (turn % 30);
		}
		// The copy source is the cell just before this move: column 0 of the previous row for side
		// 1, column 1 of this row for side 0.
		int sideNum = cursor;
		int prevColumn = 1;
		if (moveSide == 1) {
			sideNum = (cursor - 1 + 30) % 30;
			prevColumn = 0;
		}

		cells[cursor][moveSide].copyFrom(cells[sideNum][prevColumn]);
		byte toPiece = cells[cursor][moveSide].position.getPiece(toX, toY);
		cells[cursor][moveSide].setPiece(fromX, fromY, 0);
		cells[cursor][moveSide].setPiece(toX, toY, piece);
		// fromIndex keeps the captured code, or 0 for a quiet move. resolveCell undoes moves with
		// it and countThreats finds captures with it.
		cells[cursor][moveSide].fromIndex = toPiece;
		// 计算将的位置
		BoardRules.locateKings(cells[cursor][moveSide]);
		// -1 leaves the cell unclassified until the code below, or resolveCell later, sets it.
		cells[cursor][moveSide].toIndex = -1;
		side = moveSide;

		ByteBlock move = new ByteBlock();
		move.first = (byte) piece;
		move.second = toPiece;
		move.third = (byte) fromX;
		move.fourth = (byte) fromY;
		move.fifth = (byte) toX;
		move.sixth = (byte) toY;
		moveLog.add(move);
		// 走后对方是否被将
		boolean verdict = MoveGenerator.isKingAttacked(cells[cursor][side], 1 - side);
		// A capture gives code 0. A check that givesCheck also confirms gives 8, and another check
		// gives 6. If the opponent was already in check before the move, either check code becomes
		// 3. A quiet move without check stays -1.
		if (toPiece != 0) {
			// 吃子
			cells[cursor][side].toIndex = 0;
			if (verdict) {
				cells[cursor][side].changed = true;
			} else {
				cells[cursor][side].changed = false;
			}
		} else { // 未吃子
			GameState current = cells[cursor][side];
			int opponent = 1 - side;
			if (MoveGenerator.givesCheck(current,
					new Move(move.first, move.third, move.fourth, move.second, move.fifth, move.sixth), opponent)
					&& verdict) {
				cells[cursor][side].toIndex = 8;
				cells[cursor][side].changed = true;
			} else if (verdict) {
				cells[cursor][side].toIndex = 6;
				cells[cursor][side].changed = true;
			} else {
				cells[cursor][side].changed = false;
			}
			if (cells[cursor][side].toIndex == 6
					|| cells[cursor][side].toIndex == 8) {
				// 撤回这一步，检查走前对方是否已被将
				cells[cursor][side].setPiece(fromX, fromY, piece);
				cells[cursor][side].setPiece(toX, toY, toPiece);
				if (MoveGenerator.isKingAttacked(cells[cursor][side], 1 - side)) {
					cells[cursor][side].toIndex = 3;
				}
				// 恢复走动
				cells[cursor][side].setPiece(fromX, fromY, 0);
				cells[cursor][side].setPiece(toX, toY, piece);
			}
		}
	}

	/**
	 * 重置历史记录并添加一个历史
	 * @param handler 局面处理器
	 * @param move 走法
	 */
	public final void resetHistoryWith(GameState handler, Move move) {
		// Entry 0 also seeds lastToX and lastToY.
		resetHistory();
		addHistory(handler, move);
	}

	/**
	 * 当前局面走后对方是否被将
	 * @return 被将返回true
	 */
	public final synchronized boolean findLethalCondition() {
		return cells[cursor][side].changed;
	}

	/**
	 * 连续将军时统计当前局面重复出现的次数（最多4次）
	 * @return 重复次数，当前局面不属于此类时返回0
	 */
	public final synchronized int countRepeats() {
		int count = 0;
		
		// Only a code-8 cell counts. The walk goes back one row at a time in the same column,
		// stops at the first cell that is not 8, counts positions identical to the current one,
		// and caps the total at 4.
		if (cells[cursor][side].toIndex == 8) {
			count = 1;
			// Up to turn 28 the walk uses rows cursor - 1 down to 1; after that it goes at most 27
			// rows back. Example: turn 10 at cursor 10 checks rows 9 down to 1.
			int max = turn <= 28 ? cursor : 28;
			for (int i = 1; i < max; i++) {
				int pre = (cursor - i + 30) % 30;
				if (cells[pre][side].toIndex == 8) {
					if (cells[cursor][side].isSamePosition(cells[pre][side])) {
						count++;
					}
				} else {
					break;
				}
				if (count >= 4) {
					break;
				}
			}
		}
		return count;
	}

	/**
	 * 记录历史局面
	 * @param handler 局面处理器
	 * @param move 走法
	 */
	public final void addHistory(GameState handler, Move move) {
		// 计算将的位置
		BoardRules.locateKings(handler);

		// The arrays must have been allocated by resetHistory; the count advances only after both
		// are stored.
		historyCells[historyCount] = handler;
		historyMoves[historyCount] = move;

		// 首次记录时，初始化lastToX/Y
		if (historyCount == 0) {
			// lastToX and lastToY follow one piece moving repeatedly. They are set by the first
			// entry and move only when a later entry starts on that square. Example: the first
			// move ends at (4,5), and a move from (4,5) to (4,7) shifts them, while one from
			// elsewhere does not.
			lastToX = move.toX;
			lastToY = move.toY;
		} else {
			// 起点是上次的终点时才更新
			if (move.fromX == lastToX && move.fromY == lastToY) {
				lastToX = move.toX;
				lastToY = move.toY;
			}
		}

		historyCount++;
	}

	/**
	 * 判断当前局面的循环次数（长捉、长杀等），并记录循环起点
	 * @return 循环次数，不构成循环时返回0
	 */
	public final synchronized int countThreats() {
		int value;
		try {
			// A current code of 0 ends any cycle, and so do codes 3 and 6 in the last branch.
			// chainStart is cleared on every return of 0 except through the catch.
			if (cells[cursor][side].toIndex == 0) {
				chainStart = -1;
				value = 0;
			} else if (cells[cursor][side].toIndex != 3 && cells[cursor][side].toIndex != 6) {
				// 最近几个回合内双方都不能吃子，且当前局面须重复出现过
				int min = turn > 5 ? 5 : cursor;
				boolean verdict = false;
				for (int i = 1; i < min; i++) {
					int pre = (cursor - i + 30) % 30;
					if (cells[pre][side].fromIndex != 0) {
						chainStart = -1;
						return 0;
					}
					int opRow;
					int opColumn;
					// Uses the same opponent-cell mapping as resolveCell: the previous row in
					// column 0 for side 1, the same row in column 1 for side 0.
					if (side == 1) {
						opRow = (pre - 1 + 30) % 30;
						opColumn = 0;
					} else {
						opColumn = 1;
						opRow = pre;
					}
					if (cells[opRow][opColumn].fromIndex != 0) {
						chainStart = -1;
						return 0;
					}
					if (cells[cursor][side].isSamePosition(cells[pre][side])) {
						verdict = true;
						break;
					}
				}
				if (!verdict) {
					chainStart = -1;
					return 0;
				}
				// 统计重复次数
				int max = turn > 28 ? 28 : cursor;
				int ti = moveLog.size() - 1;
				value = 1;
				int last = 1;
				for (int i = 0; i < max; i++) {
					int pre = (cursor - i + 30) % 30;
					if (cells[pre][side].toIndex < 0) {
						// Unclassified cells are resolved on demand. The walk continues only
						// through codes 5, 7 and higher.
						resolveCell(cells[pre][side], ti, pre, side);
					}
					if (cells[pre][side].toIndex < 5 || cells[pre][side].toIndex == 6) {
						break;
					}
					// The first repeat fixes last, the cycle length in rows minus one, and
					// chainStart, the row after the earlier copy. Example: cursor 12 matching row
					// 10 at i = 2 gives last = 1 and chainStart = 11. Counting stops at three
					// occurrences.
					if (i > 0 && cells[cursor][side].isSamePosition(cells[pre][side])) {
						if (value == 1) {
							last = i - 1;
							chainStart = pre + 1;
						}
						value++;
					}
					ti -= 2;
					if (value >= 3) {
						break;
					}
				}
				// Fewer than two occurrences means no cycle; otherwise the method returns 2 or 3.
				if (value < 2) {
					chainStart = -1;
					return 0;
				}
				// 状态必须一致
				int curRow = (cursor + 0 + 30) % 30;
				// lastRow is the earlier copy of the position, and it takes the current code so
				// both ends of the cycle agree.
				int lastRow = (cursor - (last + 1) + 30) % 30;
				cells[lastRow][side].toIndex = cells[curRow][side].toIndex;
				// 解析对方各手的局面
				ti = moveLog.size() - 2;
				for (int i = 0; i <= last; i++) {
					int pre = (cursor - i + 30) % 30;
					int opColumn;
					if (side == 1) {
						pre = (pre - 1 + 30) % 30;
						opColumn = 0;
					} else {
						opColumn = 1;
					}
					if (cells[pre][opColumn].toIndex < 0) {
						resolveCell(cells[pre][opColumn], ti, pre, (byte) opColumn);
					}
					ti -= 2;
				}
				// 本方每一手都须是捉、杀或将
				for (int i = 0; i <= last; i++) {
					// Every move of this side in the cycle must carry code 5, 7 or higher; a 6 or
					// anything below 5 cancels the result.
					int j = (cursor - i + 30) % 30;
					if (cells[j][side].toIndex < 5 || cells[j][side].toIndex == 6) {
						chainStart = -1;
						return 0;
					}
				}
				// 对方每一手也都是捉、杀或将时不判
				boolean allMet = true;
				// When the opponent's moves in the cycle also all carry 5, 7 or higher, no cycle
				// is reported.
				for (int i = 0; i <= last; i++) {
					int j = (cursor - i + 30) % 30;
					int opColumn;
					if (side == 1) {
						j = (j - 1 + 30) % 30;
						opColumn = 0;
					} else {
						opColumn = 1;
					}
					if (cells[j][opColumn].toIndex < 5 || cells[j][opColumn].toIndex == 6) {
						allMet = false;
						break;
					}
				}
				if (allMet) {
					chainStart = -1;
					return 0;
				}
				
				if (value < 2) {
					chainStart = -1;
				}
			} else {
				chainStart = -1;
				value = 0;
			}
		} catch (Throwable exception) {
			// A failure during classification is printed and reported as 0, leaving chainStart as
			// it was.
			exception.printStackTrace();
			value = 0;
		}
		return value;
	}

	/**
	 * 判断局面是否与历史记录中同一方走后的某个局面相同
	 * @param handler 局面处理器
	 * @param move 走法
	 * @return 如果相同返回true
	 */
	public final boolean findSameHistory(GameState handler, Move move) {
		for (int i = historyCount - 1; i >= 0; i--) {
			// Compares only against entries whose recorded piece lies in the same range as
			// move.piece (below 8 or above 8), newest first.
			if ((move.piece < 8 && historyMoves[i].piece < 8 || move.piece > 8 && historyMoves[i].piece > 8)
					&& handler.isSamePosition(historyCells[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 返回循环过程中双方将、杀、捉、闲的统计描述
	 */
	public final synchronized String describeStatus() {
		String result = "";
		try {
			if (chainStart != -1) {
				int i = chainStart % 30;
				// Rows chainStart to cursor are read in order, with 30 added to max when the chain
				// wraps. Example: chainStart 28 and cursor 2 visit rows 28, 29, 0, 1 and 2.
				int max = (cursor % 30);
				if (max < i) {
					max += 30;
				}
				// 将数
				int perpetualCheckNum = 0;
				// 杀数
				int checkmate = 0;
				// 捉数
				int forcedCaptureNum = 0;
				// 闲着数
				int availableMovesNum = 0;
				// Code 5 counts as 捉, 6 or 8 as 将, 7 or 9 as 杀, and anything else as 闲.
				for (int k = i; k <= max; k++) {
					int j = k % 30;
					if (cells[(j)][side].toIndex == 5) {
						forcedCaptureNum++;
					} else if (cells[(j)][side].toIndex == 6 || cells[(j)][side].toIndex == 8) {
						perpetualCheckNum++;
					} else if (cells[(j)][side].toIndex == 7 || cells[(j)][side].toIndex == 9)
						checkmate++;
					else
						availableMovesNum++;
				}

				int opcheckmate = 0;
				int opforcedCaptureNum = 0;
				int opperpetualCheckNum = 0;
				int opavailableMovesNum = 0;
				// The opponent's moves in the same rows are counted alike, using the usual
				// opponent-cell mapping.
				for (int k = i; k <= max; k++) {
					int j = k % 30;
					int sidePos;
					byte opside = 1;
					if (side == 1) {
						sidePos = (j - 1 + 30) % 30;
						opside = 0;
					} else {
						sidePos = j;
					}
					if (cells[(sidePos)][opside].toIndex == 5) {
						opforcedCaptureNum++;
					} else if (cells[(sidePos)][opside].toIndex == 6
							|| cells[(sidePos)][opside].toIndex == 8) {
						opperpetualCheckNum++;
					} else if (cells[(sidePos)][opside].toIndex == 7
							|| cells[(sidePos)][opside].toIndex == 9)
						opcheckmate++;
					else
						opavailableMovesNum++;
				}

				StringBuffer description = new StringBuffer();
				description.setLength(0);

				// Side 1 is labelled 红方 and side 0 黑方, and the second half names the other side.
				if (side == 1) {
					description.append("红方：");
				} else {
					description.append("黑方：");
				}
				// A single non-zero category prints as 长 plus that category. A mix prints each
				// non-zero count with its category, checks first, using CHINESE_NUMERALS below 11
				// and digits from 11 up. Example: two checks and one chase give 二将一捉.
				if (forcedCaptureNum != 0 && perpetualCheckNum == 0 && checkmate == 0
						&& availableMovesNum == 0) {
					description.append("长捉");
				} else if (forcedCaptureNum == 0 && perpetualCheckNum == 0 && checkmate != 0
						&& availableMovesNum == 0) {
					description.append("长杀");
				} else if (forcedCaptureNum == 0 && perpetualCheckNum != 0 && checkmate == 0
						&& availableMovesNum == 0) {
					description.append("长将");
				} else if (forcedCaptureNum == 0 && perpetualCheckNum == 0 && checkmate == 0
						&& availableMovesNum != 0) {
					description.append("长闲");
				}
				else {
					if (perpetualCheckNum != 0) {
						if (perpetualCheckNum < 11) {
							description.append(CHINESE_NUMERALS[perpetualCheckNum]);
							description.append("将");
						} else {
							description.append(String.valueOf(perpetualCheckNum));
							description.append("将");
						}
					}
					if (checkmate != 0) {
						if (checkmate < 11) {
							description.append(CHINESE_NUMERALS[checkmate]);
							description.append("杀");
						} else {
							description.append(String.valueOf(checkmate));
							description.append("杀");
						}
					}
					if (forcedCaptureNum != 0) {
						if (forcedCaptureNum < 11) {
							description.append(CHINESE_NUMERALS[forcedCaptureNum]);
							description.append("捉");
						} else {
							description.append(String.valueOf(forcedCaptureNum));
							description.append("捉");
						}
					}
					if (availableMovesNum != 0) {
						if (availableMovesNum < 11) {
							description.append(CHINESE_NUMERALS[availableMovesNum]);
							description.append("闲");
						} else {
							description.append(String.valueOf(availableMovesNum));
							description.append("闲");
						}
					}
				}
				description.append("---vs---");
				if (side == 0) {
					description.append("红方：");
				} else {
					description.append("黑方：");
				}
				if (opforcedCaptureNum != 0 && opperpetualCheckNum == 0 && opcheckmate == 0
						&& opavailableMovesNum == 0) {
					description.append("长捉");
				} else if (opforcedCaptureNum == 0 && opperpetualCheckNum == 0 && opcheckmate != 0
						&& opavailableMovesNum == 0) {
					description.append("长杀");
				} else if (opforcedCaptureNum == 0 && opperpetualCheckNum != 0 && opcheckmate == 0
						&& opavailableMovesNum == 0) {
					description.append("长将");
				} else if (opforcedCaptureNum == 0 && opperpetualCheckNum == 0 && opcheckmate == 0
						&& opavailableMovesNum != 0) {
					description.append("长闲");
				}
				else {
					if (opperpetualCheckNum != 0) {
						if (opperpetualCheckNum < 11) {
							description.append(CHINESE_NUMERALS[opperpetualCheckNum]);
							description.append("将");

						} else {
							description.append(String.valueOf(opperpetualCheckNum));
							description.append("将");
						}
					}
					if (opcheckmate != 0) {
						if (opcheckmate < 11) {
							description.append(CHINESE_NUMERALS[opcheckmate]);
							description.append("杀");
						} else {
							description.append(String.valueOf(opcheckmate));
							description.append("杀");
						}
					}
					if (opforcedCaptureNum != 0) {
						if (opforcedCaptureNum < 11) {
							description.append(CHINESE_NUMERALS[opforcedCaptureNum]);
							description.append("捉");
						} else {
							description.append(String.valueOf(opforcedCaptureNum));
							description.append("捉");
						}
					}
					if (opavailableMovesNum != 0) {
						if (opavailableMovesNum < 11) {
							description.append(CHINESE_NUMERALS[opavailableMovesNum]);
							description.append("闲");
						} else {
							description.append(String.valueOf(opavailableMovesNum));
							description.append("闲");
						}
					}
				}
				return description.toString();
			}
			result = "";
		} catch (Throwable exception) {
			// 忽略异常，返回空串
		}
		return result;
	}

	/**
	 * 按当前回合数截断走法记录
	 */
	public final void trimHistory() {
		try {
			if (turn <= 0) {
				// 回合为0 清除所有走法记录
				moveLog.clear();
			} else {
				// 当前回合数对应的记录数目
				int count = (turn - 1) * 2 + 1;
				// 最后走子的是黑方时多一步
				if (0 == side) {
					// Side 1 moves first in each turn, so turn 3 ending with side 1 keeps (3 - 1)
					// * 2 + 1 = 5 entries, and ending with side 0 keeps 6.
					count++;
				}
				// Entries are removed from the end, so only moves beyond that count are dropped.
				if (moveLog.size() > count) {
					while (moveLog.size() > count) {
						int ti = moveLog.size() - 1;
						moveLog.remove(ti);
					}
				}
			}
		} catch (Throwable th) {
			// 忽略异常
		}
	}
}
