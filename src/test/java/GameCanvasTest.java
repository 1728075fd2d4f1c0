/*
 * Drives the real game canvas inside the headless host through Host. Each test starts a round with
 * the main menu's New Game, sets canvas fields directly to build a situation, then presses keys
 * and paints frames on the event thread and checks the fields that result. The helpers seat
 * customers in the tile arrays, tap direction keys, reach the score screen and collect the sound
 * players' states. All tests share one MIDlet and its static state, so a test that changes a
 * shared setting restores it, as soundFollowsSetting does for sound.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's own jobs, each in a round started from the main menu's New Game.
 */
public class GameCanvasTest {

	/** Seat blocks of a row: columns 0-1, 2-4 and 5-6. */
	static final int[] BLOCK = { 0, 0, 1, 1, 1, 2, 2 };

	/**
	 * Seats a customer.
	 *
	 * @param game  the game
	 * @param row   seat row
	 * @param col   seat column
	 * @param item  the wanted item, 1-3
	 * @param state the anger state, 0-6
	 */
	static void seat(GameCanvas game, int row, int col, int item, int state) {
		// tileStates holds the anger state and tileValues the wanted item; -1 in both marks an
		// empty seat, as servesByAngerStage checks after a serve.
		game.tileStates[row][col] = state;
		game.tileValues[row][col] = item;
		game.tileTimers[row][col] = 1000;
	}

	/**
	 * Taps a direction key, which starts one move, and paints the given frames.
	 *
	 * @param gameAction the direction, such as Canvas.LEFT
	 * @param frames     the frames to paint after it
	 */
	static void walk(int gameAction, int frames) throws Exception {
		// Press and release both happen before any frame, so the move runs as a single tap, unlike
		// walksUpWhileHeld, which paints frames while the key is down.
		Host.press(Host.key(gameAction));
		Host.release(Host.key(gameAction));
		Host.frames(frames);
	}

	/** LEFT and RIGHT walk the bottom aisle's stops, in screen order, and stop at its ends. */
	@Test
	public void walksBottomAisle() throws Exception {
		GameCanvas game = Host.newGame();
		walk(Canvas.LEFT, 11);
		// One LEFT from start stop 15 at x 70 reaches stop 16 at x 30. The second LEFT leaves her
		// there, at the left end.
		assertEquals(16, game.cursorRow[0]);
		assertEquals(30, game.playerXs[0]);
		walk(Canvas.LEFT, 11);
		assertEquals(16, game.cursorRow[0]);
		// Moving right from 16, the stops read 15, 17, 18, 19, so their numbers are not in screen
		// order. The repeated 19 at x 208 shows the right end holds.
		int[] stops = { 15, 17, 18, 19, 19 };
		int[] xs = { 70, 119, 168, 208, 208 };
		for (int i = 0; i < stops.length; i++) {
			walk(Canvas.RIGHT, 11);
			assertEquals(stops[i], game.cursorRow[0]);
			assertEquals(xs[i], game.playerXs[0]);
		}
		walk(Canvas.UP, 11);
		assertEquals("no aisle above stop 19", 19, game.cursorRow[0]);
	}

	/** UP from stop 15 slides into row 14 and walks on while held; on release the step ends. */
	@Test
	public void walksUpWhileHeld() throws Exception {
		GameCanvas game = Host.newGame();
		Host.press(Host.key(Canvas.UP));
		Host.frames(6);
		assertEquals(14, game.cursorRow[0]);
		// Row r lies at y 63 + 14 r, so row 14 is 259 and row 11 is 217.
		assertEquals(259, game.playerYs[0]);
		Host.frames(7);
		assertEquals(12, game.cursorRow[0]);
		Host.release(Host.key(Canvas.UP));
		Host.frames(10);
		assertEquals(11, game.cursorRow[0]);
		assertEquals(217, game.playerYs[0]);
		// moveState 0 means no move is under way, the same value a blocked key leaves in
		// obstacleAppearsAndBlocks.
		assertEquals(0, game.moveState);
	}

