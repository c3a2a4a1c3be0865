/*
 * Builds a replay GameScreen from an empty record, holds its private board array by reflection,
 * and feeds it move packets through handleMove to check captures, ko and suicide; for counting it
 * writes stones straight into that same array before loadInitialBoard and countScore. The board is
 * indexed by column then row, with player 0 landing as 1 and player 1 as 2.
 */
package com.tt365.game2;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Packet;
import com.tt365.Start;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Go as its table (a record's replay screen) plays the moves: captures, ko, suicide, point counting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class GoRulesTest {
	GameScreen g;
	byte[][] board;

	@Before
	public void table() throws Exception {
		Start.launch();
		g = new RecordLoader(new SavedGame()).game;
		Field f = GameScreen.class.getDeclaredField("board");
		f.setAccessible(true);
		board = (byte[][]) f.get(g);
	}

	/**
	 * Invokes the first declared method with this name and argument count, which reaches private
	 * members.
	 */
	Object call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(g, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** A move (78): table, player, column, row, two clock ints and a short. */
	void move(int who, int c, int r) throws Exception {
		Packet p = new Packet((byte) 78, new byte[15]);
		p.payload[2] = (byte) who;
		p.payload[3] = (byte) c;
		p.payload[4] = (byte) r;
		p.enabled = false;
		call("handleMove", p);
	}

	@Test
	public void capturesKoAndSuicide() throws Exception {
		// Black surrounds 1,1 on three sides, and white plays 1,1 and surrounds 1,2, so black's
		// stone at 1,2 takes 1,1 while its only liberty is that point: the ko shape.
		move(0, 1, 0); move(0, 0, 1); move(0, 2, 1);
		move(1, 1, 1); move(1, 0, 2); move(1, 2, 2); move(1, 1, 3);
		assertEquals(2, board[1][1]);
		move(0, 1, 2);
		assertEquals("the white stone is taken", 0, board[1][1]);
		assertEquals(1, board[1][2]);
		// lastCol and lastRow keep the single captured point as the ko point; a capture of two
		// stones sets lastRow to -1.
		assertEquals(1, g.lastRow);
		assertEquals(1, g.lastCol);
		assertTrue("white may not retake at once", (Boolean) call("isKoMove", 1));
		move(0, 10, 10);
		assertFalse("after another move the ko is gone", (Boolean) call("isKoMove", 1));

		move(1, 10, 0); move(1, 11, 0);
		move(0, 9, 0); move(0, 12, 0); move(0, 10, 1);
		move(0, 11, 1);
		assertEquals("a group of two is taken", 0, board[10][0] | board[11][0]);
		assertEquals("no ko after two stones", -1, g.lastRow);

		move(0, 5, 4); move(0, 4, 5); move(0, 6, 5); move(0, 5, 6);
		move(1, 5, 5);
		assertEquals("a stone without liberties that takes nothing goes", 0, board[5][5]);
		assertEquals(1, board[5][4] & board[4][5] & board[6][5] & board[5][6]);
	}

	/** Black's wall on row wall, white's below it; optionally a white stone in black's corner. */
	void count(int wall, boolean stone) throws Exception {
		for (byte[] row : board)
			java.util.Arrays.fill(row, (byte) 0);
		for (int c = 0; c < 19; c++) {
			board[wall][c] = 1;
			board[wall + 1][c] = 2;
		}
		if (stone)
			board[0][0] = 2;
		g.dianStage = 2;
		call("loadInitialBoard");
		call("countScore");
	}

	@Test
	public void pointCounting() throws Exception {
		count(9, false);
		assertEquals(3, g.board2[5][5]);
		assertEquals(4, g.board2[15][5]);
		assertArrayEquals(new int[] {1900, 1710}, g.stoneCounts);
		assertEquals(1, g.result);
		count(8, true);
		assertEquals("a point that sees both sides is shared", 0, g.board2[0][5]);
		// Black's 1575 is its 19 wall stones, 126 own points and half of the 25 shared; white's
		// 2035 is its 190 points, the corner stone and the other half.
		assertArrayEquals("25 shared points give half each", new int[] {1575, 2035}, g.stoneCounts);
		assertEquals(2, g.result);
	}
}
