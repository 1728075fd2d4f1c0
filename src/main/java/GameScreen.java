/*
 * Draws one full-screen menu canvas in two views, picked by the static MistyMiles.screenId: the
 * main menu or the submit screen. Both views use the same rows stacked upward from the bottom,
 * with labels drawn through the MIDlet's shared TextRenderer. showNotify loads the background each
 * time the screen appears and, on the submit screen, compares the game canvas's score with the
 * record store. onResume drops the background again. keyPressed either returns from the submit
 * screen to the main menu or moves menuIndex, and select hands control to the game canvas by
 * putting it in state 20 before making it current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The menu screen.
 * <p>
 * Shows the main menu (MistyMiles.screenId 15) or the submit screen (16), which
 * keeps the best score in a record store.
 * </p>
 */
final class GameScreen extends Canvas {

	/** Reference to the main MIDlet. */
	MistyMiles midlet;

	/** Background of one menu row; the game's in-game menu draws it too. */
	Image menuImage;

	/** Background image, loaded only while this screen is shown. */
	Image backgroundImage;

	/** Main menu option labels. */
	String[] menuLabels = { "New Game", "Exit" };

	/** Currently selected main menu item index. */
	int menuIndex;

	/** Best score kept in the record store, read when a score is submitted. */
	int bestScore;

	/**
	 * Constructs the menu screen and loads the menu row image.
	 *
	 * @param midlet the parent MIDlet
	 */
	GameScreen(MistyMiles midlet) {
		this.midlet = midlet;
		try {
			menuImage = Image.createImage("/menu.png");
		} catch (Exception ex) {
			// A failed load is only printed, so construction always completes.
			System.out.println(new StringBuffer().append("Error in image loading").append(ex).toString());
		}
	}

	/**
	 * Called when the screen becomes visible: loads the background and, on the
	 * submit screen, submits the game's score.
	 */
	public void showNotify() {
		try {
			// Loaded again on every showing, because onResume clears it while the game is shown.
			backgroundImage = Image.createImage("/menubg.png");
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in image loading").append(ex).toString());
		}
		// MIDP calls showNotify before the canvas is painted, so bestScore is current by the
		// submit screen's first paint.
		if (MistyMiles.screenId == 16) {
			submitScore(midlet.gameCanvas.score);
		}
	}

	/**
	 * Called when the game is shown again: drops the background while this screen
	 * is hidden. The menu row image stays for the in-game menu.
	 */
	public void onResume() {
		backgroundImage = null;
	}

	/**
	 * Stores the score as the best one if it beats the stored best, and reads the
	 * best into bestScore.
	 *
	 * @param score the submitted score
	 */
	private void submitScore(int score) {
		try {
			RecordStore store = RecordStore.openRecordStore("MistyMiles", true);
			// The score is stored as its decimal text. For example, 250 becomes the bytes of "250"
			// and is parsed back the same way below.
			byte[] data = String.valueOf(score).getBytes();
			// The first score stored gets record id 1, which then holds the best.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			}
			// On the very first submit, the record just added holds this same score, so bestScore
			// equals score and nothing is written below. For example, 0 into an empty store is
			// added, read back as 0, and 0 > 0 is false.
			bestScore = Integer.parseInt(new String(store.getRecord(1)));
			// Only a strictly higher score replaces record 1. With a stored 300, submitting 250
			// keeps 300 and submitting 400 writes "400".
			if (score > bestScore) {
				store.setRecord(1, data, 0, data.length);
				bestScore = score;
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			// Any exception, such as a failing parse, is only printed, and bestScore keeps
			// whatever value it had reached.
			System.out.println(new StringBuffer().append("Error in score saving").append(ex).toString());
		}
	}

	/**
	 * Draws the background and the rows of the main menu or of the submit screen.
	 *
	 * @param g the Graphics context for drawing
	 */
	public void paint(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		// The submit screen builds its two labels afresh on each paint, from the game's current
		// score and the bestScore read in showNotify.
		String[] labels = menuLabels;
		if (MistyMiles.screenId == 16) {
			labels = new String[] {
					new StringBuffer().append("Score: ").append(midlet.gameCanvas.score).toString(),
					new StringBuffer().append("Best: ").append(bestScore).toString() };
		}
		for (int i = 0; i < labels.length; i++) {
			// Rows stack upward from the bottom of the screen, as in the game's in-game menu.
			int rowY = midlet.height + 20 - (labels.length - i) * menuImage.getHeight();
			g.drawImage(menuImage, 0, rowY, Graphics.LEFT | Graphics.TOP);
			// Style 1 marks the selected row of the main menu.
			midlet.textRenderer.setStyle(MistyMiles.screenId == 15 && i == menuIndex ? 1 : 0);
			// The text sits 5 px from the left and 4 px below the row's top edge.
			midlet.textRenderer.drawText(g, labels[i], 5, rowY + 4, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Moves the main menu selection with UP and DOWN and chooses with FIRE or the
	 * left soft key; on the submit screen any key goes back to the main menu.
	 *
	 * @param keyCode the raw key code
	 */
	public void keyPressed(int keyCode) {
		if (MistyMiles.screenId == 16) {
			// Leaving the submit screen only changes screenId. The repaint below redraws this same
			// canvas as the main menu, with menuIndex as it was before.
			MistyMiles.screenId = 15;
		} else {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				// Both directions wrap. With two labels, UP from 0 gives 1, and DOWN from 1 gives
				// 0.
				menuIndex = (menuIndex <= 0) ? menuLabels.length - 1 : menuIndex - 1;
				break;
			case Canvas.DOWN:
				menuIndex = (menuIndex >= menuLabels.length - 1) ? 0 : menuIndex + 1;
				break;
			case Canvas.FIRE:
				select();
				break;
			default:
				// The keys that the game treats as select.
				if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) {
					select();
				}
				break;
			}
		}
		// Every key ends in a repaint, whether it changed the selection, the view or nothing.
		repaint();
	}

	/**
	 * Carries out the selected main menu item.
	 */
	private void select() {
		switch (menuIndex) {
		case 0: // New Game
			// The game loads its images and resets the round itself, in state 20.
			midlet.gameCanvas.menuOpen = false;
			// The state is set before the switch, so the game's first frame already sees state 20.
			midlet.gameCanvas.screenState = 20;
			midlet.display.setCurrent(midlet.gameCanvas);
			break;
		case 1: // Exit
			// destroyApp only stops the frame loop; notifyDestroyed then tells the host that the
			// MIDlet has ended.
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
			break;
		}
	}
}