	/** RIGHT crosses to the right aisle at row 8 but serves at row 9; LEFT crosses back. */
	@Test
	public void crossesAislesAtOpenRowsOnly() throws Exception {
		GameCanvas game = Host.newGame();
		game.cursorRow[0] = 9;
		// Both the row and its matching y, 63 + 9 * 14 = 189, must be set to place her.
		game.playerYs[0] = 63 + 9 * 14;
		walk(Canvas.RIGHT, 21);
		assertEquals(9, game.cursorRow[0]);
		assertEquals(70, game.playerXs[0]);
		walk(Canvas.UP, 4);
		walk(Canvas.RIGHT, 21);
		// On the right aisle the row reads as its number plus 100, so 108 is row 8.
		// servesByAngerStage takes it apart the same way with % 100.
		assertEquals(108, game.cursorRow[0]);
		assertEquals(168, game.playerXs[0]);
		walk(Canvas.LEFT, 21);
		assertEquals(8, game.cursorRow[0]);
		assertEquals(70, game.playerXs[0]);
	}

	/** DOWN at stops 16, 17 and 19 takes items 1, 2 and 3, replacing the held one. */
	@Test
	public void picksUpItemsAtCounters() throws Exception {
		GameCanvas game = Host.newGame();
		int[] stops = { 15, 16, 17, 18, 19 };
		// The held item carries over: DOWN at a stop without a counter keeps the earlier item, so
		// 2 stays at stop 18.
		int[] held = { 0, 1, 2, 2, 3 };
		for (int i = 0; i < stops.length; i++) {
			game.cursorRow[0] = stops[i];
			// No frames are painted; the pickup happens inside keyPressed itself.
			Host.press(Host.key(Canvas.DOWN));
			assertEquals(held[i], game.selectedItem[0]);
		}
	}

	/**
	 * Serving from both aisles to both sides scores by anger stage; a customer who wants
	 * another item, or empty hands, serves nobody.
	 */
	@Test
	public void servesByAngerStage() throws Exception {
		GameCanvas game = Host.newGame();
		game.waitingCount = 4;
		seat(game, 3, 1, 1, 2);
		game.cursorRow[0] = 3;
		// The first LEFT has empty hands. The second carries item 2 to a customer who wants item
		// 1, so score, hand and seat all stay unchanged.
		Host.press(Host.key(Canvas.LEFT));
		game.selectedItem[0] = 2;
		Host.press(Host.key(Canvas.LEFT));
		assertEquals(0, game.score);
		assertEquals(2, game.selectedItem[0]);
		assertEquals(2, game.tileStates[3][1]);

		game.selectedItem[0] = 1;
		Host.press(Host.key(Canvas.LEFT));
		// Points by anger state, over this test: 2 gives 100, 3 gives 75, 5 gives 50 and 6 gives
		// 25.
		assertEquals(100, game.score);
		assertEquals(0, game.selectedItem[0]);
		assertEquals(-1, game.tileStates[3][1]);
		assertEquals(-1, game.tileValues[3][1]);
		// waitingCount drops by one per serve, from the 4 set above to 0 after all four serves.
		assertEquals(3, game.waitingCount);

		// Columns 2-3 from the left aisle, 3-4 and 5-6 from the right one.
		int[][] serves = { { 3, 3, 3, Canvas.RIGHT, 75 }, { 103, 4, 5, Canvas.LEFT, 50 },
				{ 103, 6, 6, Canvas.RIGHT, 25 } };
		for (int i = 0; i < serves.length; i++) {
			int[] s = serves[i];
			seat(game, s[0] % 100, s[1], 3, s[2]);
			game.cursorRow[0] = s[0];
			game.selectedItem[0] = 3;
			int score = game.score;
			Host.press(Host.key(s[3]));
			assertEquals(s[4], game.score - score);
			assertEquals(-1, game.tileStates[s[0] % 100][s[1]]);
		}
		assertEquals(0, game.waitingCount);
	}

