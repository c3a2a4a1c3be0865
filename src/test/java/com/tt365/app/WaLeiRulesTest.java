/*
 * Checks the two-player minesweeper table by dealing a 6×6 board with chosen mines, replaying open
 * and pass packets into it, and reading back its cells, scores, turn and result.
 */
package com.tt365.app;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Packet;
import com.tt365.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Two-player minesweeper as its table plays the server's packets: flood fill, turns, scores, the result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class WaLeiRulesTest {
	static WaLeiView table(int... mines) throws Exception {
		Start.launch();
		WaLeiView v = new WaLeiView(new RoomController(), (short) 0, (byte) 6, (byte) 6);
		// A deal holds the mine count at index 4 and mine i at index 6 + 2i, so two mines make a
		// 9-byte array with the mines at indices 6 and 8.
		byte[] deal = new byte[5 + 2 * mines.length];
		deal[4] = (byte) mines.length;
		for (int i = 0; i < mines.length; i++)
			deal[6 + 2 * i] = (byte) mines[i];
		v.onDeal(deal, false);
		return v;
	}

	static void open(WaLeiView v, int side, int r, int c) {
		// Packet type 82 carries side, row and column in payload bytes 2 to 4.
		v.replayMove(new Packet((byte) 82, new byte[] {0, 0, (byte) side, (byte) r, (byte) c}), false);
	}

	@Test
	public void floodTurnsAndScores() throws Exception {
		WaLeiView v = table(0, 35);
		assertEquals(1, v.counts[1]);
		open(v, 0, 0, 0);
		assertEquals("a mine scores", 1, v.scores[0]);
		assertEquals("and keeps the turn", 0, v.turn);
		open(v, 0, 3, 3);
		int opened = 0;
		for (byte c : v.cells)
			if (c == 1)
				opened++;
		// Mines at 0 and 35, which are cells (0,0) and (5,5), leave 34 of the 36 cells to open
		// from (3,3).
		assertEquals("the empty cell opens all the rest", 34, opened);
		assertEquals(1, v.turn);
		assertEquals(-1, v.result);
		open(v, 1, 5, 5);
		assertEquals("all found, equal scores draw", 0, v.result);
	}

	@Test
	public void moreThanHalfWinsAndPass() throws Exception {
		WaLeiView v = table(0, 5, 35);
		open(v, 0, 0, 0);
		open(v, 0, 3, 3);
		// Packet type 84 with side 1 in byte 2 passes the turn back to side 0.
		v.replayAction(new Packet((byte) 84, new byte[] {0, 0, 1}), false);
		assertEquals("side 1 passed", 0, v.turn);
		open(v, 0, 0, 5);
		assertEquals("two of three mines win", 1, v.result);
	}
}
