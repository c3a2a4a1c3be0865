/*
 * Searches for a forced win by a chain of checks on a board of 10 rows and 9 columns. search runs
 * searchDepth. searchDepth plays each checking move for one side on a copied GameState, pushes the
 * copy onto the XiangqiBoard path and asks searchReply whether any defence breaks the attack.
 * searchReply plays each reply in place through scoreMove, which calls search again, so the three
 * methods recurse until a mate, a timeout (-2) or a full path (-3). When the checking pass fails,
 * search repeats the scan in mate-in-one mode, testing each move with leavesSideMated and isMated.
 * The shared XiangqiBoard carries pathTop and pathTimestamp, which this code reads and resets but
 * never starts.
 */
package com.tt365.chess3;

/**
 * Holds only static methods and no fields, so all mutable search data lives in the XiangqiBoard
 * and GameState objects passed in; two searches sharing one XiangqiBoard would share its pathTop
 * and its start time.
 */
public final class MoveSearch {
    /**
     * 搜索杀着。
     * @return 正数表示找到杀着；负数表示未找到（-2 表示超时，-3 表示达到最大搜索深度）。
     */
    public static int search(GameState state, int turn, XiangqiBoard hctx) {
        // The first pass explores only checking moves and recurses through searchReply. It yields
        // 1 for a forced win, -1 when every line fails, -2 on timeout and -3 when the path fills;
        // when several negative codes occur, the lowest one is kept.
        int result = searchDepth(state, turn, hctx, false);

        // Any negative code, including -2 and -3, triggers the fallback. Because searchDepth skips
        // the clock test in mate-in-one mode, the fallback still runs after a timeout. Since
        // scoreMove calls search, the same fallback also happens at every nested level of the
        // recursion, not just at the top.
        if (result < 0) {
            // 找不到连将杀时，再试一步杀
            int subResult = searchDepth(state, turn, hctx, true);
            // Only a positive fallback replaces the first result, so a failed fallback keeps the
            // original code: a first-pass -2 stays -2 and does not become the fallback's -1.
            if (subResult > 0) {
                result = subResult;
            }
        }
        // The value is 1 only when one of the two passes found a win; every other outcome is one
        // of the negative codes listed above.
        return result;
    }

