/*
 * Tests the menu screen in the shared headless MIDlet, reaching it as a player does: from the
 * game's in-game menu or its score screen. Keys are pressed on the event thread, and the tests
 * check the current displayable, MistyMiles.screenId and bestScore. The submit test relies on the
 * in-memory record store keeping its record between submits within one host run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu screen: the main menu's items and the submit screen's best score.
 */
public class GameScreenTest {

	/**
	 * Presses a key on the menu screen.
	 *
	 * @param keyCode the raw key code
	 */
	static void pressOnMenu(final int keyCode) throws Exception {
		Host.onEventThread(() -> Host.midlet.gameScreen.keyPressed(keyCode));
		// A key here may switch the display, which completes on later events, so settle waits for
		// them.
		Host.settle();
	}

	/** New Game from the main menu shows the board with the player at the bottom aisle. */
	@Test
	public void newGameShowsBoard() throws Exception {
		GameCanvas game = Host.newGame();
		assertSame(game, Host.midlet.display.getCurrent());
		assertEquals(0, game.screenState);
		assertEquals(1, game.gamePhase);
		assertEquals(15, game.cursorRow[0]);
		assertEquals(70, game.playerXs[0]);
		assertEquals(0, game.score);
	}

	/** The in-game Main Menu shows the main menu, whose New Game starts a fresh round. */
	@Test
	public void mainMenuThenNewGameStartsFreshRound() throws Exception {
		GameCanvas game = Host.newGame();
		Host.frames(50);
		game.score = 300;
		Host.press(Canvas.KEY_STAR);
		// Three DOWNs from Continue reach index 3, the in-game Main Menu item.
		for (int i = 0; i < 3; i++) {
			Host.press(Host.key(Canvas.DOWN));
		}
		Host.press(Host.key(Canvas.FIRE));
		GameScreen menu = Host.midlet.gameScreen;
		assertSame(menu, Host.midlet.display.getCurrent());
		assertEquals(15, MistyMiles.screenId);
		// showNotify loaded the background when the menu became current.
		assertNotNull(menu.backgroundImage);

		// -6 picks the selected New Game. The checks below show a fresh round with no frame beyond
		// its first.
		pressOnMenu(-6);
		assertSame(game, Host.midlet.display.getCurrent());
		assertNull("the menu drops its background while the game shows", menu.backgroundImage);
		assertFalse(game.menuOpen);
		assertEquals(0, game.screenState);
		assertEquals(0, game.score);
		assertEquals(1, game.frameCounter);
	}

	/** UP wraps from New Game to Exit, and Exit ends the MIDlet. */
	@Test
	public void exitEndsMidlet() throws Exception {
		MistyMiles midlet = Host.midlet();
		Host.showMainMenu();
		// UP from index 0 wraps to 1, Exit.
		pressOnMenu(midlet.gameScreen.getKeyCode(Canvas.UP));
		assertEquals(1, midlet.gameScreen.menuIndex);
		// The ended MIDlet's event thread stops, so nothing is waited for after the key.
		Host.onEventThread(() -> midlet.gameScreen.keyPressed(midlet.gameScreen.getKeyCode(Canvas.FIRE)));
		assertFalse(midlet.running);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * Plays a round to its score screen with the given score and submits it with #.
	 *
	 * @param score the round's score
	 */
	static void submit(int score) throws Exception {
		GameCanvasTest.scoreScreen(score);
		Host.press(Canvas.KEY_POUND);
		Host.frames(1);
		Host.settle();
		assertSame(Host.midlet.gameScreen, Host.midlet.display.getCurrent());
		assertEquals(16, MistyMiles.screenId);
	}

	/** A submitted score is kept as the best; a lower one afterwards leaves it. */
	@Test
	public void submitKeepsBestScore() throws Exception {
		submit(0);
		// Setting best 100 above whatever is stored means this submit always replaces it; a stored
		// 300 gives 400.
		int best = Host.midlet.gameScreen.bestScore + 100;
		submit(best);
		assertEquals(best, Host.midlet.gameScreen.bestScore);
		// Any key leaves the submit screen; FIRE here only returns to the main menu, screenId 15,
		// without picking an item.
		pressOnMenu(Host.key(Canvas.FIRE));
		assertEquals(15, MistyMiles.screenId);

		// 50 below the best, so nothing is written and bestScore reads the old best.
		submit(best - 50);
		assertEquals(best, Host.midlet.gameScreen.bestScore);
	}
}
