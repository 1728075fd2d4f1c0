import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Main game canvas.
 * <p>
 * Handles rendering, input, game logic and resource loading for the game
 * screen, the score screen and the loading screens in between.
 * </p>
 */
final class GameCanvas extends Canvas {

	// --- Core References ---

	/** Reference to the main MIDlet for lifecycle and resource access. */
	MistyMiles midlet;

	// --- Screen Dimensions ---

	/** Screen width in pixels. */
	int screenWidth;

	/** Screen height in pixels. */
	int screenHeight;

	// --- Game State ---

	/** Current player score. */
	int score;

	/** Rolling frame counter (1-1000) used for periodic updates. */
	int frameCounter;

	/** Current screen state (0 = game, 1 = score screen, 20/21/101 = loading steps). */
	int screenState;

	/** Current game phase indicator (1 = playing, 2 = game over). */
	int gamePhase;

	/** Currently selected menu item index. */
	int menuIndex;

	/** Whether the game is currently paused. */
	boolean paused;

	/** Whether the in-game menu overlay is visible. */
	boolean menuOpen;

	/** RNG used throughout the game. */
	Random random = new Random();

	// --- Images ---

	/** Background image. */
	Image backgroundImage;

	/** Horizontal wall piece (tiled). */
	Image horizontalWallImage;

	/** Vertical wall piece (tiled at the screen edges). */
	Image verticalWallImage;

	/** Chair image. */
	Image chairImage;

	/** Divider images. */
	Image[] dividerImages;

	/** Seated customer images. */
	Image[] manImages;

	/** Table images. */
	Image[] tableImages;

	/** Player character frames. */
	Image[] girlImages;

	/** Arrows pointing to the right. */
	Image[] arrowRightImages;

	/** Arrows pointing to the left. */
	Image[] arrowLeftImages;

	/** Item images. */
	Image[] thingImages;

	/** Request bubble and reaction images. */
	Image[] nthingImages;

	/** Game over image. */
	Image girlfriendImage;

	/** Star images. */
	Image[] starImages;

	/** Obstacle images. */
	Image[] obstacleImages;

	/** Score digit images. */
	Image[] scoreDigitImages;

	/** Sign images. */
	Image[] signImages;

	/** Menu option labels. */
	String[] menuLabels = { "Continue", "New Game", "Sound On", "Main Menu", "Exit" };

	// --- Grid Configuration ---

	/** Number of seat columns on each side. */
	int sideColumns = 2;

	/** Number of seat columns in the middle block. */
	int middleColumns = 3;

	/** X of the left seat block. */
	int leftX = 12;

	/** X of the right seat block. */
	int rightX;

	/** Y of the first grid row. */
	int gridTop = 32;

	/** X of the middle seat block. */
	int middleX = 88;

	/** Width of a single grid cell in pixels. */
	int cellWidth = 20;

	/** Height of a single grid row in pixels. */
	int cellHeight = 14;

	/** Total number of rows in the grid. */
	int rowCount = 15;

	/** Vertical offset of customers on their chairs. */
	int customerYOffset;

	/** Sign animation counter. */
	int signFrame;

	/** Current sign display variant. */
	int signType;

	/** Number of customers that reached the last anger stage. */
	int stageCount;

	/** Guards against counting the last anger stage more than once. */
	int stageFlag;

	// --- Layout Dimensions ---

	/** Horizontal inset of the outer walls. */
	int wallInset = 5;

	/** Number of wall pieces on each outer side. */
	int outerWallCount = 9;

	/** Number of wall pieces in the middle section. */
	int middleWallCount = 12;

	/** X of the middle wall section. */
	int middleWallX = 90;

	/** Y of the top wall. */
	int wallY = 0;

	/** Y of the top dividers. */
	int dividerY = 17;

	/** Distance between the aisle and the first/last grid row. */
	int slideDistance = 34;

	/** Vertical offset for held item rendering. */
	int itemOffsetY = 17;

	// --- Tile State Arrays (dimensions: [row][col]) ---

	/** Customer image per seat, -1 = no seat. */
	int[][] tileTypes;

	/** Per-seat timers. */
	int[][] tileTimers;

	/** Seat states: -1 = empty, 0-2 = waiting, 3-6 = increasingly angry. */
	int[][] tileStates;

	/** Item requested per seat (1-3), -1 = none. */
	int[][] tileValues;

	/** Shake offset per seat. */
	int[][] tileShifts;

	// --- Player / Obstacle State (index 0 = player, 1 = obstacle) ---

	/** X positions. */
	int[] playerXs = new int[] { 0, 0 };

	/** Y positions. */
	int[] playerYs = new int[] { 0, 0 };

	/** [0] = item held by the player, [1] = whether an obstacle is active. */
	int[] selectedItem = new int[] { 0, 0 };

	/** Animation frame toggles. */
	int[] animTicks = new int[] { 0, 0 };

	/** [0] = position of the player in the grid or the aisle. */
	int[] cursorRow = new int[] { 0, 0 };

	/** [0] = movement step counter, [1] = obstacle spawn counter. */
	int[] moveSteps = new int[] { 0, 0 };

	/** Current player action: 2/4/6/8 = up/left/right/down, 24/26/84/86 = serving effect. */
	int playerAction;

	/** Movement state: 0 = idle, 1 = moving, 2 = moving with the key still held. */
	int moveState;

	/** Starting X of the player. */
	int startX = 70;

	/** Y of the grid used for the player's start position. */
	int startY = 63;

	/** Steps for a one-row move. */
	int rowMoveSteps = 3;

	/** Steps for a move between the aisle and the grid. */
	int slideMoveSteps;

	/** Vertical offset during a move. */
	int moveDelta;

	/** Horizontal offset during a move. */
	int offsetX;

	/** Whether a direction key is held. */
	int keyHeld;

	/** Row picked for the next customer. */
	int pickRow;

	/** Column picked for the next customer. */
	int pickCol;

	/** Serving phase. */
	int actionPhase;

	/** Horizontal step distances in the bottom aisle: at its left end, at its right end and between the middle stops. */
	int leftEndStepX = 40, rightEndStepX = 40, middleStepX = 49;

	/** Steps for a horizontal move. */
	int stepDuration = 10;

	/** Which pass the player and obstacle are drawn in (0 = after the grid, 1 = before it, 2 = between upper and lower rows). */
	int drawPass;

	/** Number of waiting customers. */
	int waitingCount;

	/** Maximum number of waiting customers. */
	int waitingLimit = 5;

	/** Counter for raising the difficulty. */
	int difficultyTick;

	/** Delay before the next customer appears. */
	int waitTicks;

	/** State of the customer spawner. */
	int spawnState;

	/** Ticks before a waiting customer gets angry. */
	int tileStageDelay = 30;

	/** Ticks per further anger stage. */
	int tileStageStep = 30;

	/** Rise of the serving effect. */
	int effectFrame;

	/** Index of the reaction image in nthingImages. */
	int effectIndex;

	/** X of the left and right aisle for the obstacle, and its spawn delay. */
	int enemyX0 = 69, enemyX1 = 171, enemySpawnDelay = 15;

	/** Obstacle pattern: 1/2 = moving down left/right, 3/4 = moving up left/right. */
	int enemyPattern;

	// --- Sound ---

	public Player bgPlayer, correctPlayer, angry0Player, angry1Player;

	public InputStream bgStream, correctStream, angry0Stream, angry1Stream;

	// =========================================================================
	// Constructor
	// =========================================================================

	/**
	 * Constructs the game canvas with a reference to the main MIDlet.
	 *
	 * @param midlet the parent MIDlet
	 */
	public GameCanvas(MistyMiles midlet) {
		this.midlet = midlet;
		// The size is read once here.
		screenWidth = midlet.width;
		screenHeight = midlet.height;
	}

	// =========================================================================
	// Lifecycle Methods
	// =========================================================================

	/**
	 * Resumes the game from a paused state.
	 */
	public final void resume() {
		midlet.gameScreen.onResume();
		// The game screen reloads here, and the score screen goes back to state 21 to load its own;
		// the loading states load theirs in paint.
		if (screenState == 0) {
			loadResources();
		} else if (screenState == 1) {
			screenState = 21;
		}
		paused = false;
	}

	/**
	 * Pauses the game and releases image resources to free memory.
	 */
	public final void pauseGame() {
		try {
			// Images are dropped while the canvas is hidden.
			releaseResources();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error in image loading").append(e).toString());
		}
		paused = true;
	}

	/**
	 * Closes the players and their streams and nulls out all image references to allow
	 * garbage collection.
	 */
	private void releaseResources() {
		try {

			// Closes the players and their streams before the images are dropped; loadResources
			// creates new ones.
			if (bgPlayer != null) {
				bgPlayer.close();
				bgStream.close();
			}
			if (correctPlayer != null) {
				correctPlayer.close();
				correctStream.close();
			}
			if (angry0Player != null) {
				angry0Player.close();
				angry0Stream.close();
			}
			if (angry1Player != null) {
				angry1Player.close();
				angry1Stream.close();
			}

			backgroundImage = null;

			horizontalWallImage = null;

			verticalWallImage = null;

			chairImage = null;

			arrowRightImages = null;

			arrowLeftImages = null;

			girlfriendImage = null;

			dividerImages = null;

			thingImages = null;

			nthingImages = null;

			manImages = null;

			girlImages = null;

			tableImages = null;

			starImages = null;

			obstacleImages = null;

			scoreDigitImages = null;

			signImages = null;

			// Asks the VM to reclaim the dropped images before new ones are loaded.
			System.gc();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in image loading").append(ex).toString());
		}
	}

	/**
	 * Called when the canvas becomes visible. Delegates to {@link #resume()}.
	 */
	public final void showNotify() {
		resume();
	}

	// =========================================================================
	// Rendering
	// =========================================================================

