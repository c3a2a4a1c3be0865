/*
 * Keeps or drops candidate moves on a 9-column, 10-row board (X 0-8 is the column, Y 0-9 the row)
 * according to a bounded search of the exchange that follows each one. generateMoves and
 * filterSafeMoves build candidates, apply each one to a copied GameState and pass it to
 * attackSearch. attackSearch and defendSearch then call each other in turn: each lists the replies
 * of the side to move that pass a check-or-capture filter, searches them in two passes and, if
 * nothing was searched, tallies the captures recorded along the line on one contested square. All
 * search state lives on the XiangqiBoard argument: evalCount, evalSpare, lastToRow, lastToCol,
 * evalMoves and scratchMoves. The entry points call a board reset method (resetAndRecord or
 * resetEval) just before each top-level attackSearch.
 */
package com.tt365.chess3;

import java.util.ArrayList;

/**
 * Holds only static methods and keeps no state of its own. Every counter, record and result list
 * it touches belongs to the XiangqiBoard passed in, so two searches that share one board object
 * must not run at the same time; they would overwrite each other's evalCount, evalSpare and
 * last-square fields.
 */
public final class MoveGenerator2 {
    // Returns -2 when the time limit is reached and -3 when the evaluation stack is full.
    private static int attackSearch(GameState snapshot, Move lastMove, XiangqiBoard board) {
        // attackSearch scores the position after lastMove and returns one of 1, -1, -2 or -3. It
        // returns -1 at once when isKingAttacked holds for side step, and -2 or -3 when a limit is
        // hit. Otherwise it lists the other side's filtered replies, searches each one through
        // defendSearch and returns the first negative result. With no negative child it returns 1
        // if some reply was searched or kingAttacked was true, -1 if nothing is recorded, and else
        // settles the recorded exchange. defendSearch uses the same sign convention.
        boolean isRed = lastMove.piece > 8;
        // step is 1 when lastMove.piece is above 8 and 0 otherwise, so a piece code of 12 gives
        // step 1 and a code of 3 gives step 0. Below, step is the sideOf value that capturable
        // targets must have, and the pieces that move are taken from the opposite code range.
        int step = isRed ? 1 : 0;
        // This early exit comes before the limit checks and before evalSpare is raised, so
        // returning -1 here needs no rollback of the board fields.
        if (MoveGenerator.isKingAttacked(snapshot, step)) {
            return -1;
        }
        // evalSpare goes up by one on each nested attackSearch or defendSearch call, and every
        // caller writes its saved value back after a child returns. It therefore follows the
        // nesting depth of the current line. Once it reaches evalStates.length - 1 the branch ends
        // with -3, before any board field is changed.
        if (board.evalSpare >= board.evalStates.length - 1) {
            return -3;
        }
        // evalCount is the number of entries recordEval has stored along the current line. It
        // shares the same evalStates.length - 1 ceiling, so a long chain of recorded moves also
        // stops with -3, even when the depth is still below the limit.
        if (board.evalCount >= board.evalStates.length - 1) {
            return -3;
        }
        // The clock is measured from board.evalTimestamp, which this class only reads. Once more
        // than XiangqiBoard.timeLimit milliseconds have passed, each new call returns -2 at once.
        // When defendSearch gets that -2 from this method, it treats it as a result that is not
        // positive.
        if (System.currentTimeMillis() - board.evalTimestamp > XiangqiBoard.timeLimit) {
            return -2;
        }
        // The increment comes before savedSpare is taken, so the saved value already includes this
        // call. Restoring savedSpare after each child undoes only the children's increments, and
        // the caller's own rollback removes this one later.
        board.evalSpare += 1;
        // kingAttacked decides which filter every branch below applies. When it is true, a reply
        // is kept only if MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step) is false,
        // whether or not the reply captures. When it is false, only replies accepted by
        // MoveGenerator.givesCheck and captures allowed by the last-square rule are kept.
        boolean kingAttacked = MoveGenerator.isKingAttacked(snapshot, 1 - step);
        Position pos = snapshot.position;
        // These four values are taken once per call. They are written back after every child
        // search, so each sibling reply starts from the same recorded chain, however far
        // recordEval and the recursive call moved the counters and the last square.
        int savedCount = board.evalCount;
        int savedSpare = board.evalSpare;
        byte savedLastToRow = board.lastToRow;
        byte savedLastToCol = board.lastToCol;
        byte lastRow = -1;
        byte lastCol = -1;
        // Until something is recorded, lastRow stays -1 and a capture on any square passes the
        // capture rule. After that, captures count only on one square. lastRow takes
        // board.lastToCol and is compared with m.toY; lastCol takes board.lastToRow and is
        // compared with m.toX. Both pairings hold throughout this method.
        if (board.evalCount > 0) {
            lastRow = board.lastToCol;
            lastCol = board.lastToRow;
        }
        // Replies that pass the filter are stored here and searched only after the whole board has
        // been scanned, so every generation test reads the unchanged snapshot.
        ArrayList<Move> moveList = new ArrayList<>();
        // The scan visits rows 0-9, each across columns 0-8. getCell takes (column, row), and
        // every Move is built as (piece, fromX, fromY, captured, toX, toY), where X is the column
        // and Y is the row.
        for (byte row = 0; row < 10; row++) {
            for (byte col = 0; col < 9; col++) {
                byte piece = pos.getCell(col, row);
                // Empty squares are skipped. With step 0 only codes from 8 up move, and with step
                // 1 only codes up to 8 move, so the moving side is always the range opposite to
                // lastMove's piece.
                if (piece == 0 || (step == 0 && piece < 8) || (step == 1 && piece > 8)) {
                    continue;
                }
                // Dispatch is on the type returned by ChessRules.stripSideBit. Types 7, 5 and 6
                // have their own branches, types 3, 2 and 1 sit inside the stripped != 4 branch,
                // and type 4 takes the final else. Any other value produces no moves.
                byte stripped = ChessRules.stripSideBit(piece);
                // Type 7 moves one square. It moves toward higher rows for step 1 and lower rows
                // for step 0, and gains sideways steps once it stands above row 4 (step 1) or
                // below row 5 (step 0).
                if (stripped == 7) {
                    int[] dc = new int[1];
                    int[] dr = new int[1];
                    // For either step the four tests cover every row, so dc and dr always take one
                    // of these shapes. The one-element pair {0} and {1} means straight ahead only;
                    // for example, step 1 at (4,3) tries only (4,4).
                    if (step == 1 && row < 5) {
                        dc[0] = 0;
                        dr[0] = 1;
                    } else if (step == 0 && row > 4) {
                        dc[0] = 0;
                        dr[0] = -1;
                    } else if (step == 1 && row > 4) {
                        dc = new int[3];
                        dc[1] = 1;
                        dc[2] = -1;
                        dr = new int[3];
                        dr[0] = 1;
                    } else if (step == 0 && row < 5) {
                        dc = new int[3];
                        dc[1] = 1;
                        dc[2] = -1;
                        dr = new int[3];
                        dr[0] = -1;
                    }
                    // Each offset is tried once, so a type-7 piece never reaches a square more
                    // than one step away.
                    for (int i = 0; i < dc.length; i++) {
                        int nc = col + dc[i];
                        int nr = row + dr[i];
                        // Grid bounds check. A sideways step from column 0 or 8, or a forward step
                        // off row 0 or row 9, is dropped here before getCell is reached.
                        if (nc >= 0 && nc < 9 && nr >= 0 && nr < 10) {
                            byte tc = pos.getCell(nc, nr);
                            // The destination must be empty or hold a piece whose sideOf equals
                            // step. Any other occupied square is passed over without creating a
                            // Move.
                            if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                Move m = new Move(piece, col, row, tc, (byte) nc, (byte) nr);
                                // The same two-way filter repeats in every piece branch. When
                                // kingAttacked is true, m is kept only if
                                // isKingAttackedAfterMove(snapshot, m, 1 - step) is false.
                                // Otherwise m is kept if MoveGenerator.givesCheck(snapshot, m,
                                // step) accepts it, or if it captures and lastRow is still -1 or m
                                // lands on the lastRow/lastCol square.
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                        }
                    }
                } else if (stripped == 5) {
                    // Rightward ray. For example, from (1,4) it offers (2,4), (3,4) and so on, up
                    // to and including the first occupied square when that square can be taken.
                    for (int nc = col + 1; nc < 9; nc++) {
                        byte tc = pos.getCell(nc, row);
                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                            Move m = new Move(piece, col, row, tc, (byte) nc, row);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                        // Any occupied square ends the ray after it has been tried as a target,
                        // whether or not it could be taken, so the pieces behind it are never
                        // reached.
                        if (tc != 0) {
                            break;
                        }
                    }
                    // Leftward ray, the mirror of the one above, running down from col - 1 to
                    // column 0.
                    for (int nc = col - 1; nc >= 0; nc--) {
                        byte tc = pos.getCell(nc, row);
                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                            Move m = new Move(piece, col, row, tc, (byte) nc, row);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                        if (tc != 0) {
                            break;
                        }
                    }
                    // Vertical rays keep the column fixed and change only the row, which is why
                    // the target X is col and only the row index is cast.
                    for (int nr = row + 1; nr < 10; nr++) {
                        byte tc = pos.getCell(col, nr);
                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                            Move m = new Move(piece, col, row, tc, col, (byte) nr);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                        if (tc != 0) {
                            break;
                        }
                    }
                    for (int nr = row - 1; nr >= 0; nr--) {
                        byte tc = pos.getCell(col, nr);
                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                            Move m = new Move(piece, col, row, tc, col, (byte) nr);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                        if (tc != 0) {
                            break;
                        }
                    }
                } else if (stripped == 6) {
                    // Type 6 walks each ray in three stages. Empty squares before the first piece
                    // are plain moves. The first piece is a screen. Only the next occupied square
                    // beyond the screen can be captured, and the screen itself is never a target.
                    for (int nc = col + 1; nc < 9; nc++) {
                        // The screen is at nc. The inner loop looks past it for the one square
                        // that can be taken, and the outer break that follows stops squares beyond
                        // the screen from being offered as plain moves.
                        if (pos.getCell(nc, row) != 0) {
                            for (int nc2 = nc + 1; nc2 < 9; nc2++) {
                                byte tc = pos.getCell(nc2, row);
                                if (tc != 0) {
                                    // The first occupied square beyond the screen ends the inner
                                    // search either way. If its sideOf differs from step, nothing
                                    // is added for this ray.
                                    if (ChessRules.sideOf(tc) != step) {
                                        break;
                                    }
                                    Move m = new Move(piece, col, row, tc, (byte) nc2, row);
                                    // When kingAttacked is true, the capture beyond the screen is
                                    // kept only if it passes the isKingAttackedAfterMove test. The
                                    // break follows because only one piece beyond the screen can
                                    // ever be captured.
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                            moveList.add(m);
                                        }
                                        break;
                                    }
                                    // This is the keep test inverted: a move that gives no check
                                    // and is not an allowed capture is dropped. tc is nonzero
                                    // here, so m.captured is nonzero, and only the last-square
                                    // restriction can reject the move unless givesCheck accepts
                                    // it.
                                    if (!MoveGenerator.givesCheck(snapshot, m, step) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                        break;
                                    }
                                    moveList.add(m);
                                    break;
                                }
                            }
                            break;
                        }
                        // This point is reached only while the square is empty, because an
                        // occupied square broke out above. tc is therefore 0 and these are moves
                        // that capture nothing. They are kept only through the kingAttacked test
                        // or through givesCheck.
                        byte tc = pos.getCell(nc, row);
                        if (tc == 0) {
                            Move m = new Move(piece, col, row, tc, (byte) nc, row);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                    }
                    // Leftward ray of type 6. The screen search and the single capture beyond it
                    // work as in the rightward ray, counting down from col - 1.
                    for (int nc = col - 1; nc >= 0; nc--) {
                        if (pos.getCell(nc, row) != 0) {
                            for (int nc2 = nc - 1; nc2 >= 0; nc2--) {
                                byte tc = pos.getCell(nc2, row);
                                if (tc != 0) {
                                    if (ChessRules.sideOf(tc) != step) {
                                        break;
                                    }
                                    Move m = new Move(piece, col, row, tc, (byte) nc2, row);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                            moveList.add(m);
                                        }
                                        break;
                                    }
                                    if (!MoveGenerator.givesCheck(snapshot, m, step) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                        break;
                                    }
                                    moveList.add(m);
                                    break;
                                }
                            }
                            break;
                        }
                        byte tc = pos.getCell(nc, row);
                        if (tc == 0) {
                            Move m = new Move(piece, col, row, tc, (byte) nc, row);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                    }
                    // Vertical type-6 rays. For example, a piece at (1,2) with a screen at (1,4)
                    // offers (1,3) as a plain move and can capture only the first occupied square
                    // at row 5 or above.
                    for (int nr = row + 1; nr < 10; nr++) {
                        if (pos.getCell(col, nr) != 0) {
                            for (int nr2 = nr + 1; nr2 < 10; nr2++) {
                                byte tc = pos.getCell(col, nr2);
                                if (tc != 0) {
                                    if (ChessRules.sideOf(tc) != step) {
                                        break;
                                    }
                                    Move m = new Move(piece, col, row, tc, col, (byte) nr2);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                            moveList.add(m);
                                        }
                                        break;
                                    }
                                    if (!MoveGenerator.givesCheck(snapshot, m, step) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                        break;
                                    }
                                    moveList.add(m);
                                    break;
                                }
                            }
                            break;
                        }
                        byte tc = pos.getCell(col, nr);
                        if (tc == 0) {
                            Move m = new Move(piece, col, row, tc, col, (byte) nr);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                    }
                    for (int nr = row - 1; nr >= 0; nr--) {
                        if (pos.getCell(col, nr) != 0) {
                            for (int nr2 = nr - 1; nr2 >= 0; nr2--) {
                                byte tc = pos.getCell(col, nr2);
                                if (tc != 0) {
                                    if (ChessRules.sideOf(tc) != step) {
                                        break;
                                    }
                                    Move m = new Move(piece, col, row, tc, col, (byte) nr2);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                            moveList.add(m);
                                        }
                                        break;
                                    }
                                    if (!MoveGenerator.givesCheck(snapshot, m, step) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                        break;
                                    }
                                    moveList.add(m);
                                    break;
                                }
                            }
                            break;
                        }
                        byte tc = pos.getCell(col, nr);
                        if (tc == 0) {
                            Move m = new Move(piece, col, row, tc, col, (byte) nr);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                    }
                } else if (stripped != 4) {
                    // Type 3 uses fixed tables. Each listed square has two or four destinations
                    // two diagonal steps away, and a destination is reachable only if the midpoint
                    // square is empty. A piece on any square outside the table gets no moves.
                    if (stripped == 3) {
                        // Step 1 moves the codes up to 8, and its table covers rows 0-4. Step 0
                        // uses the mirrored table for rows 5-9 in the branches after this one.
                        if (step == 1) {
                            if (row == 0 && col == 2) {
                                // dc is {0, 4} because new int[2] starts filled with zeros and
                                // only dc[1] is set. From (2,0) the destinations are therefore
                                // (0,2) and (4,2).
                                int[] dc = new int[2];
                                dc[1] = 4;
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    // The blocking square is the midpoint of start and
                                    // destination. From (2,0) to (0,2) it is ((0+2)/2, (2+0)/2) =
                                    // (1,1); from (2,0) to (4,2) it is (3,1).
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 0 && col == 6) {
                                // From (6,0) the destinations are (8,2), blocked by (7,1), and
                                // (4,2), blocked by (5,1).
                                int[] dc = new int[]{8, 4};
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 2 && col == 0) {
                                // From (0,2), dc {2, 2} and dr {0, 4} give (2,0) through (1,1) and
                                // (2,4) through (1,3).
                                int[] dc = new int[]{2, 2};
                                int[] dr = new int[2];
                                dr[1] = 4;
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 2 && col == 4) {
                                // From the centre square (4,2) there are four destinations: (2,0),
                                // (6,0), (2,4) and (6,4). Their midpoints are (3,1), (5,1), (3,3)
                                // and (5,3).
                                int[] dc = new int[]{2, 6, 2, 6};
                                int[] dr = new int[4];
                                dr[2] = 4;
                                dr[3] = 4;
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 2 && col == 8) {
                                // From (8,2) the destinations are (6,0) through (7,1) and (6,4)
                                // through (7,3).
                                int[] dc = new int[]{6, 6};
                                int[] dr = new int[2];
                                dr[1] = 4;
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 4 && col == 2) {
                                // From row 4 the table points only back to row 2, never to row 6,
                                // so this side's type-3 moves never leave rows 0-4.
                                int[] dc = new int[2];
                                dc[1] = 4;
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 4 && col == 6) {
                                // From (6,4) the destinations are (8,2) through (7,3) and (4,2)
                                // through (5,3).
                                int[] dc = new int[]{8, 4};
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                            Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (row == 9 && col == 2) {
                            // Mirror table for step 0. Rows 9, 7 and 5 map onto each other as rows
                            // 0, 2 and 4 do above; for example, (2,9) reaches (0,7) and (4,7)
                            // through (1,8) and (3,8).
                            int[] dc = new int[2];
                            dc[1] = 4;
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 9 && col == 6) {
                            // (6,9) reaches (8,7) through (7,8) and (4,7) through (5,8).
                            int[] dc = new int[]{8, 4};
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 && col == 0) {
                            // (0,7) reaches (2,9) through (1,8) and (2,5) through (1,6).
                            int[] dc = new int[]{2, 2};
                            int[] dr = new int[]{9, 5};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 && col == 4) {
                            // Centre of the mirrored table: (4,7) reaches (2,9), (6,9), (2,5) and
                            // (6,5). The midpoints are (3,8), (5,8), (3,6) and (5,6).
                            int[] dc = new int[]{2, 6, 2, 6};
                            int[] dr = new int[]{9, 9, 5, 5};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 && col == 8) {
                            // (8,7) reaches (6,9) through (7,8) and (6,5) through (7,6).
                            int[] dc = new int[]{6, 6};
                            int[] dr = new int[]{9, 5};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 5 && col == 2) {
                            // Row 5 leads only back to row 7, so step 0's type-3 moves stay within
                            // rows 5-9.
                            int[] dc = new int[2];
                            dc[1] = 4;
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 5 && col == 6) {
                            // (6,5) reaches (8,7) through (7,6) and (4,7) through (5,6).
                            int[] dc = new int[]{8, 4};
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (stripped != 2) {
                        // Type 1 takes one orthogonal step and must stay inside columns 3-5. For
                        // step 1 it must also stay in rows 0-2, and for step 0 in rows 7-9.
                        if (stripped == 1) {
                            // dc {0, 0, 1, -1} with dr {1, -1, 0, 0} give down-row, up-row, right
                            // and left. For example, step 0 at (4,7) tries (4,8), (4,6), (5,7) and
                            // (3,7), and (4,6) fails the row 7-9 test.
                            int[] dc = new int[4];
                            dc[2] = 1;
                            dc[3] = -1;
                            int[] dr = new int[4];
                            dr[0] = 1;
                            dr[1] = -1;
                            for (int i = 0; i < dc.length; i++) {
                                int nc = col + dc[i];
                                int nr = row + dr[i];
                                // This box test also keeps getCell inside the grid, so no separate
                                // 0-8 / 0-9 bounds check is needed for type 1.
                                if ((nc >= 3 && nc <= 5) && ((step == 1 && nr >= 0 && nr <= 2) || (step == 0 && nr >= 7 && nr <= 9))) {
                                    byte tc = pos.getCell(nc, nr);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) nc, (byte) nr);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (step == 1) {
                        // Type 2 for step 1. From (3,0), (5,0), (3,2) or (5,2) the only
                        // destination is (4,1), and from (4,1) the destinations are those four
                        // corners. Any other square, such as row 1 off column 4, yields nothing,
                        // and no blocking square is tested.
                        if (row != 0 && row != 2) {
                            if (row == 1 && col == 4) {
                                // dr starts as zeros and only its last two entries are set, so the
                                // four destinations are (3,0), (5,0), (3,2) and (5,2).
                                int[] dc = new int[]{3, 5, 3, 5};
                                int[] dr = new int[4];
                                dr[2] = 2;
                                dr[3] = 2;
                                for (int i = 0; i < dc.length; i++) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                        Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (col == 3 || col == 5) {
                            // Corner to centre. The destination is fixed at (4,1), so no bounds
                            // test is needed.
                            byte tc = pos.getCell(4, 1);
                            if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                Move m = new Move(piece, col, row, tc, (byte) 4, (byte) 1);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                        }
                    } else if (row != 7 && row != 9) {
                        // Step 0 mirror: (4,8) reaches (3,9), (5,9), (3,7) and (5,7), and the
                        // branch below sends those corners back to (4,8).
                        if (row == 8 && col == 4) {
                            int[] dc = new int[]{3, 5, 3, 5};
                            int[] dr = new int[]{9, 9, 7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                byte tc = pos.getCell(dc[i], dr[i]);
                                if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                    Move m = new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                            moveList.add(m);
                                        }
                                    } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                        moveList.add(m);
                                    }
                                }
                            }
                        }
                    } else if (col == 3 || col == 5) {
                        byte tc = pos.getCell(4, 8);
                        if (tc == 0 || ChessRules.sideOf(tc) == step) {
                            Move m = new Move(piece, col, row, tc, (byte) 4, (byte) 8);
                            if (kingAttacked) {
                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                    moveList.add(m);
                                }
                            } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                moveList.add(m);
                            }
                        }
                    }
                } else {
                    // Type 4 is the final else, where stripped == 4. It tries eight L-shaped
                    // jumps, each two squares in one direction and one square in the other.
                    int[] dc = new int[]{1, 1, -1, -1, 2, 2, -2, -2};
                    int[] dr = new int[]{2, -2, 2, -2, 1, -1, 1, -1};
                    for (int i = 0; i < dc.length; i++) {
                        int nc = col + dc[i];
                        int nr = row + dr[i];
                        if (nc >= 0 && nc < 9 && nr >= 0 && nr < 10) {
                            // The blocking square is one orthogonal step in the long direction:
                            // (col + dc/2, row) when dc is 2 or -2, otherwise (col, row + dr/2).
                            // For example, from (1,0) the jump (+1,+2) to (2,2) needs (1,1) empty,
                            // and the jump (+2,+1) to (3,1) needs (2,0) empty.
                            int blockC = (dc[i] == 2 || dc[i] == -2) ? col + (dc[i] / 2) : col;
                            int blockR = (dc[i] == 2 || dc[i] == -2) ? row : row + (dr[i] / 2);
                            if (pos.getCell(blockC, blockR) == 0) {
                                byte tc = pos.getCell(nc, nr);
                                if (tc == 0 || ChessRules.sideOf(tc) == step) {
                                    Move m = new Move(piece, col, row, tc, (byte) nc, (byte) nr);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - step)) {
                                            moveList.add(m);
                                        }
                                    } else if (MoveGenerator.givesCheck(snapshot, m, step) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                        moveList.add(m);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // allSafe stays true only while no reply has been searched. It is cleared as soon as one
        // reply passes the skip test below, whatever that reply's search returns.
        boolean allSafe = true;
        // First pass: only captures that meet the capture rule, which means any square before
        // something is recorded and the lastRow/lastCol square after that. The exchange on that
        // square is therefore explored before any other reply.
        for (int i = 0; i < moveList.size(); i++) {
            Move m = moveList.get(i);
            if (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol))) {
                // Each child is a GameState filled by copyFrom(snapshot). The piece is then lifted
                // from its start and written onto its target, overwriting any captured piece; both
                // setCell calls go to the child's position.
                GameState child = new GameState();
                child.copyFrom(snapshot);
                child.position.setCell(m.fromX, m.fromY, 0);
                child.position.setCell(m.toX, m.toY, m.piece);
                // A reply is skipped entirely, neither searched nor counted, when
                // ChessRules.givesCheck(snapshot, m) is true or board.matchesEval(child, m)
                // matches the child. Only replies that get past this test clear allSafe.
                if (!ChessRules.givesCheck(snapshot, m) && !board.matchesEval(child, m)) {
                    allSafe = false;
                    // A reply is recorded only once the chain already holds an entry or when the
                    // reply itself captures, so a recorded chain never begins with a move that
                    // takes nothing. The tally at the end reads these entries back from evalMoves.
                    if (board.evalCount > 0 || m.captured != 0) {
                        board.recordEval(child, m);
                    }
                    // The child is scored with the other side to move. defendSearch returns 1 as
                    // soon as any of its own candidates makes attackSearch positive.
                    int result = defendSearch(child, m, board);
                    // Rolls back whatever recordEval and the recursive call changed, so the next
                    // reply in the list sees the same evalCount, evalSpare and last square that
                    // this one did. Without this, entries from one sibling's line would leak into
                    // the next sibling's tally.
                    board.evalCount = savedCount;
                    board.evalSpare = savedSpare;
                    board.lastToRow = savedLastToRow;
                    board.lastToCol = savedLastToCol;
                    // One negative child is enough. The first -1, or a -2 or -3 from a limit, is
                    // returned without searching the remaining replies.
                    if (result < 0) {
                        return result;
                    }
                }
            }
        }
        // Second pass. Its condition is the exact complement of the first pass's condition, so the
        // two loops together search each listed reply once. Moves that capture nothing and
        // captures onto other squares come here.
        for (int i = 0; i < moveList.size(); i++) {
            Move m = moveList.get(i);
            if (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol))) {
                GameState child = new GameState();
                child.copyFrom(snapshot);
                child.position.setCell(m.fromX, m.fromY, 0);
                child.position.setCell(m.toX, m.toY, m.piece);
                if (!ChessRules.givesCheck(snapshot, m) && !board.matchesEval(child, m)) {
                    allSafe = false;
                    if (board.evalCount > 0 || m.captured != 0) {
                        board.recordEval(child, m);
                    }
                    int result = defendSearch(child, m, board);
                    board.evalCount = savedCount;
                    board.evalSpare = savedSpare;
                    board.lastToRow = savedLastToRow;
                    board.lastToCol = savedLastToCol;
                    if (result < 0) {
                        return result;
                    }
                }
            }
        }
        // Some reply was searched and every searched reply returned 1, so the result is 1.
        if (!allSafe) {
            return 1;
        }
        // kingAttacked was true and no reply got past both the filter and the skip test, which
        // also scores 1.
        if (kingAttacked) {
            return 1;
        }
        // Nothing was searched and no capture is recorded, so there is no exchange to settle. This
        // quiet outcome scores -1.
        if (board.evalCount <= 0) {
            return -1;
        }
        // Settle the exchange on the contested square from the recorded captures.
        ArrayList<Move> defenders = new ArrayList<>();
        ArrayList<Move> attackers = new ArrayList<>();
        // The contested square starts unset at -1 and is fixed by the first counted capture.
        // squareRow is compared with the moves' X values and squareCol with their Y values.
        byte squareRow = -1;
        byte squareCol = -1;
        for (int i = 0; i < board.evalCount; i++) {
            Move m = board.evalMoves[i];
            // When a recorded move starts on the tracked square, tracking follows the piece to its
            // destination before this same move is tested as a capture. For example, with the
            // square at (4,5), a move from (4,5) to (4,2) makes (4,2) the square.
            if (squareRow != -1 && (m.fromX == squareRow && m.fromY == squareCol)) {
                squareRow = m.toX;
                squareCol = m.toY;
            }
            // Only captures for which ChessRules.isSoldierAcrossRiver(captured, toY) is false are
            // counted. Other captures neither set the square nor join either list.
            if (m.captured > 0 && !ChessRules.isSoldierAcrossRiver(m.captured, m.toY)) {
                if (squareRow == -1) {
                    squareRow = board.evalMoves[i].toX;
                    squareCol = board.evalMoves[i].toY;
                }
                if (m.toX == squareRow && m.toY == squareCol) {
                    // Captures whose victim's sideOf equals step go to defenders, and all other
                    // counted captures go to the second list. Both lists hold the moves, and only
                    // the victims' types matter below.
                    if (ChessRules.sideOf(m.captured) == step) {
                        defenders.add(m);
                    } else {
                        attackers.add(m);
                    }
                }
            }
        }
        // Cancels equal losses in pairs. Each round removes the first defender whose victim type
        // matches some entry of the other list, together with that entry. Rounds stop when one
        // round finds no pair or when either list is empty.
        boolean cancelled = true;
        int loops = defenders.size();
        // At most defenders.size() pairs can ever be removed, so the initial defender count bounds
        // the rounds. For example, defenders {5, 4} against {5, 6}: round 1 removes the two type-5
        // entries, round 2 finds no match, and {4} and {6} are left.
        for (int loop = 0; loop < loops && defenders.size() > 0 && attackers.size() > 0 && cancelled; loop++) {
            cancelled = false;
            for (int i = 0; i < defenders.size(); i++) {
                Move ma = defenders.get(i);
                boolean found = false;
                for (int j = 0; j < attackers.size(); j++) {
                    Move mb = attackers.get(j);
                    // Victims are matched by type alone, with stripSideBit applied to both, so the
                    // side bit never prevents a pair.
                    if (ChessRules.stripSideBit(ma.captured) == ChessRules.stripSideBit(mb.captured)) {
                        cancelled = true;
                        found = true;
                        // Both removals happen just before leaving the loops, so the shifted
                        // indices are never read. The next round restarts from index 0.
                        defenders.remove(i);
                        attackers.remove(j);
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        // The losses cancelled exactly. An even trade scores -1, not a positive result.
        if (defenders.size() == 0 && attackers.size() == 0) {
            return -1;
        }
        // Only the second list still has losses, so the line scores 1.
        if (defenders.size() == 0) {
            return 1;
        }
        // Only defenders still have losses, so the line scores -1.
        if (attackers.size() == 0) {
            return -1;
        }
        // Both lists still hold losses. The only mixed case scored positive is a type-5 loss in
        // the second list against exactly one defender loss of type 4 or 6. For example, defenders
        // {6} against {5, 7} gives 1, while defenders {4, 6} against {5} gives -1.
        boolean hasChariot = false;
        for (int i = 0; i < attackers.size(); i++) {
            if (ChessRules.stripSideBit(attackers.get(i).captured) == 5) {
                hasChariot = true;
                break;
            }
        }
        if (hasChariot && defenders.size() == 1) {
            Move d = defenders.get(0);
            if (ChessRules.stripSideBit(d.captured) == 4 || ChessRules.stripSideBit(d.captured) == 6) {
                return 1;
            }
        }
        // Every other leftover mix, such as defenders {5} against {4}, scores -1.
        return -1;
    }

    /**
     * Builds player's capturing moves for types 5, 6, 4, 3 and 2; types 7 and 1 and moves onto
     * empty squares are never generated. It then filters them into board.scratchMoves. A type-5
     * victim taken by type 6 or 4 is kept when ChessRules.leavesKingSafe returns false. Other
     * captures that return false there are kept through a reverse-capture test for like-for-like
     * trades, or else when attackSearch on the resulting position is positive.
     */
    public static ArrayList generateMoves(byte player, GameState snapshot, XiangqiBoard board) {
        Position pos;
        // The field is cleared before the scan and given a new list only after generation. The
        // returned list is that board field, and the next call replaces it.
        board.scratchMoves = null;
        // captureMoves receives only type-6 and type-4 moves that take a type-5 piece. Every other
        // capture goes to regularMoves.
        ArrayList<Move> captureMoves = new ArrayList<>();
        ArrayList<Move> regularMoves = new ArrayList<>();
        for (byte row = 0; row < 10; row++) {
            for (byte col = 0; col < 9; col++) {
                pos = snapshot.position;
                byte piece = pos.getCell(col, row);
                // Player 0 moves codes up to 8 and player 1 moves codes from 8 up. Victims must
                // have a sideOf different from player.
                if (piece != 0 && ((player != 0 || piece <= 8) && (player != 1 || piece >= 8))) {
                    byte stripped = ChessRules.stripSideBit(piece);
                    // Types 7 and 1 produce no moves from this generator.
                    if (stripped != 7 && stripped != 1) {
                        // Type 5: each of the four rays runs to its first occupied square. It
                        // yields a capture there if that piece's sideOf differs from player and
                        // isSoldierAcrossRiver(victim, row) is false. Empty squares on the way
                        // produce no moves.
                        if (stripped == 5) {
                            // The first three rays use while loops with an explicit index that
                            // advances only past empty squares. The fourth uses a for loop with
                            // the same effect.
                            int nc = col + 1;
                            while (true) {
                                if (nc >= 9) {
                                    break;
                                }
                                byte tc = pos.getCell(nc, row);
                                if (tc != 0) {
                                    // On horizontal rays the victim's row equals the mover's row,
                                    // so row is passed to isSoldierAcrossRiver. The vertical rays
                                    // pass nr or nr2 instead.
                                    if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, row)) {
                                        regularMoves.add(new Move(piece, col, row, tc, (byte) nc, row));
                                    }
                                    break;
                                } else {
                                    nc++;
                                }
                            }
                            int nc2 = col - 1;
                            while (true) {
                                if (nc2 < 0) {
                                    break;
                                }
                                byte tc = pos.getCell(nc2, row);
                                if (tc != 0) {
                                    if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, row)) {
                                        regularMoves.add(new Move(piece, col, row, tc, (byte) nc2, row));
                                    }
                                    break;
                                } else {
                                    nc2--;
                                }
                            }
                            int nr = row + 1;
                            while (true) {
                                if (nr >= 10) {
                                    break;
                                }
                                byte tc = pos.getCell(col, nr);
                                if (tc != 0) {
                                    if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, nr)) {
                                        regularMoves.add(new Move(piece, col, row, tc, col, (byte) nr));
                                    }
                                    break;
                                } else {
                                    nr++;
                                }
                            }
                            for (int nr2 = row - 1; nr2 >= 0; nr2--) {
                                byte tc = pos.getCell(col, nr2);
                                if (tc != 0) {
                                    if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, nr2)) {
                                        regularMoves.add(new Move(piece, col, row, tc, col, (byte) nr2));
                                    }
                                    break;
                                }
                            }
                        } else if (stripped == 6) {
                            // Type 6: on each ray the first piece is the screen, the index is
                            // bumped past it, and the next occupied square is the only possible
                            // capture. Victims other than type 5 go to regularMoves.
                            for (int nc = col + 1; nc < 9; nc++) {
                                if (pos.getCell(nc, row) != 0) {
                                    // The index is stepped past the screen before the inner loop,
                                    // which continues with the same variable. The outer break then
                                    // ends the ray whether or not a capture was found.
                                    nc++;
                                    for (; nc < 9; nc++) {
                                        byte tc = pos.getCell(nc, row);
                                        if (tc != 0) {
                                            if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, row)) {
                                                Move m = new Move(piece, col, row, tc, (byte) nc, row);
                                                // A type-5 victim goes to captureMoves and skips the
                                                // regular list. The breaks make both outcomes end
                                                // the ray.
                                                if (ChessRules.stripSideBit(tc) == 5) {
                                                    captureMoves.add(m);
                                                    break;
                                                }
                                                regularMoves.add(m);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            // Leftward type-6 ray. The index is decremented past the screen and
                            // the scan continues downward from there.
                            for (int nc = col - 1; nc >= 0; nc--) {
                                if (pos.getCell(nc, row) != 0) {
                                    nc--;
                                    for (; nc >= 0; nc--) {
                                        byte tc = pos.getCell(nc, row);
                                        if (tc != 0) {
                                            if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, row)) {
                                                Move m = new Move(piece, col, row, tc, (byte) nc, row);
                                                if (ChessRules.stripSideBit(tc) == 5) {
                                                    captureMoves.add(m);
                                                    break;
                                                }
                                                regularMoves.add(m);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            for (int nr = row + 1; nr < 10; nr++) {
                                if (pos.getCell(col, nr) != 0) {
                                    nr++;
                                    for (; nr < 10; nr++) {
                                        byte tc = pos.getCell(col, nr);
                                        if (tc != 0) {
                                            if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, nr)) {
                                                Move m = new Move(piece, col, row, tc, col, (byte) nr);
                                                if (ChessRules.stripSideBit(tc) == 5) {
                                                    captureMoves.add(m);
                                                    break;
                                                }
                                                regularMoves.add(m);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            for (int nr = row - 1; nr >= 0; nr--) {
                                if (pos.getCell(col, nr) != 0) {
                                    nr--;
                                    for (; nr >= 0; nr--) {
                                        byte tc = pos.getCell(col, nr);
                                        if (tc != 0) {
                                            if (ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, nr)) {
                                                Move m = new Move(piece, col, row, tc, col, (byte) nr);
                                                if (ChessRules.stripSideBit(tc) == 5) {
                                                    captureMoves.add(m);
                                                    break;
                                                }
                                                regularMoves.add(m);
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if (stripped == 4) {
                            // Type 4 uses the same eight jumps and blocking-square rule as in
                            // attackSearch. It jumps only onto occupied squares of the other side
                            // whose victim isSoldierAcrossRiver does not accept for the target
                            // row.
                            int[] dc = new int[]{1, 1, -1, -1, 2, 2, -2, -2};
                            int[] dr = new int[]{2, -2, 2, -2, 1, -1, 1, -1};
                            for (int i = 0; i < dc.length; i++) {
                                int nc = col + dc[i];
                                int nr = row + dr[i];
                                if (nc >= 0 && nc < 9 && nr >= 0 && nr < 10) {
                                    int blockC = (dc[i] == 2 || dc[i] == -2) ? col + (dc[i] / 2) : col;
                                    int blockR = (dc[i] == 2 || dc[i] == -2) ? row : row + (dr[i] / 2);
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(nc, nr);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player && !ChessRules.isSoldierAcrossRiver(tc, nr)) {
                                            Move m = new Move(piece, col, row, tc, (byte) nc, (byte) nr);
                                            if (ChessRules.stripSideBit(tc) == 5) {
                                                captureMoves.add(m);
                                            } else {
                                                regularMoves.add(m);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (stripped == 3) {
                            // Type 3 for player 0 uses the rows 0-4 table, matching the codes up
                            // to 8 that player 0 moves. Player 1 uses the rows 5-9 table further
                            // down. Unlike types 5, 6 and 4, type 3 makes no isSoldierAcrossRiver
                            // test.
                            if (player == 0) {
                                if (row == 0 && col == 2) {
                                    int[] dc = new int[2];
                                    dc[1] = 4;
                                    int[] dr = new int[]{2, 2};
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            // Only occupied squares whose sideOf differs from
                                            // player become moves. An empty destination is not a
                                            // candidate in this generator.
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                } else if (row == 0 && col == 6) {
                                    int[] dc = new int[]{8, 4};
                                    int[] dr = new int[]{2, 2};
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                } else if (row == 2 && col == 0) {
                                    int[] dc = new int[]{2, 2};
                                    int[] dr = new int[2];
                                    dr[1] = 4;
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                } else if (row == 2 && col == 4) {
                                    int[] dc = new int[]{2, 6, 2, 6};
                                    int[] dr = new int[4];
                                    dr[2] = 4;
                                    dr[3] = 4;
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                } else if (row == 2 && col == 8) {
                                    int[] dc = new int[]{6, 6};
                                    int[] dr = new int[2];
                                    dr[1] = 4;
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                } else if (row == 4 && col == 2) {
                                    int[] dc = new int[2];
                                    dc[1] = 4;
                                    int[] dr = new int[]{2, 2};
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                } else if (row == 4 && col == 6) {
                                    int[] dc = new int[]{8, 4};
                                    int[] dr = new int[]{2, 2};
                                    for (int i = 0; i < dc.length; i++) {
                                        int blockC = (dc[i] + col) / 2;
                                        int blockR = (dr[i] + row) / 2;
                                        if (pos.getCell(blockC, blockR) == 0) {
                                            byte tc = pos.getCell(dc[i], dr[i]);
                                            if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                                regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                            }
                                        }
                                    }
                                }
                            } else if (row == 9 && col == 2) {
                                // Player 1 table, the rows 5-9 mirror of the one above. For
                                // example, (2,9) can take on (0,7) or (4,7) when (1,8) or (3,8) is
                                // empty.
                                int[] dc = new int[2];
                                dc[1] = 4;
                                int[] dr = new int[]{7, 7};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 9 && col == 6) {
                                int[] dc = new int[]{8, 4};
                                int[] dr = new int[]{7, 7};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 7 && col == 0) {
                                int[] dc = new int[]{2, 2};
                                int[] dr = new int[]{9, 5};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 7 && col == 4) {
                                int[] dc = new int[]{2, 6, 2, 6};
                                int[] dr = new int[]{9, 9, 5, 5};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 7 && col == 8) {
                                int[] dc = new int[]{6, 6};
                                int[] dr = new int[]{9, 5};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 5 && col == 2) {
                                int[] dc = new int[2];
                                dc[1] = 4;
                                int[] dr = new int[]{7, 7};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 5 && col == 6) {
                                int[] dc = new int[]{8, 4};
                                int[] dr = new int[]{7, 7};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            }
                        } else if (stripped == 2) {
                            // Type 2 uses the same fixed palace squares as attackSearch but only
                            // for captures. For player 0 a corner reaches (4,1) and (4,1) reaches
                            // its four corners.
                            if (player == 0) {
                                if (row == 0 || row == 2) {
                                    if (col == 3 || col == 5) {
                                        byte tc = pos.getCell(4, 1);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) 4, (byte) 1));
                                        }
                                    }
                                } else if (row == 1 && col == 4) {
                                    int[] dc = new int[]{3, 5, 3, 5};
                                    int[] dr = new int[4];
                                    dr[2] = 2;
                                    dr[3] = 2;
                                    for (int i = 0; i < dc.length; i++) {
                                        byte tc = pos.getCell(dc[i], dr[i]);
                                        if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                            regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                        }
                                    }
                                }
                            } else if (row == 7 || row == 9) {
                                // Player 1 corners on rows 7 and 9 reach only (4,8), and (4,8)
                                // reaches its four corners in the branch below.
                                if (col == 3 || col == 5) {
                                    byte tc = pos.getCell(4, 8);
                                    if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                        regularMoves.add(new Move(piece, col, row, tc, (byte) 4, (byte) 8));
                                    }
                                }
                            } else if (row == 8 && col == 4) {
                                int[] dc = new int[]{3, 5, 3, 5};
                                int[] dr = new int[]{9, 9, 7, 7};
                                for (int i = 0; i < dc.length; i++) {
                                    byte tc = pos.getCell(dc[i], dr[i]);
                                    if (tc != 0 && ChessRules.sideOf(tc) != player) {
                                        regularMoves.add(new Move(piece, col, row, tc, (byte) dc[i], (byte) dr[i]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Filtering writes into a fresh list owned by the board. captureMoves are appended first
        // and regularMoves after them, so the result keeps that order.
        board.scratchMoves = new ArrayList<>();
        // Type-5 victims of types 6 and 4 are kept whenever leavesKingSafe returns false. No
        // search is run for them.
        for (int i = 0; i < captureMoves.size(); i++) {
            Move m = captureMoves.get(i);
            if (ChessRules.stripSideBit(m.captured) != 1) {
                if (!ChessRules.leavesKingSafe(snapshot, m, board)) {
                    board.scratchMoves.add(m);
                }
            }
        }
        // Regular captures of anything but type 1 that also return false from leavesKingSafe go
        // either through the reverse-capture test or through a full attackSearch.
        for (int i = 0; i < regularMoves.size(); i++) {
            Move m = regularMoves.get(i);
            if (ChessRules.stripSideBit(m.captured) != 1) {
                if (!ChessRules.leavesKingSafe(snapshot, m, board)) {
                    // Equal exchanges only need the recapture checked.
                    boolean quickSafe = false;
                    // Like-for-like trades of type 5 or type 6 always take the quick path. A
                    // type-4 for type-4 trade takes it only if the jump back is unblocked.
                    if (ChessRules.stripSideBit(m.piece) == 5 && ChessRules.stripSideBit(m.captured) == 5) {
                        quickSafe = true;
                    } else if (ChessRules.stripSideBit(m.piece) == 6 && ChessRules.stripSideBit(m.captured) == 6) {
                        quickSafe = true;
                    } else if (ChessRules.stripSideBit(m.piece) == 4 && ChessRules.stripSideBit(m.captured) == 4) {
                        // Computes the blocking square for the victim jumping back from (toX,toY)
                        // to (fromX,fromY). For example, from (1,0) to (2,2), dc 1 and dr 2 give
                        // (2,1); from (1,0) to (3,1), dc 2 gives (2,1) as well, the square the
                        // victim at (3,1) must pass.
                        int dc = m.toX - m.fromX;
                        int dr = m.toY - m.fromY;
                        int blockC = (dc == -2 || dc == 2) ? m.fromX + (dc / 2) : m.toX;
                        int blockR = (dc == -2 || dc == 2) ? m.toY : m.fromY + (dr / 2);
                        // This reads snapshot before m is applied. The blocking square is never
                        // m's start or target, so it holds the same content either way.
                        quickSafe = snapshot.position.getCell(blockC, blockR) == 0;
                    }
                    if (quickSafe) {
                        // giver swaps the roles: the captured piece moves from the target back
                        // onto the start and takes the mover. m is kept when leavesKingSafe
                        // returns true for that reverse move, the opposite sense of the outer test
                        // on m.
                        Move giver = new Move(m.captured, m.toX, m.toY, m.piece, m.fromX, m.fromY);
                        if (ChessRules.leavesKingSafe(snapshot, giver, board)) {
                            board.scratchMoves.add(m);
                        }
                    } else {
                        // Unequal trades are applied to a copy and passed to the full search. Only
                        // a positive attackSearch result keeps the move; -1, -2 and -3 all drop
                        // it.
                        GameState child = new GameState();
                        child.copyFrom(snapshot);
                        child.setCell(m.fromX, m.fromY, 0);
                        child.setCell(m.toX, m.toY, m.piece);
                        // board.resetAndRecord is called with the child and m right before
                        // attackSearch. attackSearch then reads evalCount, evalSpare, the last
                        // square and the timestamp from the board.
                        board.resetAndRecord(child, m);
                        if (attackSearch(child, m, board) > 0) {
                            board.scratchMoves.add(m);
                        }
                    }
                }
            }
        }
        // Returns the board field itself. A caller holding this list across a later generateMoves
        // call keeps the old list object, while the field points to a new one.
        return board.scratchMoves;
    }

    /**
     * For a move record, returns the candidates that pass the search now but did not pass it
     * before that move was made. Candidates from MoveGenerator.generateMoves that return false
     * from leavesKingSafe are applied to a copy and kept if attackSearch is positive. The move is
     * then taken back on snapshot, the same screen is run, snapshot is restored, and survivors
     * from the earlier position are removed from the current ones.
     */
    public static ArrayList filterSafeMoves(ByteRecord whiteMove, GameState snapshot, XiangqiBoard board) {
        // During the take-back, the captured byte (pieceRow) is written onto the target square. Only
        // moves with pieceRow 0 are handled, so the target is restored as empty. Anything else
        // returns null before the snapshot is touched.
        if (whiteMove.pieceRow != 0) {
            return null;
        }
        // Moves of types 7 and 1 are not handled and return null, as a nonzero pieceRow does
        // above. Callers must tell null apart from an empty list.
        byte stripped = ChessRules.stripSideBit(whiteMove.pieceCode);
        if (stripped == 7 || stripped == 1) {
            return null;
        }
        // player is 1 for piece codes below 8 and 0 otherwise. For example, code 3 gives 1 and
        // code 11 gives 0.
        boolean isWhite = whiteMove.pieceCode < 8;
        int player = isWhite ? 1 : 0;
        // Candidates come from MoveGenerator.generateMoves, a different generator from the one in
        // this class, called as (snapshot, player).
        ArrayList<Move> rawMoves = MoveGenerator.generateMoves(snapshot, player);
        ArrayList<Move> safeMoves = new ArrayList<>();
        for (int i = 0; i < rawMoves.size(); i++) {
            Move m = rawMoves.get(i);
            // Only candidates for which leavesKingSafe returns false are searched. The rest are
            // left out of safeMoves without a search.
            if (!ChessRules.leavesKingSafe(snapshot, m, board)) {
                // The candidate is applied to next, which is filled by copyFrom(snapshot).
                // snapshot is not written anywhere in this loop.
                GameState next = new GameState();
                next.copyFrom(snapshot);
                next.setCell(m.fromX, m.fromY, 0);
                next.setCell(m.toX, m.toY, m.piece);
                // Each candidate gets its own resetEval before its attackSearch, so depth, record
                // and last square left by the previous candidate's search cannot limit or sway
                // this one.
                board.resetEval();
                int result = attackSearch(next, m, board);
                if (result > 0) {
                    safeMoves.add(m);
                }
            }
        }
        // With no survivor now there is nothing to compare. The empty list is returned, distinct
        // from the null results above, and snapshot is left untouched.
        if (safeMoves.size() <= 0) {
            return safeMoves;
        }
        // Temporarily take back the given move and repeat the search.
        snapshot.setCell(whiteMove.fromX, whiteMove.fromY, whiteMove.pieceCode);
        // pieceRow is 0 here, so this empties the target square.
        snapshot.setCell(whiteMove.toX, whiteMove.toY, whiteMove.pieceRow);
        // Same screen on the taken-back position, with the same player value and the same
        // per-candidate resetEval.
        ArrayList<Move> priorMoves = MoveGenerator.generateMoves(snapshot, player);
        ArrayList<Move> priorSafeMoves = new ArrayList<>();
        for (int i = 0; i < priorMoves.size(); i++) {
            Move m = priorMoves.get(i);
            if (!ChessRules.leavesKingSafe(snapshot, m, board)) {
                GameState next = new GameState();
                next.copyFrom(snapshot);
                next.setCell(m.fromX, m.fromY, 0);
                next.setCell(m.toX, m.toY, m.piece);
                board.resetEval();
                int result = attackSearch(next, m, board);
                if (result > 0) {
                    priorSafeMoves.add(m);
                }
            }
        }
        // Puts the move back by emptying the start square and writing pieceCode on the target.
        // This returns snapshot to its state at entry provided the start square was empty and the
        // target held pieceCode then.
        snapshot.setCell(whiteMove.fromX, whiteMove.fromY, 0);
        snapshot.setCell(whiteMove.toX, whiteMove.toY, whiteMove.pieceCode);
        // If nothing survived before the move, every current survivor counts as new and safeMoves
        // is returned as it is.
        if (priorSafeMoves.size() <= 0) {
            return safeMoves;
        }
        // Keeps, in their order, the current survivors that have no match in priorSafeMoves. The
        // cost is the product of the two list sizes.
        ArrayList<Move> uniqueMoves = new ArrayList<>();
        for (int i = 0; i < safeMoves.size(); i++) {
            Move a = safeMoves.get(i);
            boolean duplicate = false;
            for (int j = 0; j < priorSafeMoves.size(); j++) {
                Move b = priorSafeMoves.get(j);
                // Two moves match only when piece, start, target and captured byte are all equal.
                // A move that now captures something different on the same squares counts as new.
                if (a.piece == b.piece && a.fromX == b.fromX && a.fromY == b.fromY && a.toX == b.toX && a.toY == b.toY && a.captured == b.captured) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                uniqueMoves.add(a);
            }
        }
        // For example, if (3,2) to (3,5) survives both before and after the move, it is dropped,
        // while a survivor found only after the move is returned.
        return uniqueMoves;
    }

    /**
     * defendSearch is the other half of the mutual recursion with attackSearch, with the turn
     * moved on by one. It returns 1 as soon as one of its own candidates makes attackSearch
     * positive. It returns -1 once anything was searched without that happening, and -2 or -3 from
     * its own limit checks. When nothing was searched, kingAttacked is false and a capture is
     * recorded, it returns the exchange tally.
     */
    private static int defendSearch(GameState snapshot, Move lastMove, XiangqiBoard board) {
        // player is 1 when lastMove.piece is above 8. As in attackSearch, it is the sideOf value
        // that targets must have, while moves come from the opposite code range.
        boolean isRed = lastMove.piece > 8;
        int player = isRed ? 1 : 0;
        // Mirror of attackSearch's early -1. When isKingAttacked holds for player here, the line
        // scores 1.
        if (MoveGenerator.isKingAttacked(snapshot, player)) {
            return 1;
        }
        // Same depth and record ceilings as attackSearch, returning -3. A -3 or -2 from this
        // method reaches attackSearch, which returns it at once.
        if (board.evalSpare >= board.evalStates.length - 1) {
            return -3;
        }
        if (board.evalCount >= board.evalStates.length - 1) {
            return -3;
        }
        // Same time limit as attackSearch. When a child attackSearch returns -2, this method
        // treats it only as not positive and goes on to the next candidate.
        if (System.currentTimeMillis() - board.evalTimestamp > XiangqiBoard.timeLimit) {
            return -2;
        }
        // The increment comes before the save, exactly as in attackSearch, so only the children's
        // increments are rolled back after each search.
        board.evalSpare += 1;
        int savedCount = board.evalCount;
        int savedSpare = board.evalSpare;
        byte savedLastToRow = board.lastToRow;
        byte savedLastToCol = board.lastToCol;
        boolean kingAttacked = MoveGenerator.isKingAttacked(snapshot, 1 - player);
        Position pos = snapshot.position;
        byte lastRow = -1;
        byte lastCol = -1;
        // The last square is read the same way as in attackSearch: lastRow comes from lastToCol
        // and is compared with toY, lastCol comes from lastToRow and is compared with toX, and
        // both stay -1 until something is recorded.
        if (board.evalCount > 0) {
            lastRow = board.lastToCol;
            lastCol = board.lastToRow;
        }
        ArrayList<Move> moveList = new ArrayList<>();
        for (byte row = 0; row < 10; row++) {
            for (byte col = 0; col < 9; col++) {
                byte piece = pos.getCell(col, row);
                // Written as an inclusion test, but it selects the same pieces as attackSearch's
                // skip test: player 0 moves codes from 8 up, player 1 codes up to 8.
                if (piece != 0 && (player != 0 || piece >= 8) && (player != 1 || piece <= 8)) {
                    byte stripped = ChessRules.stripSideBit(piece);
                    // From here the generation follows attackSearch type by type, with player in
                    // place of step. The variable captured always holds the destination's content,
                    // which is 0 when the square is empty.
                    if (stripped == 7) {
                        int[] dc = new int[1];
                        int[] dr = new int[1];
                        if (player == 1 && row < 5) {
                            dc[0] = 0;
                            dr[0] = 1;
                        } else if (player == 0 && row > 4) {
                            dc[0] = 0;
                            dr[0] = -1;
                        } else if (player == 1 && row > 4) {
                            dc = new int[3];
                            dc[1] = 1;
                            dc[2] = -1;
                            dr = new int[3];
                            dr[0] = 1;
                        } else if (player == 0 && row < 5) {
                            dc = new int[3];
                            dc[1] = 1;
                            dc[2] = -1;
                            dr = new int[3];
                            dr[0] = -1;
                        }
                        for (int i = 0; i < dc.length; i++) {
                            int nc = col + dc[i];
                            int nr = row + dr[i];
                            if (nc >= 0 && nc < 9 && nr >= 0 && nr < 10) {
                                byte captured = pos.getCell(nc, nr);
                                if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                    Move m = new Move(piece, col, row, captured, (byte) nc, (byte) nr);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                            moveList.add(m);
                                        }
                                    } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                        moveList.add(m);
                                    }
                                }
                            }
                        }
                    } else if (stripped == 5) {
                        // Type-5 rays as in attackSearch. Each occupied square is tried as a
                        // capture of side player and then ends the ray.
                        for (int nc = col + 1; nc < 9; nc++) {
                            byte captured = pos.getCell(nc, row);
                            if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                Move m = new Move(piece, col, row, captured, (byte) nc, row);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                            if (captured != 0) {
                                break;
                            }
                        }
                        for (int nc = col - 1; nc >= 0; nc--) {
                            byte captured = pos.getCell(nc, row);
                            if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                Move m = new Move(piece, col, row, captured, (byte) nc, row);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                            if (captured != 0) {
                                break;
                            }
                        }
                        for (int nr = row + 1; nr < 10; nr++) {
                            byte captured = pos.getCell(col, nr);
                            if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                Move m = new Move(piece, col, row, captured, col, (byte) nr);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                            if (captured != 0) {
                                break;
                            }
                        }
                        for (int nr = row - 1; nr >= 0; nr--) {
                            byte captured = pos.getCell(col, nr);
                            if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                Move m = new Move(piece, col, row, captured, col, (byte) nr);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                            if (captured != 0) {
                                break;
                            }
                        }
                    } else if (stripped == 6) {
                        // Type 6 offers plain moves before the screen and at most one capture
                        // beyond it. The kingAttacked test and the keep rules are the same as in
                        // attackSearch.
                        for (int nc = col + 1; nc < 9; nc++) {
                            if (pos.getCell(nc, row) != 0) {
                                for (int nc2 = nc + 1; nc2 < 9; nc2++) {
                                    byte captured = pos.getCell(nc2, row);
                                    if (captured != 0) {
                                        if (ChessRules.sideOf(captured) != player) {
                                            break;
                                        }
                                        Move m = new Move(piece, col, row, captured, (byte) nc2, row);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                            break;
                                        }
                                        // Drops a capture beyond the screen unless givesCheck
                                        // accepts it or it lands on the recorded square, or
                                        // nothing is recorded yet.
                                        if (!MoveGenerator.givesCheck(snapshot, m, player) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                            break;
                                        }
                                        moveList.add(m);
                                        break;
                                    }
                                }
                                break;
                            }
                            byte captured = pos.getCell(nc, row);
                            if (captured == 0) {
                                Move m = new Move(piece, col, row, captured, (byte) nc, row);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                        }
                        for (int nc = col - 1; nc >= 0; nc--) {
                            if (pos.getCell(nc, row) != 0) {
                                for (int nc2 = nc - 1; nc2 >= 0; nc2--) {
                                    byte captured = pos.getCell(nc2, row);
                                    if (captured != 0) {
                                        if (ChessRules.sideOf(captured) != player) {
                                            break;
                                        }
                                        Move m = new Move(piece, col, row, captured, (byte) nc2, row);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                            break;
                                        }
                                        if (!MoveGenerator.givesCheck(snapshot, m, player) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                            break;
                                        }
                                        moveList.add(m);
                                        break;
                                    }
                                }
                                break;
                            }
                            byte captured = pos.getCell(nc, row);
                            if (captured == 0) {
                                Move m = new Move(piece, col, row, captured, (byte) nc, row);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                        }
                        for (int nr = row + 1; nr < 10; nr++) {
                            if (pos.getCell(col, nr) != 0) {
                                for (int nr2 = nr + 1; nr2 < 10; nr2++) {
                                    byte captured = pos.getCell(col, nr2);
                                    if (captured != 0) {
                                        if (ChessRules.sideOf(captured) != player) {
                                            break;
                                        }
                                        Move m = new Move(piece, col, row, captured, col, (byte) nr2);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                            break;
                                        }
                                        if (!MoveGenerator.givesCheck(snapshot, m, player) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                            break;
                                        }
                                        moveList.add(m);
                                        break;
                                    }
                                }
                                break;
                            }
                            byte captured = pos.getCell(col, nr);
                            if (captured == 0) {
                                Move m = new Move(piece, col, row, captured, col, (byte) nr);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                        }
                        for (int nr = row - 1; nr >= 0; nr--) {
                            if (pos.getCell(col, nr) != 0) {
                                for (int nr2 = nr - 1; nr2 >= 0; nr2--) {
                                    byte captured = pos.getCell(col, nr2);
                                    if (captured != 0) {
                                        if (ChessRules.sideOf(captured) != player) {
                                            break;
                                        }
                                        Move m = new Move(piece, col, row, captured, col, (byte) nr2);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                            break;
                                        }
                                        if (!MoveGenerator.givesCheck(snapshot, m, player) && (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol)))) {
                                            break;
                                        }
                                        moveList.add(m);
                                        break;
                                    }
                                }
                                break;
                            }
                            byte captured = pos.getCell(col, nr);
                            if (captured == 0) {
                                Move m = new Move(piece, col, row, captured, col, (byte) nr);
                                if (kingAttacked) {
                                    if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                        moveList.add(m);
                                    }
                                } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                    moveList.add(m);
                                }
                            }
                        }
                    } else if (stripped == 4) {
                        // Type-4 jumps with the blocking-square rule. For example, from (7,9) the
                        // jump (-1,-2) to (6,7) needs (7,8) empty.
                        int[] dc = new int[]{1, 1, -1, -1, 2, 2, -2, -2};
                        int[] dr = new int[]{2, -2, 2, -2, 1, -1, 1, -1};
                        for (int i = 0; i < dc.length; i++) {
                            int nc = col + dc[i];
                            int nr = row + dr[i];
                            if (nc >= 0 && nc < 9 && nr >= 0 && nr < 10) {
                                int blockC = (dc[i] == 2 || dc[i] == -2) ? col + (dc[i] / 2) : col;
                                int blockR = (dc[i] == 2 || dc[i] == -2) ? row : row + (dr[i] / 2);
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(nc, nr);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) nc, (byte) nr);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (stripped == 3) {
                        // Type-3 tables: player 1, which moves codes up to 8, uses rows 0-4, and
                        // player 0 uses the rows 5-9 mirror.
                        if (player == 1) {
                            if (row == 0 && col == 2) {
                                int[] dc = new int[2];
                                dc[1] = 4;
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 0 && col == 6) {
                                int[] dc = new int[]{8, 4};
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 2 && col == 0) {
                                int[] dc = new int[]{2, 2};
                                int[] dr = new int[2];
                                dr[1] = 4;
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 2 && col == 4) {
                                int[] dc = new int[]{2, 6, 2, 6};
                                int[] dr = new int[4];
                                dr[2] = 4;
                                dr[3] = 4;
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 2 && col == 8) {
                                int[] dc = new int[]{6, 6};
                                int[] dr = new int[2];
                                dr[1] = 4;
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 4 && col == 2) {
                                int[] dc = new int[2];
                                dc[1] = 4;
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            } else if (row == 4 && col == 6) {
                                int[] dc = new int[]{8, 4};
                                int[] dr = new int[]{2, 2};
                                for (int i = 0; i < dc.length; i++) {
                                    int blockC = (dc[i] + col) / 2;
                                    int blockR = (dr[i] + row) / 2;
                                    if (pos.getCell(blockC, blockR) == 0) {
                                        byte captured = pos.getCell(dc[i], dr[i]);
                                        if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                            Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                            if (kingAttacked) {
                                                if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                    moveList.add(m);
                                                }
                                            } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                                moveList.add(m);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (row == 9 && col == 2) {
                            int[] dc = new int[2];
                            dc[1] = 4;
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 9 && col == 6) {
                            int[] dc = new int[]{8, 4};
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 && col == 0) {
                            int[] dc = new int[]{2, 2};
                            int[] dr = new int[]{9, 5};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 && col == 4) {
                            int[] dc = new int[]{2, 6, 2, 6};
                            int[] dr = new int[]{9, 9, 5, 5};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 && col == 8) {
                            int[] dc = new int[]{6, 6};
                            int[] dr = new int[]{9, 5};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 5 && col == 2) {
                            int[] dc = new int[2];
                            dc[1] = 4;
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 5 && col == 6) {
                            int[] dc = new int[]{8, 4};
                            int[] dr = new int[]{7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                int blockC = (dc[i] + col) / 2;
                                int blockR = (dr[i] + row) / 2;
                                if (pos.getCell(blockC, blockR) == 0) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (stripped == 2) {
                        // Type 2 for player 1 uses the squares around (4,1), and player 0 the
                        // squares around (4,8).
                        if (player == 1) {
                            if (row == 0 || row == 2) {
                                if (col == 3 || col == 5) {
                                    byte captured = pos.getCell(4, 1);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) 4, (byte) 1);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            } else if (row == 1 && col == 4) {
                                int[] dc = new int[]{3, 5, 3, 5};
                                int[] dr = new int[4];
                                dr[2] = 2;
                                dr[3] = 2;
                                for (int i = 0; i < dc.length; i++) {
                                    byte captured = pos.getCell(dc[i], dr[i]);
                                    if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                        Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                        if (kingAttacked) {
                                            if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                                moveList.add(m);
                                            }
                                        } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                            moveList.add(m);
                                        }
                                    }
                                }
                            }
                        } else if (row == 7 || row == 9) {
                            if (col == 3 || col == 5) {
                                byte captured = pos.getCell(4, 8);
                                if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                    Move m = new Move(piece, col, row, captured, (byte) 4, (byte) 8);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                            moveList.add(m);
                                        }
                                    } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                        moveList.add(m);
                                    }
                                }
                            }
                        } else if (row == 8 && col == 4) {
                            int[] dc = new int[]{3, 5, 3, 5};
                            int[] dr = new int[]{9, 9, 7, 7};
                            for (int i = 0; i < dc.length; i++) {
                                byte captured = pos.getCell(dc[i], dr[i]);
                                if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                    Move m = new Move(piece, col, row, captured, (byte) dc[i], (byte) dr[i]);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                            moveList.add(m);
                                        }
                                    } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                        moveList.add(m);
                                    }
                                }
                            }
                        }
                    } else if (stripped == 1) {
                        // Type-1 orthogonal steps, limited to columns 3-5 and to rows 0-2 or 7-9
                        // by player, as in attackSearch.
                        int[] dc = new int[4];
                        dc[2] = 1;
                        dc[3] = -1;
                        int[] dr = new int[4];
                        dr[0] = 1;
                        dr[1] = -1;
                        for (int i = 0; i < dc.length; i++) {
                            int nc = col + dc[i];
                            int nr = row + dr[i];
                            if ((nc >= 3 && nc <= 5) && ((player == 1 && nr >= 0 && nr <= 2) || (player == 0 && nr >= 7 && nr <= 9))) {
                                byte captured = pos.getCell(nc, nr);
                                if (captured == 0 || ChessRules.sideOf(captured) == player) {
                                    Move m = new Move(piece, col, row, captured, (byte) nc, (byte) nr);
                                    if (kingAttacked) {
                                        if (!MoveGenerator.isKingAttackedAfterMove(snapshot, m, 1 - player)) {
                                            moveList.add(m);
                                        }
                                    } else if (MoveGenerator.givesCheck(snapshot, m, player) || (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol)))) {
                                        moveList.add(m);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Same two-pass order as attackSearch: captures on the allowed square first, then all
        // other candidates. allSafe records whether any candidate was searched.
        boolean allSafe = true;
        for (int i = 0; i < moveList.size(); i++) {
            Move m = moveList.get(i);
            if (m.captured != 0 && (lastRow == -1 || (m.toY == lastRow && m.toX == lastCol))) {
                GameState child = new GameState();
                child.copyFrom(snapshot);
                child.position.setCell(m.fromX, m.fromY, 0);
                child.position.setCell(m.toX, m.toY, m.piece);
                // Same skip and record rules as in attackSearch's passes, so the recorded chain
                // grows only from the first capture onward.
                if (!ChessRules.givesCheck(snapshot, m) && !board.matchesEval(child, m)) {
                    allSafe = false;
                    if (board.evalCount > 0 || m.captured != 0) {
                        board.recordEval(child, m);
                    }
                    // The child positions go back to attackSearch, closing the mutual recursion.
                    // Each level adds one to evalSpare, which bounds how deep the alternation can
                    // go.
                    int result = attackSearch(child, m, board);
                    // Rollback, so the next candidate starts from this call's recorded chain and
                    // depth.
                    board.evalCount = savedCount;
                    board.evalSpare = savedSpare;
                    board.lastToRow = savedLastToRow;
                    board.lastToCol = savedLastToCol;
                    // One positive child is enough. Results of -1, -2 and -3 are all passed over,
                    // and the loop continues with the next candidate.
                    if (result > 0) {
                        return result;
                    }
                }
            }
        }
        // Second pass over candidates that capture nothing and captures on other squares, the
        // complement of the first pass.
        for (int i = 0; i < moveList.size(); i++) {
            Move m = moveList.get(i);
            if (m.captured == 0 || (lastRow != -1 && (m.toY != lastRow || m.toX != lastCol))) {
                GameState child = new GameState();
                child.copyFrom(snapshot);
                child.position.setCell(m.fromX, m.fromY, 0);
                child.position.setCell(m.toX, m.toY, m.piece);
                if (!ChessRules.givesCheck(snapshot, m) && !board.matchesEval(child, m)) {
                    allSafe = false;
                    if (board.evalCount > 0 || m.captured != 0) {
                        board.recordEval(child, m);
                    }
                    int result = attackSearch(child, m, board);
                    board.evalCount = savedCount;
                    board.evalSpare = savedSpare;
                    board.lastToRow = savedLastToRow;
                    board.lastToCol = savedLastToCol;
                    if (result > 0) {
                        return result;
                    }
                }
            }
        }
        // At least one candidate was searched and none turned positive, so the result is -1.
        if (!allSafe) {
            return -1;
        }
        // kingAttacked was true and no candidate got past the filter and the skip test, which
        // scores -1.
        if (kingAttacked) {
            return -1;
        }
        // Nothing searched and nothing recorded gives -1, the same quiet outcome as in
        // attackSearch.
        if (board.evalCount <= 0) {
            return -1;
        }
        // Settle the exchange on the contested square from the recorded captures.
        ArrayList<Move> defenders = new ArrayList<>();
        ArrayList<Move> attackers = new ArrayList<>();
        byte squareRow = -1;
        byte squareCol = -1;
        // Same square tracking and victim filter as attackSearch's tally.
        for (int i = 0; i < board.evalCount; i++) {
            Move m = board.evalMoves[i];
            if (squareRow != -1 && (m.fromX == squareRow && m.fromY == squareCol)) {
                squareRow = m.toX;
                squareCol = m.toY;
            }
            if (m.captured > 0 && !ChessRules.isSoldierAcrossRiver(m.captured, m.toY)) {
                if (squareRow == -1) {
                    squareRow = board.evalMoves[i].toX;
                    squareCol = board.evalMoves[i].toY;
                }
                if (m.toX == squareRow && m.toY == squareCol) {
                    // Whenever the reply's piece code is not 8, 1 - player here equals the step of
                    // the calling attackSearch. Defenders therefore hold the same side as there,
                    // and the outcome table below agrees with attackSearch's entry for entry.
                    if (ChessRules.sideOf(m.captured) == 1 - player) {
                        defenders.add(m);
                    } else {
                        attackers.add(m);
                    }
                }
            }
        }
        // Cancellation rounds identical to attackSearch's: matching victim types are removed in
        // pairs, at most defenders.size() times.
        boolean cancelled = true;
        int loops = defenders.size();
        for (int loop = 0; loop < loops && defenders.size() > 0 && attackers.size() > 0 && cancelled; loop++) {
            cancelled = false;
            for (int i = 0; i < defenders.size(); i++) {
                Move ma = defenders.get(i);
                boolean found = false;
                for (int j = 0; j < attackers.size(); j++) {
                    Move mb = attackers.get(j);
                    if (ChessRules.stripSideBit(ma.captured) == ChessRules.stripSideBit(mb.captured)) {
                        cancelled = true;
                        found = true;
                        defenders.remove(i);
                        attackers.remove(j);
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        // Outcome table shared with attackSearch: an even trade gives -1, losses only in the
        // second list give 1, and losses only among defenders give -1.
        if (defenders.size() == 0 && attackers.size() == 0) {
            return -1;
        }
        if (defenders.size() == 0) {
            return 1;
        }
        if (attackers.size() == 0) {
            return -1;
        }
        // Same exception for a type-5 loss against a single defender loss of type 4 or 6. For
        // example, defenders {4} against {5} gives 1.
        boolean hasChariot = false;
        for (int i = 0; i < attackers.size(); i++) {
            if (ChessRules.stripSideBit(attackers.get(i).captured) == 5) {
                hasChariot = true;
                break;
            }
        }
        if (hasChariot && defenders.size() == 1) {
            Move d = defenders.get(0);
            if (ChessRules.stripSideBit(d.captured) == 4 || ChessRules.stripSideBit(d.captured) == 6) {
                return 1;
            }
        }
        // Every other leftover mix scores -1.
        return -1;
    }
}
