/*
 * Builds the shared objects on the first startApp and keeps them for the MIDlet's lifetime: one
 * TextRenderer used by both canvases, the menu screen, and the game canvas, which gets this MIDlet
 * to reach the display, the sizes and the renderer. A single thread, started once, calls
 * repaintScreen on the game canvas every FRAME_DELAY ms while it is shown, so game logic advances
 * only while the game is visible. pauseApp pauses the game, and destroyApp ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the host starts.
 * <p>
 * Creates the menu screen, the game canvas and the text renderer they share,
 * shows the main menu first and drives the game canvas's frames.
 * </p>
 */
public class MistyMiles extends MIDlet implements Runnable {

	/** What the menu screen shows: 15 = main menu, 16 = submit screen. */
	static int screenId;

	/** The display of this MIDlet. */
	Display display;

	/** Font of all text. */
	Font font;

	/** Width of the drawing area. */
	int width;

	/** Height of the drawing area; the soft-key band 20 px high lies below it. */
	int height;

	/** 0 = sound on, 1 = muted. */
	int soundOff;

	/** The menu screen: main menu and submit screen. */
	GameScreen gameScreen;

	/** Text renderer for menus and soft-key labels. */
	TextRenderer textRenderer;

	/** The game board and score screen. */
	GameCanvas gameCanvas;

	/** Whether the frame loop runs; destroyApp ends it. */
	volatile boolean running;

	/** Milliseconds between two frames of the game canvas. */
	static final int FRAME_DELAY = 60;

	/**
	 * Creates the screens once, then shows the main menu and starts the frame loop.
	 * Called again after pauseApp, it resumes the game if the game is shown.
	 */
	protected void startApp() {
		// display doubles as the first-start flag; it is null only before the first startApp.
		if (display == null) {
			display = Display.getDisplay(this);
			font = Font.getDefaultFont();
			textRenderer = new TextRenderer(font);
			gameScreen = new GameScreen(this);
			gameScreen.setFullScreenMode(true);
			// The game draws its soft-key labels and menu in a 20-px band below height.
			width = gameScreen.getWidth();
			height = gameScreen.getHeight() - 20;
			gameCanvas = new GameCanvas(this);
			gameCanvas.setFullScreenMode(true);
			screenId = 15;
			display.setCurrent(gameScreen);
			// running is set before the thread starts, so the loop does not exit on its first
			// check.
			running = true;
			new Thread(this).start();
		} else if (display.getCurrent() == gameCanvas) {
			// Still current, the game is not shown again, so showNotify does not resume it.
			gameCanvas.resume();
		}
	}

	/**
	 * Pauses the game, which releases its images.
	 */
	protected void pauseApp() {
		gameCanvas.pauseGame();
	}

	/**
	 * Ends the frame loop.
	 *
	 * @param unconditional ignored; the MIDlet always agrees to end
	 */
	public void destroyApp(boolean unconditional) {
		// The loop reads this volatile flag once per iteration, so it stops within about one
		// FRAME_DELAY.
		running = false;
	}

	/**
	 * The frame loop: repaints the game canvas at a steady rate while it is shown,
	 * which runs one frame of its game logic each time.
	 */
	public void run() {
		while (running) {
			// isShown is false while the menu screen is current, so the game gets no frames there.
			if (gameCanvas.isShown()) {
				gameCanvas.repaintScreen();
			}
			try {
				// The sleep follows the frame, so one period is FRAME_DELAY plus the time
				// repaintScreen takes. An interrupt only cuts one wait short.
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException e) {
			}
		}
	}
}