	/**
	 * The spawner seats customers with a request 1-3 and no neighbour in the same block
	 * of the row, above or below.
	 */
	@Test
	public void spawnerSeatsCustomersApart() throws Exception {
		GameCanvas game = Host.newGame();
		// Many waiting customers at once, and none of them angry, fill the board densely.
		game.waitingLimit = 100;
		game.tileStageDelay = 100000;
		int seated = 0;
		for (int frame = 0; frame < 2500; frame++) {
			Host.frames(1);
			seated = 0;
			for (int i = 0; i < 15; i++) {
				for (int j = 0; j < 7; j++) {
					// A negative state marks an empty seat.
					if (game.tileStates[i][j] < 0) {
						continue;
					}
					seated++;
					assertTrue(game.tileTypes[i][j] >= 0);
					// At every frame each seated customer's item must be its state plus one, which
					// ties items 1-3 to the states they were seated with while anger cannot
					// advance.
					assertEquals(game.tileStates[i][j] + 1, game.tileValues[i][j]);
					for (int k = 0; k < 7; k++) {
						// Two seats clash only when they are in the same block; for example,
						// columns 2 and 4 both fall in block 1, so they may never be filled
						// together.
						assertTrue("a neighbour in the block", k == j || BLOCK[k] != BLOCK[j] || game.tileStates[i][k] < 0);
					}
					// Only the row above is checked, but since every filled seat is checked this
					// way, it also rules out a neighbour below.
					assertTrue("a neighbour above", i == 0 || game.tileStates[i - 1][j] < 0);
				}
			}
		}
		// seated counts the last frame only, so at least 15 there shows the board really filled up
		// while the checks ran.
		assertTrue(seated >= 15);
	}

	/** A waiting customer passes the anger stages 3, 4, 5 and 6 as the frames go by. */
	@Test
	public void angerAdvancesWithFrames() throws Exception {
		GameCanvas game = Host.newGame();
		game.waitingLimit = 0;
		seat(game, 2, 0, 1, 0);
		game.tileTimers[2][0] = 1;
		StringBuffer stages = new StringBuffer().append(0);
		for (int frame = 0; frame < 1500 && game.tileStates[2][0] < 6; frame++) {
			Host.frames(1);
			// States stay single digits, so char minus '0' recovers the last state recorded. In
			// "03456" states 1 and 2 never appear, so the first change jumps from 0 to 3.
			if (game.tileStates[2][0] != stages.charAt(stages.length() - 1) - '0') {
				stages.append(game.tileStates[2][0]);
			}
		}
		assertEquals("03456", stages.toString());
		// In the last stage the customer shakes, one pixel to the other side each frame.
		Host.frames(1);
		int shift = game.tileShifts[2][0];
		Host.frames(1);
		assertEquals(-shift, game.tileShifts[2][0]);
	}

	/** The sixth customer to reach the end ends the round; FIRE then opens the score screen. */
	@Test
	public void sixthAngryCustomerEndsRound() throws Exception {
		GameCanvas game = Host.newGame();
		game.waitingLimit = 0;
		for (int i = 0; i < 6; i++) {
			assertEquals(1, game.gamePhase);
			// Customers sit in every other row, 0, 2, ..., 10, in column 0 and already at state 5.
			seat(game, 2 * i, 0, 1, 5);
			Host.frames(20);
			// stageCount tracks each customer who reaches the end but stays at 5 on the sixth,
			// min(6, 5), when the round ends instead.
			assertEquals(Math.min(i + 1, 5), game.stageCount);
		}
		assertEquals(2, game.gamePhase);
		int frame = game.frameCounter;
		Host.frames(5);
		// Phase 2 stops the frame counter.
		assertEquals(frame, game.frameCounter);

		Host.press(Host.key(Canvas.FIRE));
		Host.frames(1);
		assertEquals(1, game.screenState);
		assertEquals(11, game.scoreDigitImages.length);
	}

	/** The obstacle appears after its countdown in an aisle, halts by her and blocks UP and DOWN there. */
	@Test
	public void obstacleAppearsAndBlocks() throws Exception {
		GameCanvas game = Host.newGame();
		// 155 frames are too few and 165 are enough; selectedItem[1] turns 1 when the obstacle is
		// out.
		Host.frames(155);
		assertEquals(0, game.selectedItem[1]);
		Host.frames(10);
		assertEquals(1, game.selectedItem[1]);
		// Its x matches the parity of enemyPattern: odd goes with the left aisle at 69, even with
		// the right aisle at 171.
		assertTrue(game.playerXs[1] == 69 && game.enemyPattern % 2 == 1
				|| game.playerXs[1] == 171 && game.enemyPattern % 2 == 0);

		game.cursorRow[0] = 10;
		// Row 10 lies at y 63 + 14 * 10 = 203.
		game.playerYs[0] = 203;
		// Coming down the left aisle, it halts above her by itself and blocks UP; then coming up
		// just below her.
		game.enemyPattern = 1;
		game.playerXs[1] = 69;
		game.playerYs[1] = 150;
		Host.frames(60);
		// The y after 60 frames counts as the halt point only if 5 more frames leave it unchanged.
		int halted = game.playerYs[1];
		Host.frames(5);
		assertEquals(halted, game.playerYs[1]);
		assertTrue(halted < game.playerYs[0]);
		Host.press(Host.key(Canvas.UP));
		assertEquals(0, game.moveState);
		game.enemyPattern = 3;
		// Pattern 3 is still odd, so still the left aisle, and y 230 is just below her 203.
		game.playerYs[1] = 230;
		Host.press(Host.key(Canvas.DOWN));
		assertEquals(0, game.moveState);
		// In the other aisle it is not in her way.
		game.enemyPattern = 2;
		Host.press(Host.key(Canvas.UP));
		// The same UP that was blocked before now starts a move, because pattern 2 puts the
		// obstacle in the other aisle.
		assertEquals(1, game.moveState);
	}

