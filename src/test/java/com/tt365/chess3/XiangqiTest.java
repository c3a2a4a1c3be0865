package com.tt365.chess3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.tt365.DisplayShadow;
import com.tt365.ListItem;
import com.tt365.QiPuPanel;
import com.tt365.Start;
import com.tt365.TT365View;

/**
 * Chinese chess: the move rules, check and mate, and the long-check and long-chase rulings, through
 * XiangqiBoard as the table screen (ChessGame) uses it: leavesKingExposed, canMove, makeMove,
 * isCheck, countRepeatedChecks and countChasingMoves. Side 1 (codes 9..15, rows 5..9) moves first. Then a game played at a table
 * is saved, listed under Records and replayed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class XiangqiTest {

	/** A board whose current position (both halves of slot 0) holds only the given code, col, row triples. */
	private static XiangqiBoard board(int... p) {
		XiangqiBoard b = new XiangqiBoard();
		for (int s = 0; s < 2; s++) {
			GameState st = b.states[0][s];
			for (int c = 0; c < 9; c++)
				for (int r = 0; r < 10; r++)
					st.setCell(c, r, 0);
			for (int i = 0; i < p.length; i += 3)
				st.setCell(p[i + 1], p[i + 2], p[i]);
		}
		return b;
	}

	private static boolean move(XiangqiBoard b, int piece, int sc, int sr, int dc, int dr) {
		return b.canMove(piece, sc, sr, dc, dr);
	}

	@Test
	public void eachPieceMovesByItsRule() {
		// Kings apart on columns 3 and 5 so the flying-general rule stays out of the way.
		XiangqiBoard b = board(1, 5, 0, 9, 3, 9, 12, 4, 5, 11, 2, 9, 14, 0, 7, 13, 8, 9, 10, 5, 9, 15, 6, 6, 7, 0, 3);
		// Horse: an L move with its leg free; blocked leg; not an L.
		assertTrue(move(b, 12, 4, 5, 5, 3));
		assertTrue(move(b, 12, 4, 5, 6, 4));
		assertFalse(move(b, 12, 4, 5, 4, 3));
		b = board(1, 5, 0, 9, 3, 9, 12, 4, 5, 7, 4, 4);
		assertFalse("horse leg blocked", move(b, 12, 4, 5, 5, 3));
		assertFalse("horse leg blocked", move(b, 12, 4, 5, 3, 3));
		assertTrue(move(b, 12, 4, 5, 6, 4));
		// Elephant: two diagonal steps on its own side, eye free.
		b = board(1, 5, 0, 9, 3, 9, 11, 2, 9, 11, 4, 5);
		assertTrue(move(b, 11, 2, 9, 4, 7));
		assertFalse(move(b, 11, 2, 9, 3, 8));
		assertTrue(move(b, 11, 4, 5, 6, 7));
		assertFalse("elephant crosses the river", move(b, 11, 4, 5, 2, 3));
		b = board(1, 5, 0, 9, 3, 9, 11, 2, 9, 7, 3, 8);
		assertFalse("elephant eye blocked", move(b, 11, 2, 9, 4, 7));
		assertTrue("side 0 elephant at home", move(board(1, 5, 0, 9, 3, 9, 3, 2, 0), 3, 2, 0, 4, 2));
		assertFalse("side 0 elephant crosses", move(board(1, 5, 0, 9, 3, 9, 3, 4, 4), 3, 4, 4, 6, 6));
		// Cannon: slides like a chariot, captures over exactly one screen.
		b = board(1, 5, 0, 9, 3, 9, 14, 0, 7, 7, 0, 4, 5, 0, 2, 5, 0, 0);
		assertTrue(move(b, 14, 0, 7, 0, 5));
		assertTrue(move(b, 14, 0, 7, 3, 7));
		assertTrue("capture over one screen", move(b, 14, 0, 7, 0, 2));
		assertFalse("capture without a screen", move(b, 14, 0, 7, 0, 4));
		assertFalse("quiet move past the screen", move(b, 14, 0, 7, 0, 3));
		assertFalse("capture over two screens", move(b, 14, 0, 7, 0, 0));
		assertFalse(move(b, 14, 0, 7, 1, 6));
		// Chariot: any distance along a line, not through pieces, not onto its own side.
		b = board(1, 5, 0, 9, 3, 9, 13, 8, 9, 15, 8, 6, 7, 8, 3);
		assertTrue(move(b, 13, 8, 9, 8, 7));
		assertTrue(move(b, 13, 8, 9, 4, 9));
		assertFalse(move(b, 13, 8, 9, 8, 3));
		assertFalse(move(b, 13, 8, 9, 8, 6));
		assertFalse(move(b, 13, 8, 9, 7, 8));
		// Advisor: one diagonal step inside the palace.
		b = board(1, 5, 0, 9, 3, 9, 10, 5, 9, 10, 3, 7);
		assertTrue(move(b, 10, 5, 9, 4, 8));
		assertFalse(move(b, 10, 5, 9, 5, 8));
		assertFalse("advisor leaves the palace", move(b, 10, 3, 7, 2, 6));
		// King: one orthogonal step inside the palace; the kings may not face on an open file.
		b = board(1, 5, 0, 9, 4, 8);
		assertTrue(move(b, 9, 4, 8, 4, 9));
		assertTrue(move(b, 9, 4, 8, 3, 8));
		assertFalse(move(b, 9, 4, 8, 3, 7));
		assertFalse(move(b, 9, 4, 8, 4, 6));
		assertFalse("king leaves the palace", move(board(1, 5, 0, 9, 3, 8), 9, 3, 8, 2, 8));
		assertFalse("flying general", move(b, 9, 4, 8, 5, 8));
		assertTrue("file screened", move(board(1, 5, 0, 9, 4, 8, 7, 5, 4), 9, 4, 8, 5, 8));
		assertFalse("screen moved off the file", move(board(1, 5, 0, 9, 5, 8, 13, 5, 5), 13, 5, 5, 6, 5));
		// Soldier: forward only before the river, forward or sideways after it, never back.
		b = board(1, 5, 0, 9, 3, 9, 15, 4, 6, 15, 4, 4, 7, 2, 3, 7, 2, 5);
		assertTrue(move(b, 15, 4, 6, 4, 5));
		assertFalse(move(b, 15, 4, 6, 3, 6));
		assertFalse(move(b, 15, 4, 6, 4, 7));
		assertTrue(move(b, 15, 4, 4, 3, 4));
		assertTrue(move(b, 15, 4, 4, 4, 3));
		assertFalse(move(b, 15, 4, 4, 4, 5));
		assertFalse(move(b, 15, 4, 4, 3, 3));
		assertTrue(move(b, 7, 2, 3, 2, 4));
		assertFalse(move(b, 7, 2, 3, 1, 3));
		assertTrue(move(b, 7, 2, 5, 1, 5));
		assertTrue(move(b, 7, 2, 5, 2, 6));
		assertFalse(move(b, 7, 2, 5, 2, 4));
	}

	@Test
	public void checkPinAndMate() {
		// Side 1's chariot comes to row 0 and checks side 0's king; a second chariot holds row 1.
		XiangqiBoard b = board(1, 4, 0, 9, 3, 9, 13, 0, 5, 13, 8, 1);
		assertFalse(MoveSearch.isMated(b.states[0][0], 0));
		assertTrue(b.canMove(13, 0, 5, 0, 0));
		b.makeMove(13, 0, 5, 0, 0);
		assertTrue(b.isCheck());
		GameState now = b.states[b.head][b.side];
		assertTrue("no escape: mate", MoveSearch.isMated(now, 0));
		assertEquals(13, now.position.getCell(0, 0));
		assertEquals(0, now.position.getCell(0, 5));
		// Without the second chariot the king steps up out of check.
		b = board(1, 4, 0, 9, 3, 9, 13, 0, 5);
		b.makeMove(13, 0, 5, 0, 0);
		assertTrue(b.isCheck());
		assertFalse(MoveSearch.isMated(b.states[b.head][b.side], 0));
		assertTrue(b.canMove(1, 4, 0, 4, 1));
		// A pinned chariot may move along the pin but not off it.
		b = board(1, 4, 0, 9, 3, 9, 5, 4, 3, 13, 4, 8, 15, 0, 6);
		b.makeMove(15, 0, 6, 0, 5);
		assertFalse(b.isCheck());
		assertTrue(b.leavesKingExposed(record(5, 4, 3, 3, 3)));
		assertFalse(b.leavesKingExposed(record(5, 4, 3, 4, 6)));
	}

	private static ByteRecord record(int piece, int sc, int sr, int dc, int dr) {
		ByteRecord m = new ByteRecord();
		m.pieceCode = (byte) piece;
		m.fromX = (byte) sc;
		m.fromY = (byte) sr;
		m.toX = (byte) dc;
		m.toY = (byte) dr;
		return m;
	}

	@Test
	public void longCheckAndLongChaseLose() {
		// Side 1's chariot checks from column 4 and column 3 in turn while side 0's king steps
		// between them: the third repetition of the same checking position loses (ChessGame: > 2).
		XiangqiBoard b = board(1, 4, 0, 9, 3, 9, 13, 5, 5);
		b.makeMove(13, 5, 5, 4, 5);
		assertEquals(1, b.countRepeatedChecks());
		b.makeMove(1, 4, 0, 3, 0);
		b.makeMove(13, 4, 5, 3, 5);
		assertEquals(1, b.countRepeatedChecks());
		b.makeMove(1, 3, 0, 4, 0);
		b.makeMove(13, 3, 5, 4, 5);
		assertEquals("second time: a warning", 2, b.countRepeatedChecks());
		b.makeMove(1, 4, 0, 3, 0);
		b.makeMove(13, 4, 5, 3, 5);
		b.makeMove(1, 3, 0, 4, 0);
		b.makeMove(13, 3, 5, 4, 5);
		assertEquals("third time: the checking side loses", 3, b.countRepeatedChecks());
		// Long chase: side 1's chariot threatens mate on row 0 from column 6 and column 2 in turn,
		// and side 0's chariot parries each threat; the third time the chaser loses.
		b = board(1, 4, 0, 5, 2, 3, 9, 3, 9, 13, 8, 1, 13, 2, 5);
		int[][] chase = { { 13, 2, 5, 6, 5 }, { 5, 2, 3, 6, 3 }, { 13, 6, 5, 2, 5 }, { 5, 6, 3, 2, 3 } };
		int[] expected = { 0, 0, 2, 2, 3 };
		for (int i = 0; i < 5; i++) {
			int[] m = chase[(2 * i) % 4];
			b.makeMove(m[0], m[1], m[2], m[3], m[4]);
			assertEquals(0, b.countRepeatedChecks());
			assertEquals("chase after move " + i, expected[i], b.countChasingMoves());
			m = chase[(2 * i + 1) % 4];
			if (i < 4)
				b.makeMove(m[0], m[1], m[2], m[3], m[4]);
		}
		// The same shuffle with quiet moves (no check) is no long check.
		b = board(1, 4, 0, 9, 3, 9, 13, 8, 5);
		for (int i = 0; i < 3; i++) {
			b.makeMove(13, 8, 5, 7, 5);
			b.makeMove(1, 4, 0, 4, 1);
			b.makeMove(13, 7, 5, 8, 5);
			b.makeMove(1, 4, 1, 4, 0);
		}
		assertEquals(0, b.countRepeatedChecks());
		assertEquals(0, b.countChasingMoves());
	}

	@Test
	public void aSavedGameIsListedUnderRecordsAndReplaysToTheSamePosition() throws Exception {
		Start.launch();
		// Saving records on this device was turned on at an earlier table (the settings panel
		// calls setBoardFlipped); a table opened later, as ConnectionContext opens it, keeps it
		// while it is shown. The moves arrive as the server's move packets.
		new ChessGame((short) 2, false).setBoardFlipped(true);
		ChessGame table = new ChessGame((short) 3, false);
		table.players[0].title = "\u7532\u65b9";
		table.players[1].title = "\u4e59\u65b9";
		TT365View.currentIndex = TT365View.addPanel(new ListItem(table, "\u684c4"));
		TT365View.mode = TT365View.waitType;
		table.restart(false);
		Start.run(500);
		assertTrue("the table is shown and its clock runs", table.gameThread != null);
		int[][] moves = { { 14, 1, 7, 4, 7 }, { 4, 1, 0, 2, 2 }, { 12, 1, 9, 2, 7 }, { 5, 0, 0, 1, 0 }, { 14, 4, 7, 4, 3 } };
		for (int[] m : moves) {
			byte[] body = new byte[16];
			body[2] = (byte) m[0];
			body[3] = (byte) (m[0] > 8 ? 1 : 0);
			for (int i = 1; i < 5; i++)
				body[3 + i] = (byte) m[i];
			table.handleMove((byte) 79, body, true);
		}
		Position played = table.board.states[table.board.head][table.board.side].position;
		assertEquals(14, played.getCell(4, 3));
		String name = "\u4e59\u65b9-\u7532\u65b9(" + table.gameTimestamp % 1000000 + ").xq"; // own side first
		table.onGameOver(0, "");
		Start.run(300);

		QiPuPanel records = new QiPuPanel("cchess", null, 0);
		records.pendingIndex = -1;
		for (int i = 0; i < records.records.length; i++)
			if (records.records[i].cacheFile.getName().endsWith(name))
				records.pendingIndex = i;
		assertTrue("the saved game is listed", records.pendingIndex >= 0);
		records.onItemClick(0, null, records.contextMenu);
		ChessGame replay = (ChessGame) TT365View.getSelectedListener();
		assertTrue(replay != table && replay.replayMode);
		assertEquals("\u7532\u65b9", replay.players[0].title);
		// The replay's "to the end" control plays every recorded move.
		replay.pressedReplayButton = 2;
		replay.setScroll(replay.replayButtons[2].left + 1, replay.replayButtons[2].top + 1);
		Position shown = replay.board.states[replay.board.head][replay.board.side].position;
		for (int c = 0; c < 9; c++)
			assertTrue("column " + c, Arrays.equals(played.cells[c], shown.cells[c]));
		TT365View.removePanelByListener(replay);
		TT365View.removePanelByListener(table);
		replay.stopThinking();
		table.stopThinking();
		TT365View.mode = TT365View.MODE_MAIN;
	}
}
