package com.tt365.board;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Chess position tracker: checks moves against the rules, keeps a short
 * history of positions and writes the notation of every move played.
 */
final public class ChessGame2 
{
	public static final String[] pieceSymbols = {"",  "R",  "N", "B", "Q", "K", ""};
	/**
	 * This is indexed by column, so column 4 is "e".
	 */
	public static final String[] fileNames    = { "a", "b", "c", "d", "e", "f", "g", "h" };

	/** Number of game states kept in the history */
	public int  historySize = 30;

	/** Number of candidate moves that passed the movement rules */
	public int  moveNumber;

	/** Whether the side to move has been checkmated */
	public boolean checkmated = false;

	/** Whether no legal reply was found */
	public boolean stalemated = false;

	public int  reserved;

	/** King trackers for both colours */
	public King[] kings = new King[2];

	/** Last few game states */
	public MoveState[][] history = new MoveState[historySize][2];

	/** Candidate target squares of the piece being examined */
	public Vector candidates;

	/** Current row of the history */
	public int  ply;

	/** White = 0, Black = 1 */
	public int  side;

	public String lastNotation;

	public ChessGame2 ()
	{
		// Only row 0 of the history is filled here. applyMove creates later rows as ply advances.
		kings[0] = new King(0);
		kings[1] = new King(1);
		history[0][0]  = new MoveState();
		history[0][1]  = new MoveState();
		candidates = new Vector();
		checkmated     = false;
		stalemated     = false;
		ply            = 0;
		side           = 0;
		lastNotation   = null;
	}

	/**
	 * Look for any legal move of the pieces of colour. When none is found the
	 * position is marked stalemated.
	 */
	private void searchReplies(MoveState state, King king, int colour)
	{
		for (int row = 0; row < 8; row++)
			for (int col = 0; col < 8; col++)
				if (state.first.get(col, row) == colour)
				{
					int piece = state.second.get(col, row);
					int kind = state.second.get(col, row);
					int pieceColour = state.first.get(col, row);
					int rowFrom = 0, rowTo = 7, colFrom = 0, colTo = 7;
					candidates.removeAllElements();
					switch (kind)
					{
						case 5: // king: limit the lines to the neighbouring squares
							rowFrom = 0; rowTo = 7; colFrom = 0; colTo = 7;
							if (row>0) rowFrom = row-1;
							if (row!=7)rowTo = row+1;
							if (col>0) colFrom = col-1;
							if (col!=7)colTo = col+1;
						// The king falls through here with its clamped bounds, and the queen and
						// king go on into the diagonal case. Only the rook stops after the lines.
						case 1: // rook
						case 4: // queen
							if (kind != 5) {rowFrom = 0; rowTo = 7; colFrom = 0; colTo = 7;}
							for (int r = rowFrom; r <= rowTo; r++)
								if (r != row)
									candidates.addElement(new Point2(col, r));
							for (int c = colFrom; c <= colTo; c++)
								if (c != col)
									candidates.addElement(new Point2(c, row));
							if (kind == 1) break;
						case 3: // bishop
							if (kind != 5)
							{
								rowFrom = 0; rowTo = 7; colFrom = 0; colTo = 7;
								// This finds the start of the diagonal where col - row stays
								// constant. Row 5, col 2 starts at column 0, row 3. Row 2, col 5
								// starts at column 3, row 0 and ends at column 7, row 4.
								if (row > col)
									rowFrom = row - col;
								else
								{
									colFrom = col - row;
									rowTo = 7 - col + row;
								}
							}
							for (int r = rowFrom; r <= rowTo; r++)
							{
								if (r != row && colFrom < 8)
									candidates.addElement(new Point2(colFrom, r));
								colFrom++;
							}
							if (kind != 5)
							{
								rowFrom = 0; rowTo = 7; colTo = 7;
								// This finds the start of the diagonal where col + row stays
								// constant, walked with a falling column. Sum 3 starts at column
								// 3, row 0 and ends at row 3. Sum 9 starts at column 7, row 2.
								if (row + col < 7)
								{
									colTo = row + col;
									rowTo = colTo;
								}
								else
									rowFrom = col + row - 7;
							}
							for (; rowFrom <= rowTo; rowFrom++)
							{
								if (rowFrom != row && colTo >= 0)
									candidates.addElement(new Point2(colTo, rowFrom));
								colTo--;
							}
							break;
						case 2: // knight
							// Offsets from col: a neighbouring file gives an odd sum, so the two
							// halves differ by one and step is 2. A file two away gives an even
							// sum and step 1. For col 3: c 4 gives 4-3+1 = 2 and c 5 gives 4-4+1 =
							// 1. c is never negative inside the check, so integer division floors.
							for (int c = col - 2; c < col + 3; c++)
							{
								if (c >= 0 && c != col && c < 8)
								{
									// two rows away for neighbouring files, one row for files two apart
									int step = (col + c + 1) / 2 - (col + c) / 2 + 1;
									if (c >= 0 && c < 8 && row + step < 8)
										candidates.addElement(new Point2(c, row + step));
									if (c >= 0 && c < 8 && row - step >= 0)
										candidates.addElement(new Point2(c, row - step));
								}
							}
							break;
						case 6: // pawn
						{
							int dir = 1;
							if (pieceColour == 0) dir = -1;
							candidates.addElement(new Point2(col, row + dir));
							if (col != 0)
								candidates.addElement(new Point2(col - 1, row + dir));
							if (row != 7)
								candidates.addElement(new Point2(col + 1, row + dir));
							if (row == 6 && dir == -1 || row == 1 && dir == 1)
								candidates.addElement(new Point2(col, dir + (row + dir)));
							break;
						}
						default:
							break;
					}
					for (int n = 0; n < candidates.size(); n++)
					{
						Point2 point = (Point2)candidates.elementAt(n);
						// One legal candidate is enough to rule out stalemate, so the search stops
						// there.
						if (isLegalMove(state, king, 0, piece, piece, colour, row, col, point.row, point.col))
							return;
					}
				}
		// This is reached only when no piece of colour has a legal candidate. Only the
		// constructor sets this flag back to false.
		king.reset(false); // the search's probes leave no check behind
		stalemated = true;
	}

