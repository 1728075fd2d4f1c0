/*
 * Wraps the microemu headless host. start launches the MIDlet through Headless.main and polls
 * MIDletBridge until a new, running MistyMiles appears; later calls reuse it unless it has ended.
 * Every interaction runs as a Display.callSerially task guarded by a latch, so keys and paints
 * happen on the host's event thread in queue order. newGame stops the MIDlet's own frame loop, so
 * from then on frames advance only when a test calls frames, painting into an off-screen image.
 */
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MistyMiles in the headless host the way a player's phone does, once for
 * all test classes, and drives it on the host's event thread so that no test races
 * a paint.
 */
final class Host {

	/** The host's arguments: a 240 x 320 screen, record stores in memory, the MIDlet by name. */
	static final String[] ARGS = { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
			"system", "MistyMiles" };

	/** The running MIDlet. */
	static MistyMiles midlet;

	/** Off-screen image that the frames driven by the tests are painted into. */
	static Image screen;

	/**
	 * Starts the MIDlet anew in the host and waits until it has shown its first screen.
	 *
	 * @return the started MIDlet
	 */
	static MistyMiles start() throws Exception {
		if (midlet != null) {
			// The old MIDlet's loop is stopped before a new host starts, so it stops painting its
			// own game.
			midlet.running = false;
		}
		Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(ARGS);
		// Waits for a MistyMiles that differs from the MIDlet current before and has set running.
		// Each try sleeps 20 ms, for at most 1000 tries, about 20 s.
		for (int i = 0; !(MIDletBridge.getCurrentMIDlet() instanceof MistyMiles) || MIDletBridge.getCurrentMIDlet() == old
				|| !((MistyMiles) MIDletBridge.getCurrentMIDlet()).running; i++) {
			assertTrue("the host starts the MIDlet", i < 1000);
			Thread.sleep(20);
		}
		midlet = (MistyMiles) MIDletBridge.getCurrentMIDlet();
		settle();
		// 240 x 320 matches the screen size in ARGS.
		screen = Image.createImage(240, 320);
		return midlet;
	}

	/**
	 * @return the running MIDlet, started anew if none runs (as after an Exit)
	 */
	static MistyMiles midlet() throws Exception {
		// After an Exit the bridge reports another MIDlet, so the comparison fails and a fresh one
		// starts.
		return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet ? midlet : start();
	}

	/**
	 * Ends the frame loop, then starts a new game from the main menu with its New Game
	 * item, as a player does, and waits until the board is loaded.
	 *
	 * @return the game canvas, at the first frame of a fresh round
	 */
	static GameCanvas newGame() throws Exception {
		final MistyMiles m = midlet();
		if (m.running) {
			// The loop sees this at its next frame and ends.
			m.running = false;
			// Three FRAME_DELAYs, 180 ms, cover a loop that is inside its 60 ms sleep.
			Thread.sleep(3 * MistyMiles.FRAME_DELAY);
		}
		showMainMenu();
		// FIRE with menuIndex 0 runs New Game.
		onEventThread(() -> m.gameScreen.keyPressed(m.gameScreen.getKeyCode(Canvas.FIRE)));
		settle();
		// If the canvas is still in state 20, one frame runs the loading and reset, so the caller
		// gets a round at its first frame.
		if (m.gameCanvas.screenState == 20) {
			frames(1);
		}
		return m.gameCanvas;
	}

	/**
	 * Shows the main menu, as the in-game Main Menu does, with New Game selected.
	 */
	static void showMainMenu() throws Exception {
		onEventThread(() -> {
			MistyMiles.screenId = 15;
			midlet.display.setCurrent(midlet.gameScreen);
			midlet.gameScreen.menuIndex = 0;
		});
	}

	/**
	 * Runs an action on the host's event thread after the events queued before it, and
	 * waits for it; what the action throws is thrown here.
	 *
	 * @param action the action
	 */
	static void onEventThread(final Runnable action) throws Exception {
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially queues the action behind the events already pending, which gives the
		// ordering the tests rely on.
		midlet.display.callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		// A stuck event thread fails here after 20 s instead of hanging the test run.
		assertTrue("the event thread runs the action", done.await(20, TimeUnit.SECONDS));
		// Errors, including assertion failures, are rethrown as they are; anything else is
		// rethrown as an Exception.
		if (thrown[0] instanceof Error) {
			throw (Error) thrown[0];
		}
		if (thrown[0] != null) {
			throw (Exception) thrown[0];
		}
	}

	/**
	 * Waits until the events queued now, and those that they queue in turn, are handled.
	 */
	static void settle() throws Exception {
		// Three empty round trips let an event queued by a pending event, and one queued by that
		// in turn, run before returning.
		for (int i = 0; i < 3; i++) {
			onEventThread(() -> {
			});
		}
	}

	/**
	 * Does what the host does when its window is minimised and restored: pauseApp, then startApp.
	 *
	 * @param between checks to run while the MIDlet is paused
	 */
	static void pauseAndRestore(Runnable between) throws Exception {
		onEventThread(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
		// between runs on the test thread while the MIDlet is paused.
		between.run();
		onEventThread(() -> {
			try {
				MIDletBridge.getMIDletAccess(midlet).startApp();
			} catch (MIDletStateChangeException e) {
				// The checked exception is wrapped because a Runnable cannot throw it;
				// onEventThread rethrows it.
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Paints the game canvas the given number of times, each a frame of its game logic.
	 *
	 * @param count number of frames
	 */
	static void frames(final int count) throws Exception {
		onEventThread(() -> {
			for (int i = 0; i < count; i++) {
				// Calling paint directly bypasses the repaint queue, so each call is exactly one
				// frame.
				midlet.gameCanvas.paint(screen.getGraphics());
			}
		});
	}

	/**
	 * Presses a key on the game canvas, then lets the repaints that it asks for happen.
	 *
	 * @param keyCode the raw key code
	 */
	static void press(final int keyCode) throws Exception {
		onEventThread(() -> midlet.gameCanvas.keyPressed(keyCode));
		settle();
	}

	/**
	 * Releases a key on the game canvas.
	 *
	 * @param keyCode the raw key code
	 */
	static void release(final int keyCode) throws Exception {
		onEventThread(() -> midlet.gameCanvas.keyReleased(keyCode));
	}

	/**
	 * @param gameAction a game action such as Canvas.UP
	 * @return the key code of the game action
	 */
	static int key(int gameAction) {
		return midlet.gameCanvas.getKeyCode(gameAction);
	}
}
