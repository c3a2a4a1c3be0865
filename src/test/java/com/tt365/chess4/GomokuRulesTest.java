/*
 * Feeds GameSession2 server move frames (type 78) and reaches its private fiveInRow by reflection
 * to check five-in-a-row detection; side 1 lands as 1 in stones and side 0 as 2.
 */
package com.tt365.chess4;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Start;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Gomoku as its table plays the moves it receives, and the five-in-a-row check its own move goes through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class GomokuRulesTest {
	/** A move from the server (78): table, side, x, y, then the clock fields. */
	static void move(GameSession2 g, int side, int x, int y) {
		// Fifteen bytes with side, x and y at indexes 2 to 4; the clock fields stay zero.
		byte[] d = new byte[15];
		d[2] = (byte) side;
		d[3] = (byte) x;
		d[4] = (byte) y;
		g.handleMove((byte) 78, d, false);
	}

	static boolean five(GameSession2 g, int x, int y) throws Exception {
		Method m = GameSession2.class.getDeclaredMethod("fiveInRow", int.class, int.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(g, x, y);
	}

	@Test
	public void fiveInARow() throws Exception {
		Start.launch();
		GameSession2 g = new GameSession2((short) -1, true);
		// Side 1 lays the diagonal 3,3 to 6,6 and side 0 lays column 10, rows 0 to 3, one stone
		// each per pass.
		for (int i = 0; i < 4; i++) {
			move(g, 1, 3 + i, 3 + i);
			move(g, 0, 10, i);
		}
		assertEquals(1, g.stones[3][3]);
		assertEquals(2, g.stones[10][0]);
		move(g, 0, 3, 3);
		assertEquals("a taken point stays", 1, g.stones[3][3]);
		assertFalse(five(g, 6, 6));
		assertFalse("four in a row and a gap", five(g, 10, 3));
		move(g, 1, 14, 14);
		move(g, 0, 10, 5);
		assertFalse("the gap at 10,4", five(g, 10, 5));
		move(g, 1, 7, 7);
		assertTrue("diagonal five", five(g, 7, 7));
		// Filling the gap joins rows 0 to 5 of column 10, six stones, which still counts as five.
		move(g, 0, 10, 4);
		assertTrue("six counts", five(g, 10, 4));
	}
}
