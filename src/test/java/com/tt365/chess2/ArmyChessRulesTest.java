/*
 * Checks ChessGame's army chess rules: layout checks on the shipped layout file and on altered
 * copies of it, then move legality and capture results on hand-built boards. The board is indexed
 * [column][row], with 5 columns and 12 rows, and 0 marks an empty cell. Captures go through
 * applyMove the way a server move would arrive, so turn order, capture resolution, flag display,
 * game end and scores are all checked together.
 */
package com.tt365.chess2;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Start;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Army chess as its table plays it: layouts, railway and engineer moves, captures, the flag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ArmyChessRulesTest {
	/**
	 * The side goes in the high nibble and the rank in the low one, so p(1, 5) = 5 | 16 = 21.
	 */
	static byte p(int side, int rank) {
		return (byte) (rank | side << 4);
	}

	/** A move from the server: table, side, from col, row, to col, row. */
	static void move(ChessGame g, int side, int fc, int fr, int tc, int tr) {
		// The first two payload bytes are the table, left at zero.
		g.applyMove((byte) 78, new byte[] {0, 0, (byte) side, (byte) fc, (byte) fr, (byte) tc, (byte) tr}, false);
	}

	@Before
	public void start() throws Exception {
		// Launches the program before each test.
		Start.launch();
	}

	@Test
	public void layouts() throws Exception {
		byte[] shipped = Files.readAllBytes(Paths.get("src/main/assets/junqi/bujus/1.buju"));
		assertTrue("the shipped layout", ChessGame.validLayout(shipped));
		byte[] l = shipped.clone();
		l[21] = l[0]; // flag out of the headquarters, swapped with a front piece
		l[0] = 1;
		assertFalse(ChessGame.validLayout(l));
		l = shipped.clone();
		l[22] = l[0]; // a mine in the front row
		l[0] = 2;
		assertFalse(ChessGame.validLayout(l));
		l = shipped.clone();
		l[6] = l[0]; // a bomb in the front row
		l[0] = 3;
		assertFalse(ChessGame.validLayout(l));
		l = shipped.clone();
		l[0] = 12; // two commanders
		assertFalse(ChessGame.validLayout(l));
		ChessGame g = new ChessGame((short) -1, true);
		g.placeLayout(1, shipped);
		// Placing a layout for side 1 and reading it back gives the same bytes.
		assertArrayEquals(shipped, g.layoutOf(1));
		// p(1, 1) = 17, which is side 1's rank 1, the piece whose capture ends the game further
		// down.
		assertEquals(p(1, 1), g.board[1][11]);
	}

	@Test
	public void movesAndCaptures() throws Exception {
		ChessGame g = new ChessGame((short) -1, true);
		// A fresh empty board, so each check below sees only the pieces placed here.
		g.board = new byte[5][12];
		g.board[0][1] = p(0, 6);
		g.board[2][1] = p(0, 7);
		assertTrue("straight along the railway", g.canMove(0, 0, 1, 0, 5));
		assertFalse("blocked on the railway", g.canMove(0, 0, 1, 4, 1));
		assertFalse("no turn on the railway", g.canMove(0, 0, 1, 4, 5));
		g.board[0][1] = p(0, 4);
		assertTrue("an engineer goes round", g.canMove(0, 0, 1, 4, 1));
		assertFalse(g.canMove(0, 2, 1, 2, 3));
		g.board[1][5] = p(0, 8);
		g.board[2][5] = p(0, 8);
		assertFalse("no crossing at column 1", g.canMove(0, 1, 5, 1, 6));
		assertTrue(g.canMove(0, 2, 5, 2, 6));
		g.board[3][7] = p(1, 5);
		g.board[3][6] = p(0, 9);
		assertFalse("nothing is taken in a camp", g.canMove(0, 3, 6, 3, 7));
		assertTrue("a step into a camp", g.canMove(0, 2, 5, 1, 4));
		g.board[4][1] = p(0, 2);
		g.board[1][0] = p(0, 9);
		assertFalse("a mine stays", g.canMove(0, 4, 1, 4, 2));
		assertFalse("a piece in the headquarters stays", g.canMove(0, 1, 0, 2, 0));

		// Side 0 lines up on row 5 and side 1 faces it on row 6, so each move is a one-step
		// attack.
		g.board = new byte[5][12];
		g.board[0][5] = p(0, 8); g.board[0][6] = p(1, 7);
		g.board[1][5] = p(0, 8); g.board[1][6] = p(1, 8);
		g.board[2][5] = p(0, 3); g.board[2][6] = p(1, 12);
		g.board[3][5] = p(0, 12); g.board[3][6] = p(1, 2);
		g.board[4][5] = p(0, 4); g.board[4][6] = p(1, 2);
		// Side 1's rank 6 piece at column 0 steps down between side 0's moves, so the turns
		// alternate.
		g.board[2][11] = p(1, 1); g.board[0][10] = p(1, 6);
		move(g, 0, 0, 5, 0, 6);
		assertEquals("higher rank takes", p(0, 8), g.board[0][6]);
		move(g, 1, 1, 6, 1, 5);
		assertEquals("equal ranks both go", 0, g.board[1][5] | g.board[1][6]);
		move(g, 0, 2, 5, 2, 6);
		assertEquals("a bomb takes the commander with it", 0, g.board[2][5] | g.board[2][6]);
		// side 1's rank 12 piece was lost, so its flag is now shown.
		assertTrue(g.flagShown[1]);
		move(g, 1, 0, 10, 0, 9);
		move(g, 0, 3, 5, 3, 6);
		assertEquals("a mine stops the commander", p(1, 2), g.board[3][6]);
		move(g, 1, 0, 9, 0, 8);
		move(g, 0, 4, 5, 4, 6);
		assertEquals("an engineer clears a mine", p(0, 4), g.board[4][6]);
		assertFalse(g.gameOver);
		move(g, 1, 0, 8, 0, 7);
		// The engineer runs from row 6 to row 10 along column 4.
		move(g, 0, 4, 6, 4, 10);
		g.board[2][10] = p(0, 6);
		move(g, 0, 2, 10, 2, 11);
		assertTrue("the flag taken ends the game", g.gameOver);
		// Taking the flag scores one point for side 0.
		assertEquals(1, g.scores[0]);
	}
}
