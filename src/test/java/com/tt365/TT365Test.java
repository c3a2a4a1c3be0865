package com.tt365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher Activity opens on the main menu, and Enter there shows the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayShadow.class)
public class TT365Test {

	@Test
	public void startsOnTheMainMenuAndEnterShowsTheLoginScreen() throws Exception {
		Start.launch();
		assertEquals(TT365View.MODE_MAIN, TT365View.getMode());
		MainMenuScreen menu = TT365View.mainScreen;
		assertEquals(MainMenuScreen.STATE_MENU, menu.screenState);
		assertTrue(menu.itemHeight > 0);
		assertTrue(menu.menuY + 6 * menu.itemHeight < DisplayShadow.HEIGHT);
		assertFalse(MainMenuScreen.gameBoard.pendingLogin);

		Start.tap(menu.menuX + menu.menuW / 2, menu.menuY + menu.itemHeight / 2);
		ChatTest.until(() -> MainMenuScreen.gameBoard.pendingLogin); // the touch worker handles the tap
	}

	/** A drag step that gave up waiting for the UI lock (-1) while a touch holds it, and ends as every caller does, leaves it held. */
	@Test
	public void aStepThatTimedOutLeavesTheLockToTheTouch() {
		int touch = TT365.setState(3); // the touch worker's, for each tap
		int step = TT365.setState(4); // DragScroller's, given up after 500 ms
		TT365.signalWaiters(step);
		assertEquals(-1, step);
		assertEquals("the touch still holds it", 3, TT365.uiState);
		TT365.signalWaiters(touch);
		assertEquals(0, TT365.uiState);
	}
}