	/**
	 * Determine check condition of a given position for the colour
	 * of the king. Attacking pieces found are recorded on the king.
	 */
	private boolean isKingTrapped(King king, MoveState state)
	{
		king.reset(false);
		// getY() is used as the column and getX() as the row, matching get(col, row) elsewhere.
		int y = king.getY();
		int x = king.getX();
		int colour = king.getColour();
		for (int dy = -1; dy < 2; dy++)
			for (int dx = -1; dx < 2; dx++)
			{
				if (dy != 0 || dx != 0)
				{
					if (dy != 0 && dx != 0)
					{
						// Each diagonal direction tests two knight squares, at (column ±1, row ±2)
						// and (column ±2, row ±1), so the four diagonals cover all eight. At most
						// one knight per pair is recorded.
						if (state.second.get(y + dy, x + dx * 2) == 2 && state.first.get(y + dy, x + dx * 2) != colour)
							king.setTouch(2, y + dy, x + dx * 2);
						else
						if (state.second.get(y + dy * 2, x + dx) == 2 && state.first.get(y + dy * 2, x + dx) != colour)
							king.setTouch(2, y + dy * 2, x + dx);
					}
					// Diagonals pass lineKind 3 (the bishop code) and straight lines pass 1 (the
					// rook code). The queen matches on both.
					if ((dy != 0 || dx != 0) && 
						!isAttackedAlong(state, king, y, x, y, x, dy, dx, colour, (dy != 0 && dx != 0) ? 3 : 1))
					{
						int found;
						int scanX = x;
						int scanY = y;
						// There is no bounds check here. A false result above only follows an
						// enemy piece met on this line, so the walk reaches an occupied square.
						do
						{
							scanY += dy;
							scanX += dx;
						} while ((found = state.second.get(scanY, scanX)) == 0);
						king.setTouch(found, scanY, scanX);
					}
				}
			}

		return king.isTracking();
	}