	/**
	 * Main rendering method. Draws the current screen and runs the game update
	 * while playing.
	 *
	 * @param g the Graphics context for drawing
	 */
	public final void paint(Graphics g) {
		g.setFont(midlet.font);
		if (!paused && !menuOpen) {
			switch (screenState) {

			// =====================================================================
			// Game screen
			// =====================================================================
			case 0:

				// Game logic runs inside paint, once per painted frame, only while playing and
				// neither paused nor in the menu.
				if (gamePhase == 1) {
					if (midlet.soundOff == 0) {
						try {
							// start() returns at once on a player that is already playing; errors
							// are ignored.
							bgPlayer.start();
						} catch (Exception exception) {
						}
					}

					// Frame counter: wraps 1-1000 repeatedly
					frameCounter = (frameCounter < 1000) ? (frameCounter + 1) : 1;

					// Every 10 frames: advance difficulty
					if (frameCounter % 10 == 0) {
						// Every 31 ticks (310 frames) one more customer may wait at once.
						if (difficultyTick < 30) {
							difficultyTick++;
						} else {
							difficultyTick = 0;
							// Allow one more waiting customer at once
							waitingLimit++;
						}

						// Customers get angry sooner
						if (tileStageDelay > 15) {
							tileStageDelay--;
						}

						// Anger stages pass faster
						if (tileStageStep > 15) {
							tileStageStep--;
						}
					}

					updateGame();
				}

				// Draw background (tiled)
				for (int i = 0; i < (screenWidth / backgroundImage.getWidth()) + 1; i++) {
					// Rows cover screenHeight + 20 px, the same extra band the tables and the menu
					// use. The +1 covers a partly visible last tile.
					for (int j = 0; j < ((screenHeight + 20) / backgroundImage.getHeight()) + 1; j++) {
						g.drawImage(backgroundImage, i * backgroundImage.getWidth(),
								j * backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					}
				}

				// draw the outer top walls
				for (int i = 0; i < outerWallCount; i++) {
					// The outer walls run from both screen edges inward, 9 pieces each, and a
					// divider closes each inner end; the left divider is mirrored.
					g.drawImage(horizontalWallImage, wallInset + (i * horizontalWallImage.getWidth()), wallY,
							Graphics.LEFT | Graphics.TOP);
					g.drawImage(horizontalWallImage, screenWidth - wallInset - (i * horizontalWallImage.getWidth()), wallY,
							Graphics.RIGHT | Graphics.TOP);
					if (i == outerWallCount - 1) {
						drawSprite(g, dividerImages[0], wallInset + ((i + 1) * horizontalWallImage.getWidth()), dividerY,
								Graphics.LEFT | Graphics.TOP, Sprite.TRANS_MIRROR);
						g.drawImage(dividerImages[0], screenWidth - wallInset - ((i + 1) * horizontalWallImage.getWidth()),
								dividerY, Graphics.RIGHT | Graphics.TOP);
					}
				}

				// set the clip region for top wall
				g.setClip(0, 0, screenWidth, gridTop);

				// draw middle top wall
				for (int k = 0; k < middleWallCount; k++) {
					// The clip keeps the middle wall and its dividers above y = 32, the top of the
					// first grid row.
					g.drawImage(horizontalWallImage, middleWallX + (k * horizontalWallImage.getWidth()), wallY,
							Graphics.LEFT | Graphics.TOP);
					if (k == 0) {
						g.drawImage(dividerImages[0], middleWallX, dividerY, Graphics.RIGHT | Graphics.TOP);
					}
					if (k == middleWallCount - 1) {
						drawSprite(g, dividerImages[0], middleWallX + ((k + 1) * horizontalWallImage.getWidth()), dividerY,
								Graphics.LEFT | Graphics.TOP, Sprite.TRANS_MIRROR);
					}
				}

				// reset clip region to normal
				g.setClip(0, 0, 320, 320);

				g.setColor(0, 0, 0);

				// Black panel behind the score digits at the top centre.
				g.fillRect(92, 2, 56, 15);

				g.drawImage(signImages[2], 17, 5, Graphics.LEFT | Graphics.TOP);

				switch (signType) {
				case 0:
					g.drawImage(signImages[1], 194, 5, Graphics.LEFT | Graphics.TOP);
					break;
				case 1:
					g.drawImage(signImages[0], 194, 5, Graphics.LEFT | Graphics.TOP);
					break;
				case 2:
					g.drawImage(signImages[1], 194, 5, Graphics.LEFT | Graphics.TOP);
					// left half shows the other sign
					g.setClip(194, 5, signImages[0].getWidth() / 2, signImages[0].getHeight());
					g.drawImage(signImages[0], 194, 5, Graphics.LEFT | Graphics.TOP);

					// reset clip region to normal
					g.setClip(0, 0, 320, 320);
					break;
				case 3:
					g.drawImage(signImages[0], 194, 5, Graphics.LEFT | Graphics.TOP);
					// left half shows the other sign
					g.setClip(194, 5, signImages[0].getWidth() / 2, signImages[0].getHeight());
					g.drawImage(signImages[1], 194, 5, Graphics.LEFT | Graphics.TOP);

					// reset clip region to normal
					g.setClip(0, 0, 320, 320);
					break;
				}
				if (frameCounter % 10 == 0) {
					if (signFrame < 20) {
						signFrame++;
					} else {
						signFrame = 0;
						// A new sign variant 0-3 is picked every 21 ticks.
						signType = Math.abs(random.nextInt() % 4);
					}
				}

				// Digits are spaced by the width of digit 0 and centred on the screen.
				drawScore(g, screenWidth / 2, 4, scoreDigitImages[0].getWidth());

				// Side walls run down both edges; the right one is mirrored.
				for (int i = 0; i < (screenHeight + 20) / verticalWallImage.getHeight() + 1; i++) {
					g.drawImage(verticalWallImage, 0, i * verticalWallImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					drawSprite(g, verticalWallImage, screenWidth, i * verticalWallImage.getHeight(),
							Graphics.RIGHT | Graphics.TOP, Sprite.TRANS_MIRROR);
				}

				// Player and obstacle are drawn in exactly one of three passes per frame, so
				// updateEnemy also moves the obstacle once per frame. Pass 1 puts them behind all
				// seats, pass 2 between rows 0-8 and rows 9-14, and pass 0 in front of everything.
				if (drawPass == 1) {
					// Images are anchored at their bottom edge, so the one standing lower on
					// screen is drawn later and appears in front.
					if (playerYs[0] + moveDelta > playerYs[1]) {
						updateEnemy(g);
						drawPlayer(g);
					} else {
						drawPlayer(g);
						updateEnemy(g);
					}
				}

				// Rows 0-8 are drawn first, so pass 2 can place the player between them and rows
				// 9-14.
				for (int i = 0; i <= 8; i++) {
					for (int j = 0; j < (sideColumns * 2) + middleColumns; j++) {
						int cellX;
						// Columns 0-1 form the left block, 2-4 the middle and 5-6 the right.
						// Example: column 3 is at 88 + 20 = 108, and row 2 at 32 + 2 * 14 = 60.
						if ((j >= 0) && (j <= sideColumns - 1)) {
							cellX = leftX + (j * cellWidth);
						} else if (j >= sideColumns - 1 && j < sideColumns + middleColumns) {
							cellX = middleX + ((j - sideColumns) * cellWidth);
						} else {
							cellX = rightX + ((j - sideColumns - middleColumns) * cellWidth);
						}
						int cellY = gridTop + (i * cellHeight);

						if (tileTypes[i][j] >= 0) {
							g.drawImage(chairImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
							g.drawImage(manImages[tileTypes[i][j]],
									cellX + chairImage.getWidth() / 2 + tileShifts[i][j],
									cellY + customerYOffset, Graphics.HCENTER | Graphics.TOP);
						}

						if (tileStates[i][j] >= 0) {
							int centerX = cellX + chairImage.getWidth() / 2 + tileShifts[i][j];

							// Columns 1, 4 and 6 draw their bubble mirrored to the left of the
							// customer; the others draw it to the right.
							if (j != 0 && j != 2 && j != 3 && j != 5) {
								// Bubble mirrored to the left
								if (tileStates[i][j] <= 2) {
									drawSprite(g, nthingImages[tileStates[i][j]], centerX, cellY,
											Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_MIRROR);
								} else {
									// From state 3 on, the bubble frame nthingImages[11] holds the
									// wanted item at +3 px and the anger icon nthingImages[3-6] at
									// +20 px.
									drawSprite(g, nthingImages[11], centerX, cellY,
											Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_MIRROR);

									g.drawImage(thingImages[tileValues[i][j] - 1],
											centerX + 3 - nthingImages[11].getWidth(),
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);

									g.drawImage(nthingImages[tileStates[i][j]],
											centerX + 20 - nthingImages[11].getWidth(),
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);
								}
							} else {
								if (tileStates[i][j] <= 2) {
									g.drawImage(nthingImages[tileStates[i][j]], centerX, cellY,
											Graphics.BOTTOM | Graphics.LEFT);
								} else {
									g.drawImage(nthingImages[11], centerX, cellY, Graphics.BOTTOM | Graphics.LEFT);

									g.drawImage(thingImages[tileValues[i][j] - 1], centerX + 3,
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);

									g.drawImage(nthingImages[tileStates[i][j]], centerX + 20,
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);
								}
							}
						}
					}
				}

				if (drawPass == 2) {
					if (playerYs[0] + moveDelta > playerYs[1]) {
						updateEnemy(g);
						drawPlayer(g);
					} else {
						drawPlayer(g);
						updateEnemy(g);
					}
				}

				// Rows 9-14 are drawn after pass 2, so they cover a player walking behind them.
				for (int i = 9; i < rowCount; i++) {
					for (int j = 0; j < (sideColumns * 2) + middleColumns; j++) {
						int cellX;
						if ((j >= 0) && (j <= sideColumns - 1)) {
							cellX = leftX + (j * cellWidth);
						} else if (j >= sideColumns - 1 && j < sideColumns + middleColumns) {
							cellX = middleX + ((j - sideColumns) * cellWidth);
						} else {
							cellX = rightX + ((j - sideColumns - middleColumns) * cellWidth);
						}
						int cellY = gridTop + (i * cellHeight);

						if (tileTypes[i][j] >= 0) {
							g.drawImage(chairImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
							g.drawImage(manImages[tileTypes[i][j]],
									cellX + chairImage.getWidth() / 2 + tileShifts[i][j],
									cellY + customerYOffset, Graphics.HCENTER | Graphics.TOP);
						}

						if (tileStates[i][j] >= 0) {
							int centerX = cellX + chairImage.getWidth() / 2 + tileShifts[i][j];

							if (j != 0 && j != 2 && j != 3 && j != 5) {
								// Bubble mirrored to the left
								if (tileStates[i][j] <= 2) {
									drawSprite(g, nthingImages[tileStates[i][j]], centerX, cellY,
											Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_MIRROR);
								} else {
									drawSprite(g, nthingImages[11], centerX, cellY,
											Graphics.BOTTOM | Graphics.RIGHT, Sprite.TRANS_MIRROR);

									g.drawImage(thingImages[tileValues[i][j] - 1],
											centerX + 3 - nthingImages[11].getWidth(),
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);

									g.drawImage(nthingImages[tileStates[i][j]],
											centerX + 20 - nthingImages[11].getWidth(),
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);
								}
							} else {
								if (tileStates[i][j] <= 2) {
									g.drawImage(nthingImages[tileStates[i][j]], centerX, cellY,
											Graphics.BOTTOM | Graphics.LEFT);
								} else {
									g.drawImage(nthingImages[11], centerX, cellY, Graphics.BOTTOM | Graphics.LEFT);

									g.drawImage(thingImages[tileValues[i][j] - 1], centerX + 3,
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);

									g.drawImage(nthingImages[tileStates[i][j]], centerX + 20,
											cellY - nthingImages[11].getHeight() + 3, Graphics.LEFT | Graphics.TOP);
								}
							}
						}
					}
				}

				for (int i = 0; i < outerWallCount; i++) {
					// The bottom wall row sits under the last row at 32 + 15 * 14 = 242.
					g.drawImage(dividerImages[1], wallInset + (i * dividerImages[1].getWidth()),
							gridTop + (rowCount * cellHeight), Graphics.LEFT | Graphics.TOP);
					g.drawImage(dividerImages[1], screenWidth - wallInset - (i * dividerImages[1].getWidth()),
							gridTop + (rowCount * cellHeight), Graphics.RIGHT | Graphics.TOP);
					if (i == outerWallCount - 1) {
						drawSprite(g, dividerImages[0], wallInset + ((i + 1) * dividerImages[1].getWidth()),
								gridTop + (rowCount * cellHeight), Graphics.LEFT | Graphics.TOP, Sprite.TRANS_MIRROR);
						g.drawImage(dividerImages[0], screenWidth - wallInset - ((i + 1) * dividerImages[1].getWidth()),
								gridTop + (rowCount * cellHeight), Graphics.RIGHT | Graphics.TOP);
					}
				}

				for (int k = 0; k < middleWallCount; k++) {
					g.drawImage(dividerImages[1], middleWallX + (k * dividerImages[1].getWidth()),
							gridTop + (rowCount * cellHeight), Graphics.LEFT | Graphics.TOP);
					if (k == 0) {
						g.drawImage(dividerImages[0], middleWallX,
								gridTop + (rowCount * cellHeight), Graphics.RIGHT | Graphics.TOP);
					}
					if (k == middleWallCount - 1) {
						drawSprite(g, dividerImages[0], middleWallX + ((k + 1) * dividerImages[1].getWidth()),
								gridTop + (rowCount * cellHeight), Graphics.LEFT | Graphics.TOP, Sprite.TRANS_MIRROR);
					}
				}

				if (drawPass == 0) {
					if (playerYs[0] + moveDelta > playerYs[1]) {
						updateEnemy(g);
						drawPlayer(g);
					} else {
						drawPlayer(g);
						updateEnemy(g);
					}
				}

				// Arrows next to the player; highlighted when a neighbour wants the held item
				if (moveState == 0) {
					// For rows 0-14 of the left aisle, the left arrow points at columns 0-1 and
					// the right one at columns 2-3. An arrow switches to image 1 when either seat
					// wants the held item. With empty hands (0) it never does, since requests are
					// -1 or 1-3.
					if (cursorRow[0] >= 0 && cursorRow[0] <= 14) {
						if (tileValues[cursorRow[0]][0] != selectedItem[0] && tileValues[cursorRow[0]][1] != selectedItem[0]) {
							g.drawImage(arrowLeftImages[0],
									leftX + (sideColumns - 1) * cellWidth + chairImage.getWidth(),
									gridTop + (cursorRow[0] * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
									Graphics.LEFT | Graphics.TOP);
						} else {
							g.drawImage(arrowLeftImages[1],
									leftX + (sideColumns - 1) * cellWidth + chairImage.getWidth(),
									gridTop + (cursorRow[0] * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
									Graphics.LEFT | Graphics.TOP);
						}
						// Rows 0, 7 and 8 have no middle seats, so no arrow points toward them.
						if (cursorRow[0] != 0 && cursorRow[0] != 7 && cursorRow[0] != 8) {
							if (tileValues[cursorRow[0]][2] != selectedItem[0] && tileValues[cursorRow[0]][3] != selectedItem[0]) {
								g.drawImage(arrowRightImages[0], middleX,
										gridTop + (cursorRow[0] * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
										Graphics.RIGHT | Graphics.TOP);
							} else {
								g.drawImage(arrowRightImages[1], middleX,
										gridTop + (cursorRow[0] * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
										Graphics.RIGHT | Graphics.TOP);
							}
						}
					}
					// In the right aisle the row is cursorRow[0] - 100, and the arrows point at
					// columns 5-6 and 3-4.
					if (cursorRow[0] >= 100 && cursorRow[0] <= 114) {
						if (tileValues[cursorRow[0] - 100][5] != selectedItem[0] && tileValues[cursorRow[0] - 100][6] != selectedItem[0]) {
							g.drawImage(arrowRightImages[0], rightX,
									gridTop + ((cursorRow[0] - 100) * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
									Graphics.RIGHT | Graphics.TOP);
						} else {
							g.drawImage(arrowRightImages[1], rightX,
									gridTop + ((cursorRow[0] - 100) * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
									Graphics.RIGHT | Graphics.TOP);
						}
						if (cursorRow[0] != 100 && cursorRow[0] != 107 && cursorRow[0] != 108) {
							if (tileValues[cursorRow[0] - 100][3] != selectedItem[0] && tileValues[cursorRow[0] - 100][4] != selectedItem[0]) {
								g.drawImage(arrowLeftImages[0],
										middleX + (middleColumns - 1) * cellWidth + chairImage.getWidth(),
										gridTop + ((cursorRow[0] - 100) * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
										Graphics.LEFT | Graphics.TOP);
							} else {
								g.drawImage(arrowLeftImages[1],
										middleX + (middleColumns - 1) * cellWidth + chairImage.getWidth(),
										gridTop + ((cursorRow[0] - 100) * cellHeight) + (arrowLeftImages[0].getHeight() / 2),
										Graphics.LEFT | Graphics.TOP);
							}
						}
					}
				}

				g.setColor(0xff0000);

				// Tables stand on the bottom edge: left, right and centre.
				g.drawImage(tableImages[0], verticalWallImage.getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(tableImages[2], screenWidth - verticalWallImage.getWidth(), screenHeight,
						Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(tableImages[1], screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

				// set the clip region for tables
				g.setClip((screenWidth / 2) - (tableImages[1].getWidth() / 2) + 1, screenHeight,
						tableImages[1].getWidth() - 2, 20);

				// Fills the 20-px band below screenHeight under the middle table with wall pieces,
				// clipped 1 px inside each table edge.
				for (int i = 0; i < (tableImages[1].getWidth() / horizontalWallImage.getWidth()) + 1; i++) {

					g.drawImage(horizontalWallImage,
							(screenWidth / 2) - (tableImages[1].getWidth() / 2) + (i * horizontalWallImage.getWidth()) + 1,
							screenHeight, Graphics.TOP | Graphics.LEFT);

				}

				// reset clip region to normal
				g.setClip(0, 0, 320, 320);

				if (gamePhase == 2) {
					g.drawImage(girlfriendImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				return;

			// =====================================================================
			// Score screen
			// =====================================================================
			case 1:

				g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				// Image 10 exists only in the score-screen digit set loaded in state 21.
				g.drawImage(scoreDigitImages[10], 90, 170, Graphics.HCENTER | Graphics.TOP);
				drawScore(g, 90, 200, scoreDigitImages[0].getWidth());

				g.setColor(0, 0, 0);

				// The soft-key label bar starts at height + 5 and is 15 px tall.
				g.fillRect(0, midlet.height + 20 - 15, midlet.width, 15);

				midlet.textRenderer.setStyle(1);

				midlet.textRenderer.drawText(g, "Play Again(*)", 5,
						midlet.height + 20 - 15 + 3, Graphics.TOP | Graphics.LEFT);
				midlet.textRenderer.drawText(g, "Submit(#)", midlet.width - 5,
						midlet.height + 20 - 15 + 3, Graphics.TOP | Graphics.RIGHT);

				return;

			// =====================================================================
			// New game: reload resources and reset
			// =====================================================================
			case 20:
				g.setColor(0, 0, 0);

				g.fillRect(0, 0, 320, 320);
				g.setColor(255, 255, 255);

				g.drawString("LOADING...", midlet.width / 2, (screenHeight / 2) - 15,
						Graphics.HCENTER | Graphics.TOP);

				// Order matters here. Releasing first keeps the old and new images from being held
				// at once. resetGame reads chairImage, so it must come after loadResources.
				releaseResources();
				loadResources();
				resetGame();
				screenState = 0;
				return;

			// =====================================================================
			// Load the score screen
			// =====================================================================
			case 21:

				// Show loading indicator
				g.setColor(0, 0, 0);

				g.fillRect(0, 0, 240, 320);

				g.setColor(255, 255, 255);

				g.drawString("LOADING...", midlet.width / 2, (screenHeight / 2) - 15,
						Graphics.HCENTER | Graphics.TOP);

				// Release game images and load score screen images
				releaseResources();
				try {
					// Replaces the game's digit set with 11 score-card images; index 10 is the
					// heading drawn on the score screen.
					backgroundImage = Image.createImage("/menubg.png");
					scoreDigitImages = new Image[11];
					for (int i = 0; i < scoreDigitImages.length; i++) {
						scoreDigitImages[i] = Image.createImage(
								new StringBuffer().append("/scorecard/").append(i).append(".png").toString());
					}
				} catch (Exception ex) {
					System.out.println(new StringBuffer().append("Error in image loading").append(ex).toString());
				}
				screenState = 1;
				return;

			// =====================================================================
			// Hand off to the menu screen
			// =====================================================================
			case 101:

				// Show loading indicator
				g.setColor(0, 0, 0);

				g.fillRect(0, 0, 240, 320);

				g.setColor(255, 255, 255);

				g.drawString("LOADING...", midlet.width / 2, (screenHeight / 2) - 15,
						Graphics.HCENTER | Graphics.TOP);

				MistyMiles.screenId = 16;

				midlet.display.setCurrent(midlet.gameScreen);

				return;
			}
			return;
		}
		// While paused only the bar is drawn and nothing updates.
		if (paused) {

			g.setColor(0, 0, 0);
			g.fillRect(0, (screenHeight / 2) - 15, screenWidth, 30);

			g.setColor(255, 255, 255);
			g.drawString("PAUSED", screenWidth / 2, (screenHeight / 2) - 15 + 8, Graphics.HCENTER | Graphics.TOP);

		} else if (menuOpen) {
			for (int i = 0; i < menuLabels.length; i++) {
				// Menu rows stack upward from the bottom of the extended area, each one menuImage
				// high.
				g.drawImage(midlet.gameScreen.menuImage, 0, screenHeight + 20
						- menuLabels.length * midlet.gameScreen.menuImage.getHeight()
						+ (i * midlet.gameScreen.menuImage.getHeight()),
						Graphics.LEFT | Graphics.TOP);
				// Style 1 marks the selected row.
				midlet.textRenderer.setStyle(i != menuIndex ? 0 : 1);
				midlet.textRenderer.drawText(g, menuLabels[i], 5, screenHeight + 20
						- menuLabels.length * midlet.gameScreen.menuImage.getHeight()
						+ (i * midlet.gameScreen.menuImage.getHeight()) + 4, Graphics.LEFT | Graphics.TOP);
			}
		}

	}

	// =========================================================================
	// Input Handling
	// =========================================================================

	/**
	 * Handles key press events for movement, serving, menu navigation and
	 * menu selection.
	 *
	 * @param keyCode the raw key code
	 */
	public final void keyPressed(int keyCode) {
		// Movement keys only start a move (moveState 1); drawPlayer carries it out one step per
		// paint.
		switch (getGameAction(keyCode)) {

		// -- UP --
		case Canvas.UP:
			if (!paused && !menuOpen) {
				switch (screenState) {
				case 0:
					if (gamePhase == 1 && moveState == 0) {
						// Up from rows 1-14 of the left aisle and from stop 15. It is blocked when
						// an obstacle in the left aisle has its bottom edge at or above her feet
						// and within one row (34 px from stop 15).
						if (cursorRow[0] > 0 && cursorRow[0] <= 15) {
							if ((enemyPattern == 1 || enemyPattern == 3) && playerYs[0] >= playerYs[1]
									&& (cursorRow[0] == 15 ? playerYs[0] - slideDistance <= playerYs[1]
											: playerYs[0] - cellHeight <= playerYs[1])) {
								// Blocked by the obstacle
								break;
							}
						} else if (((cursorRow[0] <= 100 || cursorRow[0] > 114) && cursorRow[0] != 18)
								|| ((enemyPattern == 2 || enemyPattern == 4) && playerYs[0] >= playerYs[1]
										&& (cursorRow[0] == 18 ? playerYs[0] - slideDistance <= playerYs[1]
												: playerYs[0] - cellHeight <= playerYs[1]))) {
							// Elsewhere only rows 101-114 and stop 18 can move up. Rows 0 and 100
							// are the top, and stops 16, 17 and 19 have no aisle above them.
							break;
						}
						// keyHeld marks the key as held, so the move repeats until the key is
						// released.
						keyHeld = 1;
						playerAction = 2;
						moveSteps[0] = 1;
						moveState = 1;
					}
					break;
				}
			} else if (menuOpen) {
				// Menu selection wraps around.
				menuIndex = (menuIndex <= 0) ? menuLabels.length - 1 : menuIndex - 1;
			}
			break;

		// -- LEFT --
		case Canvas.LEFT:
			if (!paused && !menuOpen) {
				switch (screenState) {
				case 0:
					if (gamePhase == 1 && moveState == 0) {
						// In an aisle row, LEFT serves the seats on that side instead of moving:
						// columns 0-1 from the left aisle, columns 3-4 from right-aisle rows
						// 101-114 except 107 and 108. At rows 100, 107 and 108 LEFT crosses to the
						// left aisle.
						if (cursorRow[0] >= 0 && cursorRow[0] <= 14) {
							serveLeftOfLeftAisle();
							actionPhase = 0;
						} else if (cursorRow[0] > 100 && cursorRow[0] <= 114 && cursorRow[0] != 100
								&& cursorRow[0] != 107 && cursorRow[0] != 108) {
							serveLeftOfRightAisle();
							actionPhase = 0;
						} else {
							keyHeld = 1;
							// Only stops 15 and 17-19 and the crossing rows 100, 107 and 108 move
							// left; stop 16 is the left end.
							if (cursorRow[0] < 15 || cursorRow[0] > 19 || cursorRow[0] == 16) {
								if (cursorRow[0] != 100 && cursorRow[0] != 107 && cursorRow[0] != 108) {
									break;
								}
								// Crossing at row 0 draws the player behind all seats; crossing at
								// rows 7-8 draws her between the upper and lower rows.
								switch (cursorRow[0]) {
								case 100:
									drawPass = 1;
									break;
								case 107:
								case 108:
									drawPass = 2;
									break;
								}
							}
							playerAction = 4;
							moveSteps[0] = 1;
							moveState = 1;
						}
					}
					break;
				}
			}
			break;

		// -- RIGHT --
		case Canvas.RIGHT:
			if (!paused && !menuOpen) {
				switch (screenState) {
				case 0:
					if (gamePhase == 1 && moveState == 0) {
						// RIGHT serves columns 5-6 from any right-aisle row and columns 2-3 from
						// left-aisle rows 1-14 except 7 and 8. At rows 0, 7 and 8 it crosses to
						// the right aisle instead.
						if (cursorRow[0] >= 100 && cursorRow[0] <= 114) {
							serveRightOfRightAisle();
							actionPhase = 0;
						} else if (cursorRow[0] > 0 && cursorRow[0] <= 14 && cursorRow[0] != 0 && cursorRow[0] != 7
								&& cursorRow[0] != 8) {
							serveRightOfLeftAisle();
							actionPhase = 0;
						} else {
							keyHeld = 1;
							// Only stops 15-18 move right; 19 is the right end.
							if (cursorRow[0] < 15 || cursorRow[0] > 18) {
								if (cursorRow[0] != 0 && cursorRow[0] != 7 && cursorRow[0] != 8) {
									break;
								}
								switch (cursorRow[0]) {
								case 0:
									drawPass = 1;
									break;
								case 7:
								case 8:
									drawPass = 2;
									break;
								}
							}
							playerAction = 6;
							moveSteps[0] = 1;
							moveState = 1;
						}
					}
					break;
				}
			}
			break;

		// -- DOWN --
		case Canvas.DOWN:
			if (!paused && !menuOpen) {
				switch (screenState) {
				case 0:
					if (gamePhase == 1 && moveState == 0) {
						// Down is always allowed when there is no obstacle in this aisle (patterns
						// 1/3 left, 2/4 right) or when the obstacle is above her. Otherwise the
						// next position must clear the obstacle's top edge.
						if (cursorRow[0] >= 0 && cursorRow[0] <= 14) {
							if (enemyPattern != 1 && enemyPattern != 3) {
								keyHeld = 1;
								playerAction = 8;
								moveSteps[0] = 1;
								moveState = 1;
							} else if (playerYs[0] > playerYs[1]) {
								keyHeld = 1;
								playerAction = 8;
								moveSteps[0] = 1;
								moveState = 1;
							} else if (cursorRow[0] == 14) {
								if (playerYs[0] + slideDistance < playerYs[1] - obstacleImages[2].getHeight()) {
									keyHeld = 1;
									drawPass = 0;
									playerAction = 8;
									moveSteps[0] = 1;
									moveState = 1;
								}
							} else if (playerYs[0] + cellHeight < playerYs[1] - obstacleImages[2].getHeight()) {
								keyHeld = 1;
								playerAction = 8;
								moveSteps[0] = 1;
								moveState = 1;
							}
						} else if (cursorRow[0] != 15) {
							if (cursorRow[0] >= 100 && cursorRow[0] <= 114) {
								if (enemyPattern != 2 && enemyPattern != 4) {
									keyHeld = 1;
									playerAction = 8;
									moveSteps[0] = 1;
									moveState = 1;
								} else if (playerYs[0] > playerYs[1]) {
									keyHeld = 1;
									playerAction = 8;
									moveSteps[0] = 1;
									moveState = 1;
								} else if (cursorRow[0] == 114) {
									if (playerYs[0] + slideDistance < playerYs[1] - obstacleImages[0].getHeight()) {
										keyHeld = 1;
										drawPass = 0;
										playerAction = 8;
										moveSteps[0] = 1;
										moveState = 1;
									}
								} else if (playerYs[0] + cellHeight < playerYs[1] - obstacleImages[0].getHeight()) {
									keyHeld = 1;
									playerAction = 8;
									moveSteps[0] = 1;
									moveState = 1;
								}
							} else if (cursorRow[0] == 18) {
								// At stop 18 DOWN only turns her to face down.
								playerAction = 8;
							}
						} else {
							// At stop 15 DOWN only turns her to face down.
							playerAction = 8;
						}
						// Pick up an item at the counter
						switch (cursorRow[0]) {
						// DOWN at stop 16, 17 or 19 takes item 1, 2 or 3 and replaces any held
						// item.
						case 16:
							selectedItem[0] = 1;
							break;
						case 17:
							selectedItem[0] = 2;
							break;
						case 19:
							selectedItem[0] = 3;
							break;
						}
					}
					break;
				}
			} else if (menuOpen) {
				menuIndex = (menuIndex >= menuLabels.length - 1) ? 0 : menuIndex + 1;
			}
			break;

		// -- FIRE --
		case Canvas.FIRE:
			if (!paused && !menuOpen) {
				switch (screenState) {
				case 0:
					switch (gamePhase) {
					// Phase 0 waits for FIRE to start; phase 2 (game over) goes on to the score
					// screen.
					case 0:
						gamePhase = 1;
						break;
					case 2:
						screenState = 21;
						break;
					}
					break;
				}
			} else if (menuOpen) {
				switch (menuIndex) {
				case 0: // Continue
					menuOpen = false;
					repaint();
					break;
				case 1: // New Game
					// The new game is loaded on the next paint, in state 20.
					screenState = 20;
					menuOpen = false;
					break;
				case 2: // Toggle Sound
					// The label doubles as the sound state and is compared by exact text; soundOff
					// 1 means muted.
					if (menuLabels[2].equals("Sound On")) {
						menuLabels[2] = "Sound Off";
						midlet.soundOff = 1;
						// Muting stops the running music; paint starts it again once sound is on.
						try {
							bgPlayer.stop();
						} catch (Exception exception) {
						}
					} else if (menuLabels[2].equals("Sound Off")) {
						menuLabels[2] = "Sound On";
						midlet.soundOff = 0;
					}
					break;
				case 3: // Main Menu
					MistyMiles.screenId = 15;
					midlet.display.setCurrent(midlet.gameScreen);
					break;
				case 4: // Exit
					midlet.destroyApp(false);
					midlet.notifyDestroyed();
					break;
				}
			}
			break;

		// -- Soft keys --
		default:
			// Reached only for keys that map to none of the five game actions. The '*' and '#' keys
			// match the labels on the score screen; the other codes are handled the same way.
			if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) {
				switch (screenState) {
				case 0:
					if (!paused) {
						if (!menuOpen) {
							// Opening the menu always selects Continue.
							menuIndex = 0;
							menuOpen = !menuOpen;
							repaint();
						} else {
							switch (menuIndex) {
							case 0: // Continue
								menuOpen = false;
								repaint();
								break;
							case 1: // New Game
								screenState = 20;
								menuOpen = false;
								break;
							case 2: // Toggle Sound
								if (menuLabels[2].equals("Sound On")) {
									menuLabels[2] = "Sound Off";
									midlet.soundOff = 1;
									try {
										bgPlayer.stop();
									} catch (Exception exception) {
									}
								} else if (menuLabels[2].equals("Sound Off")) {
									menuLabels[2] = "Sound On";
									midlet.soundOff = 0;
								}
								break;
							case 3: // Main Menu
								MistyMiles.screenId = 15;
								midlet.display.setCurrent(midlet.gameScreen);
								break;
							case 4: // Exit
								midlet.destroyApp(false);
								midlet.notifyDestroyed();
								break;
							}
						}
					}
					break;
				case 1:
					// On the score screen this key starts a new game.
					screenState = 20;
					break;
				}
			}
			if (keyCode == -22 || keyCode == KEY_POUND || keyCode == 22 || keyCode == -7) {
				switch (screenState) {
				case 0:
					if (!menuOpen) {
						// Pause toggles only while the menu is closed.
						paused = !paused;
						repaint();
					}
					break;

				case 1:
					// On the score screen this key goes to state 101, which hands the display
					// back.
					screenState = 101;
					break;
				}
			}
			break;
		}
	}

	/**
	 * Handles key release events: releasing a direction key stops continuous
	 * movement while playing.
	 *
	 * @param keyCode the raw key code
	 */
	public final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {

		// -- Direction key release --
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.UP:
		case Canvas.DOWN:
			if (!paused && !menuOpen) {
				switch (screenState) {
				case 0:
					switch (gamePhase) {

					case 1: // Playing - release movement key
						// Clearing keyHeld lets the step in progress finish and then stop.
						keyHeld = 0;
						break;
					}
					break;
				}
			}
			break;
		}
	}

	// =========================================================================
	// Sprite Renderer
	// =========================================================================

	/**
	 * Draws an image through a Sprite with the given transform, converting the
	 * Graphics anchor into a top-left position.
	 *
	 * @param g         the Graphics context
	 * @param img       the image
	 * @param x         X position
	 * @param y         Y position
	 * @param anchor    drawing anchor (e.g., Graphics.LEFT | Graphics.TOP)
	 * @param transform Sprite transform
	 */
	private static void drawSprite(Graphics g, Image img, int x, int y, int anchor, int transform) {
		// Sprite ignores Graphics anchors and positions by its top-left corner, so the anchor
		// becomes an offset. Example: a 16-px image anchored RIGHT at x = 100 is placed at 84.
		// Sprite.TRANS_MIRROR keeps the size, so the offset still holds.
		int xOffset = 0;
		int yOffset = 0;

		if ((anchor & Graphics.RIGHT) != 0) {
			xOffset = -img.getWidth();
		} else if ((anchor & Graphics.HCENTER) != 0) {
			xOffset = -(img.getWidth() >> 1);
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			yOffset = -img.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			yOffset = -(img.getHeight() >> 1);
		}

		Sprite sprite = new Sprite(img);

		sprite.setTransform(transform);

		sprite.setPosition(x + xOffset, y + yOffset);

		sprite.paint(g);
	}

	// =========================================================================
	// Resource Loading
	// =========================================================================

	/**
	 * Loads the music players and all game images.
	 * Errors are caught and printed.
	 */
	private void loadResources() {
		// All loads share one try block. The first failure skips every later load and leaves those
		// fields as they were, which is null after releaseResources.
		try {
			bgStream = getClass().getResourceAsStream("/bg.mid");
			bgPlayer = Manager.createPlayer(bgStream, "audio/midi");
			bgPlayer.realize();

			correctStream = getClass().getResourceAsStream("/correct.mid");
			correctPlayer = Manager.createPlayer(correctStream, "audio/midi");
			correctPlayer.realize();

			angry0Stream = getClass().getResourceAsStream("/angry0.mid");
			angry0Player = Manager.createPlayer(angry0Stream, "audio/midi");
			angry0Player.realize();

			angry1Stream = getClass().getResourceAsStream("/angry1.mid");
			angry1Player = Manager.createPlayer(angry1Stream, "audio/midi");
			angry1Player.realize();

			backgroundImage = Image.createImage("/bg.png");
			horizontalWallImage = Image.createImage("/bwall.png");
			verticalWallImage = Image.createImage("/twall.png");
			chairImage = Image.createImage("/chair.png");
			girlfriendImage = Image.createImage("/gf.png");

			dividerImages = new Image[2];
			thingImages = new Image[3];
			// nthingImages: 0-2 are request bubbles, 3-6 anger icons, 7-10 serving reactions and
			// 11 the bubble frame.
			nthingImages = new Image[12];
			// Eight images, matching the % 8 used when seats are filled in resetGame.
			manImages = new Image[8];
			// girlImages: 0-1 walking down, 2-3 serving while facing down, 4-5 walking up, 6-7
			// walking sideways, 8-9 serving while facing up.
			girlImages = new Image[10];
			tableImages = new Image[3];
			starImages = new Image[6];
			obstacleImages = new Image[3];
			// Ten digit images for the game; the score screen loads its own set of 11.
			scoreDigitImages = new Image[10];
			signImages = new Image[3];
			arrowRightImages = new Image[2];
			arrowLeftImages = new Image[2];

			for (int i = 0; i < arrowRightImages.length; i++) {
				arrowRightImages[i] = Image.createImage(new StringBuffer().append("/arr").append(i).append(".png").toString());
				arrowLeftImages[i] = Image.createImage(new StringBuffer().append("/arl").append(i).append(".png").toString());
			}

			for (int i = 0; i < signImages.length; i++) {
				signImages[i] = Image.createImage(new StringBuffer().append("/sign").append(i).append(".png").toString());
			}

			for (int i = 0; i < scoreDigitImages.length; i++) {
				scoreDigitImages[i] = Image
						.createImage(new StringBuffer().append("/score/").append(i).append(".png").toString());
			}

			for (int i = 0; i < obstacleImages.length; i++) {
				obstacleImages[i] = Image
						.createImage(new StringBuffer().append("/obstacle").append(i).append(".png").toString());
			}

			for (int i = 0; i < starImages.length; i++) {
				starImages[i] = Image.createImage(new StringBuffer().append("/st").append(i).append(".png").toString());
			}

			for (int i = 0; i < thingImages.length; i++) {
				thingImages[i] = Image.createImage(new StringBuffer().append("/thing").append(i).append(".png").toString());
			}

			for (int i = 0; i < nthingImages.length; i++) {
				nthingImages[i] = Image
						.createImage(new StringBuffer().append("/nthing").append(i).append(".png").toString());
			}

			for (int i = 0; i < tableImages.length; i++) {
				tableImages[i] = Image.createImage(new StringBuffer().append("/table").append(i).append(".png").toString());
			}

			for (int i = 0; i < manImages.length; i++) {
				manImages[i] = Image.createImage(new StringBuffer().append("/man/").append(i).append(".png").toString());
			}

			for (int i = 0; i < dividerImages.length; i++) {
				dividerImages[i] = Image
						.createImage(new StringBuffer().append("/divider").append(i).append(".png").toString());
			}

			for (int i = 0; i < girlImages.length; i++) {
				girlImages[i] = Image
						.createImage(new StringBuffer().append("/girl").append(i).append(".png").toString());
			}

		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Error in image loading").append(ex).toString());
		}
	}

	// =========================================================================
	// Game Update Logic
	// =========================================================================

	/**
	 * Core game logic: spawns waiting customers and advances their anger stages.
	 * <p>
	 * Called every frame from {@link #paint(Graphics)} while playing.
	 * </p>
	 */
	private void updateGame() {

		switch (spawnState) {

		// --- State 0: set the delay before the next customer ---
		case 0:
			// A customer is scheduled only while fewer than waitingLimit are waiting; paint
			// raises waitingLimit over time.
			if (waitingCount < waitingLimit) {
				// First customer waits 2 ticks; later ones 5-10
				waitTicks = (waitingCount == 0) ? 2 : 5 + Math.abs(random.nextInt() % 6);
				spawnState = 1;
			}
			break;

		// --- State 1: count down the delay ---
		case 1:
			// The delay counts in ticks of 10 frames. The state moves on one tick after waitTicks
			// reaches 0, so a delay of 2 lasts 3 ticks (30 frames).
			if (frameCounter % 10 == 0) {
				if (waitTicks <= 0) {
					spawnState = 2;
				} else {
					waitTicks--;
				}
			}
			break;

		// --- State 2: pick a random row ---
		case 2:
			// nextInt() % n lies in -(n-1)..n-1, so Math.abs gives 0..n-1; here that is row 0-14.
			pickRow = Math.abs(random.nextInt() % rowCount);
			spawnState = 3;
			break;

		// --- State 3: pick a random column whose neighbours are free ---
		case 3:
			if (pickRow != 0 && pickRow != 7 && pickRow != 8) {
				pickCol = Math.abs(random.nextInt() % (sideColumns * 2 + middleColumns));
			} else {
				// These rows have no middle seats
				pickCol = Math.abs(random.nextInt() % (sideColumns * 2));
				// Draws from the four outer columns only. 0 and 1 stay as they are; 2 and 3 skip
				// the middle block and become 5 and 6.
				if ((pickCol == sideColumns || pickCol == sideColumns + 1)) {
					pickCol += middleColumns;
				}
			}
			// A customer needs the other seats of the same block in this row to be free, so no two
			// customers sit side by side in a block. If the column fails, the state stays at 3 and
			// another column of the same row is tried on the next frame. This repeats until a seat
			// in that row qualifies.
			switch (pickCol) {
			case 0:
				if (tileStates[pickRow][1] == -1) {
					spawnState = 4;
				}
				break;
			case 1:
				if (tileStates[pickRow][0] == -1) {
					spawnState = 4;
				}
				break;
			case 2:
				if (tileStates[pickRow][3] == -1 && tileStates[pickRow][4] == -1) {
					spawnState = 4;
				}
				break;
			case 3:
				if (tileStates[pickRow][2] == -1 && tileStates[pickRow][4] == -1) {
					spawnState = 4;
				}
				break;
			case 4:
				if (tileStates[pickRow][2] == -1 && tileStates[pickRow][3] == -1) {
					spawnState = 4;
				}
				break;
			case 5:
				if (tileStates[pickRow][6] == -1) {
					spawnState = 4;
				}
				break;
			case 6:
				if (tileStates[pickRow][5] == -1) {
					spawnState = 4;
				}
				break;
			}
			break;

		// --- State 4: verify the seat exists and the rows around it are free ---
		case 4:
			if ((tileTypes[pickRow][pickCol] >= 0) && (tileStates[pickRow][pickCol] == -1)) {
				// The seats directly above and below must be free as well. If they are not, state
				// 3 tries another column in the same row.
				if (pickRow > 0 && pickRow < rowCount - 1) {
					// Middle rows: need empty cells above and below
					spawnState = (tileStates[pickRow - 1][pickCol] == -1
							&& tileStates[pickRow + 1][pickCol] == -1) ? 5 : 3;
				}
				if (pickRow == 0) {
					// Top row: need empty cell below
					spawnState = (tileStates[pickRow + 1][pickCol] == -1) ? 5 : 3;
				}
				if (pickRow == rowCount - 1) {
					// Bottom row: need empty cell above
					spawnState = (tileStates[pickRow - 1][pickCol] == -1) ? 5 : 3;
				}
			} else {
				// No seat here or already taken, pick a new row
				spawnState = 2;
			}
			break;

		// --- State 5: place the customer and wait for the next one ---
		case 5:
			// Random request (0-2), the wanted item is request + 1
			tileStates[pickRow][pickCol] = Math.abs(random.nextInt() % 3);
			// While the customer waits, the request 0-2 doubles as the bubble index
			// nthingImages[0-2]. The wanted item 1-3 matches the selectedItem[0] values and
			// thingImages[item - 1].
			tileValues[pickRow][pickCol] = (tileStates[pickRow][pickCol] + 1);
			// The timer starts at 1, the same value serving writes back.
			tileTimers[pickRow][pickCol] = 1;

			// Serving lowers waitingCount again. Customers who reach the last anger stage keep their
			// seat and keep counting.
			waitingCount++;

			spawnState = 0;
			break;
		}

		// =====================================================================
		// Customer anger stages
		// =====================================================================
		for (int i = 0; i < rowCount; i++) {
			// Anger timeline, in ticks of 10 frames, with D = tileStageDelay and S =
			// tileStageStep. State 3 comes at timer D, 4 at D + S, 5 at D + 2S, 6 at D + 3S, and
			// the final count at D + 4S. With D = 10 and S = 30 that is ticks 10, 40, 70, 100 and
			// 130.
			for (int j = 0; j < (sideColumns * 2) + middleColumns; j++) {

				// --- Waiting: after tileStageDelay ticks the customer gets angry ---
				if (tileStates[i][j] >= 0 && tileStates[i][j] <= 2) {
					if (tileTimers[i][j] < tileStageDelay) {
						if (frameCounter % 10 == 0) {
							tileTimers[i][j]++;
						}
					} else {
						if (midlet.soundOff == 0) {
							try {
								angry0Player.start();
							} catch (Exception exception) {
							}
						}
						// Setting 3 here lets the switch below handle the new stage in the same
						// frame.
						tileStates[i][j] = 3;
					}
				}

				switch (tileStates[i][j]) {

				// --- State 3 -> 4 ---
				case 3:
					if (frameCounter % 10 == 0) {
						if (tileTimers[i][j] < (tileStageDelay + tileStageStep)) {
							tileTimers[i][j]++;
						} else {

							tileStates[i][j]++;
						}
					}
					break;

				// --- State 4 -> 5 ---
				case 4:
					if (frameCounter % 10 == 0) {
						if (tileTimers[i][j] < (tileStageDelay + (tileStageStep * 2))) {
							tileTimers[i][j]++;
						} else {
							if (midlet.soundOff == 0) {
								try {
									angry1Player.start();
								} catch (Exception exception) {
								}
							}
							tileStates[i][j]++;
						}
					}
					break;

				// --- State 5 -> 6 ---
				case 5:
					if (frameCounter % 10 == 0) {
						if (tileTimers[i][j] < (tileStageDelay + (tileStageStep * 3))) {
							tileTimers[i][j]++;
						} else {
							// Re-arms the final count, so each customer entering state 6 allows
							// one more count.
							stageFlag = 0;
							tileStates[i][j]++;
						}
					}
					break;

				// --- State 6: shaking; the sixth customer reaching the end ends the game ---
				case 6:
					// In the last stage the customer shakes one pixel left and right every frame.
					tileShifts[i][j] = frameCounter % 2 == 0 ? -1 : 1;
					if (frameCounter % 10 == 0) {
						if (tileTimers[i][j] < (tileStageDelay + (tileStageStep * 4))) {
							tileTimers[i][j]++;
						} else {
							// After a count, stageFlag stays 1 until another customer enters state
							// 6. This stops customers already past the limit from counting again
							// every tick. Five counts are allowed; the next one ends the game.
							if (stageFlag == 0) {
								if (stageCount < 5) {
									stageCount++;
									stageFlag = 1;
								} else {
									// The players are stopped only when sound is on, because they
									// are only started then.
									if (midlet.soundOff == 0) {
										try {
											bgPlayer.stop();
											correctPlayer.stop();
											angry0Player.stop();
											angry1Player.stop();
										} catch (Exception exception) {
										}
									}
									// Phase 2 stops updateGame from running and makes FIRE open
									// the score screen.
									gamePhase = 2;
								}
							}

						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Serves the customers in columns 0 and 1 of the player's row that want the
	 * held item: adds a score depending on their anger and clears the seat.
	 */
	private void serveLeftOfLeftAisle() {
		switch (actionPhase) {
		case 0:
			// At most one customer is served per press, because the first match clears
			// selectedItem[0] and requests (-1 or 1-3) never equal 0. For the same reason empty
			// hands serve nobody.
			for (int k1 = 0; k1 < 2; k1++) {
				if (tileValues[cursorRow[0]][k1] == selectedItem[0]) {
					effectFrame = 0;
					// The reward falls with anger: 100 while waiting, 75 in state 3, 50 in states
					// 4-5 and 25 in state 6. effectIndex picks the matching reaction image 7-10.
					switch (tileStates[cursorRow[0]][k1]) {
					case 0:
					case 1:
					case 2:
						effectIndex = 7;
						score += 100;
						break;
					case 3:
						effectIndex = 8;
						score += 75;
						break;
					case 4:
					case 5:
						effectIndex = 9;
						score += 50;
						break;
					case 6:
						effectIndex = 10;
						score += 25;
						break;
					}
					// Switches into the serving pose that matches her facing: 24 after facing up,
					// 84 after facing down. Other values leave the action unchanged.
					switch (playerAction) {
					case 2:
						playerAction = 24;
						break;
					case 8:
						playerAction = 84;
						break;
					}
					// Keeps the waiting count from going below zero.
					if (waitingCount > 0) {
						waitingCount--;
					}
					selectedItem[0] = 0;
					tileTimers[cursorRow[0]][k1] = 1;
					tileStates[cursorRow[0]][k1] = -1;
					tileValues[cursorRow[0]][k1] = -1;
					if (midlet.soundOff == 0) {
						try {
							correctPlayer.start();
						} catch (Exception exception) {
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Serves the customers in columns 2 and 3 of the player's row.
	 */
	private void serveRightOfLeftAisle() {
		switch (actionPhase) {
		case 0:
			// Columns 2-3 lie to the right of the left aisle; RIGHT reaches here only in rows that
			// have a middle block.
			for (int k1 = 2; k1 < 4; k1++) {
				if (tileValues[cursorRow[0]][k1] == selectedItem[0]) {
					effectFrame = 0;
					switch (tileStates[cursorRow[0]][k1]) {
					case 0:
					case 1:
					case 2:
						effectIndex = 7;
						score += 100;
						break;
					case 3:
						effectIndex = 8;
						score += 75;
						break;
					case 4:
					case 5:
						effectIndex = 9;
						score += 50;
						break;
					case 6:
						effectIndex = 10;
						score += 25;
						break;
					}
					// Right-hand serving poses are 26 (after facing up) and 86 (after facing
					// down).
					switch (playerAction) {
					case 2:
						playerAction = 26;
						break;
					case 8:
						playerAction = 86;
						break;
					}
					if (waitingCount > 0) {
						waitingCount--;
					}
					selectedItem[0] = 0;
					tileTimers[cursorRow[0]][k1] = 1;
					tileStates[cursorRow[0]][k1] = -1;
					tileValues[cursorRow[0]][k1] = -1;
					if (midlet.soundOff == 0) {
						try {
							correctPlayer.start();
						} catch (Exception exception) {
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Serves the customers in columns 3 and 4 of the player's row (right aisle).
	 */
	private void serveLeftOfRightAisle() {
		switch (actionPhase) {
		case 0:
			// Column 3 can be served from both aisles. Here the row is cursorRow[0] - 100.
			for (int k1 = 3; k1 < 5; k1++) {
				if (tileValues[cursorRow[0] - 100][k1] == selectedItem[0]) {
					effectFrame = 0;
					switch (tileStates[cursorRow[0] - 100][k1]) {
					case 0:
					case 1:
					case 2:
						effectIndex = 7;
						score += 100;
						break;
					case 3:
						effectIndex = 8;
						score += 75;
						break;
					case 4:
					case 5:
						effectIndex = 9;
						score += 50;
						break;
					case 6:
						effectIndex = 10;
						score += 25;
						break;
					}
					switch (playerAction) {
					case 2:
						playerAction = 24;
						break;
					case 8:
						playerAction = 84;
						break;
					}
					if (waitingCount > 0) {
						waitingCount--;
					}
					selectedItem[0] = 0;
					tileTimers[cursorRow[0] - 100][k1] = 1;
					tileStates[cursorRow[0] - 100][k1] = -1;
					tileValues[cursorRow[0] - 100][k1] = -1;
					if (midlet.soundOff == 0) {
						try {
							correctPlayer.start();
						} catch (Exception exception) {
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Serves the customers in columns 5 and 6 of the player's row (right aisle).
	 */
	private void serveRightOfRightAisle() {
		switch (actionPhase) {
		case 0:
			// Columns 5-6 lie to the right of the right aisle.
			for (int k1 = 5; k1 < 7; k1++) {
				if (tileValues[cursorRow[0] - 100][k1] == selectedItem[0]) {
					effectFrame = 0;
					switch (tileStates[cursorRow[0] - 100][k1]) {
					case 0:
					case 1:
					case 2:
						effectIndex = 7;
						score += 100;
						break;
					case 3:
						effectIndex = 8;
						score += 75;
						break;
					case 4:
					case 5:
						effectIndex = 9;
						score += 50;
						break;
					case 6:
						effectIndex = 10;
						score += 25;
						break;
					}
					switch (playerAction) {
					case 2:
						playerAction = 26;
						break;
					case 8:
						playerAction = 86;
						break;
					}
					if (waitingCount > 0) {
						waitingCount--;
					}
					selectedItem[0] = 0;
					tileTimers[cursorRow[0] - 100][k1] = 1;
					tileStates[cursorRow[0] - 100][k1] = -1;
					tileValues[cursorRow[0] - 100][k1] = -1;
					if (midlet.soundOff == 0) {
						try {
							correctPlayer.start();
						} catch (Exception exception) {
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Moves the player one row up in the left aisle.
	 */
	private void stepUpLeftAisle() {

		// A row takes three frames. moveDelta goes -4, -9, and then -14 is committed to
		// playerYs[0], since Java division truncates toward zero.
		if (moveSteps[0] < rowMoveSteps) {
			moveDelta = -(moveSteps[0] * cellHeight) / rowMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = -(moveSteps[0] * cellHeight) / rowMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0]--;
			moveSteps[0] = 1;
			// If the key is still held (keyHeld), state 2 continues the walk on the next frame;
			// otherwise the player stops.
			moveState = keyHeld == 0 ? 0 : 2;
		}

		// The walk animation alternates frames 0 and 1 every frame.
		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player from the bottom aisle up into the last row of the left aisle.
	 */
	private void slideUpIntoLeftAisle() {
		// With slideMoveSteps = 6 the slide goes -5, -11, -17, -22, -28, then -34 is committed.
		// From stop 15 this lands on row 14.
		if (moveSteps[0] < slideMoveSteps) {
			moveDelta = -(moveSteps[0] * slideDistance) / slideMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = -(moveSteps[0] * slideDistance) / slideMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0]--;
			moveSteps[0] = 1;
			moveState = keyHeld == 0 ? 0 : 2;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player one row down in the left aisle.
	 */
	private void stepDownLeftAisle() {
		if (moveSteps[0] < rowMoveSteps) {
			moveDelta = (moveSteps[0] * cellHeight) / rowMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = (moveSteps[0] * cellHeight) / rowMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0]++;
			moveSteps[0] = 1;
			moveState = keyHeld == 0 ? 0 : 2;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player from the last row of the left aisle down into the bottom aisle.
	 */
	private void slideDownFromLeftAisle() {
		if (moveSteps[0] < slideMoveSteps) {
			moveDelta = (moveSteps[0] * slideDistance) / slideMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = (moveSteps[0] * slideDistance) / slideMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0]++;
			moveSteps[0] = 1;
			// Reaching the bottom aisle always stops the move, even with the key held.
			moveState = 0;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player one row up in the right aisle.
	 */
	private void stepUpRightAisle() {
		if (moveSteps[0] < rowMoveSteps) {
			moveDelta = -(moveSteps[0] * cellHeight) / rowMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = -(moveSteps[0] * cellHeight) / rowMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0]--;
			moveSteps[0] = 1;
			moveState = keyHeld == 0 ? 0 : 2;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player from the bottom aisle up into the last row (114) of the right aisle.
	 */
	private void slideUpIntoRightAisle() {
		if (moveSteps[0] < slideMoveSteps) {
			moveDelta = -(moveSteps[0] * slideDistance) / slideMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = -(moveSteps[0] * slideDistance) / slideMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			// From stop 18 the slide lands on row 114 of the right aisle.
			cursorRow[0] = 114;
			moveSteps[0] = 1;
			moveState = keyHeld == 0 ? 0 : 2;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player one row down in the right aisle.
	 */
	private void stepDownRightAisle() {
		if (moveSteps[0] < rowMoveSteps) {
			moveDelta = (moveSteps[0] * cellHeight) / rowMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = (moveSteps[0] * cellHeight) / rowMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0]++;
			moveSteps[0] = 1;
			moveState = keyHeld == 0 ? 0 : 2;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Moves the player from the last row of the right aisle down into the bottom aisle (18).
	 */
	private void slideDownFromRightAisle() {
		if (moveSteps[0] < slideMoveSteps) {
			moveDelta = (moveSteps[0] * slideDistance) / slideMoveSteps;
			moveSteps[0]++;
		} else {
			moveDelta = (moveSteps[0] * slideDistance) / slideMoveSteps;
			playerYs[0] += moveDelta;
			moveDelta = 0;
			cursorRow[0] = 18;
			moveSteps[0] = 1;
			// From row 114 the slide lands on stop 18 and always stops.
			moveState = 0;
		}

		if (animTicks[0] < 1) {
			animTicks[0]++;
		} else {
			animTicks[0] = 0;
		}
	}

	/**
	 * Spawns, draws and moves the obstacle in the left or right aisle.
	 * <p>
	 * Patterns 1/2 come in from the top and move down, 3/4 come in from the
	 * bottom and move up. The obstacle stops in front of the player when they
	 * share the aisle and is removed once it leaves the screen.
	 * </p>
	 */
	private void updateEnemy(Graphics g) {

		switch (selectedItem[1]) {

		// --- Wait, then spawn a new obstacle ---
		case 0:
			// The spawn countdown counts moveSteps[1] up to 15. A new obstacle therefore appears
			// 16 ticks (160 frames) after the last one left.
			if (gamePhase == 1 && frameCounter % 10 == 0) {
				if (moveSteps[1] < enemySpawnDelay) {
					moveSteps[1]++;
				} else {
					// Patterns 1 and 3 use the left aisle (x 69), 2 and 4 the right one (x 171).
					// Downward ones start with their bottom edge at y = 0, just above the screen.
					enemyPattern = 1 + (Math.abs(random.nextInt() % 4));
					switch (enemyPattern) {
					case 1:
						playerXs[1] = enemyX0;
						playerYs[1] = 0;
						break;
					case 2:
						playerXs[1] = enemyX1;
						playerYs[1] = 0;
						break;
					case 3:
						playerXs[1] = enemyX0;
						// Y is the bottom edge, so this starts the obstacle a full image height
						// below the extra 20-px band.
						playerYs[1] = screenHeight + obstacleImages[0].getHeight() + 20;
						break;
					case 4:
						playerXs[1] = enemyX1;
						playerYs[1] = screenHeight + obstacleImages[0].getHeight() + 20;
						break;
					}
					moveSteps[1] = 0;
					// enemyPattern keeps its value after the obstacle leaves. The blocking checks
					// in keyPressed and drawPlayer keep reading its last position until the next
					// spawn.
					selectedItem[1] = 1;
				}
			}
			break;

		// --- Active obstacle ---
		case 1:
			switch (enemyPattern) {
			case 1:
			case 2:
				g.drawImage(obstacleImages[2], playerXs[1], playerYs[1], Graphics.BOTTOM | Graphics.HCENTER);
				if (gamePhase == 1) {
					// The obstacle is removed once its bottom edge is more than one image height
					// below the extra band.
					if (playerYs[1] <= screenHeight + 20 + obstacleImages[2].getHeight()) {
						switch (enemyPattern) {
						case 1:
							// While the player is in the left aisle or at stop 15, an obstacle
							// above her halts when its bottom edge is half her height above her
							// feet. Once it is below her it carries on. Elsewhere it moves 1 px
							// per frame.
							if (cursorRow[0] <= 15) {
								if (playerYs[1] > playerYs[0]) {
									playerYs[1]++;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								} else if (playerYs[1] < playerYs[0] - (girlImages[9].getHeight() / 2)) {
									playerYs[1]++;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								}
							} else {
								playerYs[1]++;
							}
							break;
						case 2:
							if ((cursorRow[0] >= 100 && cursorRow[0] <= 114) || cursorRow[0] == 18) {
								if (playerYs[1] > playerYs[0]) {
									playerYs[1]++;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								} else {
									if (playerYs[1] < playerYs[0] - (girlImages[9].getHeight() / 2)) {
										playerYs[1]++;
									}
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								}
							} else {
								playerYs[1]++;
								if (frameCounter % 1 == 0) {
									if (animTicks[1] < 1) {
										animTicks[1]++;
									} else {
										animTicks[1] = 0;
									}
								}
							}
							break;
						}
					} else {
						// Left the screen
						moveSteps[1] = 0;
						selectedItem[1] = 0;
					}
				}
				break;
			case 3:
			case 4:
				// Upward obstacles animate with frames 0 and 1.
				g.drawImage(obstacleImages[animTicks[1]], playerXs[1], playerYs[1], Graphics.BOTTOM | Graphics.HCENTER);
				if (gamePhase == 1) {
					// Y is the bottom edge, so below 0 the whole image has passed the top.
					if (playerYs[1] >= 0) {
						switch (enemyPattern) {
						case 3:
							// An upward obstacle halts once its top edge reaches a quarter of the
							// player's height above her feet.
							if (cursorRow[0] <= 15) {
								if (playerYs[1] < playerYs[0]) {
									playerYs[1]--;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								} else if (playerYs[1] - obstacleImages[0].getHeight() > playerYs[0]
										- (girlImages[9].getHeight() / 4)) {
									playerYs[1]--;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								}
							} else {
								playerYs[1]--;
								if (frameCounter % 1 == 0) {
									if (animTicks[1] < 1) {
										animTicks[1]++;
									} else {
										animTicks[1] = 0;
									}
								}
							}
							break;
						case 4:
							if ((cursorRow[0] >= 100 && cursorRow[0] <= 114) || cursorRow[0] == 18) {
								if (playerYs[1] < playerYs[0]) {
									playerYs[1]--;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								} else if (playerYs[1] - obstacleImages[0].getHeight() > playerYs[0]
										- (girlImages[9].getHeight() / 4)) {
									playerYs[1]--;
									if (frameCounter % 1 == 0) {
										if (animTicks[1] < 1) {
											animTicks[1]++;
										} else {
											animTicks[1] = 0;
										}
									}
								}
							} else {
								playerYs[1]--;
								if (frameCounter % 1 == 0) {
									if (animTicks[1] < 1) {
										animTicks[1]++;
									} else {
										animTicks[1] = 0;
									}
								}
							}
							break;
						}
					} else {
						// Left the screen
						moveSteps[1] = 0;
						selectedItem[1] = 0;
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Draws the player for the current action and advances its movement or
	 * serving effect.
	 */
	private void drawPlayer(Graphics g) {
		switch (playerAction) {

		// --- Action 2: walk up; stop when the obstacle is in the way ---
		case 2:
			g.drawImage(girlImages[animTicks[0] + 4], playerXs[0] + offsetX,
					playerYs[0] + moveDelta, Graphics.BOTTOM | Graphics.HCENTER);

			// Movement advances one step per frame from here, so paint drives the walk.
			if (moveState == 1 || moveState == 2) {

				// Rows 0 and 100 are the top of the aisles.
				if (cursorRow[0] == 0 || cursorRow[0] == 100) {
					moveState = 0;
					return;
				} else if (cursorRow[0] > 0 && cursorRow[0] < 15) {
					// Patterns 1 and 3 use the left aisle. Walking up continues while the obstacle
					// is below her feet or more than one row above them. Otherwise the move is
					// cancelled and keyHeld cleared, so a held key does not keep retrying.
					if ((enemyPattern == 1 || enemyPattern == 3)) {
						if (playerYs[0] < playerYs[1]) {
							stepUpLeftAisle();
							return;
						} else if (playerYs[0] - cellHeight > playerYs[1]) {
							stepUpLeftAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						stepUpLeftAisle();
						return;
					}
				} else if (cursorRow[0] == 15) {
					if ((enemyPattern == 1 || enemyPattern == 3)) {
						if (playerYs[0] < playerYs[1]) {
							slideUpIntoLeftAisle();
							return;
						} else if (playerYs[0] - slideDistance > playerYs[1]) {
							slideUpIntoLeftAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						slideUpIntoLeftAisle();
						return;
					}
				} else if (cursorRow[0] == 18) {
					if ((enemyPattern == 2 || enemyPattern == 4)) {
						if (playerYs[0] < playerYs[1]) {
							slideUpIntoRightAisle();
							return;
						} else if (playerYs[0] - slideDistance > playerYs[1]) {
							slideUpIntoRightAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						slideUpIntoRightAisle();
						return;
					}
				} else if ((cursorRow[0] > 100 && cursorRow[0] <= 114)) {
					if ((enemyPattern == 2 || enemyPattern == 4)) {
						if (playerYs[0] < playerYs[1]) {
							stepUpRightAisle();
							return;
						} else if (playerYs[0] - cellHeight > playerYs[1]) {
							stepUpRightAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						stepUpRightAisle();
						return;
					}
				}

			}

			break;

		// --- Action 4: walk left ---
		case 4:
			// After a horizontal move ends, one frame shows the idle left pose. Then the action
			// returns to facing down and the draw pass to 0.
			if (moveState == 0) {
				g.drawImage(girlImages[0], playerXs[0] + offsetX, playerYs[0] + moveDelta,
						Graphics.BOTTOM | Graphics.HCENTER);
				if (selectedItem[0] > 0) {
					g.drawImage(thingImages[selectedItem[0] - 1], playerXs[0] + offsetX,
							((playerYs[0] + moveDelta) - girlImages[0].getHeight()) + itemOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
				playerAction = 8;
				drawPass = 0;
			}
			// The sideways walk uses frames 6-7; walking right draws the same frames mirrored.
			if (moveState == 1 || moveState == 2) {
				g.drawImage(
						girlImages[animTicks[0] + 6],
						playerXs[0] + offsetX,
						playerYs[0] + moveDelta,
						Graphics.BOTTOM | Graphics.HCENTER);
				if (selectedItem[0] > 0) {
					g.drawImage(thingImages[selectedItem[0] - 1], playerXs[0] + offsetX,
							((playerYs[0] + moveDelta)
									- girlImages[animTicks[0] + 6].getHeight()) + itemOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
				// Bottom-aisle x positions from startX 70: stop 16 at 30, 15 at 70, 17 at 119, 18
				// at 168, 19 at 208.
				switch (cursorRow[0]) {
				case 15:
					if (moveSteps[0] < stepDuration) {
						offsetX = -(moveSteps[0] * leftEndStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = -(moveSteps[0] * leftEndStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0] = 16;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				// Stop 16 is the left end of the bottom aisle.
				case 16:
					moveState = 0;
					break;

				case 17:
					if (moveSteps[0] < stepDuration) {
						offsetX = -(moveSteps[0] * middleStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = -(moveSteps[0] * middleStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0] = 15;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				case 18:
					if (moveSteps[0] < stepDuration) {
						offsetX = -(moveSteps[0] * middleStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = -(moveSteps[0] * middleStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0]--;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				case 19:
					if (moveSteps[0] < stepDuration) {
						offsetX = -(moveSteps[0] * rightEndStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = -(moveSteps[0] * rightEndStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0]--;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				// Crossing to the left aisle at rows 0, 7 and 8 takes 20 frames over 98 px, the
				// same distance as from stop 15 to stop 18. It always stops on arrival.
				case 100:
				case 107:
				case 108:
					if (moveSteps[0] < stepDuration * 2) {
						offsetX = -(moveSteps[0] * middleStepX * 2) / (stepDuration * 2);
						moveSteps[0]++;
					} else {
						offsetX = -(moveSteps[0] * middleStepX * 2) / (stepDuration * 2);
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0] -= 100;
						moveSteps[0] = 1;
						moveState = 0;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;
				}
			}
			break;

		// --- Action 6: walk right ---
		case 6:
			if (moveState == 0) {
				g.drawImage(girlImages[1], playerXs[0] + offsetX, playerYs[0] + moveDelta,
						Graphics.BOTTOM | Graphics.HCENTER);
				if (selectedItem[0] > 0) {
					g.drawImage(thingImages[selectedItem[0] - 1], playerXs[0] + offsetX,
							((playerYs[0] + moveDelta) - girlImages[1].getHeight()) + itemOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
				playerAction = 8;
				drawPass = 0;
			}
			if (moveState == 1 || moveState == 2) {
				// TRANS_MIRROR turns the left-walking frames to face right.
				drawSprite(
						g,
						girlImages[animTicks[0] + 6],
						playerXs[0] + offsetX,
						playerYs[0] + moveDelta,
						Graphics.BOTTOM | Graphics.HCENTER,
						Sprite.TRANS_MIRROR);
				if (selectedItem[0] > 0) {
					g.drawImage(thingImages[selectedItem[0] - 1], playerXs[0] + offsetX,
							((playerYs[0] + moveDelta)
									- girlImages[animTicks[0] + 6].getHeight()) + itemOffsetY,
							Graphics.TOP | Graphics.HCENTER);
				}
				switch (cursorRow[0]) {
				case 0:
				case 7:
				case 8:
					if (moveSteps[0] < stepDuration * 2) {
						offsetX = (moveSteps[0] * middleStepX * 2) / (stepDuration * 2);
						moveSteps[0]++;
					} else {
						offsetX = (moveSteps[0] * middleStepX * 2) / (stepDuration * 2);
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0] += 100;
						moveSteps[0] = 1;
						moveState = 0;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				case 15:
					if (moveSteps[0] < stepDuration) {
						offsetX = (moveSteps[0] * middleStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = (moveSteps[0] * middleStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0] = 17;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				case 16:
					if (moveSteps[0] < stepDuration) {
						offsetX = (moveSteps[0] * leftEndStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = (moveSteps[0] * leftEndStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0] = 15;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				case 17:
					if (moveSteps[0] < stepDuration) {
						offsetX = (moveSteps[0] * middleStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = (moveSteps[0] * middleStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0]++;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				case 18:
					if (moveSteps[0] < stepDuration) {
						offsetX = (moveSteps[0] * rightEndStepX) / stepDuration;
						moveSteps[0]++;
					} else {
						offsetX = (moveSteps[0] * rightEndStepX) / stepDuration;
						playerXs[0] += offsetX;
						offsetX = 0;
						cursorRow[0]++;
						moveSteps[0] = 1;
						moveState = keyHeld == 0 ? 0 : 2;
					}

					if (animTicks[0] < 1) {
						animTicks[0]++;
					} else {
						animTicks[0] = 0;
					}
					return;

				// Stop 19 is the right end of the bottom aisle.
				case 19:
					moveState = 0;
					break;
				}
			}
			break;

		// --- Action 8: walk down; stop when the obstacle is in the way ---
		case 8:
			g.drawImage(girlImages[animTicks[0]], playerXs[0] + offsetX,
					playerYs[0] + moveDelta, Graphics.BOTTOM | Graphics.HCENTER);
			if (selectedItem[0] > 0) {
				g.drawImage(thingImages[selectedItem[0] - 1], playerXs[0] + offsetX,
						((playerYs[0] + moveDelta) - girlImages[animTicks[0]].getHeight()) + itemOffsetY,
						Graphics.TOP | Graphics.HCENTER);
			}
			if (moveState == 1 || moveState == 2) {
				// Walking down is allowed while the obstacle is above her. Otherwise her next
				// position must stay above the obstacle's top edge. Example: feet at 100 and an
				// obstacle bottom at 140 with height 20 give 100 + 14 = 114 < 120, so the step is
				// taken.
				if (cursorRow[0] < 14) {
					if ((enemyPattern == 1 || enemyPattern == 3)) {
						if (playerYs[0] > playerYs[1]) {
							stepDownLeftAisle();
							return;
						} else if (playerYs[0] + cellHeight < playerYs[1] - obstacleImages[2].getHeight()) {
							stepDownLeftAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						stepDownLeftAisle();
						return;
					}
				} else if (cursorRow[0] == 14) {
					if ((enemyPattern == 1 || enemyPattern == 3)) {
						if (playerYs[0] > playerYs[1]) {
							slideDownFromLeftAisle();
							return;
						} else if (playerYs[0] + slideDistance < playerYs[1] - obstacleImages[2].getHeight()) {
							slideDownFromLeftAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						slideDownFromLeftAisle();
						return;
					}
				} else if (cursorRow[0] >= 100 && cursorRow[0] < 114) {
					if ((enemyPattern == 2 || enemyPattern == 4)) {
						if (playerYs[0] > playerYs[1]) {
							stepDownRightAisle();
							return;
						} else if (playerYs[0] + cellHeight < playerYs[1] - obstacleImages[0].getHeight()) {
							stepDownRightAisle();
							return;
						}
						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						stepDownRightAisle();
						return;
					}
				} else if (cursorRow[0] == 114) {

					if ((enemyPattern == 2 || enemyPattern == 4)) {
						if (playerYs[0] > playerYs[1]) {
							slideDownFromRightAisle();
							return;
						} else if (playerYs[0] + slideDistance < playerYs[1] - obstacleImages[0].getHeight()) {
							slideDownFromRightAisle();
							return;
						}

						// Blocked by the obstacle
						keyHeld = 0;
						moveState = 0;
						return;
					} else {
						slideDownFromRightAisle();
						return;
					}
				}
			}
			break;

		// --- Actions 24/26/84/86: serving effect, reaction icon rising with sparkles ---
		case 24: {
			// The reaction icon rises 1 px per frame for 7 frames (effectFrame 0-6). Then the pose
			// returns to facing up (24, 26) or down (84, 86).
			int fxX = playerXs[0] + offsetX;
			int fxY = playerYs[0] + moveDelta - girlImages[2].getHeight() - effectFrame;
			g.drawImage(girlImages[8], playerXs[0] + offsetX, playerYs[0] + moveDelta, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(nthingImages[effectIndex], playerXs[0] + offsetX,
					playerYs[0] + moveDelta - girlImages[8].getHeight() - effectFrame, Graphics.VCENTER | Graphics.HCENTER);
			// Each of the six sparkles takes a random one of the 6 star images every frame, so
			// they flicker.
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX - nthingImages[effectIndex].getWidth() / 2 - 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX + nthingImages[effectIndex].getWidth() / 2 + 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			if (effectFrame < 6) {
				effectFrame++;
				return;
			}
			effectFrame = 0;
			playerAction = 2;
			return;
		}

		case 26: {
			int fxX = playerXs[0] + offsetX;
			int fxY = playerYs[0] + moveDelta - girlImages[2].getHeight() - effectFrame;
			g.drawImage(girlImages[9], playerXs[0] + offsetX, playerYs[0] + moveDelta, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(nthingImages[effectIndex], playerXs[0] + offsetX,
					playerYs[0] + moveDelta - girlImages[9].getHeight() - effectFrame, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX - nthingImages[effectIndex].getWidth() / 2 - 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX + nthingImages[effectIndex].getWidth() / 2 + 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			if (effectFrame < 6) {
				effectFrame++;
				return;
			}
			effectFrame = 0;
			playerAction = 2;
			return;
		}

		case 84: {
			int fxX = playerXs[0] + offsetX;
			int fxY = playerYs[0] + moveDelta - girlImages[2].getHeight() - effectFrame;
			g.drawImage(girlImages[2], playerXs[0] + offsetX, playerYs[0] + moveDelta, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(nthingImages[effectIndex], playerXs[0] + offsetX,
					playerYs[0] + moveDelta - girlImages[2].getHeight() - effectFrame, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX - nthingImages[effectIndex].getWidth() / 2 - 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX + nthingImages[effectIndex].getWidth() / 2 + 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			if (effectFrame < 6) {
				effectFrame++;
				return;
			}
			effectFrame = 0;
			playerAction = 8;
			return;
		}

		case 86: {
			int fxX = playerXs[0] + offsetX;
			int fxY = playerYs[0] + moveDelta - girlImages[2].getHeight() - effectFrame;
			g.drawImage(girlImages[3], playerXs[0] + offsetX, playerYs[0] + moveDelta, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(nthingImages[effectIndex], playerXs[0] + offsetX,
					playerYs[0] + moveDelta - girlImages[3].getHeight() - effectFrame, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX - nthingImages[effectIndex].getWidth() / 2 - 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)], fxX + nthingImages[effectIndex].getWidth() / 2 + 4,
					fxY, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY + nthingImages[effectIndex].getHeight() / 2 + 4, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(starImages[Math.abs(random.nextInt() % 6)],
					fxX - nthingImages[effectIndex].getWidth() / 2 + nthingImages[effectIndex].getWidth() / 4
							+ nthingImages[effectIndex].getWidth() / 2,
					fxY - nthingImages[effectIndex].getHeight() / 2 - 4, Graphics.VCENTER | Graphics.HCENTER);
			if (effectFrame < 6) {
				effectFrame++;
				return;
			}
			effectFrame = 0;
			playerAction = 8;
			return;
		}
		}
	}

	/**
	 * Draws the score centred around the given position.
	 * Handles 1-8 digit scores by drawing each digit image.
	 *
	 * @param g      graphics context
	 * @param cx     center X position
	 * @param y      Y position
	 * @param spacing digit width spacing
	 */
	private void drawScore(Graphics g, int cx, int y, int spacing) {
		Image img = null;
		int x = 0;

		// Digits are centred on cx. An odd digit count puts the middle digit at cx; an even count
		// shifts all digits by half a spacing. Example with 1234, cx 120 and spacing 10: digits at
		// 105, 115, 125 and 135. Negative scores and scores above 99,999,999 draw nothing.
		if (score >= 0 && score <= 9) {
			x = cx;
			img = scoreDigitImages[score];
		} else if (score >= 10 && score <= 99) {
			int tens = score / 10;
			int ones = score - (tens * 10);
			g.drawImage(scoreDigitImages[tens], cx - (spacing / 2), y, Graphics.TOP | Graphics.HCENTER);
			x = cx + (spacing / 2);
			img = scoreDigitImages[ones];
		} else if (score >= 100 && score <= 999) {
			int hundreds = score / 100;
			int tens = (score - (hundreds * 100)) / 10;
			int ones = score - (hundreds * 100) - (tens * 10);
			g.drawImage(scoreDigitImages[hundreds], cx - spacing, y, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tens], cx, y, Graphics.TOP | Graphics.HCENTER);
			x = cx + spacing;
			img = scoreDigitImages[ones];
		} else if (score >= 1000 && score <= 9999) {
			int thousands = score / 1000;
			int hundreds = (score - (thousands * 1000)) / 100;
			int tens = (score - (thousands * 1000) - (hundreds * 100)) / 10;
			int ones = score - (thousands * 1000) - (hundreds * 100) - (tens * 10);
			g.drawImage(scoreDigitImages[thousands], cx - (spacing / 2) - spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundreds], cx - (spacing / 2), y, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tens], cx + (spacing / 2), y, Graphics.TOP | Graphics.HCENTER);
			x = cx + (spacing / 2) + spacing;
			img = scoreDigitImages[ones];
		} else if (score >= 10000 && score <= 99999) {
			int tenThousands = score / 10000;
			int thousands = (score - (tenThousands * 10000)) / 1000;
			int hundreds = (score - (tenThousands * 10000) - (thousands * 1000)) / 100;
			int tens = (score - (tenThousands * 10000) - (thousands * 1000) - (hundreds * 100)) / 10;
			int ones = score - (tenThousands * 10000) - (thousands * 1000) - (hundreds * 100) - (tens * 10);
			g.drawImage(scoreDigitImages[tenThousands], cx - spacing * 2, y, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[thousands], cx - spacing, y, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundreds], cx, y, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tens], cx + spacing, y, Graphics.TOP | Graphics.HCENTER);
			x = cx + spacing * 2;
			img = scoreDigitImages[ones];
		} else if (score >= 100000 && score <= 999999) {
			int hundredThousands = score / 100000;
			int tenThousands = (score - (hundredThousands * 100000)) / 10000;
			int thousands = (score - (hundredThousands * 100000) - (tenThousands * 10000)) / 1000;
			int hundreds = (score - (hundredThousands * 100000) - (tenThousands * 10000) - (thousands * 1000)) / 100;
			int tens = (score - (hundredThousands * 100000) - (tenThousands * 10000) - (thousands * 1000)
					- (hundreds * 100)) / 10;
			int ones = score - (hundredThousands * 100000) - (tenThousands * 10000) - (thousands * 1000)
					- (hundreds * 100) - (tens * 10);
			g.drawImage(scoreDigitImages[hundredThousands], cx - (spacing / 2) - spacing * 2, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tenThousands], cx - (spacing / 2) - spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[thousands], cx - (spacing / 2), y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundreds], cx + (spacing / 2), y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tens], cx + (spacing / 2) + spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			x = cx + (spacing / 2) + spacing * 2;
			img = scoreDigitImages[ones];
		} else if (score >= 1000000 && score <= 9999999) {
			int millions = score / 1000000;
			int hundredThousands = (score - (millions * 1000000)) / 100000;
			int tenThousands = (score - (millions * 1000000) - (hundredThousands * 100000)) / 10000;
			int thousands = (score - (millions * 1000000) - (hundredThousands * 100000)
					- (tenThousands * 10000)) / 1000;
			int hundreds = (score - (millions * 1000000) - (hundredThousands * 100000)
					- (tenThousands * 10000) - (thousands * 1000)) / 100;
			int tens = (score - (millions * 1000000) - (hundredThousands * 100000)
					- (tenThousands * 10000) - (thousands * 1000) - (hundreds * 100)) / 10;
			int ones = score - (millions * 1000000) - (hundredThousands * 100000)
					- (tenThousands * 10000) - (thousands * 1000) - (hundreds * 100) - (tens * 10);
			g.drawImage(scoreDigitImages[millions], cx - spacing * 3, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundredThousands], cx - spacing * 2, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tenThousands], cx - spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[thousands], cx, y, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundreds], cx + spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tens], cx + spacing * 2, y,
					Graphics.TOP | Graphics.HCENTER);
			x = cx + spacing * 3;
			img = scoreDigitImages[ones];
		} else if (score >= 10000000 && score <= 99999999) {
			int tenMillions = score / 10000000;
			int millions = (score - (tenMillions * 10000000)) / 1000000;
			int hundredThousands = (score - (tenMillions * 10000000) - (millions * 1000000)) / 100000;
			int tenThousands = (score - (tenMillions * 10000000) - (millions * 1000000)
					- (hundredThousands * 100000)) / 10000;
			int thousands = (score - (tenMillions * 10000000) - (millions * 1000000)
					- (hundredThousands * 100000) - (tenThousands * 10000)) / 1000;
			int hundreds = (score - (tenMillions * 10000000) - (millions * 1000000)
					- (hundredThousands * 100000) - (tenThousands * 10000)
					- (thousands * 1000)) / 100;
			int tens = (score - (tenMillions * 10000000) - (millions * 1000000)
					- (hundredThousands * 100000) - (tenThousands * 10000) - (thousands * 1000)
					- (hundreds * 100)) / 10;
			int ones = score - (tenMillions * 10000000) - (millions * 1000000)
					- (hundredThousands * 100000) - (tenThousands * 10000) - (thousands * 1000)
					- (hundreds * 100) - (tens * 10);
			g.drawImage(scoreDigitImages[tenMillions], cx - (spacing / 2) - spacing * 3, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[millions], cx - (spacing / 2) - spacing * 2, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundredThousands], cx - (spacing / 2) - spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tenThousands], cx - (spacing / 2), y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[thousands], cx + (spacing / 2), y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[hundreds], cx + (spacing / 2) + spacing, y,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(scoreDigitImages[tens], cx + (spacing / 2) + spacing * 2, y,
					Graphics.TOP | Graphics.HCENTER);
			x = cx + (spacing / 2) + spacing * 3;
			img = scoreDigitImages[ones];
		} else {
			return;
		}
		g.drawImage(img, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Resets the game to initial state for a new round.
	 * Clears the grid, resets all counters, reinitializes the board
	 * and puts the player back at the start position.
	 */
	private void resetGame() {
		gamePhase = 1;
		frameCounter = 1;
		// Customers are drawn 4 px above the chair's top edge.
		customerYOffset = -4;
		playerAction = 8;
		waitTicks = 0;
		spawnState = 0;
		waitingCount = 0;
		tileStageDelay = 10;
		// paint raises the difficulty during a round; a new one starts from the first values.
		tileStageStep = 30;
		waitingLimit = 5;
		pickRow = 0;
		pickCol = 0;
		// Mirrors the left block, so the last right-hand chair ends leftX pixels from the right
		// edge. With a 240-px screen and a 16-px chair this is 240 - 12 - 20 - 16 = 192. It reads
		// chairImage, so it must run after loadResources.
		rightX = screenWidth - leftX - ((sideColumns - 1) * cellWidth) - chairImage.getWidth();
		actionPhase = 0;
		// Pattern 0 matches none of the obstacle checks, so nothing blocks the player until the
		// first obstacle spawns.
		enemyPattern = 0;

		signFrame = 0;
		signType = 0;
		difficultyTick = 0;
		stageCount = 0;
		stageFlag = 0;
		score = 0;
		moveState = 0;
		moveDelta = 0;
		offsetX = 0;
		keyHeld = 0;

		// The slide between the bottom aisle and the last row runs at about the speed of a one-row
		// move. (34 * 3) / 14 - 1 = 7 - 1 = 6 steps of about 5.7 px, against 3 steps of about 4.7
		// px per row.
		slideMoveSteps = ((slideDistance * rowMoveSteps) / cellHeight) - 1;

		drawPass = 0;

		playerXs[0] = startX;
		// Feet of the player at stop 15, below the last row: 63 + 14 * 14 + 34 = 293.
		playerYs[0] = startY + ((rowCount - 1) * cellHeight) + slideDistance;

		// cursorRow[0] encodes the position. 0-14 are the rows of the left aisle and 100-114 the
		// same rows of the right aisle. 15-19 are the stops of the bottom aisle, in screen order
		// 16, 15, 17, 18, 19. Stop 15 leads up into the left aisle and stop 18 into the right one.
		cursorRow[0] = 15;

		// Initialize grid arrays for all seats
		tileTypes = new int[rowCount][(sideColumns * 2) + middleColumns];
		tileTimers = new int[rowCount][(sideColumns * 2) + middleColumns];
		tileStates = new int[rowCount][(sideColumns * 2) + middleColumns];
		tileValues = new int[rowCount][(sideColumns * 2) + middleColumns];
		tileShifts = new int[rowCount][(sideColumns * 2) + middleColumns];

		for (int i = 0; i < rowCount; i++) {
			for (int j = 0; j < (sideColumns * 2) + middleColumns; j++) {

				// Rows 0, 7 and 8 have chairs only in the outer blocks (columns 0-1 and 5-6);
				// these are the rows where the player crosses between the aisles.
				if (i == 0 || i == 7 || i == 8) {

					// These rows have no middle seats
					if ((j > sideColumns - 1) && (j < sideColumns + middleColumns)) {
						tileTypes[i][j] = -1;
					} else {
						tileTypes[i][j] = Math.abs(random.nextInt() % 8);
					}
				} else {
					tileTypes[i][j] = Math.abs(random.nextInt() % 8);
				}

				tileStates[i][j] = -1;
				tileTimers[i][j] = 0;
				tileShifts[i][j] = 0;
				tileValues[i][j] = -1;
			}
		}

		// Index 1 resets the obstacle. selectedItem[1] = 0 makes it inactive and moveSteps[1] = 0
		// restarts its spawn countdown; its position is set again when it spawns.
		for (int i = 0; i < playerXs.length; i++) {
			selectedItem[i] = 0;
			animTicks[i] = 0;
			moveSteps[i] = 0;
		}
	}

	// =========================================================================
	// Utility
	// =========================================================================

	/**
	 * Repaints the whole screen area.
	 */
	public final void repaintScreen() {
		repaint(0, 0, 320, 320);
	}

}
