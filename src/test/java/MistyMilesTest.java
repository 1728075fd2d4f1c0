/*
 * Tests the MIDlet with its real frame loop instead of Host.frames: a fresh start shows the main
 * menu sized for the 240 x 320 host, New Game lets the loop advance the game on its own, and
 * pauseApp freezes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The MIDlet as the host starts it: its first screen, its frame loop and its pause.
 */
public class MistyMilesTest {

	/**
	 * The main menu shows first; once the game is shown the frame loop runs its frames,
	 * and pauseApp pauses it.
	 */
	@Test
	public void startsOnMenuThenLoopRunsGameUntilPaused() throws Exception {
		final MistyMiles midlet = Host.start();
		assertSame(midlet.gameScreen, midlet.display.getCurrent());
		assertEquals(15, MistyMiles.screenId);
		assertEquals(240, midlet.width);
		// height is the screen's 320 minus the 20-px soft-key band.
		assertEquals(300, midlet.height);

		Host.onEventThread(() -> midlet.gameScreen.keyPressed(midlet.gameScreen.getKeyCode(Canvas.FIRE)));
		// Polls every 20 ms, at most 500 times, until the loop has run 10 frames.
		for (int i = 0; midlet.gameCanvas.frameCounter < 10; i++) {
			assertTrue("the frame loop advances the game", i < 500);
			Thread.sleep(20);
		}
		assertSame(midlet.gameCanvas, midlet.display.getCurrent());

		Host.onEventThread(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
		int frame = midlet.gameCanvas.frameCounter;
		// Ten frame delays with an unchanged counter show the paused game takes no frames.
		Thread.sleep(10 * MistyMiles.FRAME_DELAY);
		assertTrue(midlet.gameCanvas.paused);
		assertNull(midlet.gameCanvas.backgroundImage);
		assertEquals(frame, midlet.gameCanvas.frameCounter);
	}
}
