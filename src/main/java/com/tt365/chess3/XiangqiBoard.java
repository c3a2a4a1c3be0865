/*
 * Keeps a Xiangqi game as a ring of 30 rows, each holding two GameState snapshots (one per side's
 * ply), plus a list of ByteRecord moves, and answers rule questions against the latest snapshot.
 * makeMove copies the preceding snapshot into the next slot, applies the move, appends a history
 * record and tags the new snapshot with a result code from check and attack tests, leaving -1 for
 * a quiet move. canMove and leavesKingExposed apply a candidate move in place and then undo it,
 * and like makeMove they are synchronized on the board. countRepeatedChecks and countChasingMoves
 * walk back through the ring for repeated positions, settling -1 codes through resolveState and
 * MoveSearch, and countChasingMoves leaves sequenceStart for describeMaterial to summarise.
 * pushState and recordEval fill two separate state buffers, which causesRepetition and matchesEval
 * scan for an identical position.
 */
package com.tt365.chess3;

import java.util.ArrayList;

public final class XiangqiBoard
{
    /**
     * Depth that resetPath uses to size pathStates as searchDepth plus one; setDepth never stores
     * less than 2, and resolveState only asks for 2, 5 and 8.
     */
    public int            searchDepth            = 2;
    /**
     * Counts moves whose piece sideOf reports as 1: makeMove increments it only then, and head
     * follows as fullMoves % 30, so the two are equal while fullMoves stays below 30.
     */
    public short          fullMoves              = 0;
    public int            spare                  = 0;
    /**
     * Side of the last makeMove call; isCheck, countRepeatedChecks, countChasingMoves and
     * describeMaterial all read the slot of this side at row head.
     */
    public byte           side                   = 0;
    /**
     * Ring row holding the latest snapshots, always fullMoves modulo the ring length after
     * makeMove.
     */
    public short          head                   = 0;

    /**
     * One ByteRecord per makeMove call, appended in play order; resolveState and countChasingMoves
     * index it from the end, two entries per ring row.
     */
    public ArrayList      history                = null;

    /**
     * Buffer filled by pushState; pathTop is the next free index and pathMax the highest pathTop
     * reached since resetPath, which is how far causesRepetition scans.
     */
    public GameState[]    pathStates             = null;
    public int            pathTop                = 0;
    public int            pathMax                = 0;
    public long           pathTimestamp          = 0;

    /**
     * Parallel buffers filled by recordEval; evalCount is the next free index, and evalLimit 17
     * gives arrays of 18 entries in resetEval.
     */
    public GameState[]    evalStates             = null;
    public Move[]         evalMoves              = null;
    public int            evalCount              = 0;
    public int            evalSpare              = 0;
    public int            evalLimit              = 17;
    public int            reserve                = 17;
    /**
     * Square that the chain of recorded moves has reached; recordEval stores move.toX here and
     * move.toY in lastToCol, whatever the names say.
     */
    public byte           lastToRow              = -1;
    public byte           lastToCol              = -1;
    public long           evalTimestamp          = 0;

    public ArrayList      scratchMoves           = null;

    /**
     * First ring row of the sequence found by countChasingMoves, or -1 when there is none; it may
     * be 30 (a row index plus one), so describeMaterial reduces it modulo the ring length.
     */
    public int            sequenceStart          = -1;

    /**
     * Row r is filled slot 1 first, then slot 0: makeMove for side 1 opens a new row and copies
     * from slot 0 of the row before, while side 0 copies from slot 1 of the same row. So the
     * opponent snapshot just before side s's snapshot at row r is [r][1] for s = 0 and [r-1][0]
     * for s = 1, the pattern every method that walks back repeats.
     */
    public GameState[][]  states                 = new GameState[30][3 - 1];

    public static int     timeLimit              = 100;

    /**
     * Eleven strings indexed by counts 0 to 10; describeMaterial uses them only for counts below
     * 11 and writes larger counts as decimal digits.
     */
    public static String[] numerals              = { "\u96f6", "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u4e03",
            "\u516b", "\u4e5d", "\u5341" };