	/**
	 * Check a move against the movement rules of its piece and make sure
	 * it does not leave the own king in check. Updates the en passant
	 * marker of the state.
	 */
	private boolean isLegalMove(MoveState state, King king, int plyIndex, int piece, int promotion, int colour, int fromRow, int fromCol, int toRow, int toCol)
	{
		// This keeps the marker left by the previous move for the en passant test, since
		// state.last is overwritten after the rule checks.
		int previousLast = state.last;
		int rowDiff = fromRow - toRow;
		int colStep = -1;
		int enPassantRow;
		int castleSide;
		if (colour == 0)
		{
			// Colour 0 pawns move towards row 0, so they land on row 2 when taking a pawn that
			// stepped from row 1 to row 3. Colour 1 lands on row 5.
			enPassantRow = 2;
			castleSide = 0;
		} else
		{
			enPassantRow = 5;
			castleSide = 1;
		}
		int rowStep;
		if (rowDiff < 0)
		{
			rowStep = 1;
			rowDiff = toRow - fromRow;
		} else
		{
			rowStep = -1;
		}
		int colDiff = fromCol - toCol;
		if (colDiff < 0)
		{
			colDiff = toCol - fromCol;
			colStep = 1;
		}
		boolean allowed = false;
		if (!(state.second.get(toCol, toRow) > 0 && state.first.get(toCol, toRow) == colour))
		{
			// a blocked path leaves the en passant marker untouched
			rules:
			{
				// An accepted rules pass clears the marker to -1, unless a pawn double step stores
				// its file or an en passant capture stores -2.
				int newLast = -1;
				switch (piece)
				{
					case 1: // rook
						if (rowDiff == 0)
						{
							for (int c = fromCol + colStep; c != toCol; c += colStep)
								if (state.second.get(c, fromRow) != 0)
									break rules;
							allowed = true;
						}
						else if (colDiff == 0)
						{
							for (int r = fromRow + rowStep; r != toRow; r += rowStep)
								if (state.second.get(fromCol, r) != 0)
									break rules;
							allowed = true;
						}
						break;

					case 2: // knight
						if ((rowDiff == 2 && colDiff == 1) || (rowDiff == 1 && colDiff == 2))
							allowed = true;
						break;

					case 3: // bishop
						if (colDiff == rowDiff)
						{
							for (int n = 1; n < colDiff; n++)
								if (state.second.get(fromCol + colStep * n, fromRow + rowStep * n) != 0)
									break rules;
							allowed = true;
						}
						break;

					case 4: // queen
						if (colDiff == rowDiff)
						{
							for (int n = 1; n < colDiff; n++)
								if (state.second.get(fromCol + colStep * n, fromRow + rowStep * n) != 0)
									break rules;
							allowed = true;
						}
						else if (rowDiff == 0)
						{
							for (int c = fromCol + colStep; c != toCol; c += colStep)
								if (state.second.get(c, fromRow) != 0)
									break rules;
							allowed = true;
						}
						else if (colDiff == 0)
						{
							for (int r = fromRow + rowStep; r != toRow; r += rowStep)
								if (state.second.get(fromCol, r) != 0)
									break rules;
							allowed = true;
						}
						break;

					case 5: // king
						// Castling is the two-column king step on row 0 or 7. The queen side needs
						// columns 1 to 3 empty and the rook (code 1) on column 0. visited[] and
						// dirty[] mark the column-0 and column-7 sides as spent. A king in check
						// may not castle.
						if (rowDiff < 2 && colDiff < 2)
							allowed = true;
						else if (rowDiff == 0 && colDiff == 2 && (toRow == 0 || toRow == 7))
						{
							// castling
							if (toCol == 2 && state.second.get(3, toRow) == 0 && state.second.get(2, toRow) == 0 && state.second.get(1, toRow) == 0
									&& state.second.get(0, toRow) == 1 && !state.visited[castleSide] && !kings[castleSide].isTracking())
								allowed = true;
							else if (toCol == 6 && state.second.get(5, toRow) == 0 && state.second.get(6, toRow) == 0 && state.second.get(7, toRow) == 1
									&& !state.dirty[castleSide] && !kings[castleSide].isTracking())
								allowed = true;
						}
						break;

					case 6: // pawn
						if (colDiff <= 1)
						{
							if (colDiff == 1 && rowDiff == 1 && state.second.get(toCol, toRow) == 0)
							{
								// en passant capture
								if (toRow == enPassantRow && colour != state.first.get(toCol, fromRow) && state.second.get(toCol, fromRow) == 6 && previousLast == toCol)
								{
									allowed = true;
									newLast = -2;
								}
								break;
							}
							boolean occupied = state.second.get(toCol, toRow) != 0;
							// A pawn moves straight only into an empty square and diagonally only
							// onto an enemy piece, and a diagonal move covers exactly one row.
							if ((colDiff == 0 && occupied) || (colDiff == 1 && !occupied) || (rowDiff != 1 && colDiff == 1) || (occupied && state.first.get(toCol, toRow) == colour))
								break;
							if (colour == 0)
							{
								if (fromRow - 1 == toRow)
									allowed = true;
								else if (fromRow == 6 && toRow == 4 && state.second.get(fromCol, 5) == 0)
								{
									allowed = true;
									// This records the file of the pawn that made the two-square
									// step, so the next move may take it en passant.
									newLast = toCol;
								}
								break;
							}
							if (fromRow + 1 == toRow)
								allowed = true;
							else if (fromRow == 1 && toRow == 3 && state.second.get(fromCol, 2) == 0)
							{
								allowed = true;
								newLast = toCol;
							}
						}
						break;

					default:
						break;
				}
				state.last = newLast;
			}
		}
		boolean result;
		if (allowed)
		{
			int capturedPiece = state.second.get(toCol, toRow);
			int capturedColour = state.first.get(toCol, toRow);
			// The move is played on the caller's state for the check test and undone below.
			// state.last is not restored.
			state.setMove(fromCol, fromRow, 0, 0);
			state.setMove(toCol, toRow, promotion, colour);
			int passedPiece = 0;
			int passedColour = 0;
			if (state.last == -2)
			{
				// take away the pawn captured en passant
				passedPiece = state.second.get(toCol, fromRow);
				passedColour = state.first.get(toCol, fromRow);
				state.setMove(toCol, fromRow, 0, 0);
			}
			// If the tracked square no longer holds a king, the king itself moved. The colour's
			// king is then found by scanning and stored in kings[colour].
			if (state.second.get(king.getY(), king.getX()) != 5)
			{
				findKing:
				for (int c = 0; c < 8; c++)
					for (int r = 0; r < 8; r++)
						if (state.second.get(c, r) == 5 && state.first.get(c, r) == colour)
						{
							kings[colour].setPosition(c, r);
							break findKing;
						}
			}
			moveNumber++;
			verdict:
			{
				if (piece == 5)
				{
					// the king may not pass or land on an attacked square
					int stepRow = toRow - fromRow;
					int stepCol = toCol - fromCol;
					// A two-column castling step is walked one column at a time, so both the
					// crossed and the landing square are tested: from column 4 to 6 tests 5, then
					// 6. A vertical step runs once. kings[colour] keeps the last tested square.
					if (stepCol == 2)
						stepCol = 1;
					if (stepCol == -2)
						stepCol = -1;
					int c = fromCol;
					int r = fromRow;
					do
					{
						r += stepRow;
						c += stepCol;
						kings[colour].setPosition(c, r);
						if (isKingTrapped(kings[colour], state))
						{
							result = false;
							break verdict;
						}
					} while (c != toCol);
					result = true;
				}
				else if (king.isTracking())
				{
					result = !isKingTrapped(king, state);
				}
				else
				{
					// moving a piece off a line through the king may expose it
					int rowDist = fromRow - kings[colour].getX();
					int lineStepX = 1;
					int lineStepY = 1;
					if (rowDist < 0)
					{
						lineStepX = -1;
						rowDist = kings[colour].getX() - fromRow;
					}
					int colDist = fromCol - kings[colour].getY();
					if (colDist < 0)
					{
						colDist = kings[colour].getY() - fromCol;
						lineStepY = -1;
					}
					// Only a piece leaving the king's rank, file or diagonal can uncover an
					// attack. A king on row 7, column 4 and a piece leaving row 5, column 2 give
					// distances 2 and 2: a diagonal, lineKind 3.
					int lineKind = 9;
					if (colDist == 0)
					{
						lineStepY = 0;
						lineKind = 1;
					}
					if (rowDist == 0)
					{
						lineStepX = 0;
						lineKind = 1;
					}
					if (colDist == rowDist)
						lineKind = 3;
					// The walk goes from the king towards the vacated square, treats that square
					// as empty and ends as safe at the destination.
					if (colDist == rowDist || rowDist == 0 || colDist == 0)
						result = isAttackedAlong(state, king, fromCol, fromRow, toCol, toRow, lineStepY, lineStepX, kings[colour].getColour(), lineKind);
					else
						result = true;
				}
			}
			// The move is undone in order: origin, destination, then the pawn taken en passant.
			state.setMove(fromCol, fromRow, piece, colour);
			state.setMove(toCol, toRow, capturedPiece, capturedColour);
			if (state.last == -2)
				state.setMove(toCol, fromRow, passedPiece, passedColour);
		}
		else
		{
			result = false;
		}
		return result;
	}

