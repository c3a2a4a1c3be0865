/*
 * Searches for forcing Xiangqi tactics on a board of 10 rows (y 0 to 9) and 9 columns (x 0 to 8)
 * holding byte piece codes. Codes below 8 belong to side 0, codes above 8 to side 1, and
 * BoardRules.toBaseType gives 1 king, 2 advisor, 3 elephant, 4 horse, 5 chariot, 6 cannon or 7
 * soldier. generateMoves and generateMovesFor pick candidate moves and keep those that maxValue
 * scores positive. maxValue and minValue call each other ply by ply: each builds the limited
 * replies of the side that did not make the incoming move, plays them on GameState copies and
 * recurses. The XiangqiBoard argument carries all shared search state (historyCount, reserved,
 * lastToX/lastToY, the history arrays and the start time), and each level saves and restores it
 * around every child call.
 */
package com.tt365.game;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields, so every call works through the GameState and
 * XiangqiBoard it is given. Two searches that share one XiangqiBoard also share its depth and
 * history counters.
 */
public final class MoveSearch {

	/**
	 * Takes the move just played, where first is the moved piece, (third, fourth) its origin,
	 * (fifth, sixth) its destination and second what stood there. It returns the candidates that
	 * score positive after that move but did not score positive before it. The before position is
	 * rebuilt by undoing the move on pState itself, and the move is replayed afterwards. Returns
	 * null when second is not 0 or the moved piece is a soldier or a king. Returns an empty list
	 * when nothing scores positive afterwards.
	 */
	public static ArrayList generateMovesFor(ByteBlock byteBlock, GameState pState, XiangqiBoard manager) {
		// Stays null for the capture case and for soldier or king moves, so callers must handle
		// null as well as an empty list.
		ArrayList result = null;
		// Only a move onto an empty square is examined. For a capture the branch is skipped and
		// the null result is returned at the end.
		if(byteBlock.second == 0) { // 只查看移动的情况
			byte type = BoardRules.toBaseType(byteBlock.first);
			// Soldier and king moves return here while result is still null.
			if(type == 7 || type == 1) // 兵和将帅不考虑
				return result;
			// Side id opposite to the moved piece under the below-8-is-side-0 rule. For example,
			// first = 5 gives 1 and first = 12 gives 0.
			int whoseTurn = byteBlock.first < 8 ? 1 : 0;
			ArrayList availableMoves = MoveGenerator.generateMoves(pState, whoseTurn);
			result = new ArrayList();
			for(int i = 0; i < availableMoves.size(); i++) {
				Move move = (Move)availableMoves.get(i);
				// Only moves that BoardRules.isMoveLegal rejects go on to the search. Each one is
				// played on a fresh copy so that pState itself is not touched in this pass.
				if(!BoardRules.isMoveLegal(pState, move, manager)) {
					GameState localState = new GameState();
					localState.copyFrom(pState);
					localState.setPiece(move.fromX, move.fromY, 0);
					localState.setPiece(move.toX, move.toY, move.piece);
					// The board history is reset before every candidate, so each maxValue call
					// starts from the reset state and not from whatever the previous candidate's
					// search left behind.
					manager.resetHistory();
					// maxValue scores the position after the candidate for the side that made it.
					// Only scores above 0 are kept; -1, -2 (timeout) and -3 (depth or history cap)
					// all drop the candidate.
					int value = maxValue(localState, move, manager);
					if(value > 0)
						result.add(move);
				}
			}
			// If nothing scores positive after the move, there is nothing to compare, and the
			// empty list comes back without undoing the move on pState.
			if(result.size() <= 0)
				return result;
			// 暂时撤回这步棋
			pState.setPiece(byteBlock.third, byteBlock.fourth, byteBlock.first);
			// Together with the line above, this takes the last move back on pState itself. It
			// requires that pState holds first at (fifth, sixth) and nothing at (third, fourth).
			// The destination gets second, which is 0 in this branch.
			pState.setPiece(byteBlock.fifth, byteBlock.sixth, byteBlock.second);
			// Same side id and same filter as the first pass, now run on the position before the
			// last move, to find which candidates already scored positive there.
			availableMoves = MoveGenerator.generateMoves(pState, whoseTurn);
			ArrayList potentialMoves = new ArrayList();
			for(int i = 0; i < availableMoves.size(); i++) {
				Move move = (Move)availableMoves.get(i);
				// Candidates that isMoveLegal accepts are skipped, exactly as in the first pass,
				// so both lists come from the same filter.
				if(BoardRules.isMoveLegal(pState, move, manager))
					continue;
				GameState localState = new GameState();
				localState.copyFrom(pState);
				localState.setPiece(move.fromX, move.fromY, 0);
				localState.setPiece(move.toX, move.toY, move.piece);
				// Reset again per candidate for the same reason as in the first pass.
				manager.resetHistory();
				int value = maxValue(localState, move, manager);
				if(value > 0)
					potentialMoves.add(move);
			}
			// 恢复这步棋
			pState.setPiece(byteBlock.third, byteBlock.fourth, 0);
			// With the line above, this replays the last move so that pState leaves in the state
			// it came in. It runs before any of the returns that follow, so the caller's board
			// always comes back restored.
			pState.setPiece(byteBlock.fifth, byteBlock.sixth, byteBlock.first);
			// Nothing scored positive before the move, so every move in result is new and the
			// whole list is returned.
			if(potentialMoves.size() <= 0)
				return result;
			// 去掉在potentialMoves中也出现的着法
			ArrayList morefile = new ArrayList();
			// Keeps each move of result that has no match in potentialMoves. Moves are compared
			// field by field (piece, origin, destination, captured) and not by reference, since
			// the two passes build their lists separately. For example, three results of which one
			// also appears in potentialMoves give a list of two.
			for(int m = 0; m < result.size(); m++) {
				Move move1 = (Move)result.get(m);
				boolean duplicate = false;
				for(int n = 0; n < potentialMoves.size(); n++) {
					Move move2 = (Move)potentialMoves.get(n);
					if(move1.piece == move2.piece && 
						move1.fromX == move2.fromX && move1.fromY == move2.fromY &&
						move1.toX == move2.toX && move1.toY == move2.toY && move1.captured == move2.captured
						) { // 重复的步骤，不要
						// One match is enough to drop the move, so the inner scan stops.
						duplicate = true;
						break;
					}
				}
				if(!duplicate)
					morefile.add(move1);
			}
		    return morefile;
		}
		return result;
	}