    /**
     * Scans every cell for the pieces of side turn and generates each piece's moves inline. With
     * mateInOne false, it keeps only moves that givesCheck accepts and causesRepetition rejects,
     * plays each one on a copy, pushes the copy and returns 1 as soon as searchReply answers
     * positive; otherwise it returns the minimum of the replies. With mateInOne true, it plays
     * nothing on a copy and returns 1 for the first move that leavesSideMated reports. turn picks
     * pieces the opposite way from isMated's player argument.
     */
    private static int searchDepth(GameState state, int turn, XiangqiBoard hctx, boolean mateInOne) {
        // Runs in both modes, before anything else, so a full path also ends the mate-in-one pass.
        // Example: if pathStates has 20 slots, any level entered with pathTop at 19 or more
        // returns -3 without generating a single move.
        if (hctx.pathTop >= hctx.pathStates.length - 1) {
            // 达到最大搜索深度
            return -3;
        }
        // Elapsed time is measured in milliseconds from hctx.pathTimestamp. Example: with a
        // timeLimit of 3000, a checking-mode level reached 3001 ms after the start returns -2.
        // Mate-in-one mode looks only one move ahead and skips this test.
        if (!mateInOne && System.currentTimeMillis() - hctx.pathTimestamp > XiangqiBoard.timeLimit) {
            // 超过最大搜索时间
            return -2;
        }
        // 记录本层的路径下标
        int currentPathIndex = hctx.pathTop;
        // In checking mode this method never writes to state, because every explored move is
        // played on a copy. In mate-in-one mode leavesSideMated writes to state and restores it
        // before the next candidate is generated from pos.
        Position pos = state.position;
        Move move;
        int reply;

        // A position where isKingAttacked already holds for turn counts as won before any move is
        // tried. In a nested call from scoreMove, a defending reply that leads to this condition
        // therefore scores 1 and does not refute the attack.
        if (MoveGenerator.isKingAttacked(state, turn)) {
            return 1;
        }
        // isMated receives 1 - turn, which under isMated's numbering selects the same pieces this
        // method would move. If that set has no acceptable move, the level reports -1 without
        // scanning.
        if (isMated(state, 1 - turn)) {
            return -1;
        }
        // 检测所有可能的走法
        int eval = -1;
        // Cells are read row by row, y from 0 to 9 and x from 0 to 8. The first winning move ends
        // the whole scan, so the order of the scan decides which winning move is found, not
        // whether one is found.
        for (byte y = 0; y < 10; y++) {
            for (byte x = 0; x < 9; x++) {
                byte piece = pos.getCell(x, y);
                // Side selection here is mirrored against isMated and searchReply: turn 0 moves
                // the high-valued cells, while their player 0 moves the low-valued ones.
                if (piece == 0 || (turn == 0 && piece < 8) || (turn == 1 && piece > 8)) {
                    continue;
                }
                // The branches below treat stripSideBit's result as a type code: 1 king, 2
                // advisor, 3 elephant, 4 horse, 5 rook, 6 cannon, 7 pawn. The move patterns in
                // each branch match those pieces.
                byte type = ChessRules.stripSideBit(piece);
                if (type == 7) {
                    // 兵
                    int[] stepX = new int[1];
                    int[] stepY = new int[1];
                    // For turn 0 or 1 the four conditions cover every row, because each y is
                    // either below 5 or above 4, so the zero-filled default step is always
                    // replaced.
                    if (turn == 1 && y < 5) {
                        stepX[0] = 0;
                        stepY[0] = 1;
                    } else if (turn == 0 && y > 4) {
                        stepX[0] = 0;
                        stepY[0] = -1;
                    } else if (turn == 1 && y > 4) {// 过河后可横走
                        stepX = new int[]{0, 1, -1};
                        stepY = new int[]{1, 0, 0};
                    } else if (turn == 0 && y < 5) {// 过河后可横走
                        stepX = new int[]{0, 1, -1};
                        stepY = new int[]{-1, 0, 0};
                    }
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        // Drops targets that fall off the board, such as a sideways step from
                        // column 0 or 8, or a forward step past the last row.
                        if (tx >= 0 && tx < 9 && ty >= 0 && ty < 10) {
                            byte cap = pos.getCell(tx, ty);
                            // A target is accepted when it is empty or when sideOf(cap) equals
                            // turn. In this method that equality marks a capturable piece, the
                            // opposite of isMated's test sideOf(cap) != player.
                            if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                                // Move stores the value of the target cell as its captured piece;
                                // leavesSideMated relies on that field to put a taken piece back.
                                move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                // In both modes, a move for which kingsFaceEachOther returns true
                                // is dropped before any other test.
                                if (!ChessRules.kingsFaceEachOther(state, move)) {
                                    // In checking mode only moves that givesCheck accepts are
                                    // explored, and a quiet move is skipped entirely, because the
                                    // else-if below needs mateInOne. In mate-in-one mode
                                    // givesCheck is still called, since it comes first in the &&,
                                    // but it cannot make this test pass, so every move that
                                    // survives reaches leavesSideMated.
                                    if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                        // 将军且不重复局面时，继续搜索对方应着
                                        if (!hctx.causesRepetition(state, move)) {
                                            // The move is played on a fresh copy so that state,
                                            // which the scan still reads, stays unchanged.
                                            // Clearing the origin and overwriting the target also
                                            // removes any captured piece.
                                            GameState nextState = new GameState();
                                            nextState.copyFrom(state);
                                            nextState.position.setCell(move.fromX, move.fromY, 0);
                                            nextState.position.setCell(move.toX, move.toY, move.piece);
                                            // The copy joins hctx's path before the reply search,
                                            // and pathTop is set back to this level as soon as
                                            // searchReply returns.
                                            hctx.pushState(nextState);
                                            // searchReply receives the same turn and treats it,
                                            // under isMated's numbering, as the defending side. It
                                            // answers 1 only when no reply gives a negative score.
                                            reply = searchReply(nextState, turn, hctx);
                                            // 悔棋，返回本层
                                            hctx.pathTop = currentPathIndex;
                                            // One check that no reply can answer is enough: 1 is
                                            // returned at once, with pathTop already restored on
                                            // the line above.
                                            if (reply > 0) {
                                                return 1;
                                            }
                                            // A refuted check is folded into eval. Example: eval
                                            // -1 and reply -2 give -2, and a later -1 leaves it at
                                            // -2.
                                            eval = eval < reply ? eval : reply;
                                        }
                                    } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                        // 走后对方无着可走，本着是杀着
                                        hctx.pathTop = currentPathIndex;
                                        // Nothing was pushed for this move in mate-in-one mode, so
                                        // resetting pathTop just before this return only restores
                                        // the value it held on entry.
                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 5) {
                    // 车
                    for (int tx = x + 1; tx < 9; tx++) {
                        // The rook slides right along row y one cell at a time. Each empty cell,
                        // and the first occupied cell if its piece is capturable, becomes a
                        // candidate.
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        }
                        // Any occupied cell stops the slide after it has been considered, so the
                        // rook never passes a piece. Example: from (0,4) with a piece at (3,4),
                        // only (1,4), (2,4) and (3,4) are tried.
                        if (cap != 0) {
                            break;
                        }
                    }
                    // Leftward slide along the same row, down to column 0, with the same rule for
                    // stopping at an occupied cell.
                    for (int tx = x - 1; tx >= 0; tx--) {
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                    // Vertical slides follow, first toward row 9 and then toward row 0; each stops
                    // after the first occupied cell.
                    for (int ty = y + 1; ty < 10; ty++) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                    // pathTop has been restored after every pushed copy, so this last direction
                    // starts from the same path depth as the first.
                    for (int ty = y - 1; ty >= 0; ty--) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                } else if (type == 6) {
                    // 炮
                    for (int tx = x + 1; tx < 9; tx++) {
                        // Unlike a rook, the cannon moves only onto empty cells. The first
                        // occupied cell is a screen that it cannot take but can jump over to
                        // capture.
                        byte cap = pos.getCell(tx, y);
                        // An empty cell gives a quiet move, which in checking mode still has to
                        // pass givesCheck before it is explored.
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        } else {
                            // 隔一子吃子
                            for (int sx = tx + 1; sx < 9; sx++) {
                                // Past the screen, the scan looks for the first occupied cell;
                                // only that cell can be captured, and only when sideOf matches
                                // turn. Example: a cannon at (1,2) with a screen at (4,2) and
                                // pieces at (6,2) and (7,2) tries only (6,2).
                                byte target = pos.getCell(sx, y);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) == turn) {
                                        // The captured value is target, the piece beyond the
                                        // screen, not cap, which is the screen itself.
                                        move = new Move(piece, x, y, target, (byte) sx, y);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                                if (!hctx.causesRepetition(state, move)) {
                                                    GameState nextState = new GameState();
                                                    nextState.copyFrom(state);
                                                    nextState.position.setCell(move.fromX, move.fromY, 0);
                                                    nextState.position.setCell(move.toX, move.toY, move.piece);
                                                    hctx.pushState(nextState);
                                                    reply = searchReply(nextState, turn, hctx);
                                                    hctx.pathTop = currentPathIndex;
                                                    if (reply > 0) {
                                                        return 1;
                                                    }
                                                    eval = eval < reply ? eval : reply;
                                                }
                                            } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                                hctx.pathTop = currentPathIndex;
                                                return 1;
                                            }
                                        }
                                    }
                                    // The first piece beyond the screen ends this direction
                                    // whether or not it could be taken, because a cannon jumps
                                    // only one screen.
                                    break;
                                }
                            }
                            // The outer slide also stops at the screen, even when nothing stands
                            // beyond it, so an empty stretch past the screen gives no move.
                            break;
                        }
                    }
                    // Leftward cannon moves mirror the rightward ones: slide over empty cells,
                    // then jump one screen and try at most one capture.
                    for (int tx = x - 1; tx >= 0; tx--) {
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        } else {
                            // The jump scan runs toward column 0 from the cell just past the
                            // screen.
                            for (int sx = tx - 1; sx >= 0; sx--) {
                                byte target = pos.getCell(sx, y);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) == turn) {
                                        move = new Move(piece, x, y, target, (byte) sx, y);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                                if (!hctx.causesRepetition(state, move)) {
                                                    GameState nextState = new GameState();
                                                    nextState.copyFrom(state);
                                                    nextState.position.setCell(move.fromX, move.fromY, 0);
                                                    nextState.position.setCell(move.toX, move.toY, move.piece);
                                                    hctx.pushState(nextState);
                                                    reply = searchReply(nextState, turn, hctx);
                                                    hctx.pathTop = currentPathIndex;
                                                    if (reply > 0) {
                                                        return 1;
                                                    }
                                                    eval = eval < reply ? eval : reply;
                                                }
                                            } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                                hctx.pathTop = currentPathIndex;
                                                return 1;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Cannon moves toward row 9, with the jump scan running upward past the screen
                    // in sy.
                    for (int ty = y + 1; ty < 10; ty++) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        } else {
                            // Only the first occupied cell above the screen is a capture
                            // candidate; a second piece further up is never reached.
                            for (int sy = ty + 1; sy < 10; sy++) {
                                byte target = pos.getCell(x, sy);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) == turn) {
                                        move = new Move(piece, x, y, target, x, (byte) sy);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                                if (!hctx.causesRepetition(state, move)) {
                                                    GameState nextState = new GameState();
                                                    nextState.copyFrom(state);
                                                    nextState.position.setCell(move.fromX, move.fromY, 0);
                                                    nextState.position.setCell(move.toX, move.toY, move.piece);
                                                    hctx.pushState(nextState);
                                                    reply = searchReply(nextState, turn, hctx);
                                                    hctx.pathTop = currentPathIndex;
                                                    if (reply > 0) {
                                                        return 1;
                                                    }
                                                    eval = eval < reply ? eval : reply;
                                                }
                                            } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                                hctx.pathTop = currentPathIndex;
                                                return 1;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Cannon moves toward row 0, the last of the four directions.
                    for (int ty = y - 1; ty >= 0; ty--) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        } else {
                            // The downward jump scan starts one row below the screen and stops at
                            // the first piece it finds.
                            for (int sy = ty - 1; sy >= 0; sy--) {
                                byte target = pos.getCell(x, sy);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) == turn) {
                                        move = new Move(piece, x, y, target, x, (byte) sy);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                                if (!hctx.causesRepetition(state, move)) {
                                                    GameState nextState = new GameState();
                                                    nextState.copyFrom(state);
                                                    nextState.position.setCell(move.fromX, move.fromY, 0);
                                                    nextState.position.setCell(move.toX, move.toY, move.piece);
                                                    hctx.pushState(nextState);
                                                    reply = searchReply(nextState, turn, hctx);
                                                    hctx.pathTop = currentPathIndex;
                                                    if (reply > 0) {
                                                        return 1;
                                                    }
                                                    eval = eval < reply ? eval : reply;
                                                }
                                            } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                                hctx.pathTop = currentPathIndex;
                                                return 1;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else if (type == 4) {
                    // 马
                    int[] stepX = {1, 1, -1, -1, 2, 2, -2, -2};
                    int[] stepY = {2, -2, 2, -2, 1, -1, 1, -1};
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        if (tx >= 0 && tx < 9 && ty >= 0 && ty < 10) {
                            // 马脚
                            int legX;
                            int legY;
                            // The blocking leg sits one step from the horse along the long axis of
                            // the jump, at stepY/2 for the vertical jumps and at stepX/2 for the
                            // horizontal ones. Example: a horse at (4,5) jumping (1,2) to (5,7)
                            // needs (4,6) empty, and jumping (-2,-1) to (2,4) needs (3,5) empty.
                            if (stepX[k] != 2 && stepX[k] != -2) {
                                legY = stepY[k] / 2 + y;
                                legX = x;
                            } else {
                                legX = stepX[k] / 2 + x;
                                legY = y;
                            }
                            // A piece of either side on the leg blocks the jump, whatever stands
                            // on the target.
                            if (pos.getCell(legX, legY) == 0) {
                                byte cap = pos.getCell(tx, ty);
                                if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                                    move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                    if (!ChessRules.kingsFaceEachOther(state, move)) {
                                        if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                            if (!hctx.causesRepetition(state, move)) {
                                                GameState nextState = new GameState();
                                                nextState.copyFrom(state);
                                                nextState.position.setCell(move.fromX, move.fromY, 0);
                                                nextState.position.setCell(move.toX, move.toY, move.piece);
                                                hctx.pushState(nextState);
                                                reply = searchReply(nextState, turn, hctx);
                                                hctx.pathTop = currentPathIndex;
                                                if (reply > 0) {
                                                    return 1;
                                                }
                                                eval = eval < reply ? eval : reply;
                                            }
                                        } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                            hctx.pathTop = currentPathIndex;
                                            return 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 3) {
                    // 相
                    int[] toXs, toYs;
                    if (turn == 1) {
                        // Each target is two columns and two rows away. Example: from (2,0) the
                        // candidates are (0,2) and (4,2), while the centre point (4,2) has four.
                        if (y == 0 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 0 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 2 && x == 0) {
                            toXs = new int[]{2, 2};
                            toYs = new int[]{0, 4};
                        } else if (y == 2 && x == 4) {
                            toXs = new int[]{2, 6, 2, 6};
                            toYs = new int[]{0, 0, 4, 4};
                        } else if (y == 2 && x == 8) {
                            toXs = new int[]{6, 6};
                            toYs = new int[]{0, 4};
                        } else if (y == 4 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 4 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{2, 2};
                        } else {
                            continue;
                        }
                    } else {
                        // The turn-0 table mirrors the turn-1 table across the river: row 0
                        // becomes row 9, row 2 becomes row 7 and row 4 becomes row 5.
                        if (y == 9 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 9 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 7 && x == 0) {
                            toXs = new int[]{2, 2};
                            toYs = new int[]{9, 5};
                        } else if (y == 7 && x == 4) {
                            toXs = new int[]{2, 6, 2, 6};
                            toYs = new int[]{9, 9, 5, 5};
                        } else if (y == 7 && x == 8) {
                            toXs = new int[]{6, 6};
                            toYs = new int[]{9, 5};
                        } else if (y == 5 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 5 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{7, 7};
                        } else {
                            continue;
                        }
                    }
                    // For each table target, the eye is the midpoint of the diagonal, found by
                    // averaging origin and target. From (2,0) to (4,2) the eye is (3,1), and a
                    // piece there blocks the move.
                    for (int k = 0; k < toXs.length; k++) {
                        // 象眼
                        if (pos.getCell((toXs[k] + x) / 2, (toYs[k] + y) / 2) == 0) {
                            // After the eye test, the target follows the same rule as other
                            // pieces: it must be empty or hold a piece for which sideOf equals
                            // turn.
                            byte cap = pos.getCell(toXs[k], toYs[k]);
                            if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                                move = new Move(piece, x, y, cap, (byte) toXs[k], (byte) toYs[k]);
                                if (!ChessRules.kingsFaceEachOther(state, move)) {
                                    if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                        if (!hctx.causesRepetition(state, move)) {
                                            GameState nextState = new GameState();
                                            nextState.copyFrom(state);
                                            nextState.position.setCell(move.fromX, move.fromY, 0);
                                            nextState.position.setCell(move.toX, move.toY, move.piece);
                                            hctx.pushState(nextState);
                                            reply = searchReply(nextState, turn, hctx);
                                            hctx.pathTop = currentPathIndex;
                                            if (reply > 0) {
                                                return 1;
                                            }
                                            eval = eval < reply ? eval : reply;
                                        }
                                    } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                        hctx.pathTop = currentPathIndex;
                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 2) {
                    // 士
                    int[] toXs, toYs;
                    if (turn == 1) {
                        if (y == 0 || y == 2) {
                            // A piece on a corner row outside columns 3 and 5 is not on an advisor
                            // point and is skipped, as is any piece off the five points.
                            if (x != 3 && x != 5) {
                                continue;
                            }
                            toXs = new int[]{4};
                            toYs = new int[]{1};
                        } else if (y == 1 && x == 4) {
                            toXs = new int[]{3, 5, 3, 5};
                            toYs = new int[]{0, 0, 2, 2};
                        } else {
                            continue;
                        }
                    } else {
                        if (y == 7 || y == 9) {
                            if (x != 3 && x != 5) {
                                continue;
                            }
                            toXs = new int[]{4};
                            toYs = new int[]{8};
                        } else if (y == 8 && x == 4) {
                            toXs = new int[]{3, 5, 3, 5};
                            toYs = new int[]{9, 9, 7, 7};
                        } else {
                            continue;
                        }
                    }
                    // A one-step diagonal has no blocking square, so only the target's contents
                    // decide the move.
                    for (int k = 0; k < toXs.length; k++) {
                        byte cap = pos.getCell(toXs[k], toYs[k]);
                        if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                            move = new Move(piece, x, y, cap, (byte) toXs[k], (byte) toYs[k]);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                    if (!hctx.causesRepetition(state, move)) {
                                        GameState nextState = new GameState();
                                        nextState.copyFrom(state);
                                        nextState.position.setCell(move.fromX, move.fromY, 0);
                                        nextState.position.setCell(move.toX, move.toY, move.piece);
                                        hctx.pushState(nextState);
                                        reply = searchReply(nextState, turn, hctx);
                                        hctx.pathTop = currentPathIndex;
                                        if (reply > 0) {
                                            return 1;
                                        }
                                        eval = eval < reply ? eval : reply;
                                    }
                                } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                    hctx.pathTop = currentPathIndex;
                                    return 1;
                                }
                            }
                        }
                    }
                } else if (type == 1) {
                    // 将帅，只能在九宫内走
                    int[] stepX = {0, 0, 1, -1};
                    int[] stepY = {1, -1, 0, 0};
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        // Example: a turn-0 king at (3,7) can try (3,8) and (4,7); (3,6) leaves
                        // the palace rows and (2,7) leaves the palace columns.
                        if (tx >= 3 && tx <= 5
                                && (turn == 1 && ty >= 0 && ty <= 2 || turn == 0 && ty >= 7 && ty <= 9)) {
                            byte cap = pos.getCell(tx, ty);
                            if (cap == 0 || ChessRules.sideOf(cap) == turn) {
                                move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                // King moves go through the same facing-kings filter and the same
                                // two-mode handling as every other piece.
                                if (!ChessRules.kingsFaceEachOther(state, move)) {
                                    if (MoveGenerator.givesCheck(state, move, turn) && !mateInOne) {
                                        if (!hctx.causesRepetition(state, move)) {
                                            GameState nextState = new GameState();
                                            nextState.copyFrom(state);
                                            nextState.position.setCell(move.fromX, move.fromY, 0);
                                            nextState.position.setCell(move.toX, move.toY, move.piece);
                                            hctx.pushState(nextState);
                                            reply = searchReply(nextState, turn, hctx);
                                            hctx.pathTop = currentPathIndex;
                                            if (reply > 0) {
                                                return 1;
                                            }
                                            eval = eval < reply ? eval : reply;
                                        }
                                    } else if (mateInOne && leavesSideMated(state, move, turn)) {
                                        hctx.pathTop = currentPathIndex;
                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Every child search has already restored pathTop, so this reset makes sure the caller
        // sees the entry value however the scan ended.
        hctx.pathTop = currentPathIndex;
        // Reached when no move won. The result is -1 when no reply was searched or every reply was
        // -1, and otherwise the lowest code seen. In mate-in-one mode eval is never updated, so
        // the result is -1.
        return eval;
    }

    /**
     * 试走一着，评估走后局面，再恢复棋盘。
     */
    private static int scoreMove(GameState state, Move move, XiangqiBoard hctx) {
        // Both squares are saved before the move is played, so the restore depends on the board
        // itself rather than on move.captured.
        byte p1 = state.position.getCell(move.fromX, move.fromY);
        byte p2 = state.position.getCell(move.toX, move.toY);
        state.position.setCell(move.fromX, move.fromY, 0);
        state.position.setCell(move.toX, move.toY, move.piece);
        // This is the recursion point: search may push further copies and recurse deeper, and its
        // own mate-in-one fallback applies to this reply position. Negative codes go back to
        // searchReply unchanged.
        int evaluation = search(state, move.piece > 8 ? 1 : 0, hctx);
        // Restoring before the return keeps state identical for searchReply's remaining
        // candidates, which are generated from the same board.
        state.position.setCell(move.fromX, move.fromY, p1);
        state.position.setCell(move.toX, move.toY, p2);
        return evaluation;
    }

    /**
     * 判断指定一方是否已无合法着法可走。
     */
    public static boolean isMated(GameState state, int player) {
        Position pos = state.position;
        Move move;
        for (byte y = 0; y < 10; y++) {
            for (byte x = 0; x < 9; x++) {
                byte piece = pos.getCell(x, y);
                // Empty cells and the other side's pieces are skipped: player 0 keeps values up to
                // 8, and player 1 keeps values from 8 upward.
                if (piece == 0
                        || (player == 0 && piece > 8)
                        || (player == 1 && piece < 8)) {
                    continue;
                }
                byte type = ChessRules.stripSideBit(piece);
                if (type == 7) {
                    // 兵
                    int[] stepX = new int[1];
                    int[] stepY = new int[1];
                    // Player 0 advances toward larger y and gains sideways steps from row 5 on.
                    // Player 1 advances toward smaller y and gains them at row 4 and below.
                    if (player == 0 && y < 5) {
                        stepX[0] = 0;
                        stepY[0] = 1;
                    } else if (player == 1 && y > 4) {
                        stepX[0] = 0;
                        stepY[0] = -1;
                    } else if (player == 0 && y > 4) {// 过河后可横走
                        stepX = new int[]{0, 1, -1};
                        stepY = new int[]{1, 0, 0};
                    } else if (player == 1 && y < 5) {// 过河后可横走
                        stepX = new int[]{0, 1, -1};
                        stepY = new int[]{-1, 0, 0};
                    }
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        if (tx >= 0 && tx < 9 && ty >= 0 && ty < 10) {
                            byte cap = pos.getCell(tx, ty);
                            // Here a target qualifies when it is empty or when sideOf(cap) differs
                            // from player.
                            if (cap == 0 || ChessRules.sideOf(cap) != player) {
                                move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                // Unlike in searchDepth, each candidate must also leave
                                // isKingAttackedAfterMoveOnPosition false for player, and a single
                                // such move is enough to answer false.
                                if (!ChessRules.kingsFaceEachOther(state, move)
                                        && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                    return false;
                                }
                            }
                        }
                    }
                } else if (type == 5) {
                    // 车
                    for (int tx = x + 1; tx < 9; tx++) {
                        // Rook slides stop at the first occupied cell, which is itself a candidate
                        // when its piece does not belong to player.
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0 || ChessRules.sideOf(cap) != player) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        }
                        // The cell is tested first and the slide ends afterwards, so a capture on
                        // the blocking cell is still considered.
                        if (cap != 0) {
                            break;
                        }
                    }
                    for (int tx = x - 1; tx >= 0; tx--) {
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0 || ChessRules.sideOf(cap) != player) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                    for (int ty = y + 1; ty < 10; ty++) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0 || ChessRules.sideOf(cap) != player) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                    for (int ty = y - 1; ty >= 0; ty--) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0 || ChessRules.sideOf(cap) != player) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                } else if (type == 6) {
                    // 炮
                    for (int tx = x + 1; tx < 9; tx++) {
                        // Cannon quiet moves cover the empty run; the first occupied cell is only
                        // a screen.
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        } else {
                            // 隔一子吃子
                            for (int sx = tx + 1; sx < 9; sx++) {
                                // After the screen, the first occupied cell is the only capture
                                // candidate in this direction, and the scan ends there either way.
                                byte target = pos.getCell(sx, y);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != player) {
                                        move = new Move(piece, x, y, target, (byte) sx, y);
                                        if (!ChessRules.kingsFaceEachOther(state, move)
                                                && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                            return false;
                                        }
                                    }
                                    break;
                                }
                            }
                            // The outer slide also ends at the screen, matching searchDepth's
                            // cannon rule.
                            break;
                        }
                    }
                    for (int tx = x - 1; tx >= 0; tx--) {
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        } else {
                            for (int sx = tx - 1; sx >= 0; sx--) {
                                byte target = pos.getCell(sx, y);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != player) {
                                        move = new Move(piece, x, y, target, (byte) sx, y);
                                        if (!ChessRules.kingsFaceEachOther(state, move)
                                                && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                            return false;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    for (int ty = y + 1; ty < 10; ty++) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        } else {
                            for (int sy = ty + 1; sy < 10; sy++) {
                                byte target = pos.getCell(x, sy);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != player) {
                                        move = new Move(piece, x, y, target, x, (byte) sy);
                                        if (!ChessRules.kingsFaceEachOther(state, move)
                                                && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                            return false;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    for (int ty = y - 1; ty >= 0; ty--) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        } else {
                            for (int sy = ty - 1; sy >= 0; sy--) {
                                byte target = pos.getCell(x, sy);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != player) {
                                        move = new Move(piece, x, y, target, x, (byte) sy);
                                        if (!ChessRules.kingsFaceEachOther(state, move)
                                                && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                            return false;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else if (type == 4) {
                    // 马
                    int[] stepX = {1, 1, -1, -1, 2, 2, -2, -2};
                    // These are the same eight jumps as in searchDepth, and the leg square below
                    // is computed the same way.
                    int[] stepY = {2, -2, 2, -2, 1, -1, 1, -1};
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        if (tx >= 0 && tx < 9 && ty >= 0 && ty < 10) {
                            // 马脚
                            int legX;
                            int legY;
                            if (stepX[k] != 2 && stepX[k] != -2) {
                                legY = stepY[k] / 2 + y;
                                legX = x;
                            } else {
                                legX = stepX[k] / 2 + x;
                                legY = y;
                            }
                            // A blocked leg stops the jump whatever stands on the target.
                            if (pos.getCell(legX, legY) == 0) {
                                byte cap = pos.getCell(tx, ty);
                                if (cap == 0 || ChessRules.sideOf(cap) != player) {
                                    move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                    if (!ChessRules.kingsFaceEachOther(state, move)
                                            && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 3) {
                    // 相
                    int[] toXs, toYs;
                    // Player 0's elephant points are the rows 0, 2 and 4 table that searchDepth
                    // uses for turn 1; player 1 uses rows 5, 7 and 9.
                    if (player == 0) {
                        if (y == 0 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 0 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 2 && x == 0) {
                            toXs = new int[]{2, 2};
                            toYs = new int[]{0, 4};
                        } else if (y == 2 && x == 4) {
                            toXs = new int[]{2, 6, 2, 6};
                            toYs = new int[]{0, 0, 4, 4};
                        } else if (y == 2 && x == 8) {
                            toXs = new int[]{6, 6};
                            toYs = new int[]{0, 4};
                        } else if (y == 4 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 4 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{2, 2};
                        } else {
                            continue;
                        }
                    } else {
                        if (y == 9 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 9 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 7 && x == 0) {
                            toXs = new int[]{2, 2};
                            toYs = new int[]{9, 5};
                        } else if (y == 7 && x == 4) {
                            toXs = new int[]{2, 6, 2, 6};
                            toYs = new int[]{9, 9, 5, 5};
                        } else if (y == 7 && x == 8) {
                            toXs = new int[]{6, 6};
                            toYs = new int[]{9, 5};
                        } else if (y == 5 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 5 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{7, 7};
                        } else {
                            continue;
                        }
                    }
                    // Eye check by midpoint. Example: from (4,7) to (6,9) the eye is (5,8).
                    for (int k = 0; k < toXs.length; k++) {
                        // 象眼
                        if (pos.getCell((toXs[k] + x) / 2, (toYs[k] + y) / 2) == 0) {
                            byte cap = pos.getCell(toXs[k], toYs[k]);
                            if (cap == 0 || ChessRules.sideOf(cap) != player) {
                                move = new Move(piece, x, y, cap, (byte) toXs[k], (byte) toYs[k]);
                                if (!ChessRules.kingsFaceEachOther(state, move)
                                        && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                    return false;
                                }
                            }
                        }
                    }
                } else if (type == 2) {
                    // 士
                    int[] toXs, toYs;
                    // Player 0's advisors use palace rows 0 to 2 and player 1's use rows 7 to 9;
                    // the corner points reach only the centre.
                    if (player == 0) {
                        if (y == 0 || y == 2) {
                            if (x != 3 && x != 5) {
                                continue;
                            }
                            toXs = new int[]{4};
                            toYs = new int[]{1};
                        } else if (y == 1 && x == 4) {
                            toXs = new int[]{3, 5, 3, 5};
                            toYs = new int[]{0, 0, 2, 2};
                        } else {
                            continue;
                        }
                    } else {
                        if (y == 7 || y == 9) {
                            if (x != 3 && x != 5) {
                                continue;
                            }
                            toXs = new int[]{4};
                            toYs = new int[]{8};
                        } else if (y == 8 && x == 4) {
                            toXs = new int[]{3, 5, 3, 5};
                            toYs = new int[]{9, 9, 7, 7};
                        } else {
                            continue;
                        }
                    }
                    for (int k = 0; k < toXs.length; k++) {
                        byte cap = pos.getCell(toXs[k], toYs[k]);
                        if (cap == 0 || ChessRules.sideOf(cap) != player) {
                            move = new Move(piece, x, y, cap, (byte) toXs[k], (byte) toYs[k]);
                            if (!ChessRules.kingsFaceEachOther(state, move)
                                    && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                return false;
                            }
                        }
                    }
                } else if (type == 1) {
                    // 将帅，只能在九宫内走
                    int[] stepX = {0, 0, 1, -1};
                    int[] stepY = {1, -1, 0, 0};
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        // Player 0's king stays within rows 0 to 2 and player 1's within rows 7 to
                        // 9, both within columns 3 to 5.
                        if (tx >= 3 && tx <= 5
                                && (player == 0 && ty >= 0 && ty <= 2 || player == 1 && ty >= 7 && ty <= 9)) {
                            byte cap = pos.getCell(tx, ty);
                            if (cap == 0 || ChessRules.sideOf(cap) != player) {
                                move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                if (!ChessRules.kingsFaceEachOther(state, move)
                                        && !MoveGenerator.isKingAttackedAfterMoveOnPosition(state, move, player)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no candidate passed both tests; whether player is in check right now plays
        // no part in the answer.
        return true;
    }

    /**
     * Applies move to state through GameState.setCell, asks isMated for player and undoes the
     * move. It is called with turn, which in isMated's numbering selects the side not moving in
     * searchDepth, so it reports whether that side is left with no acceptable move. The undo puts
     * move.piece back on the origin and move.captured on the target; every Move built in
     * searchDepth carries the target cell it has just read.
     */
    private static boolean leavesSideMated(GameState state, Move move, int player) {
        state.setCell(move.fromX, move.fromY, 0);
        state.setCell(move.toX, move.toY, move.piece);
        // isMated reads the board in place, so the two writes must come before it and the restore
        // after it.
        boolean isSourceSideMated = isMated(state, player);
        // 悔棋
        state.setCell(move.fromX, move.fromY, move.piece);
        // Writing move.captured rather than 0 puts back a taken piece; for a move to an empty
        // cell, captured holds the 0 that was read there.
        state.setCell(move.toX, move.toY, move.captured);
        return isSourceSideMated;
    }

    /**
     * Asks whether srcPlayer, the defending side under isMated's numbering, has a reply that
     * breaks the check. It returns -2 on timeout, -1 when isKingAttacked holds for 1 - srcPlayer,
     * and 1 when srcPlayer is already mated. Otherwise it plays every reply through scoreMove and
     * returns the first negative score it meets; when no reply scores negative, the attack holds
     * and the result is 1.
     */
    private static int searchReply(GameState state, int srcPlayer, XiangqiBoard hctx) {
        // Only the checking pass of searchDepth calls this method, so the clock applies here
        // without any mode test.
        if (System.currentTimeMillis() - hctx.pathTimestamp > XiangqiBoard.timeLimit) {
            // 超过最大搜索时间
            return -2;
        }
        Position pos = state.position;
        Move move;
        int eval;

        // This test comes before any reply is tried: when isKingAttacked is true for 1 -
        // srcPlayer, the checking move counts as failed with -1.
        if (MoveGenerator.isKingAttacked(state, 1 - srcPlayer)) {
            return -1;
        }
        // When the defender has no acceptable reply at all, the check is mate and the attacker's
        // move wins.
        if (isMated(state, srcPlayer)) {
            return 1;
        }
        // 检测所有可能的应着，任一应着使杀着不成立即返回
        for (byte y = 0; y < 10; y++) {
            // Replies use the same piece geometry as isMated, but only kingsFaceEachOther filters
            // them here; unlike isMated, there is no isKingAttackedAfterMoveOnPosition test.
            for (byte x = 0; x < 9; x++) {
                byte piece = pos.getCell(x, y);
                // Same side filter as isMated: srcPlayer 0 moves values up to 8, and srcPlayer 1
                // moves values from 8 upward.
                if (piece == 0 || (srcPlayer == 0 && piece > 8) || (srcPlayer == 1 && piece < 8)) {
                    continue;
                }
                byte type = ChessRules.stripSideBit(piece);
                if (type == 7) {
                    // 兵
                    int[] stepX = new int[1];
                    int[] stepY = new int[1];
                    if (srcPlayer == 0 && y < 5) {
                        stepX[0] = 0;
                        stepY[0] = 1;
                    } else if (srcPlayer == 1 && y > 4) {
                        stepX[0] = 0;
                        stepY[0] = -1;
                    } else if (srcPlayer == 0 && y > 4) {// 过河后可横走
                        stepX = new int[]{0, 1, -1};
                        stepY = new int[]{1, 0, 0};
                    } else if (srcPlayer == 1 && y < 5) {// 过河后可横走
                        stepX = new int[]{0, 1, -1};
                        stepY = new int[]{-1, 0, 0};
                    }
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        if (tx >= 0 && tx < 9 && ty >= 0 && ty < 10) {
                            byte cap = pos.getCell(tx, ty);
                            if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                                move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                if (!ChessRules.kingsFaceEachOther(state, move)) {
                                    // scoreMove plays the reply in place and runs a full search
                                    // for the attacker. A negative score means the attacker found
                                    // no forced win after this reply, so the reply refutes the
                                    // check and its code is passed straight up, which keeps -2 and
                                    // -3 distinct from -1.
                                    eval = scoreMove(state, move, hctx);
                                    // Positive scores are ignored and the scan goes on, while one
                                    // negative reply is enough to stop. This is the mirror of
                                    // searchDepth, where one positive reply is enough to win.
                                    if (eval < 0) {
                                        return eval;
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 5) {
                    // 车
                    for (int tx = x + 1; tx < 9; tx++) {
                        // A defending rook slides until the first occupied cell, which is a
                        // candidate only when sideOf differs from srcPlayer.
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        }
                        // The slide stops after the first occupied cell whether or not it could be
                        // taken.
                        if (cap != 0) {
                            break;
                        }
                    }
                    for (int tx = x - 1; tx >= 0; tx--) {
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                    for (int ty = y + 1; ty < 10; ty++) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                    for (int ty = y - 1; ty >= 0; ty--) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        }
                        if (cap != 0) {
                            break;
                        }
                    }
                } else if (type == 6) {
                    // 炮
                    for (int tx = x + 1; tx < 9; tx++) {
                        // A defending cannon makes quiet moves over empty cells, then at most one
                        // capture beyond the first screen.
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        } else {
                            // 隔一子吃子
                            for (int sx = tx + 1; sx < 9; sx++) {
                                // The first piece past the screen ends this direction, and it is
                                // taken only when it does not belong to srcPlayer.
                                byte target = pos.getCell(sx, y);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != srcPlayer) {
                                        move = new Move(piece, x, y, target, (byte) sx, y);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            eval = scoreMove(state, move, hctx);
                                            if (eval < 0) {
                                                return eval;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            // The slide also ends at the screen, so no quiet move is generated
                            // beyond it.
                            break;
                        }
                    }
                    for (int tx = x - 1; tx >= 0; tx--) {
                        byte cap = pos.getCell(tx, y);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, (byte) tx, y);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        } else {
                            for (int sx = tx - 1; sx >= 0; sx--) {
                                byte target = pos.getCell(sx, y);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != srcPlayer) {
                                        move = new Move(piece, x, y, target, (byte) sx, y);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            eval = scoreMove(state, move, hctx);
                                            if (eval < 0) {
                                                return eval;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    for (int ty = y + 1; ty < 10; ty++) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        } else {
                            for (int sy = ty + 1; sy < 10; sy++) {
                                byte target = pos.getCell(x, sy);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != srcPlayer) {
                                        move = new Move(piece, x, y, target, x, (byte) sy);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            eval = scoreMove(state, move, hctx);
                                            if (eval < 0) {
                                                return eval;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    for (int ty = y - 1; ty >= 0; ty--) {
                        byte cap = pos.getCell(x, ty);
                        if (cap == 0) {
                            move = new Move(piece, x, y, cap, x, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        } else {
                            for (int sy = ty - 1; sy >= 0; sy--) {
                                byte target = pos.getCell(x, sy);
                                if (target != 0) {
                                    if (ChessRules.sideOf(target) != srcPlayer) {
                                        move = new Move(piece, x, y, target, x, (byte) sy);
                                        if (!ChessRules.kingsFaceEachOther(state, move)) {
                                            eval = scoreMove(state, move, hctx);
                                            if (eval < 0) {
                                                return eval;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else if (type == 4) {
                    // 马
                    int[] stepX = {1, 1, -1, -1, 2, 2, -2, -2};
                    // Defending horse jumps use the same offsets and the same leg rule as the
                    // other two generators.
                    int[] stepY = {2, -2, 2, -2, 1, -1, 1, -1};
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        if (tx >= 0 && tx < 9 && ty >= 0 && ty < 10) {
                            // 马脚
                            int legX;
                            int legY;
                            if (stepX[k] != 2 && stepX[k] != -2) {
                                legY = stepY[k] / 2 + y;
                                legX = x;
                            } else {
                                legX = stepX[k] / 2 + x;
                                legY = y;
                            }
                            // An occupied leg blocks the jump, as in searchDepth and isMated.
                            if (pos.getCell(legX, legY) == 0) {
                                byte cap = pos.getCell(tx, ty);
                                if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                                    move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                    if (!ChessRules.kingsFaceEachOther(state, move)) {
                                        eval = scoreMove(state, move, hctx);
                                        if (eval < 0) {
                                            return eval;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 3) {
                    // 相
                    int[] toXs, toYs;
                    // srcPlayer 0 uses the rows 0 to 4 elephant table, and srcPlayer 1 uses the
                    // rows 5 to 9 table.
                    if (srcPlayer == 0) {
                        if (y == 0 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 0 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 2 && x == 0) {
                            toXs = new int[]{2, 2};
                            toYs = new int[]{0, 4};
                        } else if (y == 2 && x == 4) {
                            toXs = new int[]{2, 6, 2, 6};
                            toYs = new int[]{0, 0, 4, 4};
                        } else if (y == 2 && x == 8) {
                            toXs = new int[]{6, 6};
                            toYs = new int[]{0, 4};
                        } else if (y == 4 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{2, 2};
                        } else if (y == 4 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{2, 2};
                        } else {
                            continue;
                        }
                    } else {
                        if (y == 9 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 9 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 7 && x == 0) {
                            toXs = new int[]{2, 2};
                            toYs = new int[]{9, 5};
                        } else if (y == 7 && x == 4) {
                            toXs = new int[]{2, 6, 2, 6};
                            toYs = new int[]{9, 9, 5, 5};
                        } else if (y == 7 && x == 8) {
                            toXs = new int[]{6, 6};
                            toYs = new int[]{9, 5};
                        } else if (y == 5 && x == 2) {
                            toXs = new int[]{0, 4};
                            toYs = new int[]{7, 7};
                        } else if (y == 5 && x == 6) {
                            toXs = new int[]{8, 4};
                            toYs = new int[]{7, 7};
                        } else {
                            continue;
                        }
                    }
                    // The eye is the midpoint of origin and target; a piece there suppresses that
                    // reply.
                    for (int k = 0; k < toXs.length; k++) {
                        // 象眼
                        if (pos.getCell((toXs[k] + x) / 2, (toYs[k] + y) / 2) == 0) {
                            byte cap = pos.getCell(toXs[k], toYs[k]);
                            if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                                move = new Move(piece, x, y, cap, (byte) toXs[k], (byte) toYs[k]);
                                if (!ChessRules.kingsFaceEachOther(state, move)) {
                                    eval = scoreMove(state, move, hctx);
                                    if (eval < 0) {
                                        return eval;
                                    }
                                }
                            }
                        }
                    }
                } else if (type == 2) {
                    // 士
                    int[] toXs, toYs;
                    // Advisor replies: each palace corner reaches only the centre, and the centre
                    // reaches all four corners of srcPlayer's palace.
                    if (srcPlayer == 0) {
                        if (y == 0 || y == 2) {
                            if (x != 3 && x != 5) {
                                continue;
                            }
                            toXs = new int[]{4};
                            toYs = new int[]{1};
                        } else if (y == 1 && x == 4) {
                            toXs = new int[]{3, 5, 3, 5};
                            toYs = new int[]{0, 0, 2, 2};
                        } else {
                            continue;
                        }
                    } else {
                        if (y == 7 || y == 9) {
                            if (x != 3 && x != 5) {
                                continue;
                            }
                            toXs = new int[]{4};
                            toYs = new int[]{8};
                        } else if (y == 8 && x == 4) {
                            toXs = new int[]{3, 5, 3, 5};
                            toYs = new int[]{9, 9, 7, 7};
                        } else {
                            continue;
                        }
                    }
                    for (int k = 0; k < toXs.length; k++) {
                        byte cap = pos.getCell(toXs[k], toYs[k]);
                        if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                            move = new Move(piece, x, y, cap, (byte) toXs[k], (byte) toYs[k]);
                            if (!ChessRules.kingsFaceEachOther(state, move)) {
                                eval = scoreMove(state, move, hctx);
                                if (eval < 0) {
                                    return eval;
                                }
                            }
                        }
                    }
                } else if (type == 1) {
                    // 将帅，只能在九宫内走
                    int[] stepX = {0, 0, 1, -1};
                    int[] stepY = {1, -1, 0, 0};
                    for (int k = 0; k < stepX.length; k++) {
                        int tx = x + stepX[k];
                        int ty = y + stepY[k];
                        // Defending king replies stay within columns 3 to 5 and srcPlayer's palace
                        // rows: 0 to 2 for 0 and 7 to 9 for 1.
                        if (tx >= 3 && tx <= 5
                                && (srcPlayer == 0 && ty >= 0 && ty <= 2 || srcPlayer == 1 && ty >= 7 && ty <= 9)) {
                            byte cap = pos.getCell(tx, ty);
                            if (cap == 0 || ChessRules.sideOf(cap) != srcPlayer) {
                                move = new Move(piece, x, y, cap, (byte) tx, (byte) ty);
                                if (!ChessRules.kingsFaceEachOther(state, move)) {
                                    eval = scoreMove(state, move, hctx);
                                    if (eval < 0) {
                                        return eval;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after every generated reply scored positive or was dropped by
        // kingsFaceEachOther, so the checking move counts as a forced win for this level.
        return 1;
    }
}