	/**
	 * Plays a round that ends with the given score, and opens its score screen with FIRE.
	 *
	 * @param score the round's score
	 * @return the game, on its score screen
	 */
	static GameCanvas scoreScreen(int score) throws Exception {
		GameCanvas game = Host.newGame();
		game.score = score;
		// Setting the score and phase 2 directly ends the round at once, so FIRE opens the score
		// screen within the next frame.
		game.gamePhase = 2;
		Host.press(Host.key(Canvas.FIRE));
		Host.frames(1);
		assertEquals(1, game.screenState);
		return game;
	}

	/** The score screen comes back after the host's pause; there * plays a fresh round. */
	@Test
	public void scoreScreenPlaysAgain() throws Exception {
		GameCanvas game = scoreScreen(200);
		// The game's background is null only while paused; the restore loads it again.
		Host.pauseAndRestore(() -> assertNull(game.backgroundImage));
		Host.frames(2);
		assertEquals(1, game.screenState);
		assertEquals(11, game.scoreDigitImages.length);
		// * on the score screen starts a fresh round: screenState 0, phase 1 and score 0.
		Host.press(Canvas.KEY_STAR);
		Host.frames(1);
		assertEquals(0, game.screenState);
		assertEquals(1, game.gamePhase);
		assertEquals(0, game.score);
	}

	/** The in-game menu opens on Continue, wraps, toggles the sound and starts a new game. */
	@Test
	public void inGameMenuItems() throws Exception {
		GameCanvas game = Host.newGame();
		// Long enough to raise the difficulty, which a new game sets back.
		Host.frames(320);
		game.score = 100;
		// The stale index 3 must not survive: the menu always opens at 0.
		game.menuIndex = 3;
		Host.press(Canvas.KEY_STAR);
		assertTrue(game.menuOpen);
		assertEquals(0, game.menuIndex);
		Host.press(Host.key(Canvas.UP));
		// UP from 0 wraps to 4, so the menu has five items. DOWN then wraps back to 0, Continue,
		// which FIRE picks.
		assertEquals(4, game.menuIndex);
		Host.press(Host.key(Canvas.DOWN));
		int frame = game.frameCounter;
		Host.frames(5);
		assertEquals("nothing moves in the menu", frame, game.frameCounter);
		Host.press(Host.key(Canvas.FIRE));
		assertFalse(game.menuOpen);

		// Key -6 opens the menu, and after two DOWNs it picks index 2, the sound item. The menu
		// stays open, so the FIRE below toggles sound again.
		Host.press(-6);
		Host.press(Host.key(Canvas.DOWN));
		Host.press(Host.key(Canvas.DOWN));
		Host.press(-6);
		// The label reports the current setting, so muting shows Sound Off, with soundOff 1.
		assertEquals("Sound Off", game.menuLabels[2]);
		assertEquals(1, Host.midlet.soundOff);
		Host.press(Host.key(Canvas.FIRE));
		assertEquals("Sound On", game.menuLabels[2]);
		assertEquals(0, Host.midlet.soundOff);

		// UP from the sound item reaches index 1, New Game.
		Host.press(Host.key(Canvas.UP));
		Host.press(Host.key(Canvas.FIRE));
		assertFalse(game.menuOpen);
		Host.frames(1);
		assertEquals(0, game.score);
		// One frame into the fresh round, frameCounter is 1, and the difficulty fields have gone
		// back to 30 and 5.
		assertEquals(1, game.frameCounter);
		assertEquals(30, game.tileStageStep);
		assertEquals(5, game.waitingLimit);
	}

