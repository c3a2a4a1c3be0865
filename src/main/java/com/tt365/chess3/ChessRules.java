/*
 * Static xiangqi rule helpers over GameState.position, a grid of 9 columns by 10 rows of piece
 * codes. In it 0 is empty, codes below 8 are side 0, 8 and above are side 1, and 1 and 9 are the
 * two kings. The move checks write the move into the grid, query it, then put both squares back
 * from saved codes, so the board is changed only during the call. leavesKingSafe and givesCheck
 * call kingsFaceEachOther first and then apply the move themselves.
 */
package com.tt365.chess3;

/** 象棋规则工具集，全部为静态方法。 */
public final class ChessRules {
	/** 获取棋子类型（0-7），去掉所属方标记 */
	public static byte stripSideBit(byte piece) {
		// Codes 8 and above lose 8, e.g. 9 becomes 1, so both sides share type numbers.
		return piece >= 8 ? (byte)(piece - 8) : piece;
	}

	/** 获取棋子所属方（编号小于 8 为 0，否则为 1） */
	public static byte sideOf(int piece) {
		return piece < 8 ? (byte)0 : (byte)1;
	}

	/** 统计双方棋子数，并记录双方将帅的位置 */
	public static void scanBoard(GameState state) {
		byte count1 = 0;
		byte count0 = 0;
		for (byte row = 0; row < 10; row++) {
			for (byte col = 0; col < 9; col++) {
				byte piece = state.position.getCell(col, row);
				if (piece != 0) {
					if (piece < 8) {
						count0++;
						// Type 1 is side 0's king and 9 is side 1's. If a king is absent, flags
						// keeps its earlier value.
						if (piece == 1) {
							state.position.flags[0][0] = col;
							state.position.flags[0][1] = row;
						}
					} else {
						count1++;
						if (piece == 9) {
							state.position.flags[1][0] = col;
							state.position.flags[1][1] = row;
						}
					}
				}
			}
		}
		// kingPos receives the piece counts; the king squares go into flags.
		state.position.kingPos[0] = count0;
		state.position.kingPos[1] = count1;
	}

	/** 判断兵/卒位于河界的哪一侧 */
	public static boolean isSoldierAcrossRiver(byte piece, int row) {
		// Side 0's soldier (7) counts as across at rows above 4. Side 1's (15) counts as across at
		// rows below 5.
		return piece < 8 ? (piece == 7 && row > 4) :
						   (piece == 15 && row < 5);
	}

	/** 判断起点和终点是否都在九宫内 */
	public static boolean inPalace(int sc, int sr, int dc, int dr, int piece) {
    	// Rows start at 7 for codes above 8 and at 0 otherwise, with columns 3..5 for both; e.g.
    	// code 9 moving from (4,9) to (4,8) stays inside.
    	int base = 0;
    	if (piece > 8)
        	base = 7;
    	if (sc > 2 && sc < 6 && dc > 2 && dc < 6 &&
        	sr >= base && sr < base + 3 &&
        	dr >= base && dr < base + 3)
    		return true;
    	else
    		return false;
    }

    /** 走子后判断将帅直接相对（中间无棋子） */
    public static boolean kingsFaceEachOther(GameState state, Move m) {
    	byte origPiece = state.position.getCell(m.fromX, m.fromY);
    	byte destPiece = state.position.getCell(m.toX, m.toY);
    	state.position.setCell(m.fromX, m.fromY, (byte)0);
    	state.position.setCell(m.toX, m.toY, m.piece);

    	int redKingC = -1, redKingR = -1;
    	int blackKingC = -1, blackKingR = -1;

    	// Side 0's king is searched in rows 0..2 and side 1's in rows 7..9; the break leaves only
    	// the column loop.
    	for (int r = 0; r < 3; r++)
    		for (int c = 3; c < 6; c++) {
    			if (state.position.getCell(c, r) == 1) {
    				redKingC = c;
    				redKingR = r;
    				break;
    			}
    		}

    	for (int r = 9; r > 6; r--)
    		for (int c = 3; c < 6; c++) {
    			if (state.position.getCell(c, r) == 9) {
    				blackKingC = c;
    				blackKingR = r;
    				break;
    			}
    		}

    	boolean isFacing = true;
    	// Kings in one column face each other unless some square strictly between their rows is
    	// occupied.
    	if (redKingC == blackKingC) {
    		if (redKingC != -1) {
    			for (int r = blackKingR - 1; r > redKingR; r--)
    				if (state.position.getCell(redKingC, r) != 0) {
    					isFacing = false;
    					break;
    				}
    		}
    	} else
    		isFacing = false;

    	state.position.setCell(m.fromX, m.fromY, origPiece);
    	state.position.setCell(m.toX, m.toY, destPiece);
    	return isFacing;
    }

    /** 走子后将帅照面、己方被将军，或未将军对方且 MoveSearch.search 结果大于 0 时返回 true */
    public static boolean leavesKingSafe(GameState state, Move m, XiangqiBoard board) {
    	if (kingsFaceEachOther(state, m)) {
    		return true;
    	}

    	int side = m.piece >= 8 ? 1 : 0;
    	byte origSource = state.position.getCell(m.fromX, m.fromY);
    	byte origDest = state.position.getCell(m.toX, m.toY);

    	state.position.setCell(m.fromX, m.fromY, (byte)0);
    	state.position.setCell(m.toX, m.toY, m.piece);

    	boolean result;
    	// isKingAttacked(state, side) tests the mover's own king on the board with the move
    	// applied.
    	if (MoveGenerator.isKingAttacked(state, side)) {
    		result = true;
    	} else if (!MoveGenerator.isKingAttacked(state, 1 - side)
    			&& MoveSearch.search(state, side, board) > 0) {
    		result = true;
    	} else
    		result = false;

    	state.position.setCell(m.fromX, m.fromY, origSource);
    	state.position.setCell(m.toX, m.toY, origDest);
    	return result;
    }

    /** 走子后将帅照面或己方被将军时返回 true */
    public static boolean givesCheck(GameState state, Move m) {
    	if (kingsFaceEachOther(state, m)) {
    		return true;
    	}
    	byte us = m.piece < 8 ? (byte)0 : (byte)1;

    	byte orig1 = state.position.getCell(m.fromX, m.fromY);
    	byte orig2 = state.position.getCell(m.toX, m.toY);

    	state.position.setCell(m.fromX, m.fromY, (byte)0);
    	state.position.setCell(m.toX, m.toY, m.piece);

    	boolean attacked = MoveGenerator.isKingAttacked(state, us);

    	state.position.setCell(m.fromX, m.fromY, orig1);
    	state.position.setCell(m.toX, m.toY, orig2);
    	return attacked;
    }
}
