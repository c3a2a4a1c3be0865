/*
 * Finds moves on a 9-file by 10-rank Chinese-chess board held in gameState.position, and answers
 * whether a king is under attack. generateMoves scans every square, builds candidates for the
 * piece found there, and for each one plays it on the shared board, asks givesCheck and
 * MoveSearcher.hasNoEscape, then puts the two touched squares back before deciding whether to keep
 * it. givesCheck judges a single applied move from the squares it touched: direct attacks from the
 * destination, rook and cannon lines through the vacated or arrival square, and horse legs freed
 * by the vacated square. isKingAttacked instead scans outward from the king for enemy pawns,
 * rooks, cannons and horses. The AfterMove helpers and wouldKingBeAttacked wrap these tests in the
 * same apply, test and restore order, so the board is edited only between the two writes and the
 * two restoring writes of each call.
 */
package com.tt365.game;

import java.util.ArrayList;

/**
 * Holds only static methods and declares no fields, so nothing is kept between calls; all state
 * lives in the GameState passed in.
 */
public final class MoveGenerator {

    /**
     * Returns the moves of currentSide (0 or 1, as the branches below test) that pass three gates:
     * BoardRules.isKingsNotFacing must return false, and with the move played on the board either
     * givesCheck(gameState, mv, currentSide) or MoveSearcher.hasNoEscape(gameState, currentSide)
     * must be true. Each candidate edits and restores the board, so nothing else may read
     * gameState while this runs.
     */
    public static ArrayList generateMoves(GameState gameState, int currentSide) {
        // Untyped list; every element added below is a Move.
        ArrayList moves = new ArrayList();
        // bp is the same object as gameState.position, so edits made through bp are exactly what
        // givesCheck and hasNoEscape see when they read gameState.
        BoardPosition bp = gameState.position;
        // Rank-major scan, so results are ordered by rank, then file, then the direction order
        // inside each piece block.
        for (byte rank = 0; rank < 10; rank++) {
            for (byte file = 0; file < 9; file++) {
                byte piece = bp.getPiece(file, rank);
                // Code 0 marks an empty square.
                if (piece == 0) continue;

                // Side 0 keeps only codes of 8 and above, and side 1 (next line) only codes of 8
                // and below; a square of the other side is skipped before any move is built.
                if (currentSide == 0 && piece < 8) continue;
                if (currentSide == 1 && piece > 8) continue;
                // pt is the side-free type that picks one block below (7 pawn, 5 rook, 6 cannon, 4
                // horse, 3 elephant, 2 advisor, 1 king, per the block comments); any other type
                // matches no block and yields no moves.
                byte pt = BoardRules.toBaseType(piece);

                // Pawn
                if (pt == 7) {
                    // Starts as the single vector (0,0); for sides 0 and 1 every rank hits exactly
                    // one branch below, so the vector is always replaced before use.
                    int[] dx = new int[1];
                    int[] dy = new int[1];
                    // Side 1 advances toward higher ranks and side 0 toward lower. Before crossing
                    // the rank 4/5 boundary a pawn has only its forward step; after crossing it
                    // also gets the two sideways steps. Example: a side 1 pawn on rank 6 tries
                    // (0,+1), (+1,0) and (-1,0).
                    if (currentSide == 1 && rank < 5) { dy[0] = 1; }
                    else if (currentSide == 0 && rank > 4) { dy[0] = -1; }
                    else if (currentSide == 1 && rank > 4) { dx = new int[]{0, 1, -1}; dy = new int[]{1, 0, 0}; }
                    else if (currentSide == 0 && rank < 5) { dx = new int[]{0, 1, -1}; dy = new int[]{-1, 0, 0}; }

                    // The loop runs once before the crossing and three times after it.
                    for (int d = 0; d < dx.length; d++) {
                        int nx = file + dx[d];
                        int ny = rank + dy[d];
                        // Off-board targets are dropped, e.g. a sideways step from file 8 gives nx
                        // 9.
                        if (nx < 0 || nx >= 9 || ny < 0 || ny >= 10) continue;
                        byte to = bp.getPiece(nx, ny);
                        // Only empty targets become pawn candidates; no capture is generated for
                        // this piece.
                        if (to == 0) {
                            // The fourth argument is the target square's content, 0 here.
                            Move mv = new Move(piece, file, rank, to, (byte) nx, (byte) ny);
                            // The candidate goes on to the check test only when isKingsNotFacing
                            // returns false.
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                // Play the move on the shared board: empty the origin, then put
                                // the mover on the target.
                                bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                bp.setPiece(mv.toX, mv.toY, mv.piece);
                                // Both tests read the board with the move applied. hasNoEscape is
                                // called only when givesCheck returns false, and a true result
                                // from it also marks the move as kept.
                                boolean givesChk = givesCheck(gameState, mv, currentSide);
                                if (!givesChk && MoveSearcher.hasNoEscape(gameState, currentSide)) {
                                    givesChk = true;
                                }
                                // Undo: mover back on the origin, mv.captured on the target. This
                                // must finish before the next candidate or square is read, since
                                // every later getPiece call uses this board. No finally block
                                // surrounds it, so an exception from either test leaves the move
                                // on the board.
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                // Moves for which neither test held are dropped, so the list is
                                // not every legal move.
                                if (givesChk) {
                                    moves.add(mv);
                                }
                            }
                        }
                    }
                    continue;
                }

                // Rook
                if (pt == 5) {
                    // Four rays (right, left, up, down) walk away from the rook one square at a
                    // time; each ray ends at the first occupied square, so only empty squares
                    // before the first blocker become candidates.
                    for (int x = file + 1; x < 9; x++) {
                        byte to = bp.getPiece(x, rank);
                        if (to == 0) {
                            Move mv = new Move(piece, file, rank, to, (byte) x, rank);
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                bp.setPiece(mv.toX, mv.toY, mv.piece);
                                boolean gc = givesCheck(gameState, mv, currentSide);
                                if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                if (gc) moves.add(mv);
                            }
                        }
                        // The ray stops on the first piece without producing a move onto it.
                        if (to != 0) break;
                    }
                    for (int x = file - 1; x >= 0; x--) {
                        byte to = bp.getPiece(x, rank);
                        if (to == 0) {
                            Move mv = new Move(piece, file, rank, to, (byte) x, rank);
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                // gameState.position is the same board as bp, so these writes pair
                                // with the bp restores below.
                                gameState.position.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                gameState.position.setPiece(mv.toX, mv.toY, mv.piece);
                                boolean gc = givesCheck(gameState, mv, currentSide);
                                if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                if (gc) moves.add(mv);
                            }
                        }
                        if (to != 0) break;
                    }
                    // Up means increasing rank; the file stays fixed and the move takes y as its
                    // rank.
                    for (int y = rank + 1; y < 10; y++) {
                        byte to = bp.getPiece(file, y);
                        if (to == 0) {
                            Move mv = new Move(piece, file, rank, to, file, (byte) y);
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                bp.setPiece(mv.toX, mv.toY, mv.piece);
                                boolean gc = givesCheck(gameState, mv, currentSide);
                                if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                if (gc) moves.add(mv);
                            }
                        }
                        if (to != 0) break;
                    }
                    // Down ray, ranks below the rook toward rank 0.
                    for (int y = rank - 1; y >= 0; y--) {
                        byte to = bp.getPiece(file, y);
                        if (to == 0) {
                            Move mv = new Move(piece, file, rank, to, file, (byte) y);
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                bp.setPiece(mv.toX, mv.toY, mv.piece);
                                boolean gc = givesCheck(gameState, mv, currentSide);
                                if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                if (gc) moves.add(mv);
                            }
                        }
                        if (to != 0) break;
                    }
                    continue;
                }

                // Cannon (pao) — captures by hopping over one screen
                if (pt == 6) {
                    // Right
                    for (int x = file + 1; x < 9; x++) {
                        // Empty squares are passed over until the first occupied square, the
                        // screen; with no screen the loop runs off the board and the direction
                        // yields nothing.
                        byte to = bp.getPiece(x, rank);
                        if (to == 0) continue;
                        // found screen at x, look for target beyond
                        for (int tx = x + 1; tx < 9; tx++) {
                            // to is reused for the squares beyond the screen; the first occupied
                            // one is the only capture candidate in this direction.
                            to = bp.getPiece(tx, rank);
                            if (to == 0) continue;
                            // The capture is kept only when sideOf reports the target on
                            // currentSide; any other piece ends the search without a move. Cannons
                            // get no moves onto empty squares in this generator.
                            if (BoardRules.sideOf(to) == currentSide) {
                                Move mv = new Move(piece, file, rank, to, (byte) tx, rank);
                                if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                    bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                    bp.setPiece(mv.toX, mv.toY, mv.piece);
                                    boolean gc = givesCheck(gameState, mv, currentSide);
                                    if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                    bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                    bp.setPiece(mv.toX, mv.toY, mv.captured);
                                    if (gc) moves.add(mv);
                                }
                            }
                            // Whatever the first piece beyond the screen is, the inner scan stops
                            // there.
                            break;
                        }
                        // Leaving after the first screen means a second screen is never used.
                        // Example: cannon on file 1, pieces on files 3 and 6 of the same rank with
                        // empty squares between: screen at 3, candidate at 6.
                        break;
                    }
                    // Left
                    for (int x = file - 1; x >= 0; x--) {
                        byte to = bp.getPiece(x, rank);
                        if (to == 0) continue;
                        for (int tx = x - 1; tx >= 0; tx--) {
                            to = bp.getPiece(tx, rank);
                            if (to == 0) continue;
                            if (BoardRules.sideOf(to) == currentSide) {
                                Move mv = new Move(piece, file, rank, to, (byte) tx, rank);
                                if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                    bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                    bp.setPiece(mv.toX, mv.toY, mv.piece);
                                    boolean gc = givesCheck(gameState, mv, currentSide);
                                    if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                    bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                    bp.setPiece(mv.toX, mv.toY, mv.captured);
                                    if (gc) moves.add(mv);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Pao: up
                    for (int y = rank + 1; y < 10; y++) {
                        byte to = bp.getPiece(file, y);
                        if (to == 0) continue;
                        for (int ty = y + 1; ty < 10; ty++) {
                            to = bp.getPiece(file, ty);
                            if (to == 0) continue;
                            if (BoardRules.sideOf(to) == currentSide) {
                                Move mv = new Move(piece, file, rank, to, file, (byte) ty);
                                if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                    bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                    bp.setPiece(mv.toX, mv.toY, mv.piece);
                                    boolean gc = givesCheck(gameState, mv, currentSide);
                                    if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                    bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                    bp.setPiece(mv.toX, mv.toY, mv.captured);
                                    if (gc) moves.add(mv);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Pao: down
                    for (int y = rank - 1; y >= 0; y--) {
                        byte to = bp.getPiece(file, y);
                        if (to == 0) continue;
                        for (int ty = y - 1; ty >= 0; ty--) {
                            to = bp.getPiece(file, ty);
                            if (to == 0) continue;
                            if (BoardRules.sideOf(to) == currentSide) {
                                Move mv = new Move(piece, file, rank, to, file, (byte) ty);
                                if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                    bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                    bp.setPiece(mv.toX, mv.toY, mv.piece);
                                    boolean gc = givesCheck(gameState, mv, currentSide);
                                    if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                    bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                    bp.setPiece(mv.toX, mv.toY, mv.captured);
                                    if (gc) moves.add(mv);
                                }
                            }
                            break;
                        }
                        break;
                    }
                    continue;
                }

                // Horse (ma)
                if (pt == 4) {
                    // Eight L-shaped offsets; the first four move two ranks, the last four move
                    // two files.
                    int[] tx = {1, 1, -1, -1, 2, 2, -2, -2};
                    int[] ty = {2, -2, 2, -2, 1, -1, 1, -1};
                    for (int i = 0; i < tx.length; i++) {
                        int nx = file + tx[i];
                        int ny = rank + ty[i];
                        if (nx < 0 || nx >= 9 || ny < 0 || ny >= 10) continue;
                        int bx, by;
                        // The leg is the square next to the horse in the long direction: for
                        // (+2,+1) it is (file+1, rank), for (+1,+2) it is (file, rank+1). Integer
                        // division turns ±2 into ±1.
                        if (tx[i] == 2 || tx[i] == -2) { bx = file + tx[i] / 2; by = rank; }
                        else { bx = file; by = rank + ty[i] / 2; }
                        // A piece on the leg blocks that jump, e.g. a horse on (1,0) with a piece
                        // on (1,1) reaches neither (0,2) nor (2,2).
                        if (bp.getPiece(bx, by) != 0) continue;
                        byte to = bp.getPiece(nx, ny);
                        if (to == 0) {
                            Move mv = new Move(piece, file, rank, to, (byte) nx, (byte) ny);
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                bp.setPiece(mv.toX, mv.toY, mv.piece);
                                boolean gc = givesCheck(gameState, mv, currentSide);
                                if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                if (gc) moves.add(mv);
                            }
                        }
                    }
                    continue;
                }

                // Elephant (xiang)
                if (pt == 3) {
                    // Elephant moves come from a lookup: only seven fixed points per side have
                    // moves, each listed with its diagonal two-step targets; an elephant on any
                    // other square gets none.
                    if (currentSide == 1) {
                        // From (2,0) the targets are (0,2) and (4,2).
                        if (rank == 0 && file == 2) { int[] txa = {0, 4}; int[] tya = {2, 2};
                            // The eye is the midpoint ((tx+file)/2, (ty+rank)/2); from (2,0) to
                            // (0,2) it is (1,1), and a piece there blocks the move.
                            for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue;
                                // Targets must be empty. The isKingsNotFacing gate is written as
                                // skip-on-true here, which keeps the same moves as the if(!...)
                                // form used elsewhere.
                                byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue;
                                // Same apply, test, restore order as the pawn block, written on
                                // one line.
                                bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 0 && file == 6) { int[] txa = {8, 4}; int[] tya = {2, 2};
                            // From (6,0): targets (8,2) and (4,2); the eye for (4,2) is (5,1).
                            for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue;
                                byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue;
                                bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 2 && file == 0) { int[] txa = {2, 2}; int[] tya = {0, 4};
                            // From (0,2): targets (2,0) and (2,4), through eyes (1,1) and (1,3).
                            for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue;
                                byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue;
                                bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 2 && file == 4) { int[] txa = {2, 6, 2, 6}; int[] tya = {0, 0, 4, 4};
                            // The centre point (4,2) is the only point on this side with four
                            // targets.
                            for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue;
                                byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue;
                                bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 2 && file == 8) { int[] txa = {6, 6}; int[] tya = {0, 4};
                            // (8,2) mirrors (0,2): targets (6,0) and (6,4).
                            for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue;
                                byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue;
                                bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 4 && file == 2) { int[] txa = {0, 4}; int[] tya = {2, 2}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 4 && file == 6) { int[] txa = {8, 4}; int[] tya = {2, 2}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                    } else {
                        // Side 0 uses the mirrored table on ranks 5 to 9: (2,9) reaches (0,7) and
                        // (4,7) through eyes (1,8) and (3,8), and the rank 5 points are the far
                        // edge of that half.
                        if (rank == 9 && file == 2) { int[] txa = {0, 4}; int[] tya = {7, 7}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 9 && file == 6) { int[] txa = {8, 4}; int[] tya = {7, 7}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 7 && file == 0) { int[] txa = {2, 2}; int[] tya = {9, 5}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 7 && file == 4) { int[] txa = {2, 6, 2, 6}; int[] tya = {9, 9, 5, 5}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 7 && file == 8) { int[] txa = {6, 6}; int[] tya = {9, 5}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 5 && file == 2) { int[] txa = {0, 4}; int[] tya = {7, 7}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                        else if (rank == 5 && file == 6) { int[] txa = {8, 4}; int[] tya = {7, 7}; for (int i = 0; i < txa.length; i++) { if (bp.getPiece((txa[i]+file)/2,(tya[i]+rank)/2)!=0)continue; byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} }
                    }
                    continue;
                }

                // Advisor (shi)
                if (pt == 2) {
                    // Advisor moves are also a lookup: from a palace corner the only target is the
                    // palace centre, from the centre the four corners; an advisor anywhere else
                    // gets no moves.
                    if (currentSide == 1) {
                        // Side 1 corners are files 3 and 5 on ranks 0 and 2, all leading to the
                        // centre (4,1).
                        if (rank == 0 || rank == 2) { if (file==3||file==5){ byte to=bp.getPiece(4,1); if(to==0){ Move mv=new Move(piece,file,rank,to,(byte)4,(byte)1); if(!BoardRules.isKingsNotFacing(gameState,mv)){ bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} } } }
                        else if (rank == 1 && file == 4) { int[] txa={3,5,3,5},tya={0,0,2,2};
                            // From (4,1) each empty corner is tried in the order (3,0), (5,0),
                            // (3,2), (5,2).
                            for(int i=0;i<txa.length;i++){ byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} } }
                    else {
                        // Side 0 corners are on ranks 7 and 9 and share the centre (4,8).
                        if (rank == 9 || rank == 7) { if (file==3||file==5){ byte to=bp.getPiece(4,8); if(to==0){ Move mv=new Move(piece,file,rank,to,(byte)4,(byte)8); if(!BoardRules.isKingsNotFacing(gameState,mv)){ bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} } } }
                        else if (rank == 8 && file == 4) { int[] txa={3,5,3,5},tya={9,9,7,7};
                            for(int i=0;i<txa.length;i++){ byte to=bp.getPiece(txa[i],tya[i]); if(to!=0)continue; Move mv=new Move(piece,file,rank,to,(byte)txa[i],(byte)tya[i]); if(BoardRules.isKingsNotFacing(gameState,mv))continue; bp.setPiece(mv.fromX,mv.fromY,(byte)0);bp.setPiece(mv.toX,mv.toY,mv.piece); boolean gc=givesCheck(gameState,mv,currentSide); if(!gc&&MoveSearcher.hasNoEscape(gameState,currentSide))gc=true; bp.setPiece(mv.fromX,mv.fromY,mv.piece);bp.setPiece(mv.toX,mv.toY,mv.captured); if(gc)moves.add(mv);} } }
                    continue;
                }

                // King (shuai)
                if (pt == 1) {
                    // One-square orthogonal steps: rank +1, rank -1, file +1, file -1.
                    int[] dx = {0, 0, 1, -1};
                    int[] dy = {1, -1, 0, 0};
                    for (int i = 0; i < dx.length; i++) {
                        int nx = file + dx[i];
                        int ny = rank + dy[i];
                        // Keeps the king on palace files 3 to 5.
                        if (nx < 3 || nx > 5) continue;
                        // Keeps it on its palace ranks: 0 to 2 for side 1, 7 to 9 for side 0.
                        // Example: a side 0 king on (4,7) stepping to rank 6 is skipped.
                        if (!(currentSide == 1 && ny >= 0 && ny <= 2 || currentSide == 0 && ny >= 7 && ny <= 9)) continue;
                        byte to = bp.getPiece(nx, ny);
                        // Only empty palace squares; the king captures nothing here.
                        if (to == 0) {
                            Move mv = new Move(piece, file, rank, to, (byte) nx, (byte) ny);
                            if (!BoardRules.isKingsNotFacing(gameState, mv)) {
                                bp.setPiece(mv.fromX, mv.fromY, (byte) 0);
                                bp.setPiece(mv.toX, mv.toY, mv.piece);
                                boolean gc = givesCheck(gameState, mv, currentSide);
                                if (!gc && MoveSearcher.hasNoEscape(gameState, currentSide)) gc = true;
                                bp.setPiece(mv.fromX, mv.fromY, mv.piece);
                                bp.setPiece(mv.toX, mv.toY, mv.captured);
                                if (gc) moves.add(mv);
                            }
                        }
                    }
                    continue;
                }
            }
        }
        // Empty when no candidate passes; the list itself is never null.
        return moves;
    }

    /**
     * Plays move through gameState.setPiece, asks isKingAttacked for kingSide, then writes
     * move.piece back to the origin and move.captured to the target. It edits through GameState
     * rather than through the position object.
     */
    public static boolean isKingAttackedAfterMove(GameState gameState, Move move, int kingSide) {
        gameState.setPiece(move.fromX, move.fromY, (byte) 0);
        gameState.setPiece(move.toX, move.toY, move.piece);
        boolean result = isKingAttacked(gameState, kingSide);
        // Restore before returning, so the origin again holds move.piece and the target
        // move.captured.
        gameState.setPiece(move.fromX, move.fromY, move.piece);
        gameState.setPiece(move.toX, move.toY, move.captured);
        return result;
    }

    /**
     * Scans outward from the king of kingSide using fixed codes: its own king is kingSide*8+1 and
     * an enemy piece of type t is (1-kingSide)*8+t. For kingSide 0 the king is 1 and an enemy rook
     * 13; for kingSide 1 the king is 9 and an enemy rook 5.
     */
    public static boolean isKingAttacked(GameState gameState, int kingSide) {
        BoardPosition bp = gameState.position;
        int kx = -1, ky = -1;
        // The king is sought in ranks start to start+2 and files 3 to 5: ranks 0 to 2 for kingSide
        // 0, 7 to 9 for kingSide 1.
        int start = kingSide * 7, end = start + 3;
        // The break leaves only the inner loop, so the scan goes on over later ranks and a later
        // match would overwrite kx and ky.
        for (int i = start; i < end; i++)
            for (int j = 3; j < 6; j++)
                if (bp.getPiece(j, i) == kingSide * 8 + 1) { kx = j; ky = i; break; }
        // No king found in the palace counts as attacked.
        if (kx == -1) return true;

        // Pawn attacks
        for (int i = -1; i < 2; i += 2)
            if (bp.getPiece(kx + i, ky) == (1 - kingSide) * 8 + 7) return true;
        // The loop above tests both sideways neighbours; this line tests the square in front, ky+1
        // for kingSide 0 and ky-1 for kingSide 1. Palace files 3 to 5 keep kx±1 on the board.
        if (bp.getPiece(kx, ky + 1 - kingSide * 2) == (1 - kingSide) * 8 + 7) return true;

        // Rook attacks
        for (int i = kx + 1; i < 9; i++) {
            // Each rook ray passes empties and looks only at the first occupied square; the break
            // after the test means any piece, of either side, ends the ray.
            byte p = bp.getPiece(i, ky); if (p == 0) continue;
            if (p == (1 - kingSide) * 8 + 5) return true; break;
        }
        for (int i = kx - 1; i >= 0; i--) {
            byte p = bp.getPiece(i, ky); if (p == 0) continue;
            if (p == (1 - kingSide) * 8 + 5) return true; break;
        }
        for (int i = ky + 1; i < 10; i++) {
            byte p = bp.getPiece(kx, i); if (p == 0) continue;
            if (p == (1 - kingSide) * 8 + 5) return true; break;
        }
        for (int i = ky - 1; i >= 0; i--) {
            byte p = bp.getPiece(kx, i); if (p == 0) continue;
            if (p == (1 - kingSide) * 8 + 5) return true; break;
        }

        // Cannon attacks
        { int cs = 0;
          // cs counts occupied squares met: the first raises cs to 1 and serves as the screen, the
          // second is tested for an enemy cannon and ends the ray. Example: king on (4,0) and
          // pieces on (4,3) and (4,6) along the ray: (4,3) is the screen and an enemy cannon on
          // (4,6) gives true.
          for (int i = kx + 1; i < 9; i++) { byte p = bp.getPiece(i, ky); if (p == 0) continue;
            if (cs++ == 1) { if (p == (1 - kingSide) * 8 + 6) return true; break; } } }
        { int cs = 0;
          for (int i = kx - 1; i >= 0; i--) { byte p = bp.getPiece(i, ky); if (p == 0) continue;
            if (cs++ == 1) { if (p == (1 - kingSide) * 8 + 6) return true; break; } } }
        { int cs = 0;
          for (int i = ky + 1; i < 10; i++) { byte p = bp.getPiece(kx, i); if (p == 0) continue;
            if (cs++ == 1) { if (p == (1 - kingSide) * 8 + 6) return true; break; } } }
        { int cs = 0;
          for (int i = ky - 1; i >= 0; i--) { byte p = bp.getPiece(kx, i); if (p == 0) continue;
            if (cs++ == 1) { if (p == (1 - kingSide) * 8 + 6) return true; break; } } }

        // Horse attacks
        int[] hx = {1, 1, -1, -1, 2, 2, -2, -2};
        // Same offsets as the horse block in generateMoves, read here as the enemy horse's place
        // relative to the king.
        int[] hy = {2, -2, 2, -2, 1, -1, 1, -1};
        for (int i = 0; i < hx.length; i++) {
            int nx = kx + hx[i], ny = ky + hy[i];
            if (nx < 0 || nx >= 9 || ny < 0 || ny >= 10) continue;
            int bx, by;
            // The blocking leg sits next to the horse, not the king: for a horse on (kx+2, ky+1)
            // it is (kx+1, ky+1), the square that horse passes on its way to the king.
            if (hx[i] == 2 || hx[i] == -2) { bx = kx + hx[i] / 2; by = ky + hy[i]; }
            else { bx = kx + hx[i]; by = ky + hy[i] / 2; }
            // An attack needs the leg empty and an enemy horse on the far square.
            if (bp.getPiece(bx, by) == 0 && bp.getPiece(nx, ny) == (1 - kingSide) * 8 + 4) return true;
        }
        // No elephant, advisor or king attacks are examined here.
        return false;
    }

    /**
     * Applies move, runs givesCheck for side, and writes back move.piece and move.captured;
     * givesCheck itself expects the move already on the board.
     */
    public static boolean givesCheckAfterMove(GameState gameState, Move move, int side) {
        gameState.setPiece(move.fromX, move.fromY, (byte) 0);
        gameState.setPiece(move.toX, move.toY, move.piece);
        boolean result = givesCheck(gameState, move, side);
        gameState.setPiece(move.fromX, move.fromY, move.piece);
        gameState.setPiece(move.toX, move.toY, move.captured);
        return result;
    }

    /**
     * Judges whether the applied move leaves the king of side attacked, reasoning from the squares
     * the move touched instead of scanning every attacker. Three groups run in order: direct
     * attacks by the moved piece, lines through the vacated or arrival square on the king's rank
     * or file, and horse legs opened by the vacated square. The first hit returns true.
     */
    public static boolean givesCheck(GameState gameState, Move move, int side) {
        int kx = -1, ky = -1;
        // Same palace search as isKingAttacked: king code side*8+1 in ranks side*7 to side*7+2,
        // files 3 to 5.
        int start = side * 7, end = start + 3;
        for (int i = start; i < end; i++)
            for (int j = 3; j < 6; j++)
                if (gameState.position.getPiece(j, i) == side * 8 + 1) { kx = j; ky = i; break; }
        // A missing king returns true.
        if (kx == -1) return true;

        // Direct attacks are tested only when sideOf(move.piece) differs from side, so a piece
        // that BoardRules puts on the king's own side skips to the line tests.
        byte pt = BoardRules.toBaseType(move.piece);
        if (BoardRules.sideOf(move.piece) != side) {
            // Rook on the destination: same rank or file as the king with every square strictly
            // between empty.
            if (pt == 5) {
                if (move.toY == ky) {
                    // Destination left of the king: scan files toX+1 to kx-1, e.g. toX 1 and kx 4
                    // check files 2 and 3.
                    if (move.toX < kx) {
                        boolean ob = true;
                        for (int i = move.toX + 1; i < kx; i++)
                            if (gameState.position.getPiece(i, ky) != 0) { ob = false; break; }
                        if (ob) return true;
                    } else {
                        boolean ob = true;
                        for (int i = kx + 1; i < move.toX; i++)
                            if (gameState.position.getPiece(i, ky) != 0) { ob = false; break; }
                        if (ob) return true;
                    }
                } else if (move.toX == kx) {
                    if (move.toY < ky) {
                        boolean ob = true;
                        for (int i = move.toY + 1; i < ky; i++)
                            if (gameState.position.getPiece(kx, i) != 0) { ob = false; break; }
                        if (ob) return true;
                    } else {
                        boolean ob = true;
                        for (int i = ky + 1; i < move.toY; i++)
                            if (gameState.position.getPiece(kx, i) != 0) { ob = false; break; }
                        if (ob) return true;
                    }
                }
            } else if (pt == 6) {
                // Cannon: check through exactly one screen
                if (move.toY == ky) {
                    // A cannon needs exactly one occupied square strictly between destination and
                    // king; zero, or two or more, gives no direct check along that line.
                    if (move.toX < kx) { int cs = 0;
                        for (int i = move.toX + 1; i < kx; i++) if (gameState.position.getPiece(i, ky) != 0) cs++;
                        if (cs == 1) return true;
                    } else { int cs = 0;
                        for (int i = kx + 1; i < move.toX; i++) if (gameState.position.getPiece(i, ky) != 0) cs++;
                        if (cs == 1) return true;
                    }
                } else if (move.toX == kx) {
                    if (move.toY < ky) { int cs = 0;
                        for (int i = move.toY + 1; i < ky; i++) if (gameState.position.getPiece(kx, i) != 0) cs++;
                        if (cs == 1) return true;
                    } else { int cs = 0;
                        for (int i = ky + 1; i < move.toY; i++) if (gameState.position.getPiece(kx, i) != 0) cs++;
                        if (cs == 1) return true;
                    }
                }
            } else if (pt == 4) {
                // hdx and hdy are destination minus king; tx and ty are their absolute values.
                int hdx = move.toX - kx, hdy = move.toY - ky;
                int tx = hdx, ty = hdy;
                if (tx < 0) tx = 0 - tx; if (ty < 0) ty = 0 - ty;
                // An L offset counts only with a clear leg: for 1-by-2 the leg is (toX, ky+hdy/2),
                // for 2-by-1 it is (kx+hdx/2, toY). Example: king on (4,1), horse lands on (5,3):
                // hdy 2, leg (5,2).
                if ((tx == 1 && ty == 2) || (tx == 2 && ty == 1))
                    if ((tx == 1 && gameState.position.getPiece(move.toX, hdy / 2 + ky) == 0) ||
                        (tx == 2 && gameState.position.getPiece(hdx / 2 + kx, move.toY) == 0))
                        return true;
            } else if (pt == 7) {
                // Pawn threat: beside the king on its rank, or on its file one rank past it, toY-1
                // == ky for side 0 and toY+1 == ky for side 1.
                if (move.toY == ky) {
                    if (move.toX - 1 == kx || move.toX + 1 == kx) return true;
                } else if (move.toX == kx && (side == 0 ? move.toY - 1 == ky : move.toY + 1 == ky))
                    return true;
            }
        }

        // Discovered checks through the vacated square and screens at the target square
        int dx = move.toX - move.fromX, dy = move.toY - move.fromY;
        // xok is true when the king's file lies strictly between fromX and toX, yok likewise for
        // ranks; each stays false when that coordinate does not change.
        boolean xok = false, yok = false;
        // Example: fromX 2, toX 6, kx 4 gives xok true; equality at either end gives false.
        if (move.fromX < move.toX) xok = move.fromX < kx && kx < move.toX;
        else if (move.fromX > move.toX) xok = move.fromX > kx && kx > move.toX;
        if (move.fromY < move.toY) yok = move.fromY < ky && ky < move.toY;
        else if (move.fromY > move.toY) yok = move.fromY > ky && ky > move.toY;

        // Rook and cannon lines along the king's rank
        if (move.fromY == ky && (dy != 0 || xok)) {
            // The vacated square is on the king's rank and the mover either left the rank or
            // passed over the king along it. The first pass looks for a rook: if nothing lies
            // between king and origin, the first piece beyond the origin is tested for type 5 with
            // a sideOf that differs from side.
            if (move.fromX < kx) {
                int cnt = 0;
                for (int i = kx - 1; i > move.fromX; i--) if (gameState.position.getPiece(i, ky) != 0) cnt++;
                // cnt <= 0 means nothing stands between king and origin; the outward scan stops at
                // the first piece of any kind.
                if (cnt <= 0) for (int i = move.fromX - 1; i >= 0; i--) { byte p = gameState.position.getPiece(i, ky);
                    if (p != 0) { if (BoardRules.toBaseType(p) == 5 && BoardRules.sideOf(p) != side) return true; break; } }
            } else {
                int cnt = 0;
                for (int i = kx + 1; i < move.fromX; i++) if (gameState.position.getPiece(i, ky) != 0) cnt++;
                if (cnt <= 0) for (int i = move.fromX + 1; i < 9; i++) { byte p = gameState.position.getPiece(i, ky);
                    if (p != 0) { if (BoardRules.toBaseType(p) == 5 && BoardRules.sideOf(p) != side) return true; break; } }
            }
            // Second pass on the same rank looks for a cannon, cnt counting pieces already between
            // king and origin. With cnt 0 the first piece beyond becomes the screen and the next
            // is tested; with cnt 1 the first piece beyond is tested; with 2 or more nothing is
            // scanned.
            if (move.fromX < kx) {
                int cnt = 0;
                for (int i = kx - 1; i > move.fromX; i--) if (gameState.position.getPiece(i, ky) != 0) cnt++;
                if (cnt < 2) for (int i = move.fromX - 1; i >= 0; i--) { byte p = gameState.position.getPiece(i, ky);
                    // Raising cnt on each occupied square and breaking at 2 limits the scan to at
                    // most two pieces past the origin.
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            } else {
                int cnt = 0;
                for (int i = kx + 1; i < move.fromX; i++) if (gameState.position.getPiece(i, ky) != 0) cnt++;
                if (cnt < 2) for (int i = move.fromX + 1; i < 9; i++) { byte p = gameState.position.getPiece(i, ky);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            }
        }
        // Same rook and cannon passes along the king's file for a vacated square on that file,
        // stepping through ranks instead of files.
        if (move.fromX == kx && (dx != 0 || yok)) {
            if (move.fromY < ky) {
                int cnt = 0;
                for (int i = ky - 1; i > move.fromY; i--) if (gameState.position.getPiece(kx, i) != 0) cnt++;
                if (cnt <= 0) for (int i = move.fromY - 1; i >= 0; i--) { byte p = gameState.position.getPiece(kx, i);
                    if (p != 0) { if (BoardRules.toBaseType(p) == 5 && BoardRules.sideOf(p) != side) return true; break; } }
            } else {
                int cnt = 0;
                for (int i = ky + 1; i < move.fromY; i++) if (gameState.position.getPiece(kx, i) != 0) cnt++;
                if (cnt <= 0) for (int i = move.fromY + 1; i < 10; i++) { byte p = gameState.position.getPiece(kx, i);
                    if (p != 0) { if (BoardRules.toBaseType(p) == 5 && BoardRules.sideOf(p) != side) return true; break; } }
            }
            if (move.fromY < ky) {
                int cnt = 0;
                for (int i = ky - 1; i > move.fromY; i--) if (gameState.position.getPiece(kx, i) != 0) cnt++;
                if (cnt < 2) for (int i = move.fromY - 1; i >= 0; i--) { byte p = gameState.position.getPiece(kx, i);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            } else {
                int cnt = 0;
                for (int i = ky + 1; i < move.fromY; i++) if (gameState.position.getPiece(kx, i) != 0) cnt++;
                if (cnt < 2) for (int i = move.fromY + 1; i < 10; i++) { byte p = gameState.position.getPiece(kx, i);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            }
        }
        // Arrival square on the king's rank: cnt starts at 1 because the moved piece now stands
        // there as a screen. If no other piece lies between it and the king, the first piece
        // beyond the arrival square is tested for an enemy cannon. Example: king on (4,2), piece
        // lands on (6,2), (5,2) and (7,2) empty, enemy cannon on (8,2): true.
        if (move.toY == ky && (dy != 0 || xok)) {
            if (move.toX < kx) {
                int cnt = 1;
                for (int i = kx - 1; i > move.toX; i--) if (gameState.position.getPiece(i, ky) != 0) cnt++;
                // Only the cannon test is made beyond the arrival square; no rook test is run on
                // this side.
                if (cnt < 2) for (int i = move.toX - 1; i >= 0; i--) { byte p = gameState.position.getPiece(i, ky);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            } else {
                int cnt = 1;
                for (int i = kx + 1; i < move.toX; i++) if (gameState.position.getPiece(i, ky) != 0) cnt++;
                if (cnt < 2) for (int i = move.toX + 1; i < 9; i++) { byte p = gameState.position.getPiece(i, ky);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            }
        }
        // File form of the arrival-square screen test, stepping through ranks.
        if (move.toX == kx && (dx != 0 || yok)) {
            if (move.toY < ky) {
                int cnt = 1;
                for (int i = ky - 1; i > move.toY; i--) if (gameState.position.getPiece(kx, i) != 0) cnt++;
                if (cnt < 2) for (int i = move.toY - 1; i >= 0; i--) { byte p = gameState.position.getPiece(kx, i);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            } else {
                int cnt = 1;
                for (int i = ky + 1; i < move.toY; i++) if (gameState.position.getPiece(kx, i) != 0) cnt++;
                if (cnt < 2) for (int i = move.toY + 1; i < 10; i++) { byte p = gameState.position.getPiece(kx, i);
                    if (p != 0) { if (cnt == 1 && BoardRules.toBaseType(p) == 6 && BoardRules.sideOf(p) != side) return true; cnt++; if (cnt >= 2) break; } }
            }
        }

        // Horse whose leg was freed by the move
        int hdx = move.fromX - kx, hdy = move.fromY - ky;
        // Only a vacated square diagonally next to the king can serve as a horse leg toward it.
        if ((hdx == 1 || hdx == -1) && (hdy == 1 || hdy == -1)) {
            // First horse spot: one file and two ranks out in the same diagonal direction.
            // Example: king on (4,0) and origin (5,1) give (5,2), whose leg toward (4,0) is (5,1).
            int nx = kx + hdx, ny = ky + hdy + hdy;
            if (nx >= 0 && nx < 9 && ny >= 0 && ny < 10) {
                byte p = gameState.position.getPiece(nx, ny);
                // The vacated leg is empty now, so an enemy horse on that spot counts as a check.
                if (p != 0 && BoardRules.toBaseType(p) == 4 && BoardRules.sideOf(p) != side) return true;
            }
            // Second spot: two files and one rank out, (6,1) in the same example, again with leg
            // (5,1).
            nx = kx + hdx + hdx; ny = ky + hdy;
            if (nx >= 0 && nx < 9 && ny >= 0 && ny < 10) {
                byte p = gameState.position.getPiece(nx, ny);
                if (p != 0 && BoardRules.toBaseType(p) == 4 && BoardRules.sideOf(p) != side) return true;
            }
        }
        // No test matched; attacks whose line or leg passes through neither the origin nor the
        // destination are not examined.
        return false;
    }

    /**
     * Like isKingAttackedAfterMove, but it reads the real contents of both squares first and
     * writes those back, so the restore does not rely on move.captured.
     */
    public static boolean wouldKingBeAttacked(GameState gameState, Move move, int side) {
        // Both squares are read before any write; the target must be saved before move.piece
        // overwrites it.
        byte fromPiece = gameState.position.getPiece(move.fromX, move.fromY);
        byte toPiece = gameState.position.getPiece(move.toX, move.toY);
        gameState.position.setPiece(move.fromX, move.fromY, (byte) 0);
        gameState.position.setPiece(move.toX, move.toY, move.piece);
        boolean result = isKingAttacked(gameState, side);
        // Puts back exactly the saved values, leaving both squares as they were before the call.
        gameState.position.setPiece(move.fromX, move.fromY, fromPiece);
        gameState.position.setPiece(move.toX, move.toY, toPiece);
        return result;
    }
}
