/*
 * Searches a Xiangqi position for a forced win made of consecutive checking moves, with a one-move
 * leadsToMate test as fallback. searchRoot runs searchPly over checking moves. Each one is pushed
 * on the board's stack and answered by minimaxReply, which plays every reply in place through
 * scoreMove and so recurses into searchRoot. Results are 1 for a win or -1, -2, -3, and negative
 * codes travel back up unchanged or as a minimum. All levels share stackTop, startTime and
 * moveLimit, and in-place changes are undone before a scan resumes. One turn value selects
 * opposite piece codes in searchPly and in hasNoEscape or minimaxReply.
 */
package com.tt365.game;

/** Searches a Xiangqi position for forced winning sequences. */
public final class MoveSearcher {

    /**
     * Returns 1 as soon as either pass finds a win for turn, otherwise the first pass's code. The
     * quiet pass never returns -2, and its -1 or -3 is dropped, so a timeout or full stack met in
     * the checking pass is what the caller sees. scoreMove calls this after each reply, so both
     * passes run again at every depth.
     */
    public static int searchRoot(GameState g, int turn, XiangqiBoard board) {
        // First pass follows checking moves; the second looks for quiet moves that leave the opponent without a move
        int r = searchPly(g, turn, board, false);
        // The quiet pass also runs after a -2 from the first pass, since it has no clock test;
        // after a -3 it only gets anywhere if this level itself still has stack room.
        if (r < 0) {
            int r2 = searchPly(g, turn, board, true);
            // Example: the checking pass returns -2 and the quiet pass -1; r2 is not positive, so
            // -2 is returned and the timeout reaches the caller.
            if (r2 > 0) return r2;
        }
        return r;
    }

