/*
 * Builds reversi move packets (type 78) and feeds them through the table's private applyMove by
 * reflection, then checks board cells, the side to move (hoverPiece) and the clock. Board cells
 * hold 0 for empty or side + 1 for a disc.
 */
package com.tt365.game3;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Packet;
import com.tt365.Start;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Reversi as its table plays the moves it receives: flips, the pass, the count at the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class ReversiRulesTest {
	ChessGame g;

	@Before
	public void table() throws Exception {
		Start.launch();
		g = new ChessGame((short) -1, false);
		// Sets up the starting position that the first moves in flips depend on, such as side 1's
		// disc at (4, 3).
		g.resetGame(false);
	}

	/** A move (78): table, side, x, y, two clock ints and a short. */
	void move(int side, int x, int y) throws Exception {
		Packet p = new Packet((byte) 78, new byte[15]);
		// Byte 1, the table, stays 0; bytes 2 to 4 carry side, x and y.
		p.payload[2] = (byte) side;
		p.payload[3] = (byte) x;
		p.payload[4] = (byte) y;
		p.enabled = false;
		Method m = ChessGame.class.getDeclaredMethod("applyMove", Packet.class);
		m.setAccessible(true);
		m.invoke(g, p);
	}

	@Test
	public void flips() throws Exception {
		move(1, 5, 3);
		// Side 0 moves first, so side 1's move is ignored.
		assertEquals("not side 1's turn", 0, g.board[5][3]);
		move(0, 5, 3);
		assertEquals(1, g.board[5][3]);
		assertEquals(1, g.board[4][3]);
		assertEquals(2, g.board[3][4]);
		assertEquals(1, g.hoverPiece);
		move(1, 5, 2);
		assertEquals(2, g.board[4][3]);
		assertEquals(1, g.board[3][3]);
		// Surrounds (3, 3) with side 1 discs, each capped two steps out by a side 0 disc.
		g.board = new byte[8][8];
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				if (dx != 0 || dy != 0) {
					g.board[3 + dx][3 + dy] = 2;
					g.board[3 + 2 * dx][3 + 2 * dy] = 1;
				}
		g.board[5][5] = 2; // two to turn on the diagonal
		g.board[6][6] = 1;
		// Removing the cap of the (0, +1) line leaves that neighbour unturned.
		g.board[3][5] = 0; // an open line
		g.hoverPiece = 0;
		move(0, 3, 3);
		for (int dx = -1; dx <= 1; dx++)
			for (int dy = -1; dy <= 1; dy++)
				assertEquals(dx + "," + dy, dx == 0 && dy == 1 ? 2 : 1, g.board[3 + dx][3 + dy]);
		assertEquals(1, g.board[5][5]);
	}

	@Test
	public void passAndCount() throws Exception {
		g.board = new byte[8][8];
		g.board[0][0] = 1;
		g.board[1][0] = 2;
		g.board[6][5] = 2;
		g.board[7][5] = 1;
		// Turns (1, 0); side 1's only disc, at (6, 5), has no capture, so the turn passes back.
		move(0, 2, 0);
		assertEquals(1, g.board[1][0]);
		assertEquals("side 1 has no move and passes", 0, g.hoverPiece);
		assertTrue(g.clockRunning);
		// Turns (6, 5), which leaves side 1 with no discs.
		move(0, 5, 5);
		assertFalse("no moves left: the game is over", g.clockRunning);
		assertEquals(2, g.scores[0]);
	}
}