    public XiangqiBoard()
    {
        // Every slot gets its own GameState up front, so makeMove can copy into a slot without
        // allocating.
        for (int i = 0; i < 30; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                states[i][j] = new GameState();
            }
        }
        this.history = new ArrayList();
        // Both slots of row 0 get the start position, so the first move of either side has a
        // source snapshot to copy.
        setupStartPosition(states[(int) head][0]);
        setupStartPosition(states[(int) head][1]);
    }

    /**
     * Settles a negative result code on snapshot state, made by sideParam at ring row slot with
     * history entry histIdx. A successful search gives 7, demoted to 4 when the search also
     * succeeds before the move; a -1 code otherwise becomes 0 or 5 according to the opponent's
     * previous snapshot, new capture moves and filterSafeMoves. Each search changes searchDepth
     * and pathStates through setDepth and resetPath.
     */
    private void resolveState(GameState state, int histIdx, int slot, byte sideParam)
    {
        byte xside = 0;
        // A code of -2 skips the search, and since the later steps only test for 7, 9 or -1, it
        // comes out unchanged.
        if (state.result < 0)
        {
            if (state.result != -2)
            {
                // Deepens over depths 2, 5 and 8 (the next value, 11, stops the loop). A positive
                // eval ends with 7, and any eval other than -3 also ends the loop, so only -3
                // moves on to a deeper search.
                for (int deep = 2; deep <= 9; deep += 3)
                {
                    this.setDepth(deep);
                    int eval = MoveSearch.search(state, 1 - sideParam, this);
                    if (eval > 0)
                    {
                        state.result = 7;
                        break;
                    }
                    if (eval == -1)
                    {
                        break;
                    }
                    if (eval != -3)
                    {
                        break;
                    }
                }
            }
            // prevMove is the move that produced state.
            ByteRecord prevMove = (ByteRecord) this.history.get(histIdx);
            // Undoes the move in place (state.side holds the captured code and prevMove.pieceCode
            // the moved piece), reruns the search at the depth the loop left, and demotes the code
            // to 4 if the search already succeeds before the move; the last two setCell calls put
            // the moved position back.
            if (state.result == 7 || state.result == 9)
            {
                byte tmpXchessCode = state.side;
                byte prevXchessCode = prevMove.pieceCode;
                state.setCell(prevMove.fromX, prevMove.fromY, prevXchessCode);
                state.setCell(prevMove.toX, prevMove.toY, tmpXchessCode);
                this.resetPath();
                int tmp = MoveSearch.search(state, 1 - sideParam, this);
                if (tmp > 0)
                {
                    state.result = 4;
                }
                state.setCell(prevMove.fromX, prevMove.fromY, 0);
                state.setCell(prevMove.toX, prevMove.toY, prevXchessCode);
            }
            // A code still at -1 is judged against the opponent snapshot just before it: the same
            // row, slot 1, for sideParam 0, or the previous row, slot 0, for sideParam 1. For
            // example, sideParam 1 at slot 0 reads row 29.
            if (state.result == -1)
            {
                xside = 1;
                if (sideParam == xside)
                {
                    slot = ((slot - 1 + this.states.length) % this.states.length);
                    xside = 0;
                }
                // An opponent code above 2 other than 5 (that is 3, 4, 6, 7, 8 or 9) makes this
                // code 0 at once; otherwise the opponent code is settled first if it is still -1.
                if (states[slot][xside].result > 2 && states[slot][xside].result != 5)
                {
                    state.result = 0;
                }
                else
                {
                    if (states[slot][xside].result == -1)
                    {
                        // Same deepening and undo test as above, applied to the opponent snapshot
                        // with the history entry before histIdx; a result of 4, 7 or 9 there makes
                        // this code 0 and returns before the capture tests.
                        for (int deep = 2; deep <= 9; deep += 3)
                        {
                            this.setDepth(deep);
                            int eval = MoveSearch.search(states[slot][xside], sideParam, this);
                            if (eval > 0)
                            {
                                states[slot][xside].result = 7;
                                break;
                            }
                            if (eval == -1)
                            {
                                break;
                            }
                            if (eval != -3)
                            {
                                break;
                            }
                        }
                        if (states[slot][xside].result == 7 || states[slot][xside].result == 9)
                        {
                            ByteRecord opponentMove = (ByteRecord) this.history.get(histIdx - 1);
                            byte tmpXchessCode = states[slot][xside].side;
                            byte prevXchessCode = opponentMove.pieceCode;
                            states[slot][xside].setCell(opponentMove.fromX, opponentMove.fromY, prevXchessCode);
                            states[slot][xside].setCell(opponentMove.toX, opponentMove.toY, tmpXchessCode);
                            this.resetPath();
                            int tmp = MoveSearch.search(states[slot][xside], sideParam, this);
                            if (tmp > 0)
                            {
                                states[slot][xside].result = 4;
                            }
                            states[slot][xside].setCell(opponentMove.fromX, opponentMove.fromY, 0);
                            states[slot][xside].setCell(opponentMove.toX, opponentMove.toY, prevXchessCode);
                        }
                        if (states[slot][xside].result == 4 || states[slot][xside].result == 7
                                || states[slot][xside].result == 9)
                        {
                            state.result = 0;
                            return;
                        }
                    }
                    ArrayList xCaptureMoves = null;
                    // The capture test runs only when the last move took nothing (pieceRow 0) and
                    // its stripped piece code is neither 7 nor 1.
                    if (prevMove.pieceRow == (byte) 0)
                    {
                        byte xchessCode = ChessRules.stripSideBit(prevMove.pieceCode);
                        if (xchessCode != 7 && xchessCode != 1)
                        {
                            // Mover side from the piece code: codes above 8 are side 1.
                            int prevSideParam = (prevMove.pieceCode > 8) ? 1 : 0;
                            // The moves generated for the mover on the position after its move are
                            // copied, because captureMoves is reassigned to the pre-move list
                            // below.
                            ArrayList captureMoves = MoveGenerator2.generateMoves((byte) prevSideParam, state, this);
                            if (captureMoves != null && captureMoves.size() > 0)
                            {
                                xCaptureMoves = new ArrayList();
                                int i;
                                for (i = 0; i < captureMoves.size(); i++)
                                {
                                    xCaptureMoves.add(captureMoves.get(i));
                                }
                                // t2 and t3 save the two cells so that the position can be
                                // restored after generating on the board as it was before the
                                // move.
                                byte t2 = state.position.getCell(prevMove.fromX, prevMove.fromY);
                                byte t3 = state.position.getCell(prevMove.toX, prevMove.toY);
                                // Generate again on the position before the last move and keep only new threats
                                state.position.setCell(prevMove.fromX, prevMove.fromY, prevMove.pieceCode);
                                state.position.setCell(prevMove.toX, prevMove.toY, prevMove.pieceRow);
                                captureMoves = MoveGenerator2.generateMoves((byte) prevSideParam, state, this);
                                state.position.setCell(prevMove.fromX, prevMove.fromY, t2);
                                state.position.setCell(prevMove.toX, prevMove.toY, t3);
                                // If the pre-move list is null or empty, every move in the current
                                // list counts as new and xCaptureMoves keeps them all.
                                if (captureMoves != null && captureMoves.size() > 0)
                                {
                                    for (i = 0; i < captureMoves.size(); i++)
                                    {
                                        captureMoves.get(i);
                                    }
                                    // removeList, whatever its name, collects the current moves
                                    // that have no match in the pre-move list (same piece, squares
                                    // and captured code), and these become xCaptureMoves.
                                    ArrayList removeList = new ArrayList();
                                    for (i = 0; i < xCaptureMoves.size(); i++)
                                    {
                                        Move idxMove = (Move) xCaptureMoves.get(i);
                                        boolean findFlag = false;
                                        for (int j = 0; j < captureMoves.size(); j++)
                                        {
                                            Move cMove = (Move) captureMoves.get(j);
                                            if (idxMove.piece == cMove.piece && idxMove.fromX == cMove.fromX
                                                    && idxMove.fromY == cMove.fromY && idxMove.toX == cMove.toX
                                                    && idxMove.toY == cMove.toY
                                                    && idxMove.captured == cMove.captured)
                                            {
                                                findFlag = true;
                                                break;
                                            }
                                        }
                                        if (findFlag == false)
                                        {
                                            removeList.add(idxMove);
                                        }
                                    }
                                    xCaptureMoves = removeList;
                                }
                            }
                        }
                    }
                    // Any new move gives 5; otherwise a non-empty filterSafeMoves result for
                    // prevMove also gives 5, and a code still -1 after both tests becomes 0.
                    if (xCaptureMoves != null && xCaptureMoves.size() > 0)
                    {
                        state.result = 5;
                    }
                    if (state.result != 5)
                    {
                        ArrayList safeMoves = MoveGenerator2.filterSafeMoves(prevMove, state, this);
                        if (safeMoves != null && safeMoves.size() > 0)
                        {
                            state.result = 5;
                        }
                    }
                    if (state.result == -1)
                    {
                        state.result = 0;
                    }
                }
            }
        }
    }

    /**
     * Values below 2 become 2; otherwise n is stored unless the current searchDepth is already
     * above 9, in which case 9 is stored. Either way resetPath resizes the path buffer to the
     * depth plus one.
     */
    private void setDepth(int n)
    {
        if (n < 2)
        {
            this.searchDepth = 2;
        }
        else
        {
            if (this.searchDepth > 9)
            {
                this.searchDepth = 9;
            }
            else
            {
                this.searchDepth = n;
            }
        }
        this.resetPath();
    }

    /**
     * Clears all 9 columns by 10 rows, then places each side as player * 8 plus a piece code. Side
     * 0 gets codes 5,4,3,2,1,2,3,4,5 on row 0, code 6 at columns 1 and 7 of row 2 and code 7 on
     * the even columns of row 3. Side 1 mirrors this on rows 9, 7 and 6 with 8 added, so its back
     * rank is 13,12,11,10,9,10,11,12,13.
     */
    private void setupStartPosition(GameState state)
    {
        byte[] pieces =
        { 5, 4, 3, 2, 1, 2, 3, 4, 5 };
        synchronized (this)
        {
            for (int i = 0; i < 9; i++)
            {
                for (int j = 0; j < 10; j++)
                {
                    state.setCell(i, j, 0);
                }
            }
            for (int xside = 0; xside < 2; xside++)
            {
                int player = (xside == 1) ? 1 : 0;
                // orientation is 1 for side 0 and 0 for side 1, so 9 - orientation * 9 gives row 0
                // or 9, 7 - orientation * 5 gives 2 or 7, and 6 - orientation * 3 gives 3 or 6.
                int orientation = 1 - xside;
                int row = 9 - orientation * 9;
                for (int col = 0; col < 9; col++)
                {
                    state.setCell(col, row, player * 8 + pieces[col]);
                }
                row = 7 - orientation * 5;
                state.setCell(1, row, player * 8 + 6);
                state.setCell(7, row, player * 8 + 6);
                row = 6 - orientation * 3;
                for (int col = 0; col < 9; col += 2)
                {
                    state.setCell(col, row, player * 8 + 7);
                }
            }
        }
    }

    /**
     * A length of searchDepth + 1 means pushState can store that many states before the array
     * index overflows; the top and the high-water mark both start again at zero.
     */
    private void resetPath()
    {
        int pathLen = this.searchDepth + 1;
        this.pathStates = new GameState[pathLen];
        this.pathTop = 0;
        this.pathMax = 0;
        this.pathTimestamp = System.currentTimeMillis();
    }

    /**
     * Scans columns 3 to 5 (the first getCell argument) against rows startXEdge to startXEdge + 2,
     * which are rows 0-2 for xside 0 and 7-9 for xside 1, looking for code 1 or 9 in the latest
     * snapshot. It returns the column where the code is found, -1 when it is absent and 1 if
     * anything throws.
     */
    public synchronized int findSoldierRow(int xside)
    {
        try
        {
            Position p = this.states[this.head][(int) this.side].position;
            int startXEdge = xside * 7;
            int pieceCode = 1 + ((xside == 1) ? 8 : 0);
            for (int i = 3; i < 6; i++)
            {
                for (int j = startXEdge + 0; j < startXEdge + 3; j++)
                {
                    if (p.getCell(i, j) == pieceCode)
                    {
                        return i;
                    }
                }
            }
            return -1;
        }
        catch (Throwable e)
        {
        }
        return 1;
    }

    /**
     * Fills a new Position through copyFrom from ring row (head - (fullMoves - offset) + 30) % 30.
     * While fullMoves is below 30, head equals fullMoves and the row is offset itself: fullMoves
     * 12 and offset 5 give tmpIdx 7 and row (12 - 7 + 30) % 30 = 5.
     */
    public Position snapshotBoard(int offset, int side)
    {
        Position tmp = new Position();
        synchronized (this)
        {
            int tmpIdx = this.fullMoves - offset;
            tmpIdx = (this.head - tmpIdx + this.states.length) % this.states.length;
            tmp.copyFrom(this.states[tmpIdx][side].position);
        }
        return tmp;
    }

    /**
     * Allocates evalLimit + 1 = 18 slots and zeroes the counters; more than 18 recordEval calls
     * without another reset run past the arrays.
     */
    public void resetEval()
    {
        this.evalStates = new GameState[this.evalLimit + 1];
        this.evalMoves = new Move[this.evalLimit + 1];
        for (int i = 0; i < this.evalMoves.length; i++)
        {
            this.evalMoves[i] = null;
        }
        this.evalCount = 0;
        this.evalSpare = 0;
        this.lastToRow = -1;
        this.lastToCol = -1;
        this.evalTimestamp = System.currentTimeMillis();
    }

    /**
     * scanBoard runs before the state is stored; pathMax keeps the highest top reached, so
     * causesRepetition compares against every slot up to it.
     */
    public void pushState(GameState state)
    {
        ChessRules.scanBoard(state);
        this.pathStates[this.pathTop] = state;
        this.pathTop++;
        if (this.pathMax < this.pathTop)
        {
            this.pathMax = this.pathTop;
        }
    }

    /**
     * Tests a move of piece from (srcCol, srcRow) to (dstCol, dstRow) against the snapshot the
     * mover plays from, choosing the row and slot as makeMove does but without changing head or
     * fullMoves. Each piece rule is followed by a trial move that rejects an open file between
     * codes 9 and 1, and the trial move is undone before returning.
     */
    public synchronized boolean canMove(int piece, int srcCol, int srcRow, int dstCol, int dstRow)
    {
        byte side = ChessRules.sideOf(piece);
        int tmpMoves = this.fullMoves;
        int tmpHead = this.head;
        // For example, fullMoves 29 and side 1 give tmpMoves 30 and tmpHead 0, then back to row
        // 29, slot 0, which is the position side 1 moves from; side 0 uses row head, slot 1.
        if (side == 1)
        {
            tmpMoves++;
            tmpHead = (short) (tmpMoves % this.states.length);
        }
        int slot = 1;
        if (side == 1)
        {
            tmpHead = (tmpHead - 1 + this.states.length) % this.states.length;
            slot = 0;
        }
        GameState state = this.states[tmpHead][slot];
        boolean result = false;
        // sideTo is 1 for a destination coded 9 to 15, -1 for an empty one and 0 otherwise, so
        // sideTo equal to sideFrom means the mover's own piece stands on the target.
        int sideTo = 0;
        int sideFrom = 0;
        if (piece > 8 && piece < 16)
        {
            sideFrom = 1;
        }
        if (state.position.getCell(dstCol, dstRow) > 8 && state.position.getCell(dstCol, dstRow) < 16)
        {
            sideTo = 1;
        }
        else if (state.position.getCell(dstCol, dstRow) == 0)
        {
            sideTo = -1;
        }
        if (sideFrom == sideTo)
        {
            result = false;
        }
        else
        {
            // offX and offY become absolute distances, while signX and signY keep the direction as
            // -1, 0 or 1.
            int offX = dstCol - srcCol;
            int offY = dstRow - srcRow;
            int signX = (offX == 0) ? 0 : (offX > 0) ? 1 : -1;
            offX = (offX < 0) ? -offX : offX;
            int signY = (offY == 0) ? 0 : (offY > 0) ? 1 : -1;
            offY = (offY < 0) ? -offY : offY;
            switch (piece)
            {
            // One orthogonal step, accepted only if inPalace agrees.
            case 1:
            case 9:
                if ((offX == 0 && offY == 1) || (offX == 1 && offY == 0))
                {
                    if (ChessRules.inPalace(srcCol, srcRow, dstCol, dstRow, piece))
                    {
                        result = true;
                    }
                }
                break;
            // One diagonal step, also subject to inPalace.
            case 2:
            case 10:
                if (offX == 1 && offY == 1)
                {
                    if (ChessRules.inPalace(srcCol, srcRow, dstCol, dstRow, piece))
                    {
                        result = true;
                    }
                }
                break;
            // Exactly two squares diagonally, staying on the mover's own half (destination rows
            // above 4 for codes above 8, below 5 for codes below 8), with the midpoint empty.
            case 3:
            case 11:
                if (offX == 2 && offY == 2)
                {
                    if ((piece > 8 && dstRow > 4) || (piece < 8 && dstRow < 5))
                    {
                        int centerX = (srcCol + dstCol) / 2;
                        int centerY = (srcRow + dstRow) / 2;
                        if (state.position.getCell(centerX, centerY) == 0)
                        {
                            result = true;
                        }
                    }
                }
                break;
            case 4:
            case 12:
                // An L-shaped step whose blocking square is the one next to the source along the
                // axis of length 2: (srcCol ± 1, srcRow) when offX is 2, otherwise (srcCol, srcRow
                // ± 1). For example, (1,0) to (2,2) checks (1,1).
                if (((offX == 1 && offY == 2) || (offX == 2 && offY == 1)) && ((signX == 1) ? ((signY == 1) ? offX == 2 ? state.position
                        .getCell(srcCol + 1, srcRow) == 0
                        : state.position.getCell(srcCol, srcRow + 1) == 0 : offX == 2 ? state.position.getCell(srcCol + 1,
                        srcRow) == 0 : state.position.getCell(srcCol, srcRow - 1) == 0) : ((signY == 1) ? offX == 2
                        ? state.position.getCell(srcCol - 1, srcRow) == 0 : state.position.getCell(srcCol, srcRow + 1) == 0
                        : offX == 2 ? state.position.getCell(srcCol - 1, srcRow) == 0 : state.position.getCell(srcCol,
                        srcRow - 1) == 0)))
                {
                    result = true;
                }
                break;
            case 6:
            case 14:
                // Diagonal lines are rejected outright; a capture must jump exactly one piece in
                // between, and the break after the count stops it falling into the code 5 rule.
                if (signX != 0 && signY != 0)
                {
                    break;
                }
                else
                {
                    // A capture needs exactly one screen; a quiet move falls through to the rook rule
                    if (state.position.getCell(dstCol, dstRow) != 0)
                    {
                        int blocksCount = 0;
                        if (signX == 0)
                        {
                            int i = srcRow + signY;
                            while (i != dstRow)
                            {
                                if (state.position.getCell(srcCol, i) != 0)
                                {
                                    blocksCount++;
                                }
                                i += signY;
                            }
                        }
                        else
                        {
                            int i = srcCol + signX;
                            while (i != dstCol)
                            {
                                if (state.position.getCell(i, srcRow) != 0)
                                {
                                    blocksCount++;
                                }
                                i += signX;
                            }
                        }
                        if (blocksCount == 1)
                        {
                            result = true;
                        }
                        break;
                    }
                }
            // Straight lines with nothing in between; this rule is also reached by quiet moves of
            // codes 6 and 14.
            case 5:
            case 13:
                if (signX != 0 && signY != 0)
                {
                    break;
                }
                else
                {
                    int blocksCount = 0;
                    if (signX == 0)
                    {
                        int i = srcRow + signY;
                        while (i != dstRow)
                        {
                            if (state.position.getCell(srcCol, i) != 0)
                            {
                                blocksCount++;
                            }
                            i += signY;
                        }
                    }
                    else
                    {
                        int i = srcCol + signX;
                        while (i != dstCol)
                        {
                            if (state.position.getCell(i, srcRow) != 0)
                            {
                                blocksCount++;
                            }
                            i += signX;
                        }
                    }
                    if (blocksCount == 0)
                    {
                        result = true;
                    }
                    break;
                }
            case 7:
                // Code 7 starts on row 3: up to row 4 it may only step one row forward (row + 1),
                // and from row 5 on it may also step one column sideways, but never backwards or
                // diagonally.
                if (srcRow <= 4)
                {
                    if (signX == 0 && signY == 1 && offY <= 1)
                    {
                        result = true;
                    }
                }
                else
                {
                    if (signY != -1 && offX <= 1 && offY <= 1 && !(offX == 1 && offY == 1))
                    {
                        result = true;
                    }
                }
                break;
            case 15:
                // Mirror of code 7 for code 15: forward is row - 1, and its own half is the rows
                // above 4.
                if (srcRow > 4)
                {
                    if (signX == 0 && signY == -1 && offY <= 1)
                    {
                        result = true;
                    }
                }
                else
                {
                    if (signY != 1 && offX <= 1 && offY <= 1 && !(offX == 1 && offY == 1))
                    {
                        result = true;
                    }
                }
                break;
            default:
                break;
            }
            if (result == true)
            {
                // tmp saves the target cell so that the trial move can be undone after the facing
                // test.
                byte tmp = state.position.getCell(dstCol, dstRow);
                state.setCell(srcCol, srcRow, 0);
                state.setCell(dstCol, dstRow, piece);
                // The two kings may not face each other on an open file
                int xrow = -1;
                int xcol = -1;
                // Searches columns 3 to 5, rows 9 down to 7, for code 9; xrow holds the column and
                // xcol the row, and the break only leaves the inner loop.
                for (int i = 3; i < 6; i++)
                {
                    int j = 9;
                    for (;;)
                    {
                        if (j > 6)
                        {
                            if (state.position.getCell(i, j) == 9)
                            {
                                xrow = i;
                                xcol = j;
                                break;
                            }
                            j--;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                if (xcol != -1)
                {
                    // Code 1 is searched in columns 3 to 5, rows 0 to 2, with jrow holding the
                    // column and jcol the row; if it is missing, jrow stays -1 and never equals
                    // xrow.
                    int jrow = -1;
                    int jcol = -1;
                    for (int i = 3; i < 6; i++)
                    {
                        for (int j = 0; j < 3; j++)
                        {
                            if (state.position.getCell(i, j) == 1)
                            {
                                jrow = i;
                                jcol = j;
                                break;
                            }
                        }
                    }
                    // On a shared column the move is rejected unless at least one piece stands
                    // strictly between rows jcol and xcol.
                    if (xrow == jrow)
                    {
                        result = false;
                        for (int i = jcol + 1; i < xcol; i++)
                        {
                            if (state.position.getCell(xrow, i) != 0)
                            {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                // Undoes the trial move whatever the facing test decided.
                state.setCell(srcCol, srcRow, piece);
                state.setCell(dstCol, dstRow, tmp);
            }
        }
        return result;
    }

    /**
     * Applies move to state in place, compares the result with pathStates from index pathMax - 1
     * down to 0, then restores the source with move.piece and the target with move.captured, so
     * state must hold the position before the move.
     */
    public boolean causesRepetition(GameState state, Move move)
    {
        state.setCell(move.fromX, move.fromY, 0);
        state.setCell(move.toX, move.toY, move.piece);
        boolean repeated = false;
        for (int i = this.pathMax - 1; i >= 0; i--)
        {
            if (state.samePosition(this.pathStates[i]))
            {
                repeated = true;
                break;
            }
        }
        state.setCell(move.fromX, move.fromY, move.piece);
        state.setCell(move.toX, move.toY, move.captured);
        return repeated;
    }

    /**
     * Uses the position the mover plays from: row head, slot 1, for side 0, or slot 0 for side 1
     * (the + 1 - 1 cancels). The result is true only when isKingAttacked for mySide is false
     * before the trial move and true after it; a move onto the opponent's code (1 - mySide) * 8 +
     * 1 returns false without any test.
     */
    public synchronized boolean leavesKingExposed(ByteRecord move)
    {
        byte xside = 1;
        boolean result = false;
        byte mySide = ChessRules.sideOf(move.pieceCode);
        int tmpHead = this.head;
        if (mySide == 1)
        {
            tmpHead = (this.head + 1 - 1 + this.states.length) % this.states.length;
            xside = 0;
        }
        GameState state = this.states[tmpHead][xside];
        byte target = state.position.getCell(move.toX, move.toY);
        if (target != (1 - mySide) * 8 + 1 && !MoveGenerator.isKingAttacked(state, mySide))
        {
            byte src = state.position.getCell(move.fromX, move.fromY);
            state.position.setCell(move.fromX, move.fromY, (byte) 0);
            state.position.setCell(move.toX, move.toY, move.pieceCode);
            result = MoveGenerator.isKingAttacked(state, mySide);
            state.position.setCell(move.fromX, move.fromY, src);
            state.position.setCell(move.toX, move.toY, target);
        }
        return result;
    }

    /**
     * Records a move: copies the predecessor snapshot into the mover's slot, applies the move,
     * appends a ByteRecord and sets the new snapshot's result code and checked flag.
     */
    public synchronized void makeMove(int piece, int srcCol, int srcRow, int dstCol, int dstRow)
    {
        byte side = ChessRules.sideOf(piece);
        // Only side 1 opens a new row; fullMoves 29 becoming 30 gives head 0, overwriting the
        // oldest row of the ring.
        if (side == 1)
        {
            this.fullMoves++;
            this.head = (short) (this.fullMoves % this.states.length);
        }
        int tmpHead = this.head;
        int srcSlot = 1;
        if (side == 1)
        {
            tmpHead = (this.head - 1 + this.states.length) % this.states.length;
            srcSlot = 0;
        }
        byte target = 0;
        this.states[this.head][side].copyFrom(this.states[tmpHead][srcSlot]);
        target = this.states[this.head][side].position.getCell(dstCol, dstRow);
        this.states[this.head][side].setCell(srcCol, srcRow, 0);
        this.states[this.head][side].setCell(dstCol, dstRow, piece);
        // GameState.side stores the captured code, which resolveState reads to undo the move and
        // countChasingMoves reads as a capture marker.
        this.states[this.head][side].side = target;
        ChessRules.scanBoard(this.states[this.head][side]);
        // -1 marks the code as unresolved; the branches below set 0, 6, 8 or 3, and a quiet move
        // that gives no check keeps -1 until resolveState settles it.
        this.states[this.head][side].result = -1;
        this.side = side;
        // Layout every history reader depends on: fromX holds the source column, fromY the
        // source row, toX the destination column, toY the destination row, and pieceRow
        // the captured code.
        ByteRecord move = new ByteRecord();
        move.pieceCode = (byte) piece;
        move.pieceRow = target;
        move.fromX = (byte) srcCol;
        move.fromY = (byte) srcRow;
        move.toX = (byte) dstCol;
        move.toY = (byte) dstRow;
        this.history.add(move);
        // isKingAttacked is evaluated for the opponent of the mover on the new position.
        boolean ischeck = MoveGenerator.isKingAttacked(this.states[this.head][this.side], 1 - this.side);
        // A capture always gets code 0, whether or not it checks; only the checked flag follows
        // the test.
        if (target != 0)
        {
            this.states[this.head][this.side].result = 0;
            if (ischeck)
            {
                this.states[this.head][this.side].checked = true;
            }
            else
            {
                this.states[this.head][this.side].checked = false;
            }
        }
        else
        {
            int xside = 1 - this.side;
            // attacksKing together with check gives 8, check alone gives 6, and no check leaves
            // -1.
            boolean xCaptureFlag = MoveGenerator.attacksKing(this.states[this.head][this.side], new Move(move.pieceCode,
                    move.fromX, move.fromY, move.pieceRow, move.toX, move.toY), xside);
            if (xCaptureFlag && ischeck)
            {
                this.states[this.head][this.side].result = 8;
                this.states[this.head][this.side].checked = true;
            }
            else
            {
                if (ischeck)
                {
                    this.states[this.head][this.side].result = 6;
                    this.states[this.head][this.side].checked = true;
                }
                else
                {
                    this.states[this.head][this.side].checked = false;
                }
            }
            // For code 6 or 8 the move is undone temporarily; if the same attack already held
            // before the move the code becomes 3, and then the move is reapplied.
            if (this.states[this.head][this.side].result == 6 || this.states[this.head][this.side].result == 8)
            {
                this.states[this.head][this.side].setCell(srcCol, srcRow, piece);
                this.states[this.head][this.side].setCell(dstCol, dstRow, target);
                if (MoveGenerator.isKingAttacked(this.states[this.head][this.side], 1 - this.side))
                {
                    this.states[this.head][this.side].result = 3;
                }
                this.states[this.head][this.side].setCell(srcCol, srcRow, 0);
                this.states[this.head][this.side].setCell(dstCol, dstRow, piece);
            }
        }
    }

    /**
     * Starts a fresh eval buffer with state and move as entry 0, which also sets lastToRow and
     * lastToCol to the move's destination.
     */
    public void resetAndRecord(GameState state, Move move)
    {
        this.resetEval();
        this.recordEval(state, move);
    }

    /**
     * Returns the flag makeMove set on the latest snapshot.
     */
    public synchronized boolean isCheck()
    {
        return this.states[this.head][this.side].checked;
    }

    /**
     * Returns 0 unless the latest code is 8; otherwise it counts the latest snapshot plus earlier
     * identical snapshots of the same side, stopping at 4 or at the first row whose code is not 8.
     * For example, two earlier identical positions inside an unbroken run of 8s give 3.
     */
    public synchronized int countRepeatedChecks()
    {
        int count = 1;
        if (this.states[this.head][this.side].result != 8)
        {
            return 0;
        }
        // While fullMoves is 28 or less, head equals fullMoves, so fullMoves 10 walks rows 9 down
        // to 1; beyond that the walk covers at most 27 rows back.
        int compareLen = this.fullMoves > 28 ? 28 : this.head;
        for (int i = 1; i < compareLen; i++)
        {
            int tmpHead = (this.head - i + this.states.length) % this.states.length;
            if (this.states[tmpHead][this.side].result != 8)
            {
                break;
            }
            if (this.states[this.head][this.side].samePosition(this.states[tmpHead][this.side]))
            {
                count++;
            }
            if (count >= 4)
            {
                break;
            }
        }
        return count;
    }

    /**
     * Appends state and move at evalCount after scanBoard. lastToRow and lastToCol follow one
     * piece: the first move sets them to its destination, and a later move updates them only when
     * it starts from that square, so moves to (4,5) and then (4,5) to (4,7) leave (4,7).
     */
    public void recordEval(GameState state, Move move)
    {
        ChessRules.scanBoard(state);
        this.evalStates[this.evalCount] = state;
        this.evalMoves[this.evalCount] = move;
        if (this.evalCount == 0)
        {
            this.lastToRow = move.toX;
            this.lastToCol = move.toY;
        }
        else
        {
            if (move.fromX == this.lastToRow && move.fromY == this.lastToCol)
            {
                this.lastToRow = move.toX;
                this.lastToCol = move.toY;
            }
        }
        this.evalCount++;
    }

    /**
     * Returns 2 or 3 when the latest side keeps returning to the same position with codes of 5 or
     * more (6 excluded) while the opponent does not do the same in every row, and 0 otherwise,
     * also setting sequenceStart for describeMaterial. Any -1 code on the way is settled through
     * resolveState.
     */
    public synchronized int countChasingMoves()
    {
        int offset = 1;
        try
        {
            // A latest code of 0, 3 or 6 ends the test at once.
            if (this.states[this.head][this.side].result == 0)
            {
                this.sequenceStart = -1;
                return 0;
            }
            if (this.states[this.head][this.side].result == 3 || this.states[this.head][this.side].result == 6)
            {
                this.sequenceStart = -1;
                return 0;
            }
            boolean repeat = false;
            // The repeat check compares up to 4 rows back (fewer early in the game, when head
            // equals fullMoves); any capture in those rows, shown by a nonzero GameState.side in
            // the own snapshot or in the opponent's preceding one, ends the test.
            int limit = this.head;
            if (this.fullMoves > 5)
            {
                limit = 5;
            }
            for (int i = 1; i < limit; i++)
            {
                int tmpHead = (this.head - i + this.states.length) % this.states.length;
                if (this.states[tmpHead][(int) this.side].side != 0)
                {
                    this.sequenceStart = -1;
                    return 0;
                }
                byte tmpxside = 1;
                int tmpHead2 = tmpHead;
                if (this.side == 1)
                {
                    tmpHead2 = ((tmpHead - 1 + this.states.length) % this.states.length);
                    tmpxside = 0;
                }
                if (this.states[tmpHead2][(int) tmpxside].side != 0)
                {
                    this.sequenceStart = -1;
                    return 0;
                }
                if (this.states[this.head][(int) this.side].samePosition(this.states[tmpHead][(int) this.side]))
                {
                    repeat = true;
                    break;
                }
            }
            if (repeat == false)
            {
                this.sequenceStart = -1;
                return 0;
            }
            // The second walk goes back from head over up to 28 rows of the own slot, and histIdx
            // steps back two history entries per row to stay on this side's moves.
            int canAttackCount = 1;
            int xSideLimit = this.head;
            if (this.fullMoves > 28)
            {
                xSideLimit = 28;
            }
            int histIdx = this.history.size() - 1;
            for (int i = 0; i < xSideLimit; i++)
            {
                int tmpHead = (this.head - i + this.states.length) % this.states.length;
                if (this.states[tmpHead][(int) this.side].result < 0)
                {
                    this.resolveState(this.states[tmpHead][(int) this.side], histIdx, tmpHead, this.side);
                }
                // The run continues while the code is 5 or more and not 6. Each earlier identical
                // position raises canAttackCount, and the first one sets offset = i - 1 and
                // sequenceStart to the row after it: head 10 with a match at i = 4 (row 6) gives
                // offset 3 and sequenceStart 7.
                if (this.states[tmpHead][(int) this.side].result >= 5 && this.states[tmpHead][(int) this.side].result != 6)
                {
                    if (i > 0)
                    {
                        if (this.states[this.head][(int) this.side].samePosition(this.states[tmpHead][(int) this.side]))
                        {
                            if (canAttackCount == 1)
                            {
                                offset = i - 1;
                                this.sequenceStart = tmpHead + 1;
                            }
                            canAttackCount++;
                        }
                    }
                    histIdx -= 2;
                    if (canAttackCount >= 3)
                    {
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
            // Without at least one earlier identical position there is no sequence.
            if (canAttackCount < 2)
            {
                this.sequenceStart = -1;
                return 0;
            }
            int tmpHead = (this.head + 0 + this.states.length) % this.states.length;
            // head - (offset + 1) is the row of the first match, which takes the latest snapshot's
            // code.
            int tmpHeadEnd = (this.head - (offset + 1) + this.states.length) % this.states.length;
            this.states[tmpHeadEnd][(int) this.side].result = this.states[tmpHead][(int) this.side].result;
            // k starts at the second-last history entry, the opponent move before the latest, and
            // steps back two per row as the opponent snapshots in the window are settled.
            int k = this.history.size() - 2;
            for (int i = 0; i <= offset; i++)
            {
                tmpHead = (this.head - i + this.states.length) % this.states.length;
                byte xside = 1;
                if (this.side == 1)
                {
                    tmpHead = ((tmpHead - 1 + this.states.length) % this.states.length);
                    xside = 0;
                }
                if (this.states[tmpHead][(int) xside].result < 0)
                {
                    this.resolveState(this.states[tmpHead][(int) xside], k, tmpHead, xside);
                }
                k -= 2;
            }
            // Every own snapshot in the window must carry 5 or more, not 6, or the result is 0.
            for (int i = 0; i <= offset; i++)
            {
                tmpHead = (this.head - i + this.states.length) % this.states.length;
                if (this.states[tmpHead][(int) this.side].result < 5 || this.states[tmpHead][(int) this.side].result == 6)
                {
                    this.sequenceStart = -1;
                    return 0;
                }
            }
            // flag stays true only if every opponent snapshot in the window also carries 5 or
            // more, not 6; in that case the result is 0.
            boolean flag = true;
            for (int i = 0; i <= offset; i++)
            {
                tmpHead = (this.head - i + this.states.length) % this.states.length;
                byte xside = 1;
                if (this.side == 1)
                {
                    tmpHead = ((tmpHead - 1 + this.states.length) % this.states.length);
                    xside = 0;
                }
                if (this.states[tmpHead][(int) xside].result >= 5
                        && this.states[tmpHead][(int) xside].result != 6)
                {
                    continue;
                }
                flag = false;
                break;
            }
            if (flag == true)
            {
                this.sequenceStart = -1;
                return 0;
            }
            if (canAttackCount < 2)
            {
                this.sequenceStart = -1;
            }
            return canAttackCount;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // Reached after an exception is printed; sequenceStart keeps whatever value it had by
        // then.
        return 0;
    }

    /**
     * Walks the eval buffer newest first, comparing only entries whose moving piece is on the same
     * side as move by code (both below 8 or both above 8), and stops at the first identical
     * position.
     */
    public boolean matchesEval(GameState state, Move move)
    {
        boolean matched = false;
        for (int i = this.evalCount - 1; i >= 0; i--)
        {
            if ((move.piece < 8 && this.evalMoves[i].piece < 8) || (move.piece > 8 && this.evalMoves[i].piece > 8))
            {
                if (state.samePosition(this.evalStates[i]))
                {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    /**
     * Builds a summary of the sequence from sequenceStart to head, the latest side's counts first
     * and the opponent's after "---vs---"; it returns an empty string when sequenceStart is -1 or
     * anything throws.
     */
    public synchronized String describeMaterial()
    {
        int tmpHead = 0;
        int tmpHeadEnd = 0;
        int chaseCount = 0;
        int killCount = 0;
        int captureCount = 0;
        int quietCount = 0;
        try
        {
            if (this.sequenceStart != -1)
            {
                tmpHead = this.sequenceStart % this.states.length;
                tmpHeadEnd = this.head % this.states.length;
                // The window wraps around the ring: sequenceStart 28 and head 2 give an end of 32,
                // covering rows 28, 29, 0, 1 and 2.
                if (tmpHeadEnd < tmpHead)
                {
                    tmpHeadEnd += this.states.length;
                }
                for (int n = tmpHead; n <= tmpHeadEnd; n++)
                {
                    int i = n % this.states.length;
                    // Codes are grouped as 5, as 6 or 8, as 7 or 9, and everything else, which
                    // counts toward quietCount.
                    if (this.states[i][(int) this.side].result == 5)
                    {
                        captureCount++;
                    }
                    else
                    {
                        if (this.states[i][(int) this.side].result == 6
                                || this.states[i][(int) this.side].result == 8)
                        {
                            chaseCount++;
                        }
                        else
                        {
                            if (this.states[i][(int) this.side].result == 7
                                    || this.states[i][(int) this.side].result == 9)
                            {
                                killCount++;
                            }
                            else
                            {
                                quietCount++;
                            }
                        }
                    }
                }
                int xchaseCount = 0;
                int xkillCount = 0;
                int xcaptureCount = 0;
                int xquietCount = 0;
                // The opponent's counts come from the opponent snapshot preceding each row, using
                // the same row and slot rule as the other methods that walk back.
                for (int n = tmpHead; n <= tmpHeadEnd; n++)
                {
                    int i = n % this.states.length;
                    int tmp1 = i;
                    byte xside = 1;
                    if (this.side == 1)
                    {
                        tmp1 = (i - 1 + this.states.length) % this.states.length;
                        xside = 0;
                    }
                    if (this.states[tmp1][(int) xside].result == 5)
                    {
                        xcaptureCount++;
                    }
                    else
                    {
                        if (this.states[tmp1][(int) xside].result == 6
                                || this.states[tmp1][(int) xside].result == 8)
                        {
                            xchaseCount++;
                        }
                        else
                        {
                            if (this.states[tmp1][(int) xside].result == 7
                                    || this.states[tmp1][(int) xside].result == 9)
                            {
                                xkillCount++;
                            }
                            else
                            {
                                xquietCount++;
                            }
                        }
                    }
                }
                StringBuffer sb = new StringBuffer();
                sb.setLength(0);
                // The own label is chosen by this.side, and the label after "---vs---" is the
                // other one.
                if (this.side == 1)
                {
                    sb.append("\u7ea2\u65b9\uff1a");
                }
                else
                {
                    sb.append("\u9ed1\u65b9\uff1a");
                }
                // When exactly one category is nonzero, a fixed two-character label for that
                // category is appended. Otherwise each nonzero count is appended in the order 6/8,
                // 7/9, 5, other, as a numerals entry for counts up to 10 or as digits beyond,
                // followed by one character per category; two 6/8 rows and three 5 rows give
                // numerals[2] and then numerals[3], each with its own character.
                if (captureCount != 0 && chaseCount == 0 && killCount == 0 && quietCount == 0)
                {
                    sb.append("\u957f\u6349");
                }
                else
                {
                    if (captureCount == 0 && chaseCount == 0 && killCount != 0 && quietCount == 0)
                    {
                        sb.append("\u957f\u6740");
                    }
                    else
                    {
                        if (captureCount == 0 && chaseCount != 0 && killCount == 0 && quietCount == 0)
                        {
                            sb.append("\u957f\u5c06");
                        }
                        else
                        {
                            if (captureCount == 0 && chaseCount == 0 && killCount == 0 && quietCount != 0)
                            {
                                sb.append("\u957f\u95f2");
                            }
                            else
                            {
                                if (chaseCount != 0)
                                {
                                    if (chaseCount < 11)
                                    {
                                        sb.append(numerals[chaseCount] + "\u5c06");
                                    }
                                    else
                                    {
                                        sb.append(chaseCount + "\u5c06");
                                    }
                                }
                                if (killCount != 0)
                                {
                                    if (killCount < 11)
                                    {
                                        sb.append(numerals[killCount] + "\u6740");
                                    }
                                    else
                                    {
                                        sb.append(killCount + "\u6740");
                                    }
                                }
                                if (captureCount != 0)
                                {
                                    if (captureCount < 11)
                                    {
                                        sb.append(numerals[captureCount] + "\u6349");
                                    }
                                    else
                                    {
                                        sb.append(captureCount + "\u6349");
                                    }
                                }
                                if (quietCount != 0)
                                {
                                    if (quietCount < 11)
                                    {
                                        sb.append(numerals[quietCount] + "\u95f2");
                                    }
                                    else
                                    {
                                        sb.append(quietCount + "\u95f2");
                                    }
                                }
                            }
                        }
                    }
                }
                sb.append("---vs---");
                if (this.side == 0)
                {
                    sb.append("\u7ea2\u65b9\uff1a");
                }
                else
                {
                    sb.append("\u9ed1\u65b9\uff1a");
                }
                // The same rules are applied to the opponent's counts.
                if (xcaptureCount != 0 && xchaseCount == 0 && xkillCount == 0 && xquietCount == 0)
                {
                    sb.append("\u957f\u6349");
                }
                else
                {
                    if (xcaptureCount == 0 && xchaseCount == 0 && xkillCount != 0 && xquietCount == 0)
                    {
                        sb.append("\u957f\u6740");
                    }
                    else
                    {
                        if (xcaptureCount == 0 && xchaseCount != 0 && xkillCount == 0 && xquietCount == 0)
                        {
                            sb.append("\u957f\u5c06");
                        }
                        else
                        {
                            if (xcaptureCount == 0 && xchaseCount == 0 && xkillCount == 0 && xquietCount != 0)
                            {
                                sb.append("\u957f\u95f2");
                            }
                            else
                            {
                                if (xchaseCount != 0)
                                {
                                    if (xchaseCount < 11)
                                    {
                                        sb.append(numerals[xchaseCount] + "\u5c06");
                                    }
                                    else
                                    {
                                        sb.append(xchaseCount + "\u5c06");
                                    }
                                }
                                if (xkillCount != 0)
                                {
                                    if (xkillCount < 11)
                                    {
                                        sb.append(numerals[xkillCount] + "\u6740");
                                    }
                                    else
                                    {
                                        sb.append(xkillCount + "\u6740");
                                    }
                                }
                                if (xcaptureCount != 0)
                                {
                                    if (xcaptureCount < 11)
                                    {
                                        sb.append(numerals[xcaptureCount] + "\u6349");
                                    }
                                    else
                                    {
                                        sb.append(xcaptureCount + "\u6349");
                                    }
                                }
                                if (xquietCount != 0)
                                {
                                    if (xquietCount < 11)
                                    {
                                        sb.append(numerals[xquietCount] + "\u95f2");
                                    }
                                    else
                                    {
                                        sb.append(xquietCount + "\u95f2");
                                    }
                                }
                            }
                        }
                    }
                }
                return sb.toString();
            }
        }
        catch (Throwable e)
        {
        }
        return "";
    }

    /**
     * Cuts trailing history entries so that the list keeps (fullMoves - 1) * 2 + 1 records, plus
     * one more when side is 0. For example, fullMoves 3 keeps 5 entries after a side 1 move and 6
     * after a side 0 move; fullMoves of 0 or less clears the list, and exceptions are swallowed.
     */
    public void trimHistory()
    {
        try
        {
            if (this.fullMoves <= 0)
            {
                this.history.clear();
            }
            else
            {
                int lastIdx = (this.fullMoves - 1) * 2 + 1;
                if (this.side == 0)
                {
                    lastIdx++;
                }
                if (this.history.size() > lastIdx)
                {
                    while (this.history.size() > lastIdx)
                    {
                        int tmpIdx = this.history.size() - 1;
                        this.history.remove(tmpIdx);
                    }
                }
            }
        }
        catch (Throwable e)
        {
        }
    }
}