    // Returns 1 for a forced win, -2 when time runs out, -3 when the position stack is full
    private static int searchPly(GameState g, int turn, XiangqiBoard board, boolean onlyBlockingAndMate) {
        // Keeps one slot free: with a stack of length 32, stackTop 31 already returns -3 before
        // any move is tried. This is the only stack test in the recursion, since minimaxReply and
        // scoreMove reach it through searchRoot.
        if (board.stackTop >= board.stack.length - 1) return -3;
        // Example: startTime 10000, moveLimit 3000 and a clock reading of 13001 give 3001 > 3000,
        // so -2. The quiet pass skips this test, so its single scan is not cut short by the clock.
        if (!onlyBlockingAndMate && System.currentTimeMillis() - board.startTime > XiangqiBoard.moveLimit) return -2;
        // Every return after a pushStack first sets stackTop back to this value; the early returns
        // before the scan happen before anything is pushed.
        int savedTop = board.stackTop;
        // Lowest child result so far; it starts at -1 and only goes down, so a -2 or -3 from any
        // child outranks an ordinary failure.
        int w = -1;
        // pos is read throughout the scan; searched moves are written through game1 and
        // leadsToMate undoes its own change, so pos shows g's position whenever a piece is
        // examined.
        BoardPosition pos = g.position;
        // If MoveGenerator.isKingAttacked reports true for turn, this ply counts as won before any
        // move is generated.
        if (MoveGenerator.isKingAttacked(g, turn)) return 1;
        // hasNoEscape with 1 - turn scans the same piece codes this loop moves (8 and up for turn
        // 0), so a side to move that has no move scores -1 without searching.
        if (hasNoEscape(g, 1 - turn)) return -1;

        // Rows 0 to 9, files 0 to 8; the first winning candidate in this order ends the scan, so
        // later pieces are never tried once a win is found.
        for (byte r = 0; r < 10; r++) {
            for (byte f = 0; f < 9; f++) {
                byte p = pos.getPiece(f, r);
                if (p == 0) continue;
                // Turn 0 moves codes 8 and above, turn 1 codes 8 and below; hasNoEscape and
                // minimaxReply map the same turn value to the opposite codes.
                if (turn == 0 && p < 8) continue;
                if (turn == 1 && p > 8) continue;

                // Seven base types have generators below (7, 5, 6, 4, 3, 2, 1); any other value
                // yields no moves for this piece.
                byte baseType = BoardRules.toBaseType(p);

                if (baseType == 7) { // Pawn
                    // Placeholders only: for turn 0 or 1 the four branches below cover both row
                    // halves, so one of them replaces these arrays.
                    int[] fArr = {0};
                    int[] rArr = {0};

                    // Side 1 pawns advance toward higher rows and on rows 0 to 4 have only that
                    // step, so a pawn at (4,3) yields just (4,4).
                    if (turn==1 && r<5) {
                        fArr = new int[]{0};
                        rArr = new int[]{1};
                    } else if (turn==0 && r>4) {
                        // Side 0 pawns advance toward lower rows and on rows 5 to 9 have only the
                        // step to row r - 1.
                        fArr = new int[]{0};
                        rArr = new int[]{-1};
                    } else if (turn==1 && r>4) {
                        // On rows 5 to 9 a side 1 pawn adds both sideways steps: from (0,6) the
                        // offsets give (0,7), (1,6) and (-1,6), the last dropped by the bounds
                        // test.
                        fArr = new int[]{0,1,-1};
                        rArr = new int[]{1,0,0};
                    } else if (turn==0 && r<5) {
                        // Side 0 counterpart: on rows 0 to 4 it may step to row r - 1 or one file
                        // either way, never backward.
                        fArr = new int[]{0,1,-1};
                        rArr = new int[]{-1,0,0};
                    }

                    for (int i = 0; i < fArr.length; i++) {
                        int f1 = f+fArr[i]; int r1 = r+rArr[i];
                        // Drops steps off the 9-file, 10-row board before any square is read, so
                        // the getPiece call below only sees indexes inside the board.
                        if (f1<0 || f1>=9 || r1<0 || r1>=10) continue;
                        byte tp = pos.getPiece(f1, r1);
                        // A target is kept when empty or when sideOf equals turn; in this method
                        // that equality marks a capturable piece, the reverse of the test used by
                        // hasNoEscape and minimaxReply.
                        if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;

                        // Arguments are piece, origin file and row, the code found on the target,
                        // then target file and row; leadsToMate writes that third value back to
                        // undo the move.
                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        // Any move for which BoardRules.isKingsNotFacing returns true is dropped
                        // here, before copying or searching, as in every generator of this class.
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        // In the checking pass only moves that givesCheckAfterMove accepts are
                        // searched deeper and the rest are ignored; in the quiet pass the flag
                        // makes this whole test false, so every move goes to the leadsToMate
                        // branch.
                        if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                            // board.isCheckingMove can veto a checking move; a vetoed move is
                            // neither searched nor counted in w.
                            if(board.isCheckingMove(g,bm)) continue;
                            // The move is written through a fresh GameState filled by copyFrom
                            // rather than through g, whose position the scan is still reading.
                            GameState game1 = new GameState();
                            game1.copyFrom(g);
                            // Clear the origin, then write the piece on the target; a capture
                            // simply overwrites the code that was there.
                            game1.position.setPiece(bm.fromX,bm.fromY, 0);
                            game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                            // pushStack gets the child before the reply search; stackTop is set
                            // back right after minimaxReply returns, whatever the result, so the
                            // next candidate starts at the same depth.
                            board.pushStack(game1);
                            // The same turn is passed on: minimaxReply generates the other side's
                            // replies itself and returns 1 only when no reply escapes.
                            int ba = minimaxReply(game1, turn, board);
                            board.stackTop = savedTop;
                            // ba is 1 or negative. A win returns at once and the remaining
                            // candidates stay untried; otherwise the minimum keeps the worst code,
                            // so w = -1 and ba = -2 give w = -2.
                            if(ba>0){
                                return 1;
                            }else w = w<=ba?w:ba;
                        } else {
                            // Reached by a non-checking move in the checking pass, where the flag
                            // makes it do nothing, and by every move in the quiet pass, which wins
                            // at once if the move leaves the answering side without a move.
                            // leadsToMate restores g before returning.
                            if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                board.stackTop = savedTop;
                                return 1;
                            }
                        }
                    }

                } else if(baseType == 5) { //Xe
                    //Right
                    for (int f1 = f+1; f1 < 9; f1++) {
                        // The piece on the next square to the right; the slide stops after the
                        // first occupied square whether or not it could be taken.
                        byte tp = pos.getPiece(f1,r);
                        // Empty squares and pieces whose sideOf equals turn are targets; any other
                        // piece is left alone but still ends the slide at the break below.
                        if (tp == 0 || BoardRules.sideOf(tp) == turn) {
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            // Nested ifs instead of continue keep the blocking break at the end of
                            // the step reachable; a continue here would let the slide pass through
                            // an occupied square.
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    // A veto from isCheckingMove skips only this square; if it is
                                    // empty the slide goes on to the next one.
                                    if(!board.isCheckingMove(g,bm)) {
                                        GameState game1 = new GameState();
                                        game1.copyFrom(g);
                                        game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                        game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                        board.pushStack(game1);
                                        // game1 carries the move, so g and pos are unchanged for
                                        // the following squares of this slide.
                                        int ba = minimaxReply(game1, turn, board);
                                        board.stackTop = savedTop;
                                        // Example: a rook at (0,5) moving to (3,5) with a check
                                        // whose every reply ends in 1 returns here without trying
                                        // (4,5) or beyond.
                                        if(ba>0){
                                            return 1;
                                        }else w = w<=ba?w:ba;
                                    }
                                } else {
                                    // In the quiet pass every empty square along the slide, plus a
                                    // capturable piece at its end, is tested with leadsToMate.
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                        // Example: rook at (1,4), (2,4) empty, piece at (3,4): (2,4) is tried,
                        // (3,4) only if its piece passes the target rule, and (4,4) is never
                        // reached.
                        if (tp != 0) break;
                    }
                    //Left
                    for (int f1 = f-1; f1>=0; f1--) {
                        // Leftward slide toward file 0, with the same stopping rule as the
                        // rightward one.
                        byte tp = pos.getPiece(f1,r);
                        if (tp == 0 || BoardRules.sideOf(tp) == turn) {
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(!board.isCheckingMove(g,bm)) {
                                        GameState game1 = new GameState();
                                        game1.copyFrom(g);
                                        game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                        game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                        board.pushStack(game1);
                                        int ba = minimaxReply(game1, turn, board);
                                        board.stackTop = savedTop;
                                        if(ba>0){
                                            return 1;
                                        }else w = w<=ba?w:ba;
                                    }
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                        // Stops the leftward slide at its first piece; a rook on file 0 never
                        // enters this loop.
                        if (tp != 0) break;
                    }
                    //Up
                    for (int r1 = r+1; r1 < 10; r1++) {
                        // Upward slide toward row 9 along the same file, so only the row changes
                        // in the moves built here.
                        byte tp = pos.getPiece(f,r1);
                        if (tp == 0 || BoardRules.sideOf(tp) == turn) {
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(!board.isCheckingMove(g,bm)) {
                                        GameState game1 = new GameState();
                                        game1.copyFrom(g);
                                        game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                        game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                        board.pushStack(game1);
                                        int ba = minimaxReply(game1, turn, board);
                                        board.stackTop = savedTop;
                                        if(ba>0){
                                            return 1;
                                        }else w = w<=ba?w:ba;
                                    }
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                        // The upward slide ends at the first occupied row.
                        if (tp != 0) break;
                    }
                    //Down
                    for (int r1 = r-1; r1>=0; r1--) {
                        // Downward slide toward row 0; from row 0 the loop body never runs.
                        byte tp = pos.getPiece(f,r1);
                        if (tp == 0 || BoardRules.sideOf(tp) == turn) {
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(!board.isCheckingMove(g,bm)) {
                                        GameState game1 = new GameState();
                                        game1.copyFrom(g);
                                        game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                        game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                        board.pushStack(game1);
                                        int ba = minimaxReply(game1, turn, board);
                                        board.stackTop = savedTop;
                                        if(ba>0){
                                            return 1;
                                        }else w = w<=ba?w:ba;
                                    }
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                        // Last rook direction; after it the board scan moves on to the next
                        // square.
                        if (tp != 0) break;
                    }
                } else if(baseType == 6) { //Phao
                    //Right
                    for (int f1 = f+1; f1<9; f1++) {
                        // Reads squares to the right; until the first piece, the screen, the
                        // cannon moves like the rook but only onto empty squares.
                        byte tp = pos.getPiece(f1,r);
                        // An empty square is a plain move; the skips inside use continue, which
                        // costs nothing because an empty square never ends the scan.
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) continue;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            // The scan passes over an empty square to the next; only an occupied
                            // square starts the capture search below.
                            continue;
                        }
                        // tp at f1 is the screen; this inner loop finds the first piece past it,
                        // the only capture candidate in this direction.
                        for (int f2 = f1+1; f2 < 9; f2++) {
                            byte tp2 = pos.getPiece(f2,r);
                            // Empty squares between the screen and the next piece are passed over.
                            if(tp2==0)continue;
                            // If that first piece has a sideOf other than turn, there is no
                            // capture this way.
                            if (BoardRules.sideOf(tp2) != turn) break;
                            // The captured code is tp2, not the screen. Example: cannon at (0,3),
                            // (1,3) empty, screen at (2,3), (3,3) empty and a capturable piece at
                            // (4,3): the move lands on (4,3).
                            Move bm = new Move(p, f, r, tp2, (byte)f2, r);
                            // Rejections use break here, since there is no second capture
                            // candidate in this direction.
                            if(BoardRules.isKingsNotFacing(g,bm)) break;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) break;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            // Exactly one piece past the screen is ever considered, whatever
                            // happened to it.
                            break;
                        }
                        // The outer scan must also stop at the screen: squares beyond it are not
                        // plain moves for this piece.
                        break;
                    }
                    //Left
                    for (int f1 = f-1; f1>=0; f1--) {
                        // Leftward, the plain moves, screen and capture search mirror the
                        // rightward case with files counting down.
                        byte tp = pos.getPiece(f1,r);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) continue;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            continue;
                        }
                        // Example: cannon at (8,0), (7,0) empty, screen at (6,0), (5,0) and (4,0)
                        // empty, piece at (3,0): only (3,0) is tested as a capture, and (7,0) was
                        // already tried as a plain move.
                        for (int f2 = f1-1; f2>=0; f2--) {
                            byte tp2 = pos.getPiece(f2,r);
                            if(tp2==0)continue;
                            if (BoardRules.sideOf(tp2) != turn) break;
                            Move bm = new Move(p, f, r, tp2, (byte)f2, r);
                            if(BoardRules.isKingsNotFacing(g,bm)) break;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) break;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            break;
                        }
                        // The leftward scan ends at the screen as well.
                        break;
                    }
                    //Up
                    for (int r1 = r+1; r1 < 10; r1++) {
                        // Upward cannon moves keep file f; plain moves run up to the screen's row.
                        byte tp = pos.getPiece(f,r1);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) continue;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            continue;
                        }
                        // The capture search upward starts one row past the screen.
                        for (int r2 = r1+1; r2 < 10; r2++) {
                            byte tp2 = pos.getPiece(f,r2);
                            if(tp2==0)continue;
                            if (BoardRules.sideOf(tp2) != turn) break;
                            Move bm = new Move(p, f, r, tp2, f, (byte)r2);
                            if(BoardRules.isKingsNotFacing(g,bm)) break;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) break;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            break;
                        }
                        // The upward scan stops at the screen.
                        break;
                    }
                    //Down
                    for (int r1 = r-1; r1>=0; r1--) {
                        // Downward toward row 0, with the same three stages: plain moves, the
                        // screen, one capture candidate.
                        byte tp = pos.getPiece(f,r1);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) continue;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            continue;
                        }
                        // Example: cannon at (4,9), (4,8) empty, screen at (4,7), (4,6) empty,
                        // piece at (4,5): the only capture tried is to (4,5).
                        for (int r2 = r1-1; r2>=0; r2--) {
                            byte tp2 = pos.getPiece(f,r2);
                            if(tp2==0)continue;
                            if (BoardRules.sideOf(tp2) != turn) break;
                            Move bm = new Move(p, f, r, tp2, f, (byte)r2);
                            if(BoardRules.isKingsNotFacing(g,bm)) break;
                            if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                if(board.isCheckingMove(g,bm)) break;
                                GameState game1 = new GameState();
                                game1.copyFrom(g);
                                game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                board.pushStack(game1);
                                int ba = minimaxReply(game1, turn, board);
                                board.stackTop = savedTop;
                                if(ba>0){
                                    return 1;
                                }else w = w<=ba?w:ba;
                            } else {
                                if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                    board.stackTop = savedTop;
                                    return 1;
                                }
                            }
                            break;
                        }
                        // Ends the downward scan and so the cannon's moves.
                        break;
                    }
                } else if(baseType == 4) { //Ma
                    // Jumps as paired offsets, df[j] with dr[j]: one file and two rows, or two
                    // files and one row.
                    final int[] df = {1, 1, -1, -1, 2, 2, -2, -2};
                    final int[] dr = {2, -2, 2, -2, 1, -1, 1, -1};

                    for (int j = 0; j < df.length; j++) {
                        int f1 = f+df[j]; int r1 = r+dr[j];
                        // Off-board landings are dropped first; a piece at (0,0) keeps only (1,2)
                        // and (2,1).
                        if (f1<0 || f1>=9 || r1<0 || r1>=10) continue;

                        // leg square must be empty
                        int lf, lr;
                        // The leg is the neighbour one step along the long side of the jump.
                        // Example: from (4,4), df = -2 and dr = 1 land on (2,5) with leg (3,4); df
                        // = 1 and dr = -2 land on (5,2) with leg (4,3).
                        if (df[j] == 2 || df[j] == -2) {
                            lf = f+df[j]/2; lr = r;
                        } else {
                            lf = f; lr = r+dr[j]/2;
                        }
                        // Any piece on the leg blocks, whatever its side.
                        if (pos.getPiece(lf, lr) != 0) continue;

                        byte tp = pos.getPiece(f1, r1);
                        // The landing square passes when empty or holding a piece whose sideOf
                        // equals turn.
                        if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                            if(board.isCheckingMove(g,bm)) continue;
                            GameState game1 = new GameState();
                            game1.copyFrom(g);
                            game1.position.setPiece(bm.fromX,bm.fromY, 0);
                            game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                            board.pushStack(game1);
                            int ba = minimaxReply(game1, turn, board);
                            board.stackTop = savedTop;
                            if(ba>0){
                                return 1;
                            }else w = w<=ba?w:ba;
                        } else {
                            // In the quiet pass each of up to eight jumps is tested with
                            // leadsToMate.
                            if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                board.stackTop = savedTop;
                                return 1;
                            }
                        }
                    }
                } else if (baseType == 3) {  // Tinh (Elephant) — blocking piece at midpoint
                    // Side 1 elephants move only from the seven squares listed on rows 0, 2 and 4;
                    // an elephant anywhere else gets no moves here.
                    if (turn == 1) {
                        // From (2,0) the targets are (0,2) and (4,2).
                        if (r == 0 && f == 2) {
                            int[] pf = {0, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                // The eye is the midpoint: for (2,0) to (0,2) it is ((0+2)/2,
                                // (2+0)/2) = (1,1), and any piece there blocks.
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                // Same target rule as the other pieces in this method.
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 0 && f == 6) {
                            // From (6,0) the targets are (8,2) and (4,2), with eyes (7,1) and
                            // (5,1).
                            int[] pf = {8, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 2 && f == 0) {
                            // From (0,2) the targets are (2,0) and (2,4), with eyes (1,1) and
                            // (1,3).
                            int[] pf = {2, 2}, pr = {0, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 2 && f == 4) {
                            // The centre (4,2) has all four diagonal targets, with eyes (3,1),
                            // (5,1), (3,3) and (5,3).
                            int[] pf = {2, 6, 2, 6}, pr = {0, 0, 4, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 2 && f == 8) {
                            // From (8,2) the targets are (6,0) and (6,4), with eyes (7,1) and
                            // (7,3).
                            int[] pf = {6, 6}, pr = {0, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 4 && f == 2) {
                            // From (2,4) the targets are (0,2) and (4,2), both on row 2, so side 1
                            // elephants stay on rows 0 to 4.
                            int[] pf = {0, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 4 && f == 6) {
                            // From (6,4) the targets are (8,2) and (4,2), with eyes (7,3) and
                            // (5,3).
                            int[] pf = {8, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                    } else {
                        // Side 0 elephants use the mirrored set of squares on rows 9, 7 and 5.
                        if (r == 9 && f == 2) {
                            // From (2,9) the targets are (0,7) and (4,7), with eyes (1,8) and
                            // (3,8).
                            int[] pf = {0, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 9 && f == 6) {
                            // From (6,9) the targets are (8,7) and (4,7).
                            int[] pf = {8, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 7 && f == 0) {
                            // From (0,7) the targets are (2,9) and (2,5), with eyes (1,8) and
                            // (1,6).
                            int[] pf = {2, 2}, pr = {9, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 7 && f == 4) {
                            // From the centre (4,7) all four targets are tried; the move to (6,5),
                            // for one, has eye (5,6).
                            int[] pf = {2, 6, 2, 6}, pr = {9, 9, 5, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 7 && f == 8) {
                            // From (8,7) the targets are (6,9) and (6,5).
                            int[] pf = {6, 6}, pr = {9, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 5 && f == 2) {
                            // From (2,5) the targets are on row 7 only, so side 0 elephants stay
                            // on rows 5 to 9.
                            int[] pf = {0, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 5 && f == 6) {
                            // From (6,5) the targets are (8,7) and (4,7), with eyes (7,6) and
                            // (5,6).
                            int[] pf = {8, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                } else if (baseType == 2) {  // Sy (Advisor) — diagonal steps within Palace
                    // Side 1 advisors move between the palace corners (3,0), (5,0), (3,2), (5,2)
                    // and the centre (4,1).
                    if (turn == 1) {
                        // On rows 0 and 2 only a corner can move, and only to the centre.
                        if (r == 0 || r == 2) {
                            // Files other than 3 and 5 on these rows produce nothing; the centre
                            // must be empty or hold a piece whose sideOf equals turn.
                            if ((f == 3 || f == 5) && (pos.getPiece(4, 1) == 0 || BoardRules.sideOf(pos.getPiece(4, 1)) == turn)) {
                                Move bm = new Move(p, f, r, pos.getPiece(4, 1), (byte)4, (byte)1);
                                // This continue moves the board scan to the next square, which
                                // loses nothing because a corner has a single move.
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 1 && f == 4) {
                            // From the centre all four corners are tried in turn.
                            int[] pf = {3,5,3,5}, pr = {0,0,2,2};
                            for (int i=0;i<pf.length;i++) {
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                    } else {
                        // Side 0 advisors use palace rows 7 to 9 with the centre at (4,8).
                        if (r == 7 || r == 9) {
                            // A corner on file 3 or 5 has the single target (4,8).
                            if ((f == 3 || f == 5) && (pos.getPiece(4, 8) == 0 || BoardRules.sideOf(pos.getPiece(4, 8)) == turn)) {
                                Move bm = new Move(p, f, r, pos.getPiece(4, 8), (byte)4, (byte)8);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        } else if (r == 8 && f == 4) {
                            // The centre (4,8) tries (3,9), (5,9), (3,7) and (5,7).
                            int[] pf = {3,5,3,5}, pr = {9,9,7,7};
                            for (int i=0;i<pf.length;i++) {
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;
                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                                    if(board.isCheckingMove(g,bm)) continue;
                                    GameState game1 = new GameState();
                                    game1.copyFrom(g);
                                    game1.position.setPiece(bm.fromX,bm.fromY, 0);
                                    game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                                    board.pushStack(game1);
                                    int ba = minimaxReply(game1, turn, board);
                                    board.stackTop = savedTop;
                                    if(ba>0){
                                        return 1;
                                    }else w = w<=ba?w:ba;
                                } else {
                                    if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                        board.stackTop = savedTop;
                                        return 1;
                                    }
                                }
                            }
                        }
                    }
                } else if(baseType == 1) { // King (Tuong) — 1 step orthogonal within Palace
                    // Four orthogonal steps of one square each.
                    int[] df = {0,0,1,-1}, dr = {1,-1,0,0};

                    for (int j = 0; j < df.length; j++) {
                        int f1 = f+df[j]; int r1 = r+dr[j];
                        // Palace bounds: files 3 to 5, rows 0 to 2 for side 1 and 7 to 9 for side
                        // 0. Example: a side 1 king at (3,0) keeps (3,1) and (4,0); (2,0) fails
                        // the file test and (3,-1) the row test.
                        if (f1<3 || f1>5 || !(turn==1 && r1>=0 && r1<=2 || turn==0 && r1>=7 && r1<=9)) continue;
                        byte tp = pos.getPiece(f1, r1);
                        // The usual target rule: empty, or a piece whose sideOf equals turn.
                        if (tp != 0 && BoardRules.sideOf(tp) != turn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        if (MoveGenerator.givesCheckAfterMove(g, bm, turn) && !onlyBlockingAndMate) {
                            if(board.isCheckingMove(g,bm)) continue;
                            GameState game1 = new GameState();
                            game1.copyFrom(g);
                            game1.position.setPiece(bm.fromX,bm.fromY, 0);
                            game1.position.setPiece(bm.toX,bm.toY, bm.piece);

                            board.pushStack(game1);
                            int ba = minimaxReply(game1, turn, board);
                            board.stackTop = savedTop;
                            if(ba>0){
                                return 1;
                            }else w = w<=ba?w:ba;
                        } else {
                            // King steps are the last generator; in the quiet pass they are tried
                            // with leadsToMate like the rest.
                            if (onlyBlockingAndMate && leadsToMate(g, bm, turn)) {
                                board.stackTop = savedTop;
                                return 1;
                            }
                        }
                    }
                }
            }
        }
        // No candidate won: stackTop is restored once more and w returned, -1 unless a child
        // reported -2 or -3.
        board.stackTop = savedTop;
        return w;
    }

    /**
     * Plays one reply in place on g.position, asks searchRoot whether the attacker still wins,
     * then writes back both squares. The side is taken from the reply's piece: codes above 8 give
     * 1, others 0. A reply coded 3 gives turn 0, and searchPly with 0 moves codes 8 and up, the
     * side facing that reply.
     */
    private static int scoreMove(GameState g, Move bm,XiangqiBoard board) {
        // Saved from the board rather than from bm, so the restore puts back exactly what was on
        // both squares.
        byte fromP2 = g.position.getPiece(bm.fromX, bm.fromY);
        byte toP2 = g.position.getPiece(bm.toX, bm.toY);
        g.position.setPiece(bm.fromX, bm.fromY, 0);
        g.position.setPiece(bm.toX, bm.toY, bm.piece);
        // Recursion point: the whole two-pass search restarts on the changed position, sharing the
        // board's stack and clock.
        int s = searchRoot(g, bm.piece > 8 ? 1 : 0,board);
        // Restored before returning even when the result is negative, so minimaxReply's scan of
        // the same position goes on unchanged.
        g.position.setPiece(bm.fromX, bm.fromY, fromP2);
        g.position.setPiece(bm.toX, bm.toY, toP2);
        return s;
    }

    /**
     * Returns false at the first move of side toTurn that isKingsNotFacing does not reject and
     * wouldKingBeAttacked does not flag, and true when no such move exists. toTurn 0 scans codes
     * up to 8 and toTurn 1 codes 8 and up. A target is open when empty or holding a piece whose
     * sideOf differs from toTurn. searchPly, leadsToMate and minimaxReply all use it to detect a
     * side left without a move.
     */
    public static boolean hasNoEscape(GameState g, int toTurn) {
        BoardPosition pos = g.position;
        for (byte r = 0; r < 10; r++) {
            for (byte f = 0; f < 9; f++) {
                byte p = pos.getPiece(f, r);
                if (p == 0) continue;
                // Reversed from searchPly: here toTurn 0 means codes up to 8.
                if (toTurn == 0 && p > 8) continue;
                if (toTurn == 1 && p < 8) continue;

                // The same seven base types as in searchPly; other values contribute no move.
                byte baseType = BoardRules.toBaseType(p);

                if (baseType == 7) { // Pawn
                    // Placeholders, replaced by one of the four branches when toTurn is 0 or 1.
                    int[] fArr = {0};
                    int[] rArr = {0};

                    // toTurn 0 pawns advance toward higher rows, the direction searchPly gives
                    // side 1.
                    if (toTurn ==0 && r<5) {
                        fArr = new int[]{0};
                        rArr = new int[]{1};
                    } else if (toTurn ==1 && r>4) {
                        fArr = new int[]{0};
                        rArr = new int[]{-1};
                    } else if (toTurn ==0 && r>4) {
                        // Past row 4 a toTurn 0 pawn also steps sideways: from (8,7) it tries
                        // (8,8) and (7,7), while (9,7) fails the bounds test.
                        fArr = new int[]{0,1,-1};
                        rArr = new int[]{1,0,0};
                    } else if (toTurn ==1 && r<5) {
                        // toTurn 1 pawns on rows 0 to 4 step to row r - 1 or one file sideways.
                        fArr = new int[]{0,1,-1};
                        rArr = new int[]{-1,0,0};
                    }

                    for (int i = 0; i < fArr.length; i++) {
                        int f1 = f+fArr[i]; int r1 = r+rArr[i];
                        if (f1<0 || f1>=9 || r1<0 || r1>=10) continue;
                        byte tp = pos.getPiece(f1, r1);
                        // A target holding a piece whose sideOf equals toTurn is closed.
                        if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        // A move rejected by isKingsNotFacing does not count as an escape.
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                        // A single surviving move disproves the no-escape case, so the whole scan
                        // stops.
                        return false;
                    }

                } else if(baseType == 5) { //Xe
                    //Right
                    for (int f1 = f+1; f1 < 9; f1++) {
                        byte tp = pos.getPiece(f1,r);
                        // Open targets here are empty squares and pieces whose sideOf differs from
                        // toTurn, the reverse of searchPly's rule.
                        if (tp == 0 || BoardRules.sideOf(tp) != toTurn) {
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            // cannot move into check
                            if (!BoardRules.isKingsNotFacing(g,bm) && !MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) return false;
                        }
                        // The slide ends at the first occupied square even when it was not an open
                        // target.
                        if (tp != 0) break;
                    }
                    //Left
                    for (int f1 = f-1; f1>=0; f1--) {
                        byte tp = pos.getPiece(f1,r);
                        if (tp == 0 || BoardRules.sideOf(tp) != toTurn) {
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            // cannot move into check
                            if (!BoardRules.isKingsNotFacing(g,bm) && !MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) return false;
                        }
                        // The leftward slide stops the same way.
                        if (tp != 0) break;
                    }
                    //Up
                    for (int r1 = r+1; r1 < 10; r1++) {
                        // Vertical slides keep file f and vary only the row.
                        byte tp = pos.getPiece(f,r1);
                        if (tp == 0 || BoardRules.sideOf(tp) != toTurn) {
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            // cannot move into check
                            if (!BoardRules.isKingsNotFacing(g,bm) && !MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) return false;
                        }
                        if (tp != 0) break;
                    }
                    //Down
                    for (int r1 = r-1; r1>=0; r1--) {
                        byte tp = pos.getPiece(f,r1);
                        if (tp == 0 || BoardRules.sideOf(tp) != toTurn) {
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            // cannot move into check
                            if (!BoardRules.isKingsNotFacing(g,bm) && !MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) return false;
                        }
                        if (tp != 0) break;
                    }
                } else if(baseType == 6) { //Phao
                    //Right
                    for (int f1 = f+1; f1<9; f1++) {
                        byte tp = pos.getPiece(f1,r);
                        // Plain moves go only onto empty squares before the screen.
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            // A rejected plain move lets the scan continue to the next square.
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                            // The first acceptable plain move ends the search with false.
                            return false;
                        }else{
                            // A piece at f1 is the screen; only the first piece past it can be
                            // captured.
                            for (int f2 = f1+1; f2 < 9; f2++) {
                                byte tp2 = pos.getPiece(f2,r);
                                if(tp2==0)continue;
                                // That piece is capturable only when its sideOf differs from
                                // toTurn.
                                if (BoardRules.sideOf(tp2) != toTurn) {
                                    Move bm = new Move(p, f, r, tp2, (byte)f2, r);
                                    // Either rejection ends the capture search, as there is no
                                    // second candidate.
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) break; // cannot move into check

                                    return false;
                                }
                                // The first piece past the screen belongs with toTurn, so there is
                                // no capture.
                                break;
                            }
                            // Nothing past the screen is a plain move, so this direction is done.
                            break;
                        }
                    }
                    //Left
                    for (int f1 = f-1; f1>=0; f1--) {
                        byte tp = pos.getPiece(f1,r);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                            return false;
                        }else{
                            // Leftward capture search past the screen, counting files down.
                            for (int f2 = f1-1; f2>=0; f2--) {
                                byte tp2 = pos.getPiece(f2,r);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != toTurn) {
                                    Move bm = new Move(p, f, r, tp2, (byte)f2, r);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) break; // cannot move into check

                                    return false;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    //Up
                    for (int r1 = r+1; r1 < 10; r1++) {
                        byte tp = pos.getPiece(f,r1);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                            return false;
                        }else{
                            // Example: cannon at (4,2), (4,3) empty, screen at (4,4), (4,5) empty
                            // and a piece at (4,6): only (4,6) is a capture candidate.
                            for (int r2 = r1+1; r2 < 10; r2++) {
                                byte tp2 = pos.getPiece(f,r2);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != toTurn) {
                                    Move bm = new Move(p, f, r, tp2, f, (byte)r2);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) break; // cannot move into check

                                    return false;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    //Down
                    for (int r1 = r-1; r1>=0; r1--) {
                        byte tp = pos.getPiece(f,r1);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                            return false;
                        }else{
                            // The downward capture search starts one row below the screen.
                            for (int r2 = r1-1; r2>=0; r2--) {
                                byte tp2 = pos.getPiece(f,r2);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != toTurn) {
                                    Move bm = new Move(p, f, r, tp2, f, (byte)r2);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) break; // cannot move into check

                                    return false;
                                }
                                break;
                            }
                            break;
                        }
                    }
                } else if(baseType == 4) { //Ma
                    // Same jump table and leg rule as in searchPly.
                    final int[] df = {1, 1, -1, -1, 2, 2, -2, -2};
                    final int[] dr = {2, -2, 2, -2, 1, -1, 1, -1};

                    for (int j = 0; j < df.length; j++) {
                        int f1 = f+df[j]; int r1 = r+dr[j];
                        if (f1<0 || f1>=9 || r1<0 || r1>=10) continue;
                        // leg square must be empty
                        int lf, lr;
                        if (df[j] == 2 || df[j] == -2) {
                            lf = f+df[j]/2; lr = r;
                        } else {
                            lf = f; lr = r+dr[j]/2;
                        }
                        // A filled leg blocks the jump for either side.
                        if (pos.getPiece(lf, lr) != 0) continue;

                        byte tp = pos.getPiece(f1, r1);
                        // Landing on a piece whose sideOf equals toTurn is closed.
                        if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                        // The first jump that survives both checks ends the scan.
                        return false;
                    }
                } else if (baseType == 3) {  // Tinh (Elephant) — blocking piece at midpoint
                    // toTurn 0 elephants use the row 0, 2 and 4 squares, the set searchPly gives
                    // side 1.
                    if (toTurn == 0) {
                        if (r == 0 && f == 2) {
                            int[] pf = {0, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                // Eye test as in searchPly; (2,0) to (4,2), for one, checks (3,1).
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 0 && f == 6) {
                            int[] pf = {8, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 2 && f == 0) {
                            int[] pf = {2, 2}, pr = {0, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 2 && f == 4) {
                            // The centre (4,2) offers up to four escapes.
                            int[] pf = {2, 6, 2, 6}, pr = {0, 0, 4, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 2 && f == 8) {
                            int[] pf = {6, 6}, pr = {0, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 4 && f == 2) {
                            int[] pf = {0, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 4 && f == 6) {
                            int[] pf = {8, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        }
                    } else {
                        // toTurn 1 elephants use the squares on rows 5, 7 and 9.
                        if (r == 9 && f == 2) {
                            int[] pf = {0, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 9 && f == 6) {
                            int[] pf = {8, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 7 && f == 0) {
                            int[] pf = {2, 2}, pr = {9, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 7 && f == 4) {
                            // From the centre (4,7) all four targets are tried; to (2,9) the eye
                            // is (3,8).
                            int[] pf = {2, 6, 2, 6}, pr = {9, 9, 5, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 7 && f == 8) {
                            int[] pf = {6, 6}, pr = {9, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 5 && f == 2) {
                            int[] pf = {0, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 5 && f == 6) {
                            int[] pf = {8, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        }
                    }
                } else if (baseType == 2) {  // Sy (Advisor) — diagonal steps within Palace
                    // toTurn 0 advisors move inside the row 0 to 2 palace.
                    if (toTurn == 0) {
                        if (r == 0 || r == 2) {
                            // A corner moves to the centre (4,1) when it is empty or holds a piece
                            // whose sideOf differs from toTurn.
                            if ((f == 3 || f == 5) && (pos.getPiece(4, 1) == 0 || BoardRules.sideOf(pos.getPiece(4, 1)) != toTurn)) {
                                Move bm = new Move(p, f, r, pos.getPiece(4, 1), (byte)4, (byte)1);
                                // continue moves to the next board square; a corner has only this
                                // move.
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 1 && f == 4) {
                            // From the centre all four corners are tried.
                            int[] pf = {3,5,3,5}, pr = {0,0,2,2};
                            for (int i=0;i<pf.length;i++) {
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        }
                    } else {
                        // toTurn 1 advisors use the row 7 to 9 palace with centre (4,8).
                        if (r == 7 || r == 9) {
                            if ((f == 3 || f == 5) && (pos.getPiece(4, 8) == 0 || BoardRules.sideOf(pos.getPiece(4, 8)) != toTurn)) {
                                Move bm = new Move(p, f, r, pos.getPiece(4, 8), (byte)4, (byte)8);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        } else if (r == 8 && f == 4) {
                            int[] pf = {3,5,3,5}, pr = {9,9,7,7};
                            for (int i=0;i<pf.length;i++) {
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                                return false;
                            }
                        }
                    }
                } else if(baseType == 1) { // King (Tuong) — 1 step orthogonal within Palace
                    // King steps, one square orthogonally.
                    int[] df = {0,0,1,-1}, dr = {1,-1,0,0};

                    for (int j = 0; j < df.length; j++) {
                        int f1 = f+df[j]; int r1 = r+dr[j];
                        // Example: a toTurn 1 king at (5,9) keeps (5,8) and (4,9); (6,9) fails the
                        // file test and (5,10) the row test.
                        if (f1<3 || f1>5 || !(toTurn==0 && r1>=0 && r1<=2 || toTurn==1 && r1>=7 && r1<=9)) continue;
                        byte tp = pos.getPiece(f1, r1);
                        if (tp != 0 && BoardRules.sideOf(tp) == toTurn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        if (MoveGenerator.wouldKingBeAttacked(g, bm, toTurn)) continue; // cannot move into check

                        return false;
                    }
                }
            }
        }
        // No piece of toTurn had a move that passed the checks; this is also the result when
        // toTurn has no pieces on the board.
        return true;
    }

    /**
     * Plays bm on g in place through g.setPiece, asks hasNoEscape for turn, then writes bm.piece
     * back to the origin and bm.captured to the target. With the same turn value hasNoEscape scans
     * the codes searchPly did not move (up to 8 for turn 0, versus 8 and up), so it tests the side
     * that would have to answer bm.
     */
    private static boolean leadsToMate(GameState g, Move bm,int turn) {
        g.setPiece(bm.fromX,bm.fromY, 0);
        g.setPiece(bm.toX,bm.toY, bm.piece);
        boolean c = hasNoEscape(g,turn);
        // The undo relies on bm.captured having been read from the target square just before bm
        // was built, so the board comes back exactly as scanned.
        g.setPiece(bm.fromX,bm.fromY, bm.piece);
        g.setPiece(bm.toX,bm.toY, bm.captured);
        return c;
    }

    /**
     * Answers for the side that did not make the last move: each reply goes through scoreMove, the
     * first negative result is returned as it is, and 1 means every reply was tried and none
     * escaped. It pushes nothing on the board's stack; the searchPly calls below it do their own
     * resets.
     */
    private static int minimaxReply(GameState g, int turn, XiangqiBoard board) {
        // The clock is tested before generating replies, so a timeout deep in the tree returns -2
        // up through every level.
        if(System.currentTimeMillis() - board.startTime>XiangqiBoard.moveLimit) return -2;
        BoardPosition pos = g.position;
        // If isKingAttacked reports true for 1 - turn, the line fails with -1 before any reply is
        // tried.
        if (MoveGenerator.isKingAttacked(g, 1 - turn)) return-1;
        // hasNoEscape scans the same codes as this loop, so a replying side with no move makes the
        // line a win.
        if (hasNoEscape(g, turn)) return 1;

        for (byte r = 0; r < 10; r++) {
            for (byte f = 0; f < 9; f++) {
                byte p = pos.getPiece(f, r);
                if (p == 0) continue;
                // Turn 0 here scans codes up to 8, the pieces searchPly did not move for the same
                // turn value.
                if (turn == 0 && p > 8) continue;
                if (turn == 1 && p < 8) continue;

                byte baseType = BoardRules.toBaseType(p);

                if (baseType == 7) { // Pawn
                    int[] fArr = {0};
                    int[] rArr = {0};

                    // Pawn directions follow hasNoEscape's numbering: turn 0 pawns move toward
                    // higher rows.
                    if (turn==0 && r<5) {
                        fArr = new int[]{0};
                        rArr = new int[]{1};
                    } else if (turn==1 && r>4) {
                        fArr = new int[]{0};
                        rArr = new int[]{-1};
                    } else if (turn==0 && r>4) {
                        fArr = new int[]{0,1,-1};
                        rArr = new int[]{1,0,0};
                    } else if (turn==1 && r<5) {
                        fArr = new int[]{0,1,-1};
                        rArr = new int[]{-1,0,0};
                    }

                    for (int i = 0; i < fArr.length; i++) {
                        int f1 = f+fArr[i]; int r1 = r+rArr[i];
                        if (f1<0 || f1>=9 || r1<0 || r1>=10) continue;
                        byte tp = pos.getPiece(f1, r1);
                        // Replies may capture pieces whose sideOf differs from turn.
                        if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        // scoreMove plays the reply on g.position, the game1 built in searchPly,
                        // and restores it before returning, so this scan keeps reading the same
                        // board.
                        final int d = scoreMove(g, bm,board);
                        // Any negative code ends the reply scan: one reply after which no win is
                        // found (-1), or any search that hit the clock (-2) or the stack (-3),
                        // fails the line.
                        if(d<0) return d;
                    }

                } else if(baseType == 5) { //Xe
                    //Right
                    for (int f1 = f+1; f1 < 9; f1++) {
                        byte tp = pos.getPiece(f1,r);
                        // Slide targets are empty squares and pieces whose sideOf differs from
                        // turn.
                        if (tp == 0 || BoardRules.sideOf(tp) != turn) {
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                        // The slide stops at the first piece, taken or not.
                        if (tp != 0) break;
                    }
                    //Left
                    for (int f1 = f-1; f1>=0; f1--) {
                        byte tp = pos.getPiece(f1,r);
                        if (tp == 0 || BoardRules.sideOf(tp) != turn) {
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                        if (tp != 0) break;
                    }
                    //Up
                    for (int r1 = r+1; r1 < 10; r1++) {
                        byte tp = pos.getPiece(f,r1);
                        if (tp == 0 || BoardRules.sideOf(tp) != turn) {
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                        if (tp != 0) break;
                    }
                    //Down
                    for (int r1 = r-1; r1>=0; r1--) {
                        byte tp = pos.getPiece(f,r1);
                        if (tp == 0 || BoardRules.sideOf(tp) != turn) {
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(!BoardRules.isKingsNotFacing(g,bm)) {
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                        if (tp != 0) break;
                    }
                } else if(baseType == 6) { //Phao
                    //Right
                    for (int f1 = f+1; f1<9; f1++) {
                        byte tp = pos.getPiece(f1,r);
                        // A plain cannon reply onto an empty square before the screen.
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            final int d = scoreMove(g, bm,board);
                            if(d<0) return d;
                        }else{
                            // Capture search past the screen for the replying cannon.
                            for (int f2 = f1+1; f2 < 9; f2++) {
                                byte tp2 = pos.getPiece(f2,r);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != turn) {
                                    Move bm = new Move(p, f, r, tp2, (byte)f2, r);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    final int d = scoreMove(g, bm,board);
                                    if(d<0) return d;
                                }
                                // Only the first piece past the screen counts.
                                break;
                            }
                            // The screen ends this direction.
                            break;
                        }
                    }
                    //Left
                    for (int f1 = f-1; f1>=0; f1--) {
                        byte tp = pos.getPiece(f1,r);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, (byte)f1, r);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            final int d = scoreMove(g, bm,board);
                            if(d<0) return d;
                        }else{
                            for (int f2 = f1-1; f2>=0; f2--) {
                                byte tp2 = pos.getPiece(f2,r);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != turn) {
                                    Move bm = new Move(p, f, r, tp2, (byte)f2, r);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    final int d = scoreMove(g, bm,board);
                                    if(d<0) return d;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    //Up
                    for (int r1 = r+1; r1 < 10; r1++) {
                        byte tp = pos.getPiece(f,r1);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            final int d = scoreMove(g, bm,board);
                            if(d<0) return d;
                        }else{
                            for (int r2 = r1+1; r2 < 10; r2++) {
                                byte tp2 = pos.getPiece(f,r2);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != turn) {
                                    Move bm = new Move(p, f, r, tp2, f, (byte)r2);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    final int d = scoreMove(g, bm,board);
                                    if(d<0) return d;
                                }
                                break;
                            }
                            break;
                        }
                    }
                    //Down
                    for (int r1 = r-1; r1>=0; r1--) {
                        byte tp = pos.getPiece(f,r1);
                        if(tp==0){
                            Move bm = new Move(p, f, r, tp, f, (byte)r1);
                            if(BoardRules.isKingsNotFacing(g,bm)) continue;
                            final int d = scoreMove(g, bm,board);
                            if(d<0) return d;
                        }else{
                            for (int r2 = r1-1; r2>=0; r2--) {
                                byte tp2 = pos.getPiece(f,r2);
                                if(tp2==0)continue;
                                if (BoardRules.sideOf(tp2) != turn) {
                                    Move bm = new Move(p, f, r, tp2, f, (byte)r2);
                                    if(BoardRules.isKingsNotFacing(g,bm)) break;
                                    final int d = scoreMove(g, bm,board);
                                    if(d<0) return d;
                                }
                                break;
                            }
                            break;
                        }
                    }
                } else if(baseType == 4) { //Ma
                    // Jump table and leg rule as above.
                    final int[] df = {1, 1, -1, -1, 2, 2, -2, -2};
                    final int[] dr = {2, -2, 2, -2, 1, -1, 1, -1};

                    for (int j = 0; j < df.length; j++) {
                        int f1 = f+df[j]; int r1 = r+dr[j];
                        if (f1<0 || f1>=9 || r1<0 || r1>=10) continue;
                        // leg square must be empty
                        int lf, lr;
                        if (df[j] == 2 || df[j] == -2) {
                            lf = f+df[j]/2; lr = r;
                        } else {
                            lf = f; lr = r+dr[j]/2;
                        }
                        // A blocked leg rules the jump out.
                        if (pos.getPiece(lf, lr) != 0) continue;

                        byte tp = pos.getPiece(f1, r1);
                        if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        final int d = scoreMove(g, bm,board);
                        if(d<0) return d;
                    }
                } else if (baseType == 3) {  // Tinh (Elephant) — blocking piece at midpoint
                    // Turn 0 here uses the row 0 to 4 elephant squares, the same set hasNoEscape
                    // gives toTurn 0.
                    if (turn == 0) {
                        if (r == 0 && f == 2) {
                            int[] pf = {0, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 0 && f == 6) {
                            int[] pf = {8, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 2 && f == 0) {
                            int[] pf = {2, 2}, pr = {0, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 2 && f == 4) {
                            // From (4,2) up to four replies, each searched in full through
                            // scoreMove.
                            int[] pf = {2, 6, 2, 6}, pr = {0, 0, 4, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 2 && f == 8) {
                            int[] pf = {6, 6}, pr = {0, 4};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 4 && f == 2) {
                            int[] pf = {0, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 4 && f == 6) {
                            int[] pf = {8, 4}, pr = {2, 2};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                    } else {
                        // Turn 1 elephants use the squares on rows 5, 7 and 9.
                        if (r == 9 && f == 2) {
                            int[] pf = {0, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 9 && f == 6) {
                            int[] pf = {8, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 7 && f == 0) {
                            int[] pf = {2, 2}, pr = {9, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 7 && f == 4) {
                            int[] pf = {2, 6, 2, 6}, pr = {9, 9, 5, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 7 && f == 8) {
                            int[] pf = {6, 6}, pr = {9, 5};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 5 && f == 2) {
                            int[] pf = {0, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 5 && f == 6) {
                            int[] pf = {8, 4}, pr = {7, 7};
                            for (int i=0;i<pf.length;i++) {
                                if (pos.getPiece((pf[i]+f)/2, (pr[i]+r)/2) != 0) continue;
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                    }
                } else if (baseType == 2) {  // Sy (Advisor) — diagonal steps within Palace
                    // Turn 0 advisors move inside the row 0 to 2 palace.
                    if (turn == 0) {
                        if (r == 0 || r == 2) {
                            // A corner can only reply by moving to (4,1).
                            if ((f == 3 || f == 5) && (pos.getPiece(4, 1) == 0 || BoardRules.sideOf(pos.getPiece(4, 1)) != turn)) {
                                Move bm = new Move(p, f, r, pos.getPiece(4, 1), (byte)4, (byte)1);
                                // continue moves to the next board square, as the corner has no
                                // other move.
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 1 && f == 4) {
                            int[] pf = {3,5,3,5}, pr = {0,0,2,2};
                            for (int i=0;i<pf.length;i++) {
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                    } else {
                        // Turn 1 advisors use the row 7 to 9 palace with centre (4,8).
                        if (r == 7 || r == 9) {
                            if ((f == 3 || f == 5) && (pos.getPiece(4, 8) == 0 || BoardRules.sideOf(pos.getPiece(4, 8)) != turn)) {
                                Move bm = new Move(p, f, r, pos.getPiece(4, 8), (byte)4, (byte)8);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        } else if (r == 8 && f == 4) {
                            int[] pf = {3,5,3,5}, pr = {9,9,7,7};
                            for (int i=0;i<pf.length;i++) {
                                byte tp = pos.getPiece(pf[i], pr[i]);
                                if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                                Move bm = new Move(p, f, r, tp, (byte)pf[i], (byte)pr[i]);
                                if(BoardRules.isKingsNotFacing(g,bm)) continue;
                                final int d = scoreMove(g, bm,board);
                                if(d<0) return d;
                            }
                        }
                    }
                } else if(baseType == 1) { // King (Tuong) — 1 step orthogonal within Palace
                    // King replies, one orthogonal step each.
                    int[] df = {0,0,1,-1}, dr = {1,-1,0,0};

                    for (int j = 0; j < df.length; j++) {
                        int f1 = f+df[j]; int r1 = r+dr[j];
                        // Palace bounds here are rows 0 to 2 for turn 0 and 7 to 9 for turn 1, the
                        // reverse of searchPly's king.
                        if (f1<3 || f1>5 || !(turn==0 && r1>=0 && r1<=2 || turn==1 && r1>=7 && r1<=9)) continue;
                        byte tp = pos.getPiece(f1, r1);
                        if (tp != 0 && BoardRules.sideOf(tp) == turn) continue;

                        Move bm = new Move(p, f, r, tp, (byte)f1, (byte)r1);
                        if(BoardRules.isKingsNotFacing(g,bm)) continue;
                        final int d = scoreMove(g, bm,board);
                        if(d<0) return d;
                    }
                }
            }
        }
        // Every reply led to searchRoot returning 1, so the move that produced g forces a win.
        return 1;
    }
}