	/**
	 * Returns true when the king in check can neither step to a safe
	 * square nor have the checking piece captured or blocked.
	 */
	private boolean canEscapeCheck(King king, MoveState state)
	{
		int dims[] = {3, 3};
		boolean free[][] = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
		int x = king.getX();
		int y = king.getY();
		King probe = new King(king.getColour());
		for (int i = 0; i < 3; i++)
		{
			int row = x - 1 + i;
			for (int j = 0; j < 3; j++)
			{
				int col = y - 1 + j;
				if (row < 0 || row > 7 || col < 0 || col > 7)
					free[i][j] = false;
				else
				if (state.second.get(col, row) != 0 && state.first.get(col, row) == king.getColour())
					free[i][j] = false;
				else
					free[i][j] = true;
				// A neighbouring square without an own piece and with no attacker is an escape.
				// The king's own square is skipped.
				if (free[i][j] && (i != 1 || j != 1))
				{
					probe.setPosition(col, row);
					if (!isKingTrapped(probe, state))
						return false;
				}
			}
		}

		if (king.isRepeated())
			return true;
		boolean found = false;
		int colour = king.getColour();
		King target = new King(colour);
		target.setPosition(king.getY(), king.getX());
		int touchId = king.getTouchId();
		int attackerRow = king.getTouchY();
		int attackerCol = king.getTouchX();
		// This gives a unit step from the checking piece towards the king, each part clamped to
		// -1..1. King column 4 and attacker column 0 give 4, clamped to 1.
		int colStep = king.getY() - attackerCol;
		int rowStep = king.getX() - attackerRow;
		if (colStep > 1)
			colStep = 1;
		if (rowStep < -1)
			rowStep = -1;
		if (rowStep > 1)
			rowStep = 1;
		if (colStep < -1)
			colStep = -1;
		search:
		for (int c = 0; c < 8; c++)
		{
			for (int r = 0; r < 8; r++)
			{
				int piece = state.second.get(c, r);
				// Kings are skipped, since king moves were already tried above.
				if (piece == 0 || state.first.get(c, r) != colour || piece == 5)
					continue;
				int toCol = attackerCol;
				int toRow = attackerRow;
				do
				{
					// The target is re-seeded before each try, so isLegalMove takes the full
					// recheck path, which resets it.
					if (!target.isTracking())
						target.setTouch(touchId, attackerCol, attackerRow);
					if (isLegalMove(state, target, ply, piece, piece, colour, r, c, toRow, toCol))
					{
						found = true;
						break search;
					}
					// a checking knight can only be captured
					if (touchId == 2)
						break;
					// walk from the checking piece towards the king
					toRow += rowStep;
					toCol += colStep;
				} while (!king.matches(toCol, toRow));
			}

		}

		return !found;
	}