	/**
	 * Scores the position in pState that pMove produced, from the point of view of the side that
	 * made pMove. The other side's limited replies are each played on a copy and scored by
	 * minValue. The first negative reply score is returned at once. Otherwise the result is 1 if
	 * at least one reply was searched, and falls back to an exchange tally over the history if
	 * none was. It also returns -1 if pMove leaves its own side's king attacked, -2 on timeout and
	 * -3 at the depth or history cap. pState is never written.
	 */
	private static int maxValue(GameState pState, Move pMove, XiangqiBoard manager) {
		// Side of the mover: codes above 8 are side 1. The replies generated below come from the
		// pieces of the other side, and the mover's own pieces are their capture targets.
		int nPlayerID = pMove.piece > 8 ? 1 : 0;
		// 查看本方是否被将军，被将军则返回-1
		if(MoveGenerator.isKingAttacked(pState, nPlayerID))
			return -1;
		// 搜索层数或棋谱超出容量，返回-3
		if(manager.reserved >= manager.historyCells.length - 1)
			return -3;
		// Both caps use historyCells.length - 1. With 20 cells, for example, the search stops once
		// reserved or historyCount reaches 19. reserved goes up by one per level below and each
		// caller restores it, so it tracks the current depth.
		if(manager.historyCount >= manager.historyCells.length - 1)
			return -3;
		// 查看时间
		if(System.currentTimeMillis() - manager.historyStartTime > XiangqiBoard.moveLimit)
			return -2;
		else // 运行下一层
			manager.reserved++;
		// check is true when pMove left the other side's king attacked. While it is set, only
		// replies after which that king is no longer attacked are collected.
		boolean check = MoveGenerator.isKingAttacked(pState, 1 - nPlayerID); // 查看对方是否被将军
		// 记下以前的状态
		BoardPosition previous = pState.position;  
		// The counters are saved after reserved was incremented. Restoring them after each child
		// call therefore keeps this level's depth and undoes whatever addHistory and the deeper
		// levels changed.
		int previousCount = manager.historyCount;
		int reservedCount = manager.reserved;
		byte previousX = manager.lastToX;
		byte previousY = manager.lastToY;
		byte lastX;
		byte lastY;
		// lastX/lastY is the destination of the last recorded move, or -1 when nothing is recorded
		// yet. With -1, any capture passes the recapture filter; otherwise only captures landing
		// on that square do.
		if(manager.historyCount > 0) {
			lastX = manager.lastToX;
			lastY = manager.lastToY;
		} else {
			lastX = -1;
			lastY = -1;
		}

		// 查看每个位置，看是否能走
		ArrayList availableMoves = new ArrayList();
		byte y, x;
		// Scans every square, rows 0 to 9 and columns 0 to 8, reading previous, which is the
		// unchanged position of pState.
		for(y = 0; y < 10; y++)
			for(x = 0; x < 9; x++) {
				byte piece = previous.getPiece(x, y);
				// Keeps only the pieces of the side that did not make pMove. Side 0 skips codes
				// below 8 and side 1 skips codes above 8.
				if(piece == 0 || (nPlayerID == 0 && piece < 8) || (nPlayerID == 1 && piece > 8))
					continue;
				int nType = BoardRules.toBaseType(piece);
				// Soldier steps depend on which half of the board the soldier stands in. Pieces of
				// side 0 (scanned when nPlayerID is 1) move toward higher y and gain sideways
				// steps once y > 4. Pieces of side 1 move toward lower y and gain them once y < 5.
				// For example, nPlayerID 1 and y = 6 give offsets (0,1), (1,0) and (-1,0), because
				// new int arrays start at zero.
				if(nType == 7) { // 卒或者兵种
					int xOffset[] = new int[1];
					int yOffset[] = new int[1];
					if(nPlayerID == 1 && y < 5) {
						xOffset[0] = 0;
						yOffset[0] = 1;
					} else if(nPlayerID == 0 && y > 4) {
						xOffset[0] = 0;
						yOffset[0] = -1;
					} else if(nPlayerID == 1 && y > 4) {
						xOffset = new int[3];
						xOffset[1] = 1;
						xOffset[2] = -1;
						yOffset = new int[3];
						yOffset[0] = 1;
					} else if(nPlayerID == 0 && y < 5) {
						xOffset = new int[3];
						xOffset[1] = 1;
						xOffset[2] = -1;
						yOffset = new int[3];
						yOffset[0] = -1;
					}
					// Off-board targets are dropped. A target counts if it is empty or if sideOf
					// gives nPlayerID, so a reply never captures a piece of its own side.
					for(int k = 0; k < xOffset.length; k++) {
						int xx = x + xOffset[k];
						int yy = y + yOffset[k];
						if(xx < 0 || xx >= 9 || yy < 0 || yy >= 10)
							continue;
						byte to = previous.getPiece(xx, yy);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)xx, (byte)yy);
							// The filter used for every piece type. In check, a reply is kept only
							// if isKingAttackedAfterMove reports no attack on side 1 - nPlayerID
							// afterwards. Otherwise a reply is kept if givesCheckAfterMove reports
							// it as a check, or if it captures where lastX/lastY allow.
							if(check) { // 是将军状态，只能走躲避将军的步骤
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
								(move.captured != 0 && // 吃棋了
										(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
								availableMoves.add(move);
						}
					}
					continue;
				} 
				// Chariot: each of the four rays yields every empty square and, if it belongs to
				// the mover, the first occupied square. The ray ends at the first piece whoever
				// owns it.
				if(nType == 5) { // 车
					for(int i = x + 1; i < 9; i++) {
						byte target = previous.getPiece(i, y);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)i, (byte)y);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID)) {// 躲开了对方的将军
									availableMoves.add(move);
								}
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && // 吃棋了
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )
								availableMoves.add(move);
						}
						// Ends the ray at any piece; without this the chariot would slide through
						// occupied squares.
						if(target != 0)
							break;
					}
					// The same ray toward lower x.
					for(int i = x - 1; i >= 0; i--) {
						byte target = previous.getPiece(i, y);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)i, (byte)y);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID))
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && // 吃棋了
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					// The same ray toward higher y.
					for(int j = y + 1; j < 10; j++) {
						byte target = previous.getPiece(x, j);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)x, (byte)j);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID))
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && // 吃棋了 
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					// The same ray toward lower y.
					for(int j = y - 1; j >= 0; j--) {
						byte target = previous.getPiece(x, j);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)x, (byte)j);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID))
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && // 吃棋了 
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					continue;
				}
				// Cannon: empty squares on a ray are quiet candidates. The first piece met is the
				// screen, and the next occupied square beyond it is a capture candidate if it
				// belongs to the mover. The outer break ends the ray at the screen in every case.
				if(nType == 6) { // 炮
					for(int i = x + 1; i < 9; i++) {
						byte target = previous.getPiece(i, y);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, (byte)i, y);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && 
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
								availableMoves.add(move);
							// An empty square never ends the ray; scanning goes on to the next
							// square.
							continue;
						}
						// 跳过一个子
						for(int j = i + 1; j < 9; j++) { // 查看一个位置去吃子
							target = previous.getPiece(j, y);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)j, y);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && // 吃棋了 
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
									availableMoves.add(move);
							}
							// Only the first piece past the screen can be taken, so the search
							// ends there whoever owns it.
							break;
						}
						break;
					}
					// The same screen rule toward lower x.
					for(int i = x - 1; i >= 0; i--) {
						byte target = previous.getPiece(i, y);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, (byte)i, y);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && 
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int j = i - 1; j >= 0; j--) { // 查看一个位置去吃子
							target = previous.getPiece(j, y);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)j, y);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && // 吃棋了 
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					// The same screen rule toward higher y.
					for(int j = y + 1; j < 10; j++) {
						byte target = previous.getPiece(x, j);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, x, (byte)j);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && 
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int i = j + 1; i < 10; i++) { // 查看一个位置去吃子
							target = previous.getPiece(x, i);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)x, (byte)i);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && // 吃棋了 
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					// The same screen rule toward lower y.
					for(int j = y - 1; j >= 0; j--) {
						byte target = previous.getPiece(x, j);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, x, (byte)j);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && 
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) 
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int i = j - 1; i >= 0; i--) { // 查看一个位置去吃子
							target = previous.getPiece(x, i);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)x, (byte)i);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
										(move.captured != 0 && // 吃棋了
										(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					continue;
				}
				// Horse: eight L-shaped jumps. The leg square lies next to (x, y) along the long
				// side of the L: (x + dx/2, y) when dx is ±2, otherwise (x, y + dy/2). For
				// example, offset (1, 2) checks (x, y + 1). A piece on the leg blocks the jump.
				if(nType == 4) { // 马
					int xOffset[] = {1, 1, -1, -1, 2, 2, -2, -2};
					int yOffset[] = {2, -2, 2, -2, 1, -1, 1, -1};
					for(int k = 0; k < xOffset.length; k++) {
						int xx = x + xOffset[k];
						int yy = y + yOffset[k];
						if(xx < 0 || xx >= 9 || yy < 0 || yy >= 10)
							continue;
						int xMidden, yMidden;
						if(xOffset[k] == 2 || xOffset[k] == -2) {
							xMidden = xOffset[k] / 2 + x;
							yMidden = y;
						} else {
							xMidden = x;
							yMidden = yOffset[k] / 2 + y;
						}
						if(previous.getPiece(xMidden, yMidden) != 0)
							continue;
						byte to = previous.getPiece(xx, yy);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)xx, (byte)yy);
							if(check) { // 是将军状态
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
								(move.captured != 0 && // 吃棋了 
										(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
								availableMoves.add(move);
						}
					}
					continue;
				}
				// Elephant: only seven fixed points per side are listed, each with its own
				// destinations, so an elephant anywhere else yields nothing. Pieces of side 0
				// (nPlayerID 1) use rows 0 to 4, and pieces of side 1 use rows 5 to 9.
				if(nType == 3) { // 象
					if(nPlayerID == 1) {
						if(y == 0 && x == 2) {
							int xOffset[] = {0, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								// The eye is the midpoint between origin and target. For example,
								// (2,0) to (4,2) checks (3,1), and a piece there blocks the move.
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								// Here xOffset and yOffset hold absolute target points, so they
								// are read directly as board coordinates.
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
										(move.captured != 0 && //吃棋了 
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 0 && x == 6) {
							// From (6,0) the targets are (8,2) and (4,2), with eyes at (7,1) and
							// (5,1).
							int xOffset[] = {8, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋了 
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 2 && x == 0) {
							// From (0,2) the targets are (2,0) and (2,4), with eyes at (1,1) and
							// (1,3).
							int xOffset[] = {2, 2};
							int yOffset[] = {0, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
										(move.captured != 0 && // 吃棋了 
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 2 && x == 4) {
							// The central point (4,2) has all four targets, with eyes at (3,1),
							// (5,1), (3,3) and (5,3).
							int xOffset[] = {2, 6, 2, 6};
							int yOffset[] = {0, 0, 4, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋了 
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 2 && x == 8) {
							// From (8,2) the targets are (6,0) and (6,4), with eyes at (7,1) and
							// (7,3).
							int xOffset[] = {6, 6};
							int yOffset[] = {0, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
										(move.captured != 0 && // 吃棋了 
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 4 && x == 2) {
							// From (2,4) the targets are (0,2) and (4,2), with eyes at (1,3) and
							// (3,3).
							int xOffset[] = {0, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋了
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 4 && x == 6) {
							// From (6,4) the targets are (8,2) and (4,2), with eyes at (7,3) and
							// (5,3).
							int xOffset[] = {8, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋了 
												(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						}
					} else if(y == 9 && x == 2) {
						// The side 1 points mirror those of side 0 with y replaced by 9 - y. For
						// example, (2,9) reaches (0,7) and (4,7) through eyes (1,8) and (3,8).
						int xOffset[] = {0, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
									(move.captured != 0 && // 吃棋了 
											(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y == 9 && x == 6) {
						int xOffset[] = {8, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋了 
											(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y == 7 && x == 0) {
						// From (0,7) the targets are (2,9) and (2,5); the second eye is ((2+0)/2,
						// (5+7)/2) = (1,6).
						int xOffset[] = {2, 2};
						int yOffset[] = {9, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋了
										(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y == 7 && x == 4) {
						// The central point (4,7) has all four targets, with eyes at (3,8), (5,8),
						// (3,6) and (5,6).
						int xOffset[] = {2, 6, 2, 6};
						int yOffset[] = {9, 9, 5, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋了
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y == 7 && x == 8) {
						int xOffset[] = {6, 6};
						int yOffset[] = {9, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
									(move.captured != 0 && // 吃棋了
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y == 5 && x == 2) {
						// From (2,5) the targets are (0,7) and (4,7), with eyes at (1,6) and
						// (3,6).
						int xOffset[] = {0, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋了
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y == 5 && x == 6) {
						int xOffset[] = {8, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了  
									(move.captured != 0 && // 吃棋 
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) )  // 针对前一步
									availableMoves.add(move);
							}
						}
					}
					continue;
				}
				// Advisor for pieces of side 0 (nPlayerID 1): from the palace center (4,1) it may
				// go to any of the four corners, and from a corner in row 0 or 2 at column 3 or 5
				// only back to the center. An advisor anywhere else yields nothing.
				if(nType == 2) { // 士
					if(nPlayerID == 1) {
						// Every row other than 0 and 2 reaches this branch, but only the point
						// (4,1) produces moves.
						if(y != 0 && y != 2) {
							if(y == 1 && x == 4) {
								int xOffset[] = {3, 5, 3, 5};
								int yOffset[] = {0, 0, 2, 2};
								for(int k = 0; k < xOffset.length; k++) {
									byte to = previous.getPiece(xOffset[k], yOffset[k]);
									if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
										Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
										if(check) { // 是将军状态
											if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
												availableMoves.add(move);
										} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
											(move.captured != 0 && // 吃棋
											(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) // 针对前一步
											availableMoves.add(move);
									}
								}
							}
						} else if(x == 3 || x == 5) {
							// A corner has a single target, the center (4,1).
							byte to = previous.getPiece(4, 1);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)4, (byte)1);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋
									(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) // 针对前一步
									availableMoves.add(move);
							}
						}
					} else if(y != 7 && y != 9) {
						// Pieces of side 1 use the palace center (4,8), whose corners are in rows
						// 7 and 9.
						if(y == 8 && x == 4) {
							int xOffset[] = {3, 5, 3, 5};
							int yOffset[] = {9, 9, 7, 7};
							for(int k = 0; k < xOffset.length; k++) {
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋 
										(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) // 针对前一步 
										availableMoves.add(move);
								}
							}
						}
					} else if(x == 3 || x == 5) {
						// A side 1 corner has the single target (4,8).
						byte to = previous.getPiece(4, 8);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)4, (byte)8);
							if(check) { // 是将军状态
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
								(move.captured != 0 && // 吃棋 
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) // 针对前一步 
								availableMoves.add(move);
						}
					}
					continue;
				}
				// King: one orthogonal step, kept inside columns 3 to 5 and inside its own palace
				// rows.
				if(nType == 1) { // 将帅，只在九宫内走
					int xOffset[] = {0, 0, 1, -1};
					int yOffset[] = {1, -1, 0, 0};
					for(int k = 0; k < xOffset.length; k++) {
						int xx = x + xOffset[k];
						int yy = y + yOffset[k];
						if(xx < 3 || xx > 5)
							continue;
						// When nPlayerID is 1 the scanned pieces belong to side 0, whose palace is
						// rows 0 to 2; otherwise rows 7 to 9 apply.
						if(!(nPlayerID == 1 && yy >= 0 && yy <= 2 || nPlayerID == 0 && yy >= 7 && yy <= 9))
							continue;
						byte to = previous.getPiece(xx, yy);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)xx, (byte)yy);
							if(check) { // 是将军状态
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
								(move.captured != 0 && // 吃棋
								(lastX == -1 || lastX == move.toX && lastY == move.toY) ) ) // 针对前一步
								availableMoves.add(move);
						}
					}
				}
			}
		// 先走针对前一步的吃子着法，再走其他着法
		boolean fail = true;
		// First pass: captures on the last destination, or any capture while lastX is -1. The
		// second pass uses the exact complement of this test, so each candidate is tried once and
		// recaptures are tried first.
		for(int i = 0; i < availableMoves.size(); i++) {
			Move move = (Move)availableMoves.get(i);
			if(move.captured != 0 && (lastX == -1 || (move.toX == lastX && move.toY == lastY))) {
				GameState localState = new GameState();
				localState.copyFrom(pState);
				// The reply is played on a copy through its position, so pState and previous keep
				// the position that pMove produced.
				localState.position.setPiece(move.fromX, move.fromY, 0);
				localState.position.setPiece(move.toX, move.toY, move.piece);
				// 查看着法合法性
				if(!BoardRules.leavesKingInCheck(pState, move)) {
					// A reply that hasSameThreat reports for the new position is also skipped and
					// does not count as searched.
					if(manager.hasSameThreat(localState, move))
						continue;
					// From here on at least one reply is really searched. The history is extended
					// only if it already has entries or the reply captures, so recording begins
					// with the first capture and lastX stays -1 until then.
					fail = false;
					// 走过的步骤
					if(manager.historyCount > 0 || move.captured != 0)
						manager.addHistory(localState, move);
					// The other side's reply is scored by minValue, which in turn tries answers by
					// the side that made pMove.
					int value = minValue(localState, move, manager);
					// Restores the counters and last destination so that the next reply starts
					// from this level's state. reserved returns to this level's depth, not to the
					// parent's.
					manager.historyCount = previousCount;
					manager.reserved = reservedCount;
					manager.lastToX = previousX;
					manager.lastToY = previousY;
					// One negative reply is enough. Its value is passed up at once, including -2
					// or -3 from a cut-off deeper in the search.
					if(value < 0)
						return value;
				}
			}
		}
		for(int i = 0; i < availableMoves.size(); i++) {
			Move move = (Move)availableMoves.get(i);
			// Exact complement of the first pass's test: quiet replies, plus captures away from
			// the last destination once one exists.
			if(move.captured == 0 || lastX != -1 && !(move.toX == lastX && move.toY == lastY)) {
				GameState localState = new GameState();
				localState.copyFrom(pState);
				localState.position.setPiece(move.fromX, move.fromY, 0);
				localState.position.setPiece(move.toX, move.toY, move.piece);
				// 查看着法合法性
				if(!BoardRules.leavesKingInCheck(pState, move)) {
					if(manager.hasSameThreat(localState, move))
						continue;
					fail = false;
					// 走过的步骤
					if(manager.historyCount > 0 || move.captured != 0)
						manager.addHistory(localState, move);
					int value = minValue(localState, move, manager);
					manager.historyCount = previousCount;
					manager.reserved = reservedCount;
					manager.lastToX = previousX;
					manager.lastToY = previousY;
					if(value < 0)
						return value;
				}
			}
		}
		// At least one reply was searched and none came back negative, so pMove holds and the
		// result is 1.
		if(!fail)
			return 1;
		// No reply could be searched while the other side is in check, which is scored 1 for the
		// mover.
		if(check)
			return 1;
		// No reply was searched and there is no history to judge by, so the result is -1.
		if(manager.historyCount <= 0)
			return -1;
		// 统计历史着法中在同一位置上的连续吃子
		ArrayList redCaptured = new ArrayList();
		// Exchange tally, used only when the other side had no searchable reply and no check
		// applies. It collects the captures the history shows on one tracked square.
		ArrayList blackCaptured = new ArrayList();
		int previousStartX = -1;
		int previousStartY = -1;
		// previousStartX/Y is the tracked square. It is set by the first capture that counts and
		// follows a piece that leaves it. For example, two captures land on (4,5), then a move
		// from (4,5) to (4,3) moves the tracking to (4,3).
		for(int i = 0; i < manager.historyCount; i++) {
			if(previousStartX != -1 && (manager.historyMoves[i].fromX == previousStartX && manager.historyMoves[i].fromY == previousStartY)) {
				previousStartX = manager.historyMoves[i].toX;
				previousStartY = manager.historyMoves[i].toY;
			}
			Move pMove2 = manager.historyMoves[i];
			// Non-captures are ignored, and so are captures of a piece that isSoldierAcrossRiver
			// reports for the destination row.
			if(pMove2.captured <= 0 || BoardRules.isSoldierAcrossRiver(pMove2.captured, pMove2.toY))
				continue;
			if(previousStartX == -1) {
				previousStartX = manager.historyMoves[i].toX;
				previousStartY = manager.historyMoves[i].toY;
			}
			// Captures landing on the tracked square are split by the captured piece: those that
			// sideOf puts on nPlayerID, the mover's side, go to redCaptured, and the rest go to
			// blackCaptured.
			if(pMove2.toX == previousStartX && pMove2.toY == previousStartY) {
				if(BoardRules.sideOf(pMove2.captured) == nPlayerID)
					redCaptured.add(pMove2);
				else
					blackCaptured.add(pMove2);
			}
		}
		// 成对去掉被吃的同类棋子
		boolean move = true;
		// Cancels equal trades: each round removes the first red/black pair with the same base
		// type. Rounds stop when a round removes nothing, when either list is empty, or after as
		// many rounds as red had at the start. For example, red {chariot, horse} and black {horse,
		// cannon} leave red {chariot} and black {cannon}.
		int count = redCaptured.size();
		for(int m = 0; m < count; m++) {
			if(redCaptured.size() <= 0 || blackCaptured.size() <= 0 || !move)
				break;
			move = false;
			for(int i = 0; i < redCaptured.size(); i++) {
				Move cmp1 = (Move)redCaptured.get(i);
				boolean remove = false;
				for(int j = 0; j < blackCaptured.size(); j++) {
					Move cmp2 = (Move)blackCaptured.get(j);
					if(BoardRules.toBaseType(cmp1.captured) == BoardRules.toBaseType(cmp2.captured)) { // 同样类型的子，删除
						// The breaks right after these removals are needed because the indexes of
						// both lists shift once an element is gone.
						redCaptured.remove(i);
						blackCaptured.remove(j);
						move = true;
						remove = true;
						break;
					}
				}
				if(remove)
					break;
			}
		}
		// Verdict on the unmatched captures: no captures left gives -1, losses only on the black
		// side give 1, and losses only on the red side give -1.
		if(redCaptured.size() == 0 && blackCaptured.size() == 0)
			return -1;
		else if(redCaptured.size() == 0)
			return 1;
		else if(blackCaptured.size() == 0)
			return -1;
		else {
			// When both sides lost pieces, the result is 1 only if black lost a chariot and red
			// lost exactly one piece, a horse or a cannon. For example, black {chariot} and red
			// {cannon} give 1, but red {cannon, horse} gives -1.
			boolean existRealSteps = false;
			for(int k = 0; k < blackCaptured.size(); k++) {
				Move pMove3 = (Move)blackCaptured.get(k);
				if(BoardRules.toBaseType(pMove3.captured) == 5) { // 车
					existRealSteps = true;
					break;
				}
			}
			if(existRealSteps && redCaptured.size() == 1) {
				Move p4 = (Move)redCaptured.get(0);
				if(BoardRules.toBaseType(p4.captured) == 4 || BoardRules.toBaseType(p4.captured) == 6) // 马或炮
					return 1;
			}
		}
		return -1;
	}

	/**
	 * Lists captures by side pSideID's chariots, cannons, horses, elephants and advisors, never by
	 * soldiers or kings, and stores the kept ones in pBoard.extraMoves before returning that same
	 * list. Captures of a king and moves that BoardRules.isMoveLegal accepts are dropped. A cannon
	 * or horse capturing a chariot is kept outright. A like-for-like chariot, cannon or horse
	 * trade is kept when the return capture passes isMoveLegal. Any other capture is kept only if
	 * maxValue scores it positive.
	 */
	public static ArrayList generateMoves(byte pSideID, GameState pState, XiangqiBoard pBoard) {
		// extraMoves holds null until the filtering below assigns a new list.
		pBoard.extraMoves = null;
		// cache1 gets cannon and horse captures of a chariot and cache2 gets every other capture.
		// cache1 is filtered first, so its moves come first in the result.
		ArrayList cache1 = new ArrayList();
		ArrayList cache2 = new ArrayList();
		for(byte y = 0; y < 10; y++)
			for(byte x = 0; x < 9; x++) {
				byte piece = pState.position.getPiece(x, y);
				// Side 0 owns codes below 8 and side 1 owns codes above 8; pieces of the other
				// side are skipped.
				if(piece == 0 || (pSideID == 0 && piece > 8) 
					|| (pSideID == 1 && piece < 8))
					continue;
				int nType = BoardRules.toBaseType(piece);
				if(nType == 7 || nType == 1) // 兵和将帅不考虑
					continue;
				// Chariot: on each ray the first piece is the only candidate, and only if it
				// belongs to the other side and is not a soldier that isSoldierAcrossRiver
				// reports. Empty squares are passed over, so no quiet moves are listed.
				if(nType == 5) { // 车
					for(int i = x + 1; i < 9; i++) {
						byte target = pState.position.getPiece(i, y);
						if(target == 0)
							continue;
						if(BoardRules.sideOf(target) != pSideID) {
							// The soldier test takes the target's row; on a horizontal ray that is
							// y.
							if(BoardRules.isSoldierAcrossRiver(target, y)) // 兵过河不考虑
								break;
							Move move = new Move(piece, x, y, target, (byte)i, y);
							// Chariot captures always go to cache2, even when they take a chariot.
							cache2.add(move);
						}
						break;
					}
					for(int i = x - 1; i >= 0; i--) {
						byte target = pState.position.getPiece(i, y);
						if(target == 0)
							continue;
						if(BoardRules.sideOf(target) != pSideID) {
							if(BoardRules.isSoldierAcrossRiver(target, y)) // 兵过河不考虑
								break;
							Move move = new Move(piece, x, y, target, (byte)i, y);
							cache2.add(move);
						}
						break;
					}
					// On vertical rays the target's row j is passed to the soldier test.
					for(int j = y + 1; j < 10; j++) {
						byte target = pState.position.getPiece(x, j);
						if(target == 0)
							continue;
						if(BoardRules.sideOf(target) != pSideID) {
							if(BoardRules.isSoldierAcrossRiver(target, j)) // 兵过河不考虑
								break;
							Move move = new Move(piece, x, y, target, (byte)x, (byte)j);
							cache2.add(move);
						}
						break;
					}
					for(int j = y - 1; j >= 0; j--) {
						byte target = pState.position.getPiece(x, j);
						if(target == 0)
							continue;
						if(BoardRules.sideOf(target) != pSideID) {
							if(BoardRules.isSoldierAcrossRiver(target, j)) // 兵过河不考虑
								break;
							Move move = new Move(piece, x, y, target, (byte)x, (byte)j);
							cache2.add(move);
						}
						break;
					}
					continue;
				}
				// Cannon: the first piece on a ray is the screen, and the next occupied square
				// beyond it is the only candidate. The outer break ends the ray at the screen
				// whatever lies beyond.
				if(nType == 6) { // 炮
					for(int i = x + 1; i < 9; i++) { // 往x增加的方向
						if(pState.position.getPiece(i, y) != 0) { // 跳过一个子
							for(int j = i + 1; j < 9; j++) { // 查看一个位置去吃子
								byte target = pState.position.getPiece(j, y);
								if(target == 0)
									continue;
								// 可以考虑的着法
								if(BoardRules.sideOf(target) != pSideID) {
									if(BoardRules.isSoldierAcrossRiver(target, y)) // 兵过河不考虑
										break;
									Move move = new Move(piece, x, y, target, (byte)j, y);
									// A captured chariot sends the move to cache1; any other
									// target goes to cache2.
									if(BoardRules.toBaseType(target) == 5) // 吃车
										cache1.add(move);
									else
										cache2.add(move);
								}
								break;
							}
							break;
						}
					}
					// The same screen rule toward lower x.
					for(int i = x - 1; i >= 0; i--) { // 往x减小的方向
						if(pState.position.getPiece(i, y) != 0) { // 跳过一个子
							for(int j = i - 1; j >= 0; j--) { // 查看一个位置去吃子
								byte target = pState.position.getPiece(j, y);
								if(target == 0)
									continue;
								// 可以考虑的着法
								if(BoardRules.sideOf(target) != pSideID) {
									if(BoardRules.isSoldierAcrossRiver(target, y)) // 兵过河不考虑
										break;
									Move move = new Move(piece, x, y, target, (byte)j, y);
									if(BoardRules.toBaseType(target) == 5) // 吃车
										cache1.add(move);
									else
										cache2.add(move);
								}
								break;
							}
							break;
						}
					}
					// The same screen rule toward higher y, with the target's row i passed to the
					// soldier test.
					for(int j = y + 1; j < 10; j++) { // 往y增加的方向
						if(pState.position.getPiece(x, j) != 0) { // 跳过一个子
							for(int i = j + 1; i < 10; i++) { // 查看一个位置去吃子
								byte target = pState.position.getPiece(x, i);
								if(target == 0)
									continue;
								// 可以考虑的着法
								if(BoardRules.sideOf(target) != pSideID) {
									if(BoardRules.isSoldierAcrossRiver(target, i)) // 兵过河不考虑
										break;
									Move move = new Move(piece, x, y, target, x, (byte)i);
									if(BoardRules.toBaseType(target) == 5) // 吃车
										cache1.add(move);
									else
										cache2.add(move);
								}
								break;
							}
							break;
						}
					}
					for(int j = y - 1; j >= 0; j--) { // 往y减小的方向
						if(pState.position.getPiece(x, j) != 0) { // 跳过一个子
							for(int i = j - 1; i >= 0; i--) { // 查看一个位置去吃子
								byte target = pState.position.getPiece(x, i);
								if(target == 0)
									continue;
								// 可以考虑的着法
								if(BoardRules.sideOf(target) != pSideID) {
									if(BoardRules.isSoldierAcrossRiver(target, i)) // 兵过河不考虑
										break;
									Move move = new Move(piece, x, y, target, x, (byte)i);
									if(BoardRules.toBaseType(target) == 5) // 吃车
										cache1.add(move);
									else
										cache2.add(move);
								}
								break;
							}
							break;
						}
					}
					continue;
				}
				// Horse: the same eight jumps and leg rule as in the search, but only jumps that
				// land on an opposing piece are listed.
				if(nType == 4) { // 马
					int xOffset[] = {1, 1, -1, -1, 2, 2, -2, -2};
					int yOffset[] = {2, -2, 2, -2, 1, -1, 1, -1};
					for(int k = 0; k < xOffset.length; k++) {
						int nX = x + xOffset[k];
						int nY = y + yOffset[k];
						if(nX < 0 || nX >= 9 || nY < 0 || nY >= 10) // 越界问题
							continue;
						int xMid, yMid;
						if(xOffset[k] == 2 || xOffset[k] == -2) {
							xMid = xOffset[k] / 2 + x;
							yMid = y;
						} else {
							xMid = x;
							yMid = yOffset[k] / 2 + y;
						}
						 // 查看马脚
						if(pState.position.getPiece(xMid, yMid) != 0)
							continue;
						byte target = pState.position.getPiece(nX, nY);
						if(target == 0)
							continue;
						// 查看新的着法
						if(BoardRules.sideOf(target) != pSideID) {
							// A crossed soldier only skips this one jump here, while on the rays
							// above the break also ends the ray.
							if(BoardRules.isSoldierAcrossRiver(target, nY))
								continue;
							Move move = new Move(piece, x, y, target, (byte)nX, (byte)nY);
							if(BoardRules.toBaseType(target) == 5) // 吃车
								cache1.add(move);
							else
								cache2.add(move);
						}
					}
					continue;
				}
				// Elephant captures only, from the same seven points per side as in the search.
				// pSideID 0 uses rows 0 to 4 and side 1 uses rows 5 to 9.
				if(nType == 3) { // 象
					if(pSideID == 0) {
						if(y == 0 && x == 2) {
							int xOffset[] = {0, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						} else if(y == 0 && x == 6) {
							int xOffset[] = {8, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						} else if(y == 2 && x == 0) {
							int xOffset[] = {2, 2};
							int yOffset[] = {0, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						} else if(y == 2 && x == 4) {
							int xOffset[] = {2, 6, 2, 6};
							int yOffset[] = {0, 0, 4, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						} else if(y == 2 && x == 8) {
							int xOffset[] = {6, 6};
							int yOffset[] = {0, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						} else if(y == 4 && x == 2) {
							int xOffset[] = {0, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						} else if(y == 4 && x == 6) {
							int xOffset[] = {8, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(pState.position.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(to == 0)
									continue;
								if(BoardRules.sideOf(to) != pSideID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(move);
								}
							}
						}
					} else if(y == 9 && x == 2) {
						// The side 1 points, mirrored as in the search; only occupied targets of
						// the other side are listed.
						int xOffset[] = {0, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					} else if(y == 9 && x == 6) {
						int xOffset[] = {8, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					} else if(y == 7 && x == 0) {
						int xOffset[] = {2, 2};
						int yOffset[] = {9, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					} else if(y == 7 && x == 4) {
						int xOffset[] = {2, 6, 2, 6};
						int yOffset[] = {9, 9, 5, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					} else if(y == 7 && x == 8) {
						int xOffset[] = {6, 6};
						int yOffset[] = {9, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					} else if(y == 5 && x == 2) {
						int xOffset[] = {0, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					} else if(y == 5 && x == 6) {
						int xOffset[] = {8, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(pState.position.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = pState.position.getPiece(xOffset[k], yOffset[k]);
							if(to == 0)
								continue;
							if(BoardRules.sideOf(to) != pSideID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								cache2.add(move);
							}
						}
					}
					continue;
				}
				// Advisor captures only, with the same center and corner points as in the search:
				// (4,1) for side 0 and (4,8) for side 1.
				if(nType == 2) { // 士
					if(pSideID == 0) {
						if(y != 0 && y != 2) {
							if(y == 1 && x == 4) {
								int xOffset[] = {3, 5, 3, 5};
								int yOffset[] = {0, 0, 2, 2};
								for(int k = 0; k < xOffset.length; k++) {
									byte target = pState.position.getPiece(xOffset[k], yOffset[k]);
									if(target != 0 && BoardRules.sideOf(target) != pSideID) {
										Move pMove = new Move(piece, x, y, target, (byte)xOffset[k], (byte)yOffset[k]);
										cache2.add(pMove);
									}
								}
							}
						} else if(x == 3 || x == 5) {
							byte target = pState.position.getPiece(4, 1);
							if(target != 0 && BoardRules.sideOf(target) != pSideID) {
								Move pMove = new Move(piece, x, y, target, (byte)4, (byte)1);
								cache2.add(pMove);
							}
						}
					} else if(y != 7 && y != 9) {
						if(y == 8 && x == 4) {
							int xOffset[] = {3, 5, 3, 5};
							int yOffset[] = {9, 9, 7, 7};
							for(int k = 0; k < xOffset.length; k++) {
								byte target = pState.position.getPiece(xOffset[k], yOffset[k]);
								if(target != 0 && BoardRules.sideOf(target) != pSideID) {
									Move pMove = new Move(piece, x, y, target, (byte)xOffset[k], (byte)yOffset[k]);
									cache2.add(pMove);
								}
							}
						}
					} else if(x == 3 || x == 5) {
						byte target = pState.position.getPiece(4, 8);
						if(target != 0 && BoardRules.sideOf(target) != pSideID) {
							Move pMove = new Move(piece, x, y, target, (byte)4, (byte)8);
							cache2.add(pMove);
						}
					}
				}
			}
		// Filtering starts here; the new list is stored on pBoard before any move is added.
		pBoard.extraMoves = new ArrayList();
		for(int i = 0; i < cache1.size(); i++) {
			Move move = (Move)cache1.get(i);
			// Drops captures of a king and moves that isMoveLegal accepts. The remaining cache1
			// moves need no further test.
			if(BoardRules.toBaseType(move.captured) != 1 && !BoardRules.isMoveLegal(pState, move, pBoard))
				pBoard.extraMoves.add(move);
		}
		for(int i = 0; i < cache2.size(); i++) {
			Move move = (Move)cache2.get(i);
			if(BoardRules.toBaseType(move.captured) != 1 && !BoardRules.isMoveLegal(pState, move, pBoard)) {
				boolean safe;
				// Like-for-like trades are kept when the captured piece could have taken back
				// along the same line. For chariots and cannons this is taken as given; for horses
				// the leg of the reverse jump must be empty.
				if(BoardRules.toBaseType(move.piece) == 5 && BoardRules.toBaseType(move.captured) == 5) { // 车车交换
					safe = true;
				} else if(BoardRules.toBaseType(move.piece) == 6 && BoardRules.toBaseType(move.captured) == 6) { // 炮炮交换
					safe = true;
				} else if(BoardRules.toBaseType(move.piece) == 4 && BoardRules.toBaseType(move.captured) == 4) { // 马马交换
					// 查看反方向的马脚是否有子
					int nNewX = move.toX - move.fromX;
					int nNewY = move.toY - move.fromY;
					int xx, yy;
					if(nNewX != -2 && nNewX != 2) {
						xx = move.toX;
						yy = nNewY / 2 + move.fromY;
					} else {
						yy = move.toY;
						xx = nNewX / 2 + move.fromX;
					}
					safe = pState.position.getPiece(xx, yy) == 0;
				} else {
					safe = false;
				}
				if(safe) {
					// Keeps the trade if the reverse capture passes isMoveLegal: the captured
					// piece moving from the destination onto the origin and taking the mover.
					if(BoardRules.isMoveLegal(pState, new Move(move.captured, move.toX, move.toY, move.piece, move.fromX, move.fromY), pBoard))
						pBoard.extraMoves.add(move);
				} else {
					// Any other capture is played on a copy, startHistory is called with that copy
					// and move, and the move is kept only if maxValue scores it above 0.
					GameState localState = new GameState();
					localState.copyFrom(pState);
					localState.setPiece(move.fromX, move.fromY, 0);
					localState.setPiece(move.toX, move.toY, move.piece);
					pBoard.startHistory(localState, move);
					if(maxValue(localState, move, pBoard) > 0)
						pBoard.extraMoves.add(move);
				}
			}
		}
		// This is the same list object as pBoard.extraMoves.
		return pBoard.extraMoves;
	}

	/**
	 * Counterpart of maxValue one ply down: pMove was made by the other side, and the side that
	 * moved before it answers with the same limited move set. Returns the first positive maxValue
	 * score of an answer and -1 if answers were searched but none scored positive. Returns 1 if
	 * pMove left its own side's king attacked, -2 or -3 on the same cut-offs, and otherwise the
	 * exchange tally. pState is never written.
	 */
	private static int minValue(GameState pState, Move pMove, XiangqiBoard manager) {
		int nPlayerID = pMove.piece > 8 ? 1 : 0;
		// 查看本方是否被将军，被将军则返回1
		if(MoveGenerator.isKingAttacked(pState, nPlayerID)) {
			// pMove left its mover's own king attacked, which is good for the answering side, so
			// 1, the mirror of maxValue's -1.
			return 1;
		}
		// 搜索层数或棋谱超出容量，返回-3
		if(manager.reserved >= manager.historyCells.length - 1)
			return -3;
		// Same caps as in maxValue: reserved or historyCount at historyCells.length - 1 ends the
		// search with -3.
		if(manager.historyCount >= manager.historyCells.length - 1)
			return -3;
		// 查看时间
		if(System.currentTimeMillis() - manager.historyStartTime > XiangqiBoard.moveLimit)
			return -2;
		else // 运行下一层
			manager.reserved++;
		// Saved after reserved was incremented, as in maxValue, and restored after each child
		// call.
		int previousCount = manager.historyCount;
		int reservedCount = manager.reserved;
		byte previousX = manager.lastToX;
		byte previousY = manager.lastToY;
		// check is true when the answering side's king is attacked; answers must then end that
		// attack.
		boolean check = MoveGenerator.isKingAttacked(pState, 1 - nPlayerID); // 查看对方是否被将军
		BoardPosition previous = pState.position;
		byte lastX, lastY;
		// Same last-destination rule as in maxValue: -1 until history has entries.
		if(manager.historyCount > 0) {
			lastX = manager.lastToX;
			lastY = manager.lastToY;
		} else {
			lastX = -1;
			lastY = -1;
		}
		// 查看每个位置，看是否能走
		ArrayList availableMoves = new ArrayList();
		byte y, x;
		for(y = 0; y < 10; y++)
			for(x = 0; x < 9; x++) {
				byte piece = previous.getPiece(x, y);
				// Keeps the pieces of the side that did not make pMove, by the same code ranges as
				// in maxValue.
				if(piece == 0 || (nPlayerID == 0 && piece < 8) || (nPlayerID == 1 && piece > 8))
					continue;
				int nType = BoardRules.toBaseType(piece);
				// Same soldier steps as in maxValue. For example, nPlayerID 0 and y = 3 give
				// (0,-1), (1,0) and (-1,0) for a side 1 soldier.
				if(nType == 7) { // 卒或者兵种
					int xOffset[] = new int[1];
					int yOffset[] = new int[1];
					if(nPlayerID == 1 && y < 5) {
						xOffset[0] = 0;
						yOffset[0] = 1;
					} else if(nPlayerID == 0 && y > 4) {
						xOffset[0] = 0;
						yOffset[0] = -1;
					} else if(nPlayerID == 1 && y > 4) {
						xOffset = new int[3];
						xOffset[1] = 1;
						xOffset[2] = -1;
						yOffset = new int[3];
						yOffset[0] = 1;
					} else if(nPlayerID == 0 && y < 5) {
						xOffset = new int[3];
						xOffset[1] = 1;
						xOffset[2] = -1;
						yOffset = new int[3];
						yOffset[0] = -1;
					}
					for(int k = 0; k < xOffset.length; k++) {
						int xx = x + xOffset[k];
						int yy = y + yOffset[k];
						if(xx < 0 || xx >= 9 || yy < 0 || yy >= 10)
							continue;
						byte to = previous.getPiece(xx, yy);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)xx, (byte)yy);
							if(check) { // 是将军状态，只能走躲避将军的步骤
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
								(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) ) // 针对前一步 
								availableMoves.add(move);
						}
					}
					continue;
				}
				// Chariot rays as in maxValue: empty squares and the first piece of the mover,
				// stopping at any piece.
				if(nType == 5) { // 车
					for(int i = x + 1; i < 9; i++) {
						byte target = previous.getPiece(i, y);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)i, (byte)y);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID)) // 躲开了对方的将军
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					for(int i = x - 1; i >= 0; i--) {
						byte target = previous.getPiece(i, y);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)i, (byte)y);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID))
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) ) 
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					for(int j = y + 1; j < 10; j++) {
						byte target = previous.getPiece(x, j);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)x, (byte)j);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID))
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					for(int j = y - 1; j >= 0; j--) {
						byte target = previous.getPiece(x, j);
						if(target == 0 || BoardRules.sideOf(target) == nPlayerID) {
							Move move = new Move(piece, x, y, target, (byte)x, (byte)j);
							if(check) {
								int sideID = 1 - nPlayerID;
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, sideID))
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
								availableMoves.add(move);
						}
						if(target != 0)
							break;
					}
					continue;
				}
				// Cannon screen rule as in maxValue: quiet moves up to the screen, then at most
				// one capture beyond it.
				if(nType == 6) { // 炮
					for(int i = x + 1; i < 9; i++) {
						byte target = previous.getPiece(i, y);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, (byte)i, y);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int j = i + 1; j < 9; j++) { // 查看一个位置去吃子
							target = previous.getPiece(j, y);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)j, y);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					for(int i = x - 1; i >= 0; i--) {
						byte target = previous.getPiece(i, y);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, (byte)i, y);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int j = i - 1; j >= 0; j--) { // 查看一个位置去吃子
							target = previous.getPiece(j, y);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)j, y);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					for(int j = y + 1; j < 10; j++) {
						byte target = previous.getPiece(x, j);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, x, (byte)j);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int i = j + 1; i < 10; i++) { // 查看一个位置去吃子
							target = previous.getPiece(x, i);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)x, (byte)i);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
									(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					for(int j = y - 1; j >= 0; j--) {
						byte target = previous.getPiece(x, j);
						if(target == 0) { // 空位，直接走
							Move move = new Move(piece, x, y, target, x, (byte)j);
							if(check){
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
									availableMoves.add(move);
							}
							else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
								(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
								availableMoves.add(move);
							continue;
						}
						// 跳过一个子
						for(int i = j - 1; i >= 0; i--) { // 查看一个位置去吃子
							target = previous.getPiece(x, i);
							if(target == 0)
								continue;
							if(BoardRules.sideOf(target) == nPlayerID) {
								Move move = new Move(piece, x, y, target, (byte)x, (byte)i);
								if(check){
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID))
										availableMoves.add(move);
								}
								else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) ||
										(move.captured != 0 && (lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )
									availableMoves.add(move);
							}
							break;
						}
						break;
					}
					continue;
				}
				// Horse jumps with the same leg test as in maxValue.
				if(nType == 4) { // 马
					int xOffset[] = {1, 1, -1, -1, 2, 2, -2, -2};
					int yOffset[] = {2, -2, 2, -2, 1, -1, 1, -1};
					for(int k = 0; k < xOffset.length; k++) {
						int xx = x + xOffset[k];
						int yy = y + yOffset[k];
						if(xx < 0 || xx >= 9 || yy < 0 || yy >= 10)
							continue;
						int xMidden, yMidden;
						if(xOffset[k] == 2 || xOffset[k] == -2) {
							xMidden = xOffset[k] / 2 + x;
							yMidden = y;
						} else {
							xMidden = x;
							yMidden = yOffset[k] / 2 + y;
						}
						if(previous.getPiece(xMidden, yMidden) != 0)
							continue;
						byte to = previous.getPiece(xx, yy);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)xx, (byte)yy);
							if(check) { // 是将军状态
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || 
									(move.captured != 0 && 
										(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
								availableMoves.add(move);
						}
					}
					continue;
				}
				// Elephant points and eye test as in maxValue; side 0 pieces use rows 0 to 4.
				if(nType == 3) { // 象
					if(nPlayerID == 1) {
						if(y == 0 && x == 2) {
							int xOffset[] = {0, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || 
										(move.captured != 0 && 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
										availableMoves.add(move);
								}
							}
						} else if(y == 0 && x == 6) {
							int xOffset[] = {8, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋了 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  // 针对前一步
										availableMoves.add(move);
								}
							}
						} else if(y == 2 && x == 0) {
							int xOffset[] = {2, 2};
							int yOffset[] = {0, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || 
										(move.captured != 0 && 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
										availableMoves.add(move);
								}
							}
						} else if(y == 2 && x == 4) {
							int xOffset[] = {2, 6, 2, 6};
							int yOffset[] = {0, 0, 4, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
										availableMoves.add(move);
								}
							}
						} else if(y == 2 && x == 8) {
							int xOffset[] = {6, 6};
							int yOffset[] = {0, 4};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
										availableMoves.add(move);
								}
							}
						} else if(y == 4 && x == 2) {
							int xOffset[] = {0, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
										availableMoves.add(move);
								}
							}
						} else if(y == 4 && x == 6) {
							int xOffset[] = {8, 4};
							int yOffset[] = {2, 2};
							// 查看象眼是否合法
							for(int k = 0; k < xOffset.length; k++) {
								int xMidden = (xOffset[k] + x) / 2;
								int yMidden = (yOffset[k] + y) / 2;
								if(previous.getPiece(xMidden, yMidden) != 0)
									continue;
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了  
										(move.captured != 0 &&  
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
										availableMoves.add(move);
								}
							}
						}
					} else if(y == 9 && x == 2) {
						int xOffset[] = {0, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
									(move.captured != 0 && // 吃棋 
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y == 9 && x == 6) {
						int xOffset[] = {8, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了  
									(move.captured != 0 && // 吃棋 
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y == 7 && x == 0) {
						int xOffset[] = {2, 2};
						int yOffset[] = {9, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y == 7 && x == 4) {
						int xOffset[] = {2, 6, 2, 6};
						int yOffset[] = {9, 9, 5, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
									(move.captured != 0 && // 吃棋 
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y == 7 && x == 8) {
						int xOffset[] = {6, 6};
						int yOffset[] = {9, 5};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了
									(move.captured != 0 && // 吃棋 
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y == 5 && x == 2) {
						int xOffset[] = {0, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了 
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋 
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y == 5 && x == 6) {
						int xOffset[] = {8, 4};
						int yOffset[] = {7, 7};
						// 查看象眼是否合法
						for(int k = 0; k < xOffset.length; k++) {
							int xMidden = (xOffset[k] + x) / 2;
							int yMidden = (yOffset[k] + y) / 2;
							if(previous.getPiece(xMidden, yMidden) != 0)
								continue;
							byte to = previous.getPiece(xOffset[k], yOffset[k]);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋 
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					}
					continue;
				}
				// Advisor center and corner points as in maxValue.
				if(nType == 2) { // 士
					if(nPlayerID == 1) {
						if(y != 0 && y != 2) {
							if(y == 1 && x == 4) {
								int xOffset[] = {3, 5, 3, 5};
								int yOffset[] = {0, 0, 2, 2};
								for(int k = 0; k < xOffset.length; k++) {
									byte to = previous.getPiece(xOffset[k], yOffset[k]);
									if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
										Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
										if(check) { // 是将军状态
											if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
												availableMoves.add(move);
										} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
											(move.captured != 0 && // 吃棋 
												(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
											availableMoves.add(move);
									}
								}
							}
						} else if(x == 3 || x == 5) {
							byte to = previous.getPiece(4, 1);
							if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
								Move move = new Move(piece, x, y, to, (byte)4, (byte)1);
								if(check) { // 是将军状态
									if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
										availableMoves.add(move);
								} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
									(move.captured != 0 && // 吃棋 
										(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) )  
									availableMoves.add(move);
							}
						}
					} else if(y != 7 && y != 9) {
						if(y == 8 && x == 4) {
							int xOffset[] = {3, 5, 3, 5};
							int yOffset[] = {9, 9, 7, 7};
							for(int k = 0; k < xOffset.length; k++) {
								byte to = previous.getPiece(xOffset[k], yOffset[k]);
								if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
									Move move = new Move(piece, x, y, to, (byte)xOffset[k], (byte)yOffset[k]);
									if(check) { // 是将军状态
										if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
											availableMoves.add(move);
									} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
										(move.captured != 0 && // 吃棋
											(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) ) // 针对前一步 
										availableMoves.add(move);
								}
							}
						}
					} else if(x == 3 || x == 5) {
						byte to = previous.getPiece(4, 8);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)4, (byte)8);
							if(check) { // 是将军状态
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
								(move.captured != 0 && // 吃棋
									(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) ) // 针对前一步 
								availableMoves.add(move);
						}
					}
					continue;
				}
				// King steps limited to columns 3 to 5 and the palace rows of its side.
				if(nType == 1) { // 将帅，只在九宫内走
					int xOffset[] = {0, 0, 1, -1};
					int yOffset[] = {1, -1, 0, 0};
					for(int k = 0; k < xOffset.length; k++) {
						int xx = x + xOffset[k];
						int yy = y + yOffset[k];
						if(xx < 3 || xx > 5)
							continue;
						if(!(nPlayerID == 1 && yy >= 0 && yy <= 2 || nPlayerID == 0 && yy >= 7 && yy <= 9))
							continue;
						byte to = previous.getPiece(xx, yy);
						if(to == 0 || BoardRules.sideOf(to) == nPlayerID) {
							Move move = new Move(piece, x, y, to, (byte)xx, (byte)yy);
							if(check) { // 是将军状态
								if(!MoveGenerator.isKingAttackedAfterMove(pState, move, 1 - nPlayerID)) // 躲避了
									availableMoves.add(move);
							} else if(MoveGenerator.givesCheckAfterMove(pState, move, nPlayerID) || // 将军了 
								(move.captured != 0 && // 吃棋
									(lastX == -1 || (lastX == move.toX && lastY == move.toY) ) ) ) // 针对前一步 
								availableMoves.add(move);
						}
					}
				}
			}
		// 查看着法，先找出针对前一步的吃子着法，然后再找其他着法
		boolean same = true;
		// Answers are tried in two passes as in maxValue: captures on the last destination first,
		// then the exact complement.
		for(int i = 0; i < availableMoves.size(); i++) {
			Move move = (Move)availableMoves.get(i);
			if(move.captured != 0 && (lastX == -1 || ((move.toX == lastX && move.toY == lastY))) ) { // 针对前一步
				GameState localState = new GameState();
				localState.copyFrom(pState);
				localState.position.setPiece(move.fromX, move.fromY, 0);
				localState.position.setPiece(move.toX, move.toY, move.piece);
				// 查看着法合法性
				if(!BoardRules.leavesKingInCheck(pState, move)) {
					// An answer that hasSameThreat flags is skipped and leaves same true. Any
					// other answer that passes the leavesKingInCheck test sets same to false.
					boolean dup = manager.hasSameThreat(localState, move);
					if(!dup)
						same = false;
					else 
						continue;
					if(manager.historyCount > 0 || move.captured != 0)
						manager.addHistory(localState, move);
					// A positive score means this answer holds for the answering side and is
					// returned at once. Negative scores, including -2 and -3, only move on to the
					// next answer.
					int value = maxValue(localState, move, manager);
					// Restores the shared counters and last destination before the next answer,
					// exactly as maxValue does.
					manager.historyCount = previousCount;
					manager.reserved = reservedCount;
					manager.lastToX = previousX;
					manager.lastToY = previousY;
					if(value > 0)
						return value;
				}
			}
		}
		for(int i = 0; i < availableMoves.size(); i++) {
			Move move = (Move)availableMoves.get(i);
			if(move.captured == 0 || lastX != -1 && (!(move.toX == lastX && move.toY == lastY))) {
				GameState localState = new GameState();
				localState.copyFrom(pState);
				localState.position.setPiece(move.fromX, move.fromY, 0);
				localState.position.setPiece(move.toX, move.toY, move.piece);
				// 查看着法合法性
				if(!BoardRules.leavesKingInCheck(pState, move)) {
					boolean dup = manager.hasSameThreat(localState, move);
					if(!dup)
						same = false;
					else 
						continue;
					if(manager.historyCount > 0 || move.captured != 0)
						manager.addHistory(localState, move);
					int value = maxValue(localState, move, manager);
					manager.historyCount = previousCount;
					manager.reserved = reservedCount;
					manager.lastToX = previousX;
					manager.lastToY = previousY;
					if(value > 0)
						return value;
				}
			}
		}
		// Some answer was searched and none scored positive, so the result is -1.
		if(!same)
			return -1;
		// The answering side is in check with no searchable answer, so the result is -1.
		if(check)
			return -1;
		// No answer was searched and there is no history to judge by, so the result is -1.
		if(manager.historyCount <= 0)
			return -1;
		// 统计历史着法中在同一位置上的连续吃子
		ArrayList redCaptured = new ArrayList();
		ArrayList blackCaptured = new ArrayList();
		int startX = -1;
		int startY = -1;
		// Same tracked-square scan as in maxValue. Here redCaptured takes pieces that sideOf puts
		// on 1 - nPlayerID, and nPlayerID is pMove's mover, so red again holds the pieces of the
		// side that answers here.
		for(int i = 0; i < manager.historyCount; i++) {
			if(startX != -1 && (manager.historyMoves[i].fromX == startX && manager.historyMoves[i].fromY == startY)) {
				startX = manager.historyMoves[i].toX;
				startY = manager.historyMoves[i].toY;
			}
			Move pMove2 = manager.historyMoves[i];
			if(pMove2.captured <= 0 || BoardRules.isSoldierAcrossRiver(pMove2.captured, pMove2.toY))
				continue;
			if(startX == -1) {
				startX = manager.historyMoves[i].toX;
				startY = manager.historyMoves[i].toY;
			}
			// 同样位置的吃子
			if(pMove2.toX == startX && pMove2.toY == startY) {
				if(BoardRules.sideOf(pMove2.captured) == 1 - nPlayerID)
					redCaptured.add(pMove2);
				else
					blackCaptured.add(pMove2);
			}
		}
		// 成对去掉被吃的同类棋子
		boolean updated = true;
		// Same pairing of equal base types as in maxValue, bounded by the starting size of
		// redCaptured.
		int referedCount = redCaptured.size();
		for(int m = 0; m < referedCount; m++) {
			if(redCaptured.size() <= 0 || blackCaptured.size() <= 0 || !updated)
				break;
			updated = false;
			for(int i = 0; i < redCaptured.size(); i++) {
				Move cmp1 = (Move)redCaptured.get(i);
				boolean remove = false;
				for(int j = 0; j < blackCaptured.size(); j++) {
					Move cmp2 = (Move)blackCaptured.get(j);
					if(BoardRules.toBaseType(cmp1.captured) == BoardRules.toBaseType(cmp2.captured)) { // 同样类型的子，删除
						// The breaks that follow are needed because the indexes shift after these
						// removals.
						redCaptured.remove(i);
						blackCaptured.remove(j);
						updated = true;
						remove = true;
						break;
					}
				}
				if(remove)
					break;
			}
		}
		// Same verdict as in maxValue: nothing left or only red losses give -1, and only black
		// losses give 1.
		if(redCaptured.size() == 0 && blackCaptured.size() == 0)
			return -1;
		else if(redCaptured.size() == 0)
			return 1;
		else if(blackCaptured.size() == 0)
			return -1;
		else {
			// Mixed losses give 1 only if black lost a chariot and red lost exactly one horse or
			// cannon; everything else falls through to -1.
			boolean safe = false;
			for(int k = 0; k < blackCaptured.size(); k++) {
				Move pMove3 = (Move)blackCaptured.get(k);
				if(BoardRules.toBaseType(pMove3.captured) == 5) { // 车
					safe = true;
					break;
				}
			}
			if(safe && redCaptured.size() == 1) {
				Move p4 = (Move)redCaptured.get(0);
				if(BoardRules.toBaseType(p4.captured) == 4 || BoardRules.toBaseType(p4.captured) == 6) // 马或炮
					return 1;
			}
		}
		return -1;
	}

}