	/** The in-game menu's Exit ends the MIDlet. */
	@Test
	public void inGameExitEndsMidlet() throws Exception {
		GameCanvas game = Host.newGame();
		MistyMiles midlet = Host.midlet;
		Host.press(-6);
		// UP from Continue wraps to the last item, Exit, which -6 below picks.
		Host.press(Host.key(Canvas.UP));
		// The ended MIDlet's event thread stops, so nothing is waited for after the key.
		Host.onEventThread(() -> game.keyPressed(-6));
		assertFalse(midlet.running);
		// The host no longer reports this MIDlet as current, so Host.midlet() starts a new one for
		// the next test.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/**
	 * The host's pause and restore early in a round draw and run the game again; # pauses
	 * and nothing moves.
	 */
	@Test
	public void pausesAndResumes() throws Exception {
		GameCanvas game = Host.newGame();
		Host.pauseAndRestore(() -> assertNull(game.backgroundImage));
		assertNotNull(game.backgroundImage);
		assertFalse(game.paused);
		int frame = game.frameCounter;
		Host.frames(2);
		// Two frames add exactly two, so play runs again right after the restore.
		assertEquals(frame + 2, game.frameCounter);

		// # toggles paused. While paused, neither frames nor UP change anything, as the counter
		// and stop 15 show.
		Host.press(Canvas.KEY_POUND);
		assertTrue(game.paused);
		frame = game.frameCounter;
		Host.press(Host.key(Canvas.UP));
		Host.frames(20);
		assertEquals(frame, game.frameCounter);
		assertEquals(15, game.cursorRow[0]);
		Host.press(Canvas.KEY_POUND);
		Host.frames(1);
		assertTrue(game.frameCounter > frame);
	}

	/**
	 * Plays a round up to its sound events: the background, a serve, and customers that
	 * enter anger stages 3 and 5.
	 *
	 * @return the states of the background, serve and two anger players
	 */
	static int[] soundEvents() throws Exception {
		GameCanvas game = Host.newGame();
		game.waitingLimit = 0;
		Host.frames(1);
		seat(game, 3, 0, 1, 0);
		game.cursorRow[0] = 3;
		game.selectedItem[0] = 1;
		// Serving at row 3 covers the serve sound. The seats at rows 5 and 9 cover the anger
		// sounds once the 10 frames below have run.
		Host.press(Host.key(Canvas.LEFT));
		seat(game, 5, 0, 1, 0);
		seat(game, 9, 0, 1, 4);
		Host.frames(10);
		assertEquals(5, game.tileStates[9][0]);
		// STARTED means the player played; REALIZED means it was created but never started.
		return new int[] { game.bgPlayer.getState(), game.correctPlayer.getState(), game.angry0Player.getState(),
				game.angry1Player.getState() };
	}

	/**
	 * With sound on each player starts on its event; Sound Off stops the music and none
	 * starts. A new game closes the old players.
	 */
	@Test
	public void soundFollowsSetting() throws Exception {
		assertArrayEquals(new int[] { Player.STARTED, Player.STARTED, Player.STARTED, Player.STARTED }, soundEvents());
		GameCanvas game = Host.midlet.gameCanvas;
		Player[] old = { game.bgPlayer, game.correctPlayer, game.angry0Player, game.angry1Player };
		// * opens the menu, and two DOWNs then FIRE pick the sound item, muting.
		Host.press(Canvas.KEY_STAR);
		Host.press(Host.key(Canvas.DOWN));
		Host.press(Host.key(Canvas.DOWN));
		Host.press(Host.key(Canvas.FIRE));
		// Muting leaves the music PREFETCHED instead of playing.
		assertEquals(Player.PREFETCHED, game.bgPlayer.getState());
		try {
			// The second soundEvents starts a new game with new players: all four stay REALIZED
			// and the four old ones are CLOSED.
			assertArrayEquals(new int[] { Player.REALIZED, Player.REALIZED, Player.REALIZED, Player.REALIZED },
					soundEvents());
			for (int i = 0; i < old.length; i++) {
				assertEquals(Player.CLOSED, old[i].getState());
			}
		} finally {
			// The shared sound setting is restored by hand, so later tests in the same MIDlet play
			// sound.
			Host.midlet.soundOff = 0;
			Host.midlet.gameCanvas.menuLabels[2] = "Sound On";
		}
	}
}
