/*
 * Drives the table's private meld check directly through reflection, seat by seat, to pin which
 * card sets count as a play and which play may follow the one on the table. The helper play builds
 * cards from ranks and mirrors the trick state the table keeps, and lead resets that state so a
 * new trick starts. Each block begins with lead, because a play from the dealer seat is judged as
 * an opening, while later seats must beat the last accepted play.
 */
package com.tt365.table2;

import static org.junit.Assert.*;

import com.tt365.DisplayShadow;
import com.tt365.Start;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Dou Dizhu plays as the table checks them: which cards make a play and which play beats the one on the table. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class DoudizhuRulesTest {
	DoudizhuTable t;

	/** Cards by rank (3..14 = 3..A, 16 = 2, 17 and 18 jokers), suits taken in turn. */
	boolean play(int seat, int... ranks) throws Exception {
		Card[] cards = new Card[ranks.length];
		for (int i = 0; i < ranks.length; i++)
			cards[i] = new Card((byte) (ranks[i] == 17 ? Card.SMALL_JOKER_CODE : ranks[i] == 18 ? Card.BIG_JOKER_CODE : i % 4 * 17 + ranks[i]));
		// Looked up by name and parameter types at run time, so renaming evaluateMeld or changing
		// its signature fails here with NoSuchMethodException, not at compile time.
		Method m = DoudizhuTable.class.getDeclaredMethod("evaluateMeld", byte.class, Card[].class);
		m.setAccessible(true);
		boolean ok = (Boolean) m.invoke(t, (byte) seat, cards);
		if (ok && seat == t.dealer)
			t.bidRound = 1; // as onCardsPlayed does after the lead
		return ok;
	}

	/** A new trick led by seat. */
	void lead(int seat) {
		// Making the leader the dealer with bidRound 0 is what lets that seat's next play open a
		// fresh trick instead of having to beat the previous one.
		t.dealer = (byte) seat;
		t.bidRound = 0;
	}

	@Test
	public void playsAndWhatBeatsThem() throws Exception {
		Start.launch();
		t = new DoudizhuTable(null, (short) -1);
		lead(0);
		assertFalse("two different cards", play(0, 3, 4));
		assertFalse("two pairs in a row are too short", play(0, 3, 3, 4, 4));
		assertFalse("four singles", play(0, 3, 4, 5, 6));
		assertTrue(play(0, 5));
		assertFalse("lower single", play(1, 4));
		assertFalse("a pair on a single", play(1, 7, 7));
		assertTrue(play(1, 6));
		assertTrue("the 2 over the ace", play(2, 16));

		// A new trick, so the earlier 2 no longer has to be beaten.
		lead(0);
		assertTrue("straight", play(0, 7, 6, 5, 4, 3));
		assertTrue(play(1, 8, 7, 6, 5, 4));
		assertFalse("longer straight", play(2, 10, 9, 8, 7, 6, 5));
		assertFalse("the 2 ends no straight", play(2, 16, 14, 13, 12, 11));
		assertTrue(play(2, 14, 13, 12, 11, 10));

		lead(1);
		assertTrue("three with one", play(1, 3, 3, 3, 9));
		assertFalse("three with a pair", play(2, 5, 5, 5, 6, 6));
		assertTrue(play(2, 4, 4, 4, 13));
		assertFalse("pairs in a row on three with one", play(0, 8, 8, 9, 9, 10, 10));
		assertTrue("bomb on anything", play(0, 8, 8, 8, 8));
		assertEquals(2, t.multiplier);
		assertFalse("lower bomb", play(1, 7, 7, 7, 7));
		assertTrue(play(1, 9, 9, 9, 9));
		assertTrue("rocket", play(2, 17, 18));
		assertFalse("nothing beats the rocket", play(0, 16, 16, 16, 16));
		// Each accepted bomb or rocket doubles it: 2 after the 8s, 4 after the 9s, 8 after the
		// rocket, while the refused 2s leave it unchanged.
		assertEquals(8, t.multiplier);

		lead(2);
		assertTrue("pairs in a row", play(2, 10, 10, 9, 9, 8, 8));
		assertTrue(play(0, 11, 11, 10, 10, 9, 9));
		lead(2);
		assertTrue("plane with wings", play(2, 6, 6, 6, 5, 5, 5, 3, 9));
		assertFalse("four with two on a plane", play(0, 12, 12, 12, 12, 3, 9));
		lead(0);
		// The same cards refused above on a plane pass here because seat 0 now leads.
		assertTrue("four with two", play(0, 12, 12, 12, 12, 3, 9));
	}
}
