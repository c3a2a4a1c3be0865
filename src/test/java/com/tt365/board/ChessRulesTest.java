/*
 * Plays chess move lists by first asserting that each move passes the game's rules and then
 * applying it as a server move, and probes single moves for legality without playing them,
 * covering check, mate, stalemate, castling, en passant and promotion.
 */
package com.tt365.board;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** International chess rules as the table plays them: moves checked by its rules, then played as from the server. */
@RunWith(RobolectricTestRunner.class)
public class ChessRulesTest {
	/** Plays "e2e4"-style moves (a trailing digit is the promotion piece); each must pass the rules. */
	static ChessGame play(String... moves) {
		ChessGame g = new ChessGame((short) -1, true);
		for (String s : moves) {
			Move m = new Move();
			// Columns count from file a as 0 and rows from rank 8 as 0, so "e2" is column 4, row
			// 6.
			m.fromCol = s.charAt(0) - 'a';
			m.fromRow = '8' - s.charAt(1);
			m.toCol = s.charAt(2) - 'a';
			m.toRow = '8' - s.charAt(3);
			m.piece = g.boardLayer.get(m.fromCol, m.fromRow);
			m.color = g.boardColors.get(m.fromCol, m.fromRow);
			// A fifth character, such as the 4 in "c7b84", gives the promotion piece; without it
			// the piece keeps its own code.
			m.promotion = s.length() > 4 ? s.charAt(4) - '0' : m.piece;
			assertTrue(s, g.rules.isMoveLegal(m));
			// Move layout: piece, colour, from row and column, to row and column, promotion, then
			// 0 and 1.
			byte[] d = { 0, 0, (byte) m.piece, (byte) m.color, (byte) m.fromRow, (byte) m.fromCol, (byte) m.toRow,
					(byte) m.toCol, (byte) m.promotion, 0, 1 };
			g.applyMove((byte) 78, d, true);
		}
		return g;
	}

	static boolean legal(ChessGame g, int piece, int color, int fc, int fr, int tc, int tr) {
		Move m = new Move();
		m.piece = m.promotion = piece;
		m.color = color;
		m.fromCol = fc; m.fromRow = fr; m.toCol = tc; m.toRow = tr;
		return g.rules.isMoveLegal(m);
	}

	@Test
	public void checkAndMate() {
		ChessGame g = play("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6");
		assertEquals(0, g.rules.getStatus());
		// Piece codes used here are 1 rook, 2 knight, 4 queen, 5 king and 6 pawn; colour 0 is
		// white and 1 is black.
		assertFalse("rook through its pawn", legal(g, 1, 0, 0, 7, 0, 4));
		assertFalse("knight off its pattern", legal(g, 2, 0, 6, 7, 6, 5));
		g = play("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6", "h5f7");
		assertEquals("将军！", g.status);
		assertEquals("checkmate", 1, g.rules.getStatus());
		assertEquals("white mated", 1, play("f2f3", "e7e5", "g2g4", "d8h4").rules.getStatus());
		g = play("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6", "c7d7", "e8f7",
				"d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6");
		assertEquals("", g.status);
		// getStatus gives 0 while play goes on, 1 for checkmate and 2 for stalemate.
		assertEquals("stalemate", 2, g.rules.getStatus());
		g = play("e2e4", "f7f6", "d1h5");
		assertEquals("将军！", g.status);
		assertEquals("check, not mate", 0, g.rules.getStatus());
		assertFalse("a move that leaves the king in check", legal(g, 6, 1, 0, 1, 0, 2));
	}

	@Test
	public void castlingEnPassantPromotion() {
		ChessGame g = play("e2e4", "e7e5", "g1f3", "b8c6", "f1c4", "g8f6", "e1g1");
		assertEquals(5, g.boardLayer.get(6, 7));
		assertEquals(1, g.boardLayer.get(5, 7));
		assertEquals(0, g.boardLayer.get(7, 7));
		g = play("g2g3", "b7b6", "f1g2", "c8a6", "g1f3", "e7e6", "e2e3", "h7h6");
		// The bishop on a6 attacks f1 along the diagonal that e2e3 emptied, so white cannot
		// castle; d2d3 in the next line blocks it.
		assertFalse("not across an attacked square", legal(g, 5, 0, 4, 7, 6, 7));
		g = play("g2g3", "b7b6", "f1g2", "c8a6", "g1f3", "e7e6", "e2e3", "h7h6", "d2d3", "h6h5", "e1g1");
		assertEquals(5, g.boardLayer.get(6, 7));
		g = play("e2e4", "a7a6", "e4e5", "d7d5", "e5d6", "a6a5", "d6c7", "a5a4", "c7b84");
		// The white pawn on e5 takes on d6, which removes the black pawn on d5 at column 3, row 3.
		assertEquals("pawn taken en passant", 0, g.boardLayer.get(3, 3));
		assertEquals("promoted to a queen", 4, g.boardLayer.get(1, 0));
		assertEquals(0, g.boardColors.get(1, 0));
	}

	@Test
	public void aRookThatLeftItsCornerBarsCastlingOnItsOwnSideOnly() {
		ChessGame g = play("e2e4", "e7e5", "g1f3", "g8f6", "f1c4", "f8c5", "h1g1", "a7a6", "g1h1", "a6a5");
		// Moving the rook back to h1 does not restore white's kingside castling.
		assertFalse("white's h1 rook moved and came back", legal(g, 5, 0, 4, 7, 6, 7));
		assertTrue("black's h8 rook never moved", legal(g, 5, 1, 4, 0, 6, 0));
	}
}