	/**
	 * Walk from the king in one direction. Returns false when an enemy
	 * piece attacks the king along that line, true otherwise.
	 */
	private static boolean isAttackedAlong(MoveState state, King king, int skipY, int skipX, int stopY, int stopX, int stepY, int stepX, int colour, int lineKind)
	{
		int pawnStep = -1;
		if (king.getColour() == 0)
			pawnStep = 1;
		int x = king.getX() + stepX;
		int y = king.getY() + stepY;
		// Seven steps is the longest line on the board.
		for (int n = 0; n < 7; n++)
		{
			if (x > 7 || x < 0 || y < 0 || y > 7)
				return true;
			// The moved piece stands on the stop square, so reaching it ends the line as safe.
			if (x == stopX && y == stopY)
				return true;
			if (state.second.get(y, x) != 0 && (y != skipY || x != skipX))
			{
				if (state.first.get(y, x) != colour)
				{
					// Queens attack on every line. Rooks and bishops attack only when their code
					// equals lineKind.
					if (state.second.get(y, x) == 4 || state.second.get(y, x) == lineKind)
						return false;
					if (state.second.get(y, x) == 6 && pawnStep + x == skipX && (y - king.getY() == 1 || king.getY() - y == 1))
						return false;
					// Any other enemy piece blocks the line, except a king within one square.
					return state.second.get(y, x) != 5 || y - king.getY() > 1 || king.getY() - y > 1
							|| x - king.getX() > 1 || king.getX() - x > 1;
				}
				// An own piece blocks the line, but the own king is passed over. Squares behind it
				// on a checking line therefore still count as attacked.
				if (state.second.get(y, x) != 5)
					return true;
			}
			x += stepX;
			y += stepY;
		}

		return true;
	}

