/*
 * Generates the moves that a Chinese-chess search tries and tests whether a king is attacked, on
 * the 9-by-10 board held in GameState.position. generateMoves scans every square and builds moves
 * for the pieces chosen by turn. For each candidate it plays the move on the shared board, asks
 * attacksKing or MoveSearch.isMated about the result, then writes the two cells back before trying
 * the next one. attacksKing works from one move and must run while that move is on the board;
 * isKingAttacked rescans every attacker of a king from scratch. The remaining helpers play a move,
 * run one of these two tests and undo it, so all of them change the caller's board in place and
 * depend on the undo step to leave it as found.
 */
package com.tt365.chess3;

import java.util.ArrayList;

/**
 * All members are static and work on the GameState passed in; the class declares no fields of its
 * own.
 */
public final class MoveGenerator {

    /*
     * 生成 turn 方的候选走法：只走到空格（炮只生成隔子吃子的走法），
     * 试走后 attacksKing 为真或 MoveSearch.isMated 为真的走法才保留。
     *
     * @return 保留的走法组成的数组
     */
    public static ArrayList generateMoves(GameState state, final int turn) {
        // The list is a raw ArrayList whose elements are Move objects. Its order follows the board
        // scan: ranks y 0 to 9, files x 0 to 8 within each rank, then the direction order of each
        // piece branch below.
        final ArrayList moves = new ArrayList();
        // pos is the caller's own board object, so every trial move below is visible in state
        // until its undo lines have run.
        final Position pos = state.position;
        // m and checkPiece are scratch variables shared by every piece branch; a new Move is
        // created for each candidate, so the list never holds the same object twice.
        Move m;
        byte checkPiece;
        // Coordinates run x 0..8 across files and y 0..9 across ranks; throughout this class a
        // cell value of 0 means empty.
        for (byte y = 0; y < 10; y++) {
            for (byte x = 0; x < 9; x++) {
                final byte piece = pos.getCell(x, y);
                // With turn 0 the values below 8 are skipped, with turn 1 the values above 8;
                // empty cells are skipped for both. So turn 1 moves the pieces 1..7, and
                // attacksKing then looks for king value 9 (turn*8+1) in ranks 7..9, which is the
                // king of the pieces that are not moving.
                if (piece == 0 || turn == 0 && piece < 8 || turn == 1 && piece > 8) {
                    continue;
                }
                // stripSideBit reduces the value to the type codes tested below: 1 king, 2
                // advisor, 3 elephant, 4 knight, 5 rook, 6 cannon and 7 pawn, as the inline labels
                // name them.
                final byte pieceType = ChessRules.stripSideBit(piece);
                if (pieceType == 7) { // 兵
                    // Both offset arrays start as one zero entry and each branch below replaces
                    // them. Turn 1 pawns advance toward larger y and count as crossed from y 5 on;
                    // turn 0 pawns advance toward smaller y and count as crossed from y 4 down.
                    int[] offsetXs = new int[1];
                    int[] offsetYs = new int[1];
                    if (turn == 1 && y < 5) { // 未过河
                        offsetXs[0] = 0;
                        offsetYs[0] = 1;
                    } else if (turn == 0 && y > 4) { // 未过河
                        offsetXs[0] = 0;
                        offsetYs[0] = -1;
                    } else if (turn == 1 && y > 4) { // 已过河
                        // A crossed pawn may go one step forward or one file to either side; no
                        // branch holds a backward offset. Example: a turn 1 pawn at (4,6) tries
                        // (4,7), (5,6) and (3,6) in that order.
                        offsetXs = new int[]{0, 1, -1};
                        offsetYs = new int[]{1, 0, 0};
                    } else if (turn == 0 && y < 5) { // 已过河
                        offsetXs = new int[]{0, 1, -1};
                        offsetYs = new int[]{-1, 0, 0};
                    }
                    for (int i = 0; i < offsetXs.length; i++) {
                        // dx and dy are absolute target coordinates, so the bound test below uses
                        // the board limits directly, e.g. a pawn on file 8 drops its (9,y) side
                        // step.
                        final int dx = x + offsetXs[i];
                        final int dy = y + offsetYs[i];
                        // 棋子越出棋盘的时候直接continue
                        if (dx < 0 || dx > 8 || dy < 0 || dy > 9) {
                            continue;
                        }
                        // 只走到空格
                        checkPiece = pos.getCell(dx, dy);
                        // Pawns only go to empty cells, so m.captured is 0 here and the undo below
                        // writes an empty cell back onto the target.
                        if (checkPiece == 0) {
                            // 将帅不得对面
                            m = new Move(piece, x, y, checkPiece, (byte) dx, (byte) dy);
                            // kingsFaceEachOther is asked on the board as it was before the trial,
                            // and a move it rejects is dropped without being played.
                            if (!ChessRules.kingsFaceEachOther(state, m)) {
                                // 试走
                                pos.setCell(m.fromX, m.fromY, 0);
                                pos.setCell(m.toX, m.toY, m.piece);
                                // attacksKing reads the board as it stands right now, so it has to
                                // run between the trial and the undo; it reports an attack on king
                                // value turn*8+1 that this move brings about.
                                boolean isCheck = attacksKing(state, m, turn);
                                // isMated is only consulted when attacksKing found nothing, so a
                                // move is kept when it either attacks the king or leaves a
                                // position that isMated accepts for turn.
                                if (!isCheck && MoveSearch.isMated(state, turn)) {
                                    isCheck = true;
                                }
                                // 将棋盘复原到试走前的状态
                                pos.setCell(m.fromX, m.fromY, m.piece);
                                pos.setCell(m.toX, m.toY, m.captured);
                                // Candidates that pass neither test are discarded, which is why
                                // the result is usually much shorter than the full list of moves.
                                if (isCheck) {
                                    moves.add(m);
                                }
                            }
                        }
                    }
                    // continue skips the later type tests for this square and moves the scan on to
                    // the next cell.
                    continue;
                }
                if (pieceType == 5) { // 车
                    // 依次向 x 增大、x 减小、y 增大、y 减小四个方向添加走法
                    int dx;
                    int dy;
                    // Each ray adds every empty cell up to, but not including, the first occupied
                    // one; the rook branch adds no captures. Example: a rook at (0,0) with a piece
                    // on (3,0) yields (1,0) and (2,0) in this ray.
                    for (dx = x + 1; dx < 9; dx++) {
                        checkPiece = pos.getCell(dx, y);
                        if (checkPiece == 0) {
                            // 将帅不得对面
                            m = new Move(piece, x, y, checkPiece, (byte) dx, y);
                            if (!ChessRules.kingsFaceEachOther(state, m)) {
                                // 试走
                                pos.setCell(m.fromX, m.fromY, 0);
                                pos.setCell(m.toX, m.toY, m.piece);
                                boolean isCheck = attacksKing(state, m, turn);
                                if (!isCheck && MoveSearch.isMated(state, turn)) {
                                    isCheck = true;
                                }
                                // 将棋盘复原到试走前的状态
                                pos.setCell(m.fromX, m.fromY, m.piece);
                                pos.setCell(m.toX, m.toY, m.captured);
                                if (isCheck) {
                                    moves.add(m);
                                }
                            }
                        }
                        // checkPiece still holds the cell just read, so the ray ends at the first
                        // piece it meets; an empty cell lets the scan go on to the next one.
                        if (checkPiece != 0) {
                            break;
                        }
                    }
                    // Same scan toward x 0. The trial here writes through state.position instead
                    // of pos, which refer to the same board object taken at the start of the
                    // method.
                    for (dx = x - 1; dx >= 0; dx--) {
                        checkPiece = pos.getCell(dx, y);
                        if (checkPiece == 0) {
                            // 将帅不得对面
                            m = new Move(piece, x, y, checkPiece, (byte) dx, y);
                            if (!ChessRules.kingsFaceEachOther(state, m)) {
                                // 试走
                                state.position.setCell(m.fromX, m.fromY, 0);
                                state.position.setCell(m.toX, m.toY, m.piece);
                                boolean isCheck = attacksKing(state, m, turn);
                                if (!isCheck && MoveSearch.isMated(state, turn)) {
                                    isCheck = true;
                                }
                                // 将棋盘复原到试走前的状态
                                pos.setCell(m.fromX, m.fromY, m.piece);
                                pos.setCell(m.toX, m.toY, m.captured);
                                if (isCheck) {
                                    moves.add(m);
                                }
                            }
                        }
                        if (checkPiece != 0) {
                            break;
                        }
                    }
                    // The vertical rays keep x fixed and step y toward 9, then toward 0, in the
                    // same pattern.
                    for (dy = y + 1; dy < 10; dy++) {
                        checkPiece = pos.getCell(x, dy);
                        if (checkPiece == 0) {
                            // 将帅不得对面
                            m = new Move(piece, x, y, checkPiece, x, (byte) dy);
                            if (!ChessRules.kingsFaceEachOther(state, m)) {
                                // 试走
                                pos.setCell(m.fromX, m.fromY, 0);
                                pos.setCell(m.toX, m.toY, m.piece);
                                boolean isCheck = attacksKing(state, m, turn);
                                if (!isCheck && MoveSearch.isMated(state, turn)) {
                                    isCheck = true;
                                }
                                // 将棋盘复原到试走前的状态
                                pos.setCell(m.fromX, m.fromY, m.piece);
                                pos.setCell(m.toX, m.toY, m.captured);
                                if (isCheck) {
                                    moves.add(m);
                                }
                            }
                        }
                        if (checkPiece != 0) {
                            break;
                        }
                    }
                    for (dy = y - 1; dy >= 0; dy--) {
                        checkPiece = pos.getCell(x, dy);
                        if (checkPiece == 0) {
                            // 将帅不得对面
                            m = new Move(piece, x, y, checkPiece, x, (byte) dy);
                            if (!ChessRules.kingsFaceEachOther(state, m)) {
                                // 试走
                                pos.setCell(m.fromX, m.fromY, 0);
                                pos.setCell(m.toX, m.toY, m.piece);
                                boolean isCheck = attacksKing(state, m, turn);
                                if (!isCheck && MoveSearch.isMated(state, turn)) {
                                    isCheck = true;
                                }
                                // 将棋盘复原到试走前的状态
                                pos.setCell(m.fromX, m.fromY, m.piece);
                                pos.setCell(m.toX, m.toY, m.captured);
                                if (isCheck) {
                                    moves.add(m);
                                }
                            }
                        }
                        if (checkPiece != 0) {
                            break;
                        }
                    }
                    continue;
                }
                if (pieceType == 6) { // 炮
                    // 炮只生成隔一子吃子的走法，方向顺序与车相同
                    int dx;
                    int dy;
                    // The outer loop looks for the first occupied cell, the screen; the inner loop
                    // reuses dx, skips the empty cells past it and stops at the next piece.
                    // Whatever that piece is, both loops end, so each ray yields at most one move.
                    // Example: a cannon at (1,4) with a screen at (3,4) and a piece at (6,4)
                    // considers only (6,4).
                    for (dx = x + 1; dx < 9; dx++) {
                        if (pos.getCell(dx, y) != 0) {
                            for (dx++; dx < 9; dx++) {
                                checkPiece = pos.getCell(dx, y);
                                if (checkPiece == 0) {
                                    continue;
                                }
                                // A capture is formed only when the target's sideOf equals turn;
                                // attacksKing treats sideOf different from turn as the attacking
                                // side, so this picks pieces on the side of the king being
                                // searched.
                                if (ChessRules.sideOf(checkPiece) == turn) {
                                    // 将帅不得对面
                                    m = new Move(piece, x, y, checkPiece, (byte) dx, y);
                                    if (!ChessRules.kingsFaceEachOther(state, m)) {
                                        // 试走
                                        pos.setCell(m.fromX, m.fromY, 0);
                                        pos.setCell(m.toX, m.toY, m.piece);
                                        boolean isCheck = attacksKing(state, m, turn);
                                        if (!isCheck && MoveSearch.isMated(state, turn)) {
                                            isCheck = true;
                                        }
                                        // 将棋盘复原到试走前的状态
                                        pos.setCell(m.fromX, m.fromY, m.piece);
                                        pos.setCell(m.toX, m.toY, m.captured);
                                        if (isCheck) {
                                            moves.add(m);
                                        }
                                    }
                                }
                                // The first piece after the screen ends the inner loop whether or
                                // not it was captured.
                                break;
                            }
                            // Reached after the screen was found, even if the inner loop ran off
                            // the board, so the outer ray loop also stops at the screen.
                            break;
                        }
                    }
                    // Mirror of the ray above, toward x 0: the first piece met is the screen and
                    // the next piece past it is the only candidate.
                    for (dx = x - 1; dx >= 0; dx--) {
                        if (pos.getCell(dx, y) != 0) {
                            for (dx--; dx >= 0; dx--) {
                                checkPiece = pos.getCell(dx, y);
                                if (checkPiece == 0) {
                                    continue;
                                }
                                if (ChessRules.sideOf(checkPiece) == turn) {
                                    // 将帅不得对面
                                    m = new Move(piece, x, y, checkPiece, (byte) dx, y);
                                    if (!ChessRules.kingsFaceEachOther(state, m)) {
                                        // 试走
                                        pos.setCell(m.fromX, m.fromY, 0);
                                        pos.setCell(m.toX, m.toY, m.piece);
                                        boolean isCheck = attacksKing(state, m, turn);
                                        if (!isCheck && MoveSearch.isMated(state, turn)) {
                                            isCheck = true;
                                        }
                                        // 将棋盘复原到试走前的状态
                                        pos.setCell(m.fromX, m.fromY, m.piece);
                                        pos.setCell(m.toX, m.toY, m.captured);
                                        if (isCheck) {
                                            moves.add(m);
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                    // The vertical cannon rays repeat the horizontal pattern toward larger y and
                    // then toward smaller y.
                    for (dy = y + 1; dy < 10; dy++) {
                        if (pos.getCell(x, dy) != 0) {
                            for (dy++; dy < 10; dy++) {
                                checkPiece = pos.getCell(x, dy);
                                if (checkPiece == 0) {
                                    continue;
                                }
                                if (ChessRules.sideOf(checkPiece) == turn) {
                                    // 将帅不得对面
                                    m = new Move(piece, x, y, checkPiece, x, (byte) dy);
                                    if (!ChessRules.kingsFaceEachOther(state, m)) {
                                        // 试走
                                        pos.setCell(m.fromX, m.fromY, 0);
                                        pos.setCell(m.toX, m.toY, m.piece);
                                        boolean isCheck = attacksKing(state, m, turn);
                                        if (!isCheck && MoveSearch.isMated(state, turn)) {
                                            isCheck = true;
                                        }
                                        // 将棋盘复原到试走前的状态
                                        pos.setCell(m.fromX, m.fromY, m.piece);
                                        pos.setCell(m.toX, m.toY, m.captured);
                                        if (isCheck) {
                                            moves.add(m);
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                    for (dy = y - 1; dy >= 0; dy--) {
                        if (pos.getCell(x, dy) != 0) {
                            for (dy--; dy >= 0; dy--) {
                                checkPiece = pos.getCell(x, dy);
                                if (checkPiece == 0) {
                                    continue;
                                }
                                if (ChessRules.sideOf(checkPiece) == turn) {
                                    // 将帅不得对面
                                    m = new Move(piece, x, y, checkPiece, x, (byte) dy);
                                    if (!ChessRules.kingsFaceEachOther(state, m)) {
                                        // 试走
                                        pos.setCell(m.fromX, m.fromY, 0);
                                        pos.setCell(m.toX, m.toY, m.piece);
                                        boolean isCheck = attacksKing(state, m, turn);
                                        if (!isCheck && MoveSearch.isMated(state, turn)) {
                                            isCheck = true;
                                        }
                                        // 将棋盘复原到试走前的状态
                                        pos.setCell(m.fromX, m.fromY, m.piece);
                                        pos.setCell(m.toX, m.toY, m.captured);
                                        if (isCheck) {
                                            moves.add(m);
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                    continue;
                }
                if (pieceType == 4) { // 马
                    // 依次尝试八个方向的走法
                    final int[] dx = {1, 1, -1, -1, 2, 2, -2, -2};
                    final int[] dy = {2, -2, 2, -2, 1, -1, 1, -1};
                    for (int i = 0; i < dx.length; i++) {
                        final int tx = x + dx[i];
                        final int ty = y + dy[i];
                        // 得判断是否越出棋盘之外
                        if (tx < 0 || tx > 8 || ty < 0 || ty > 9) {
                            continue;
                        }
                        // 得判断马腿
                        int legX;
                        int legY;
                        // For a long step along y the leg is the cell next to the knight on that
                        // axis, (x, y+dy/2); for a long step along x it is (x+dx/2, y). Example:
                        // from (1,0) to (2,2) the leg is (1,1), and any piece there blocks the
                        // jump.
                        if (dx[i] != 2 && dx[i] != -2) {
                            legY = dy[i] / 2 + y;
                            legX = x;
                        } else {
                            legX = dx[i] / 2 + x;
                            legY = y;
                        }
                        // The leg lies halfway along the long axis between origin and target, so
                        // it is on the board whenever the target is and needs no bound test of its
                        // own.
                        if (pos.getCell(legX, legY) != 0) {
                            continue;
                        }
                        checkPiece = pos.getCell(tx, ty);
                        if (checkPiece == 0) {
                            // 将帅不得对面
                            m = new Move(piece, x, y, checkPiece, (byte) tx, (byte) ty);
                            if (!ChessRules.kingsFaceEachOther(state, m)) {
                                // 试走
                                pos.setCell(m.fromX, m.fromY, 0);
                                pos.setCell(m.toX, m.toY, m.piece);
                                boolean isCheck = attacksKing(state, m, turn);
                                if (!isCheck && MoveSearch.isMated(state, turn)) {
                                    isCheck = true;
                                }
                                // 将棋盘复原到试走前的状态
                                pos.setCell(m.fromX, m.fromY, m.piece);
                                pos.setCell(m.toX, m.toY, m.captured);
                                if (isCheck) {
                                    moves.add(m);
                                }
                            }
                        }
                    }
                    continue;
                }
                if (pieceType == 3) { // 象
                    // In this branch dx and dy hold absolute target squares, listed for the seven
                    // elephant squares of each half; an elephant on any other square leaves them
                    // null and adds nothing.
                    int[] dx = null;
                    int[] dy = null;
                    // Turn 1 uses ranks 0, 2 and 4 and turn 0 ranks 9, 7 and 5, so no target
                    // crosses the middle of the board; each listed target lies two files and two
                    // ranks from its origin.
                    if (turn == 1) {
                        if (y == 0 && x == 2) {
                            dx = new int[]{0, 4};
                            dy = new int[]{2, 2};
                        } else if (y == 0 && x == 6) {
                            dx = new int[]{8, 4};
                            dy = new int[]{2, 2};
                        } else if (y == 2 && x == 0) {
                            dx = new int[]{2, 2};
                            dy = new int[]{0, 4};
                        } else if (y == 2 && x == 4) {
                            dx = new int[]{2, 6, 2, 6};
                            dy = new int[]{0, 0, 4, 4};
                        } else if (y == 2 && x == 8) {
                            dx = new int[]{6, 6};
                            dy = new int[]{0, 4};
                        } else if (y == 4 && x == 2) {
                            dx = new int[]{0, 4};
                            dy = new int[]{2, 2};
                        } else if (y == 4 && x == 6) {
                            dx = new int[]{8, 4};
                            dy = new int[]{2, 2};
                        }
                    } else if (y == 9 && x == 2) {
                        dx = new int[]{0, 4};
                        dy = new int[]{7, 7};
                    } else if (y == 9 && x == 6) {
                        dx = new int[]{8, 4};
                        dy = new int[]{7, 7};
                    } else if (y == 7 && x == 0) {
                        dx = new int[]{2, 2};
                        dy = new int[]{9, 5};
                    } else if (y == 7 && x == 4) {
                        dx = new int[]{2, 6, 2, 6};
                        dy = new int[]{9, 9, 5, 5};
                    } else if (y == 7 && x == 8) {
                        dx = new int[]{6, 6};
                        dy = new int[]{9, 5};
                    } else if (y == 5 && x == 2) {
                        dx = new int[]{0, 4};
                        dy = new int[]{7, 7};
                    } else if (y == 5 && x == 6) {
                        dx = new int[]{8, 4};
                        dy = new int[]{7, 7};
                    }
                    if (dx != null) {
                        for (int i = 0; i < dx.length; i++) {
                            // 象眼不得有子
                            final int legX = (dx[i] + x) / 2;
                            final int legY = (dy[i] + y) / 2;
                            if (pos.getCell(legX, legY) != 0) {
                                continue;
                            }
                            // Because the targets are absolute, the cell is read directly at
                            // dx[i], dy[i] without adding the origin.
                            checkPiece = pos.getCell(dx[i], dy[i]);
                            if (checkPiece == 0) {
                                // 将帅不得对面
                                m = new Move(piece, x, y, checkPiece, (byte) dx[i], (byte) dy[i]);
                                if (!ChessRules.kingsFaceEachOther(state, m)) {
                                    // 试走
                                    pos.setCell(m.fromX, m.fromY, 0);
                                    pos.setCell(m.toX, m.toY, m.piece);
                                    boolean isCheck = attacksKing(state, m, turn);
                                    if (!isCheck && MoveSearch.isMated(state, turn)) {
                                        isCheck = true;
                                    }
                                    // 将棋盘复原到试走前的状态
                                    pos.setCell(m.fromX, m.fromY, m.piece);
                                    pos.setCell(m.toX, m.toY, m.captured);
                                    if (isCheck) {
                                        moves.add(m);
                                    }
                                }
                            }
                        }
                    }
                    continue;
                }
                if (pieceType == 2) { // 士
                    int[] dx = null;
                    int[] dy = null;
                    // Turn 1 advisors stay in x 3..5 and y 0..2: from a corner, x 3 or 5 on y 0 or
                    // 2, the only target is the centre (4,1), and from the centre the four corners
                    // in order. Turn 0 does the same around (4,8); any other square leaves dx
                    // null.
                    if (turn == 1) {
                        if (y != 0 && y != 2) {
                            if (y == 1 && x == 4) {
                                dx = new int[]{3, 5, 3, 5};
                                dy = new int[]{0, 0, 2, 2};
                            }
                        } else if (x == 3 || x == 5) {
                            dx = new int[]{4};
                            dy = new int[]{1};
                        }
                    } else if (y != 7 && y != 9) {
                        if (y == 8 && x == 4) {
                            dx = new int[]{3, 5, 3, 5};
                            dy = new int[]{9, 9, 7, 7};
                        }
                    } else if (x == 3 || x == 5) {
                        dx = new int[]{4};
                        dy = new int[]{8};
                    }
                    if (dx != null) {
                        for (int i = 0; i < dx.length; i++) {
                            // Advisor targets are absolute like the elephant's, and a move is
                            // formed only onto an empty cell.
                            checkPiece = pos.getCell(dx[i], dy[i]);
                            if (checkPiece == 0) {
                                // 将帅不得对面
                                m = new Move(piece, x, y, checkPiece, (byte) dx[i], (byte) dy[i]);
                                if (!ChessRules.kingsFaceEachOther(state, m)) {
                                    // 试走
                                    pos.setCell(m.fromX, m.fromY, 0);
                                    pos.setCell(m.toX, m.toY, m.piece);
                                    boolean isCheck = attacksKing(state, m, turn);
                                    if (!isCheck && MoveSearch.isMated(state, turn)) {
                                        isCheck = true;
                                    }
                                    // 将棋盘复原到试走前的状态
                                    pos.setCell(m.fromX, m.fromY, m.piece);
                                    pos.setCell(m.toX, m.toY, m.captured);
                                    if (isCheck) {
                                        moves.add(m);
                                    }
                                }
                            }
                        }
                    }
                    continue;
                }
                if (pieceType == 1) { // 帅或将
                    // The king tries one step up, down, right and left along a file or rank, in
                    // that order.
                    final int[] offsetXs = {0, 0, 1, -1};
                    final int[] offsetYs = {1, -1, 0, 0};
                    for (int i = 0; i < offsetXs.length; i++) {
                        final int dx = x + offsetXs[i];
                        final int dy = y + offsetYs[i];
                        // 只能在九宫内移动
                        if (dx < 3 || dx > 5
                            || !(turn == 1 && dy >= 0 && dy <= 2 || turn == 0 && dy >= 7 && dy <= 9)) {
                            continue;
                        }
                        // The palace test above keeps the king in x 3..5 and in y 0..2 for turn 1
                        // or 7..9 for turn 0; like the other pieces except the cannon, the king
                        // here only moves to empty cells.
                        checkPiece = pos.getCell(dx, dy);
                        if (checkPiece != 0) {
                            continue;
                        }
                        // 将帅不得对面
                        m = new Move(piece, x, y, checkPiece, (byte) dx, (byte) dy);
                        // The king's own step goes through the same kingsFaceEachOther filter,
                        // trial, test and undo as every other piece.
                        if (!ChessRules.kingsFaceEachOther(state, m)) {
                            // 试走
                            pos.setCell(m.fromX, m.fromY, 0);
                            pos.setCell(m.toX, m.toY, m.piece);
                            boolean isCheck = attacksKing(state, m, turn);
                            if (!isCheck && MoveSearch.isMated(state, turn)) {
                                isCheck = true;
                            }
                            // 将棋盘复原到试走前的状态
                            pos.setCell(m.fromX, m.fromY, m.piece);
                            pos.setCell(m.toX, m.toY, m.captured);
                            if (isCheck) {
                                moves.add(m);
                            }
                        }
                    }
                }
            }
        }
        // The list is empty when no piece of the chosen side has a move that passes the test.
        return moves;
    }

    /*
     * 试走走法m后，判断 isKingAttacked(state, turn)，然后复原棋盘。
     */
    public static boolean isKingAttackedAfterMove(GameState state, final Move m, final int turn) {
        // Plays m through GameState.setCell, runs the full rescan in isKingAttacked, then undoes
        // it. The undo writes m.piece and m.captured, so the board only comes back unchanged when
        // those fields match what the two cells held before the call.
        state.setCell(m.fromX, m.fromY, 0);
        state.setCell(m.toX, m.toY, m.piece);
        final boolean result = isKingAttacked(state, turn);
        state.setCell(m.fromX, m.fromY, m.piece);
        state.setCell(m.toX, m.toY, m.captured);
        return result;
    }

    /*
     * 判断 turn * 8 + 1 所表示的将/帅是否被 (1 - turn) 一方的兵、车、炮、马攻击
     *
     * param turn
     *        0 或 1
     * @return true表示将/帅被攻击或找不到将/帅，否则false
     */
    public static boolean isKingAttacked(GameState state, final int turn) {
        // Scans the current board from the king outward, independent of any move, and returns true
        // as soon as one attacker is found; otherwise result stays false, or becomes true when no
        // king is found.
        boolean result = false;
        // The king searched has value turn*8+1 and attackers use the opposite offset, (1-turn)*8
        // plus their type code. Example: turn 1 looks for 9, attacked by pawn 7, rook 5, cannon 6
        // or knight 4.
        final int kingPiece = turn * 8 + 1;
        int kingX = -1;
        int kingY = -1;
        // Only the palace is scanned: x 3..5 and y 0..2 for turn 0 or 7..9 for turn 1. The break
        // leaves only the x loop, so the later ranks are still scanned.
        final int minRank = turn * 7;
        for (int y = minRank + 0; y < minRank + 3; y++) {
            for (int x = 3; x < 6; x++) {
                if (state.position.getCell(x, y) == kingPiece) {
                    kingX = x;
                    kingY = y;
                    break;
                }
            }
        }
        if (kingX == -1) {
            result = true; // 无将/帅
        } else {
            // 检查兵吃将
            for (int delta = -1; delta < 2; delta += 2) {
                if (state.position.getCell(kingX + delta, kingY) == (1 - turn) * 8 + 7) {
                    return true;
                }
            }
            // Frontal pawn attack: for turn 0 the pawn sits at kingY+1, for turn 1 at kingY-1,
            // which matches the direction in which generateMoves advances each side's pawns.
            if (state.position.getCell(kingX, kingY + 1 - turn * 2) == (1 - turn) * 8 + 7) {
                return true;
            }
            // 检查车吃将
            int x, y;
            // Each rook ray stops at the first piece, which counts only if its full value is the
            // other side's rook, e.g. 13 when turn is 0.
            for (x = kingX + 1; x < 9; x++) {
                final byte p = state.position.getCell(x, kingY);
                if (p == 0) {
                    continue;
                }
                if (p == (1 - turn) * 8 + 5) {
                    return true;
                }
                break;
            }
            for (x = kingX - 1; x >= 0; x--) {
                final byte p = state.position.getCell(x, kingY);
                if (p == 0) {
                    continue;
                }
                if (p == (1 - turn) * 8 + 5) {
                    return true;
                }
                break;
            }
            for (y = kingY + 1; y < 10; y++) {
                final byte p = state.position.getCell(kingX, y);
                if (p == 0) {
                    continue;
                }
                if (p == (1 - turn) * 8 + 5) {
                    return true;
                }
                break;
            }
            for (y = kingY - 1; y >= 0; y--) {
                final byte p = state.position.getCell(kingX, y);
                if (p == 0) {
                    continue;
                }
                if (p == (1 - turn) * 8 + 5) {
                    return true;
                }
                break;
            }
            // 检查炮吃将
            int nJump = 0; // 跳子数目
            // On each cannon ray the first piece met only raises nJump to 1 as the screen; the
            // second piece decides and the ray ends there. Example: king at (4,0) with pieces at
            // (4,3) and (4,6) is attacked if the value at (4,6) is (1-turn)*8+6, by no other
            // value.
            for (x = kingX + 1; x < 9; x++) {
                final byte p = state.position.getCell(x, kingY);
                if (p == 0) {
                    continue;
                }
                if (nJump != 0) {
                    if (p == (1 - turn) * 8 + 6) {
                        return true;
                    }
                    break;
                }
                nJump++;
            }
            // nJump is reset before each ray, so a screen found on one ray never counts toward
            // another.
            nJump = 0; // 跳子数目
            for (x = kingX - 1; x >= 0; x--) {
                final byte p = state.position.getCell(x, kingY);
                if (p == 0) {
                    continue;
                }
                if (nJump != 0) {
                    if (p == (1 - turn) * 8 + 6) {
                        return true;
                    }
                    break;
                }
                nJump++;
            }
            nJump = 0; // 跳子数目
            for (y = kingY + 1; y < 10; y++) {
                final byte p = state.position.getCell(kingX, y);
                if (p == 0) {
                    continue;
                }
                if (nJump != 0) {
                    if (p == (1 - turn) * 8 + 6) {
                        return true;
                    }
                    break;
                }
                nJump++;
            }
            nJump = 0; // 跳子数目
            for (y = kingY - 1; y >= 0; y--) {
                final byte p = state.position.getCell(kingX, y);
                if (p == 0) {
                    continue;
                }
                if (nJump != 0) {
                    if (p == (1 - turn) * 8 + 6) {
                        return true;
                    }
                    break;
                }
                nJump++;
            }
            // 检查马吃将
            final int[] dxs = {1, 1, -1, -1, 2, 2, -2, -2};
            final int[] dys = {2, -2, 2, -2, 1, -1, 1, -1};
            for (int i = 0; i < dxs.length; i++) {
                final int xOfKnight = kingX + dxs[i];
                final int yOfKnight = kingY + dys[i];
                if (xOfKnight < 0 || xOfKnight >= 9) {
                    continue;
                }
                if (yOfKnight < 0 || yOfKnight >= 10) {
                    continue;
                }
                int legX, legY;
                // The leg is the cell next to the knight on its long axis, between knight and
                // king. Example: a knight at (kingX+1, kingY+2) has leg (kingX+1, kingY+1), and
                // one at (kingX+2, kingY+1) has the same leg.
                if (dxs[i] != 2 && dxs[i] != -2) {
                    legX = kingX + dxs[i];
                    legY = dys[i] / 2 + kingY;
                } else {
                    legX = kingX + dxs[i] / 2;
                    legY = dys[i] + kingY;
                }
                // The leg is on the board whenever the knight square passed the bound tests, so it
                // is read without a test of its own; both the empty leg and the exact knight value
                // must match.
                if (state.position.getCell(legX, legY) == 0
                    && state.position.getCell(xOfKnight, yOfKnight) == (1 - turn) * 8 + 4) {
                    return true;
                }
            }
        }
        // Reached with false when no attacker was found, or with true when the king was missing.
        return result;
    }

    public static boolean givesCheck(GameState state, final Move m, final int turn) {
        // Same play-and-undo pattern as isKingAttackedAfterMove but with attacksKing, which needs
        // the move on the board to read it; the restore again relies on m.captured matching the
        // target cell.
        state.setCell(m.fromX, m.fromY, 0);
        state.setCell(m.toX, m.toY, m.piece);
        final boolean result = attacksKing(state, m, turn);
        state.setCell(m.fromX, m.fromY, m.piece);
        state.setCell(m.toX, m.toY, m.captured);
        return result;
    }

    /*
     * 判断走法m（须已作试走）后，turn * 8 + 1 所表示的将/帅是否被攻击：
     * 先查走动的棋子本身，再查因走子而露出的车、炮、马。
     *
     * @param state
     *        当前局面
     * @param m
     *        采用的走法
     * @return true表示被攻击或找不到将/帅，否则false
     */
    public static boolean attacksKing(GameState state, final Move m, final int turn) {
        // Expects m to be on the board already. Rather than scanning every attacker, it checks the
        // moved piece on its target, then the rank and file lines through origin and target and
        // the knight legs at the origin; attacks that neither the moved piece makes nor the move
        // opens are not looked for here.
        boolean result = false;
        final int kingPiece = turn * 8 + 1;
        int kingX = -1;
        int kingY = -1;
        // The king is found exactly as in isKingAttacked: value turn*8+1 searched inside the
        // palace rows that turn selects.
        final int minRank = turn * 7;
        for (int y = minRank + 0; y < minRank + 3; y++) {
            for (int x = 3; x < 6; x++) {
                if (state.position.getCell(x, y) == kingPiece) {
                    kingX = x;
                    kingY = y;
                    break;
                }
            }
        }
        if (kingX == -1) {
            result = true;
        } else {
            // pieceType is the type of the moved piece, which now stands on (m.toX, m.toY).
            final byte pieceType = ChessRules.stripSideBit(m.piece);
            int legX, legY;
            // Direct attacks are tested only when the moved piece's sideOf differs from turn, the
            // same test used below to pick out attacking rooks, cannons and knights.
            if (ChessRules.sideOf(m.piece) != turn) {
                // 走动的棋子本身是否攻击帅或将
                if (pieceType == 5) { // 车
                    // A rook on the king's rank or file attacks when every cell strictly between
                    // it and the king is empty.
                    if (m.toY == kingY) {
                        if (m.toX < kingX) {
                            boolean nothing = true; // 中间没有任何棋子
                            for (legX = m.toX + 1; legX < kingX; legX++) {
                                if (state.position.getCell(legX, kingY) != 0) {
                                    nothing = false;
                                    break;
                                }
                            }
                            if (nothing) {
                                result = true;
                                return result;
                            }
                        } else { // m.toX > kingX
                            boolean nothing = true; // 中间没有任何棋子
                            for (legX = kingX + 1; legX < m.toX; legX++) {
                                if (state.position.getCell(legX, kingY) != 0) {
                                    nothing = false;
                                    break;
                                }
                            }
                            if (nothing) {
                                result = true;
                                return result;
                            }
                        }
                    } else { // m.toY != kingY
                        if (m.toX == kingX) {
                            if (m.toY < kingY) {
                                boolean nothing = true; // 中间没有任何棋子
                                for (legY = m.toY + 1; legY < kingY; legY++) {
                                    if (state.position.getCell(kingX, legY) != 0) {
                                        nothing = false;
                                        break;
                                    }
                                }
                                if (nothing) {
                                    result = true;
                                    return result;
                                }
                            } else { // m.toY > kingY
                                boolean nothing = true; // 中间没有任何棋子
                                for (legY = kingY + 1; legY < m.toY; legY++) {
                                    if (state.position.getCell(kingX, legY) != 0) {
                                        nothing = false;
                                        break;
                                    }
                                }
                                if (nothing) {
                                    result = true;
                                    return result;
                                }
                            }
                        }
                    }
                } else if (pieceType == 6) { // 炮
                    if (m.toY == kingY) {
                        if (m.toX < kingX) {
                            // A cannon needs exactly one piece strictly between. Example: cannon
                            // moved to (4,5), king at (4,9) and a piece only on (4,7): nJump is 1
                            // and it attacks; add a piece on (4,6) and nJump is 2, no attack.
                            int nJump = 0; // 跳子数目
                            for (legX = m.toX + 1; legX < kingX; legX++) {
                                if (state.position.getCell(legX, kingY) != 0) {
                                    nJump++;
                                }
                            }
                            if (nJump == 1) {
                                result = true;
                                return result;
                            }
                        } else { // m.toX > kingX
                            int nJump = 0; // 跳子数目
                            for (legX = kingX + 1; legX < m.toX; legX++) {
                                if (state.position.getCell(legX, kingY) != 0) {
                                    nJump++;
                                }
                            }
                            if (nJump == 1) {
                                result = true;
                                return result;
                            }
                        }
                    } else { // m.toY != kingY
                        if (m.toX == kingX) {
                            if (m.toY < kingY) {
                                int nJump = 0; // 跳子数目
                                for (legY = m.toY + 1; legY < kingY; legY++) {
                                    if (state.position.getCell(kingX, legY) != 0) {
                                        nJump++;
                                    }
                                }
                                if (nJump == 1) {
                                    result = true;
                                    return result;
                                }
                            } else { // m.toY > kingY
                                int nJump = 0; // 跳子数目
                                for (legY = kingY + 1; legY < m.toY; legY++) {
                                    if (state.position.getCell(kingX, legY) != 0) {
                                        nJump++;
                                    }
                                }
                                if (nJump == 1) {
                                    result = true;
                                    return result;
                                }
                            }
                        }
                    }
                } else if (pieceType == 4) { // 马
                    // dx and dy become absolute distances; a knight attacks from a (1,2) or (2,1)
                    // distance when its leg is empty.
                    int dx = m.toX - kingX;
                    int dy = m.toY - kingY;
                    if (dx < 0) {
                        dx = 0 - dx;
                    }
                    if (dy < 0) {
                        dy = 0 - dy;
                    }
                    if (dx == 1 && dy == 2 || dx == 2 && dy == 1) {
                        // 检查马腿
                        if (dx == 1) {
                            legX = m.toX;
                            legY = kingY + (m.toY - kingY) / 2;
                            if (state.position.getCell(legX, legY) == 0) {
                                result = true;
                                return result;
                            }
                        } else { // dx == 2
                            legX = kingX + (m.toX - kingX) / 2;
                            legY = m.toY;
                            if (state.position.getCell(legX, legY) == 0) {
                                result = true;
                                return result;
                            }
                        }
                    }
                } else if (pieceType == 7) { // 兵
                    // A pawn attacks from the next file on the king's rank, or from the cell in
                    // front on its file: kingY+1 for turn 0 and kingY-1 for turn 1, as in
                    // isKingAttacked.
                    if (m.toY == kingY) {
                        if (m.toX - 1 == kingX || m.toX + 1 == kingX) {
                            result = true;
                            return result;
                        }
                    } else if (m.toX == kingX) {
                        if (turn == 0) {
                            if (m.toY - 1 == kingY) {
                                result = true;
                                return result;
                            }
                        } else {
                            if (m.toY + 1 == kingY) {
                                result = true;
                                return result;
                            }
                        }
                    }
                }
            }
            // 检查走子后在行或列上露出的车、炮攻击
            final int fdx = m.toX - m.fromX; // x的增量
            final int fdy = m.toY - m.fromY; // y的增量
            // 帅或将的x是否严格位于始发格与目的格的x之间
            boolean kingInDestinationHLine = false;
            // 帅或将的y是否严格位于始发格与目的格的y之间
            boolean kingInDestinationVLine = false;
            if (m.fromX < m.toX) {
                if (m.fromX < kingX && kingX < m.toX) {
                    kingInDestinationHLine = true;
                }
            } else if (m.fromX > m.toX) {
                if (m.fromX > kingX && kingX > m.toX) {
                    kingInDestinationHLine = true;
                }
            }
            if (m.fromY < m.toY) {
                if (m.fromY < kingY && kingY < m.toY) {
                    kingInDestinationVLine = true;
                }
            } else if (m.fromY > m.toY) {
                if (m.fromY > kingY && kingY > m.toY) {
                    kingInDestinationVLine = true;
                }
            }
            // 始发格与帅或将同一横线
            if (m.fromY == kingY) {
                // A piece leaving the king's rank, or sliding along it past the king's file, may
                // uncover a rook or cannon beyond the origin; a slide that stays on one side still
                // blocks the line and is skipped.
                if (fdy != 0 || kingInDestinationHLine) {
                    if (m.fromX < kingX) { // (m.fromX, m.fromY)位于帅或将左边
                        // 判断帅或将是否被车直接攻击
                        int nJump = 0; // 跳子数目
                        // Discovered rook: the cells between king and origin must all be empty,
                        // then the first piece beyond the origin, away from the king, decides.
                        for (legX = kingX - 1; legX > m.fromX; legX--) {
                            if (state.position.getCell(legX, kingY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump <= 0) {
                            for (legX = m.fromX - 1; legX >= 0; legX--) {
                                final byte pieceAtLeft = state.position.getCell(legX, kingY);
                                if (pieceAtLeft == 0) {
                                    continue;
                                }
                                if (ChessRules.stripSideBit(pieceAtLeft) == 5
                                    && ChessRules.sideOf(pieceAtLeft) != turn) {
                                    result = true;
                                    return result;
                                }
                                break;
                            }
                        }
                    } else { // (m.fromX, m.fromY)位于帅或将右边
                        // Right-hand mirror: counts between kingX and fromX, then scans from the
                        // origin toward x 8.
                        int nJump = 0; // 跳子数目
                        for (legX = kingX + 1; legX < m.fromX; legX++) {
                            if (state.position.getCell(legX, kingY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump <= 0) {
                            for (legX = m.fromX + 1; legX < 9; legX++) {
                                final byte pieceAtRight = state.position.getCell(legX, kingY);
                                if (pieceAtRight == 0) {
                                    continue;
                                }
                                if (ChessRules.stripSideBit(pieceAtRight) == 5
                                    && ChessRules.sideOf(pieceAtRight) != turn) {
                                    result = true;
                                    return result;
                                }
                                break;
                            }
                        }
                    }
                    // 判断是否被炮直接攻击
                    if (m.fromX < kingX) { // (m.fromX, m.fromY)位于帅或将左边
                        // Discovered cannon: nJump counts the pieces between king and origin. With
                        // 0 the first piece beyond the origin becomes the screen and the second
                        // decides; with 1 the first piece beyond decides. Example: king (4,0),
                        // origin (1,0) now empty, a piece on (3,0): nJump 1, so the other side's
                        // cannon on (0,0) attacks.
                        int nJump = 0; // 跳子数目
                        for (legX = kingX - 1; legX > m.fromX; legX--) {
                            if (state.position.getCell(legX, kingY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legX = m.fromX - 1; legX >= 0; legX--) {
                                final byte pieceAtLeft = state.position.getCell(legX, kingY);
                                if (pieceAtLeft == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtLeft) == 6
                                    && ChessRules.sideOf(pieceAtLeft) != turn) {
                                    result = true;
                                    return result;
                                }
                                // Every piece met beyond the origin raises nJump; at 2 the line is
                                // blocked for any cannon further out, so the scan stops.
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    } else { // (m.fromX, m.fromY)位于帅或将右边
                        // Right-hand mirror of the cannon test, scanning toward x 8 after counting
                        // between kingX and fromX.
                        int nJump = 0; // 跳子数目
                        for (legX = kingX + 1; legX < m.fromX; legX++) {
                            if (state.position.getCell(legX, kingY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legX = m.fromX + 1; legX < 9; legX++) {
                                final byte pieceAtRight = state.position.getCell(legX, kingY);
                                if (pieceAtRight == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtRight) == 6
                                    && ChessRules.sideOf(pieceAtRight) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    }
                }

            }
            if (m.fromX == kingX) {
                // Same discovered rook and cannon tests along the king's file; in the labels
                // below, a smaller y is called below the king and a larger y above it.
                if (fdx != 0 || kingInDestinationVLine) {
                    if (m.fromY < kingY) { // (m.fromX, m.fromY)位于帅或将下边
                        int nJump = 0; // 跳子数目
                        for (legY = kingY - 1; legY > m.fromY; legY--) {
                            if (state.position.getCell(kingX, legY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump <= 0) {
                            for (legY = m.fromY - 1; legY >= 0; legY--) {
                                final byte pieceAtDown = state.position.getCell(kingX, legY);
                                if (pieceAtDown == 0) {
                                    continue;
                                }
                                if (ChessRules.stripSideBit(pieceAtDown) == 5
                                    && ChessRules.sideOf(pieceAtDown) != turn) {
                                    result = true;
                                    return result;
                                }
                                break;
                            }
                        }
                    } else { // (m.fromX, m.fromY)位于帅或将上边
                        int nJump = 0; // 跳子数目
                        for (legY = kingY + 1; legY < m.fromY; legY++) {
                            if (state.position.getCell(kingX, legY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump <= 0) {
                            for (legY = m.fromY + 1; legY < 10; legY++) {
                                final byte pieceAtUp = state.position.getCell(kingX, legY);
                                if (pieceAtUp == 0) {
                                    continue;
                                }
                                if (ChessRules.stripSideBit(pieceAtUp) == 5
                                    && ChessRules.sideOf(pieceAtUp) != turn) {
                                    result = true;
                                    return result;
                                }
                                break;
                            }
                        }
                    }
                    // 判断是否被炮直接攻击
                    if (m.fromY < kingY) { // (m.fromX, m.fromY)位于帅或将下边
                        // As on the rank: nJump counts the pieces between king and origin, and
                        // only with fewer than 2 can a cannon beyond the origin still reach the
                        // king.
                        int nJump = 0; // 跳子数目
                        for (legY = kingY - 1; legY > m.fromY; legY--) {
                            if (state.position.getCell(kingX, legY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legY = m.fromY - 1; legY >= 0; legY--) {
                                final byte pieceAtDown = state.position.getCell(kingX, legY);
                                if (pieceAtDown == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtDown) == 6
                                    && ChessRules.sideOf(pieceAtDown) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    } else { // (m.fromX, m.fromY)位于帅或将上边
                        int nJump = 0; // 跳子数目
                        for (legY = kingY + 1; legY < m.fromY; legY++) {
                            if (state.position.getCell(kingX, legY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legY = m.fromY + 1; legY < 10; legY++) {
                                final byte pieceAtUp = state.position.getCell(kingX, legY);
                                if (pieceAtUp == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtUp) == 6
                                    && ChessRules.sideOf(pieceAtUp) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (m.toY == kingY) {
                // A piece that arrives on the king's rank can become a cannon screen. nJump starts
                // at 1 to count the moved piece itself, so only when nothing stands between it and
                // the king does the first piece beyond the target decide. Example: piece lands on
                // (2,9), king at (4,9), (3,9) empty: the first piece left of (2,9) attacks if it
                // is the other side's cannon.
                if (fdy != 0 || kingInDestinationHLine) {
                    if (m.toX < kingX) { // (m.toX, m.toY)位于帅或将左边
                        int nJump = 1; // 跳子数目
                        for (legX = kingX - 1; legX > m.toX; legX--) {
                            if (state.position.getCell(legX, kingY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legX = m.toX - 1; legX >= 0; legX--) {
                                final byte pieceAtLeft = state.position.getCell(legX, kingY);
                                if (pieceAtLeft == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtLeft) == 6
                                    && ChessRules.sideOf(pieceAtLeft) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    } else { // (m.toX, m.toY)位于帅或将右边
                        // Right-hand mirror: the cells between kingX and toX are counted on top of
                        // the moved piece, then the scan runs toward x 8.
                        int nJump = 1; // 跳子数目
                        for (legX = kingX + 1; legX < m.toX; legX++) {
                            if (state.position.getCell(legX, kingY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legX = m.toX + 1; legX < 9; legX++) {
                                final byte pieceAtRight = state.position.getCell(legX, kingY);
                                if (pieceAtRight == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtRight) == 6
                                    && ChessRules.sideOf(pieceAtRight) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (m.toX == kingX) {
                // Same screen test along the king's file for a piece that lands on it.
                if (fdx != 0 || kingInDestinationVLine) {
                    if (m.toY < kingY) { // (m.toX, m.toY)位于帅或将下边
                        int nJump = 1; // 跳子数目
                        for (legY = kingY - 1; legY > m.toY; legY--) {
                            if (state.position.getCell(kingX, legY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legY = m.toY - 1; legY >= 0; legY--) {
                                final byte pieceAtDown = state.position.getCell(kingX, legY);
                                if (pieceAtDown == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtDown) == 6
                                    && ChessRules.sideOf(pieceAtDown) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    } else { // (m.toX, m.toY)位于帅或将上边
                        int nJump = 1; // 跳子数目
                        for (legY = kingY + 1; legY < m.toY; legY++) {
                            if (state.position.getCell(kingX, legY) != 0) {
                                nJump++;
                            }
                        }
                        if (nJump < 2) {
                            for (legY = m.toY + 1; legY < 10; legY++) {
                                final byte pieceAtUp = state.position.getCell(kingX, legY);
                                if (pieceAtUp == 0) {
                                    continue;
                                }
                                if (nJump == 1
                                    && ChessRules.stripSideBit(pieceAtUp) == 6
                                    && ChessRules.sideOf(pieceAtUp) != turn) {
                                    result = true;
                                    return result;
                                }
                                nJump++;
                                if (nJump >= 2) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // 始发格是马腿时，检查走子后露出的马攻击
            final int _fdx = m.fromX - kingX; // x的增量
            final int _fdy = m.fromY - kingY; // y的增量
            // An origin diagonally next to the king is the leg of two knight squares, so emptying
            // it can free a knight of the other side there. Example: king (4,8), origin (5,7): the
            // squares tested are (5,6) and (6,7).
            if ((_fdx == 1 || _fdx == -1) && (_fdy == 1 || _fdy == -1)) {
                int xOfKnight = kingX + _fdx;
                int yOfKnight = kingY + _fdy + _fdy;
                // The doubled offset can leave the board, e.g. king (4,8) with origin (5,9) gives
                // rank 10, so each knight square is bound-checked before it is read.
                if (xOfKnight >= 0 && xOfKnight < 9
                    && yOfKnight >= 0 && yOfKnight < 10) {
                    byte p = state.position.getCell(xOfKnight, yOfKnight);
                    if (p != 0
                        && ChessRules.stripSideBit(p) == 4
                        && ChessRules.sideOf(p) != turn) {
                        result = true;
                        return result;
                    }
                }
                xOfKnight = kingX + _fdx + _fdx;
                yOfKnight = kingY + _fdy;
                if (xOfKnight >= 0 && xOfKnight < 9
                    && yOfKnight >= 0 && yOfKnight < 10) {
                    byte p = state.position.getCell(xOfKnight, yOfKnight);
                    if (p != 0
                        && ChessRules.stripSideBit(p) == 4
                        && ChessRules.sideOf(p) != turn) {
                        result = true;
                        return result;
                    }
                }
            }
        }
        // Reached with false when none of the tests found an attack, or with true when the king
        // was missing.
        return result;
    }

    /*
     * 在局面上试走走法m后判断 isKingAttacked(state, turn)，
     * 结束后按试走前两格的实际内容复原棋盘。
     */
    public static boolean isKingAttackedAfterMoveOnPosition(GameState state, final Move m, final int turn) {
        // Reads both cells before the trial so that the undo writes back what was really there,
        // whatever m.captured holds; unlike isKingAttackedAfterMove, this goes through
        // state.position rather than state.setCell.
        final byte checkPiece = state.position.getCell(m.fromX, m.fromY);
        final byte toPiece = state.position.getCell(m.toX, m.toY);
        // 试走
        state.position.setCell(m.fromX, m.fromY, 0);
        state.position.setCell(m.toX, m.toY, m.piece);
        // The full rescan runs while m is on the board, so it sees the position after the move,
        // including any line the move opened.
        final boolean attacked = isKingAttacked(state, turn);
        // 将棋盘复原到试走前的状态
        state.position.setCell(m.fromX, m.fromY, checkPiece);
        state.position.setCell(m.toX, m.toY, toPiece);
        return attacked;
    }
}