	/**
	 * Return snapshot of board piece positions in current move
	 */
	final public Board getPieces()
	{
		// This returns the stored Board, not a copy, so changing it changes the history.
		return history[ply % historySize][side].second;
	}

	/**
	 * Return cached snapshot of board piece positions
	 */
	final public Board getPieces(int ply, int side)
	{
		return history[ply % historySize][side].second;
	}

	/**
	 * Set the piece positions of the first cached snapshot
	 */
	final public void setPieces(int ply, int side, Board board)
	{
		history[0 % historySize][0].second.copyFrom(board);
	}

	/**
	 * Check whether a move is legal in the current position
	 */
	final public boolean isMoveLegal (Move move)
	{
		int index = move.color == 1 ? 1 : 0;
		int currentPly = ply;
		MoveState state = new MoveState();
		// A copy is used, so the temporary move and marker changes inside isLegalMove leave the
		// history untouched.
		state.copyFrom(history[ply % historySize][side]);
		return isLegalMove (state, kings[index], currentPly, move.piece, move.promotion, move.color,
                            move.fromRow, move.fromCol, move.toRow, move.toCol);
	}

	/**
	 * Return snapshot of board piece color in current move
	 */
	final public Board getColors()
	{
		return history[ply % historySize][side].first;
	}

	/**
	 * Return cached snapshot of board piece color
	 */
	final public Board getColors(int ply, int side)
	{
		return history[ply % historySize][side].first;
	}

	/**
	 * Set the piece colors of the first cached snapshot
	 */
	final public void setColors(int ply, int side, Board board)
	{
		history[0 % historySize][0].first.copyFrom(board);
	}

	/**
	 * Perform a chess move, track and notate it...
	 */
	final public void applyMove(Move move)
	{
		int startPly = ply;
		MoveState moveState = new MoveState();
		moveState.copyFrom(history[ply % historySize][side]);
		// The move's own rule check, on a copy, gives its en passant marker: the file of a pawn's
		// double step, or -2 for an en passant capture.
		MoveState probe = new MoveState();
		probe.copyFrom(moveState);
		isLegalMove(probe, kings[move.color == 1 ? 1 : 0], ply, move.piece, move.promotion, move.color, move.fromRow, move.fromCol, move.toRow, move.toCol);
		moveState.last = probe.last;

		// Any exception is printed and dropped. The code after the catch still advances ply and
		// side and stores moveState.
		try
		{
			int plyStep;
			int nextSide;
			if (move.color == 1)
			{
				nextSide = 1;
				plyStep = 1;
			} else
			{
				nextSide = 0;
				plyStep = 0;
			}
			int currentPly = ply;
			String prefix = "";
			String symbol = pieceSymbols[move.piece];
			String capture = "";
			if (history[ply % historySize][side].second.get(move.toCol, move.toRow) != 0)
				capture = "x";
			String notation;
			if (move.piece == 6)
			{
				if (move.fromCol != move.toCol)
				{
					capture = "x";
					prefix = fileNames[move.fromCol];
					if (moveState.last == -2)
						moveState.setMove(move.toCol, move.fromRow, 0, 0);
				}
				// A diagonal pawn move always counts as a capture, en passant onto an empty square
				// included, and names its origin file. Column 3 to column 4, row 4 gives "dxe5".
				notation = prefix + capture + fileNames[move.toCol] + (move.toRow+1);
			} else 
			if (move.piece != 5)
			{
				// A rook leaving column 0 sets visited and one leaving column 7 sets dirty. Row 7
				// (white's) uses index 0 and row 0 (black's) uses index 1, as castling reads them.
				if (move.piece == 1)
					if (move.fromCol == 0)
					{
						if (move.fromRow == 0)
							moveState.visited[1] = true;
						else
						if (move.fromRow == 7)
							moveState.visited[0] = true;
					} else
					if (move.fromCol == 7)
					{
						if (move.fromRow == 0)
							moveState.dirty[1] = true;
						else
						if (move.fromRow == 7)
							moveState.dirty[0] = true;
					}
				// name the starting file or rank when another such piece could reach the same square
				String disambiguation = "";
				search:
				for (int col = 0; col < 8; col++)
				{
					for (int row = 0; row < 8; row++)
					{
						if (moveState.second.get(col, row) != move.piece || (col == move.fromCol && row == move.fromRow) || moveState.first.get(col, row) != move.color
							|| !isLegalMove(moveState, kings[nextSide], currentPly, move.piece, move.promotion, move.color, row, col, move.toRow, move.toCol))
							continue;
						// If the other piece shares the origin file, the rank is used, otherwise
						// the file. Knights on columns 1 and 5 of row 0 that both reach column 3,
						// row 1 give "Nbd2".
						disambiguation = move.fromCol == col ? (move.fromRow+1) + "" : fileNames[move.fromCol];
						break search;
					}

				}

				notation = symbol + disambiguation + capture + fileNames[move.toCol] + (move.toRow+1);
			} else
			{
				// Any king move sets both castling flags of its side.
				moveState.visited[nextSide] = true;
				moveState.dirty[nextSide] = true;
				if (move.toCol - move.fromCol == 2)
				{
					// King-side castling also moves the rook from column 7 to 5. The queen side
					// moves it from 0 to 3.
					moveState.setMove(7, move.fromRow, 0, 0);
					moveState.setMove(5, move.fromRow, 1, move.color);
					notation = "O-O";
				} else
				if (move.fromCol - move.toCol == 2)
				{
					moveState.setMove(0, move.fromRow, 0, 0);
					moveState.setMove(3, move.fromRow, 1, move.color);
					notation = "O-O-O";
				} else
				{
					notation = symbol + capture + fileNames[move.toCol] + (move.toRow+1);
				}
			}
			moveState.setMove(move.fromCol, move.fromRow, 0, 0);
			moveState.setMove(move.toCol, move.toRow, move.promotion, move.color);
			int nextPly = ply + plyStep;
			if (nextPly > ply)
			{
				history[nextPly % historySize][0] = new MoveState();
				history[nextPly % historySize][1] = new MoveState();
				ply++;
			}
			history[nextPly % historySize][nextSide].copyFrom(moveState);
			if (move.promotion != move.piece)
				notation = notation + pieceSymbols[move.promotion];
			if (isKingTrapped(kings[side], moveState))
			{
				notation = notation + '+';
				// The assignment stores the mate result. A mate is written as "++".
				if (checkmated = canEscapeCheck(kings[side], moveState))
					notation = notation + '+';
			} else
			{
				searchReplies(moveState, kings[side], side);
			}
			history[nextPly % historySize][nextSide].stage = history[ply % historySize][plyStep].stage + plyStep;
			history[nextPly % historySize][nextSide].count = history[ply % historySize][nextSide].count;
			history[nextPly % historySize][nextSide].separator = notation;
			ply = nextPly;
			side = nextSide;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		int finalPly = startPly;
		int finalSide = 0;
		if (move.color == 1)
		{
			finalPly++;
			finalSide = 1;
		}
		ply = finalPly;
		side = finalSide;
		moveState.last = probe.last == -2 ? -1 : probe.last;
		history[ply % historySize][side] = moveState;
	}

	/**
	 * 1 when checkmated, 2 when stalemated, 0 otherwise
	 */
	public final int getStatus()
	{
		// Checkmate takes precedence when both flags are set.
		return checkmated ? 1 : stalemated ? 2 : 0;
	}
}
