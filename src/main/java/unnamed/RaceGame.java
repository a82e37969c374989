/*
 * Runs a racing tournament as a screen state machine: 3 is driver choice, 4 a board of race slots,
 * 5 the standings, 2 the pit shop, 1 the race itself and 6 the closing messages. setState drops
 * the assets of the state being left, sets soft keys and posts an event. The type -1 branch of
 * onEvent loads each screen's images and configs and clears ended, which gates both paint and
 * onTick. During a race onTick advances timers, steering, gear, AI cars, collisions and the
 * camera; once the player completes the lap count it waits on penaltyTimer, then scores the race
 * against roundSequence and moves to state 5 or 4. Cars, board flags and tournament progress are
 * fields shared by all these paths, and saveGame packs them into a 20-byte record that setState
 * reads back when leaving state 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RaceGame extends Widget {
	/**
	 * Set to 3000 ms on entering a race; while it is above zero paint draws the start lights, red
	 * above 1000 ms and green below.
	 */
	public int messageTimer;
	/**
	 * Milliseconds since the last updateRanking call; reset to 0 each time the ranking is
	 * recomputed.
	 */
	public int lapTimer;
	/**
	 * Player's speed step, moved by one each STEER_INTERVAL, between 0 and speedCaps[upgrades[1]];
	 * it is the magnitude passed to Trig for the push.
	 */
	public int gear = 0;
	/**
	 * While true, paint and onTick do nothing; setState sets it, and each asset loader clears it
	 * once its images are ready.
	 */
	public boolean ended = false;
	/**
	 * Set when a round of races is cleared without elimination; the next confirm on the standings
	 * loads the next tournament config and zeroes every car's points.
	 */
	public boolean bonusPending = false;
	/**
	 * Ends the tournament: saving is refused and confirming the standings goes to the closing
	 * messages.
	 */
	public boolean eliminated = false;
	public ShopGrid pitMenu;
	public TournamentScreen renderer;
	public RacingCar playerCar;
	/**
	 * Index 3 holds the player until updateStandings sorts the array by finishing order; initCars
	 * puts the cars back in carIds order for the next race.
	 */
	public RacingCar[] cars = new RacingCar[4];
	/**
	 * Variant at each cars index as set after driver choice, used by initCars to undo the
	 * finishing-order sort.
	 */
	public byte[] carIds = new byte[4];
	public boolean gearUp = false;
	public boolean turningLeft = false;
	public boolean turningRight = false;
	/**
	 * When set, the next race tick skips one trackMap.setViewport call.
	 */
	public boolean skipNextFrame = false;
	public static TileMap trackMap;
	public int cameraX;
	public int cameraY;
	public int trackWidth;
	public int trackHeight;
	/**
	 * Pixels added to every board icon's x position.
	 */
	public static final int boardOffset = 30;
	/**
	 * Starts at -1 so the first setState always counts as a change of state.
	 */
	public int state = -1;
	public static Sprite pitStopImage;
	public static Sprite barImage;
	public static Sprite positionsImage;
	public static Sprite[] bonusIcons = new Sprite[2];
	public static Sprite[] positionIcons = new Sprite[4];
	public static SpriteSheet gorghiSprite;
	/**
	 * 3 makes the camera follow the player exactly; any other index eases the camera halfway
	 * toward that car on each tick.
	 */
	public int cameraTarget = 3;
	/**
	 * After the player finishes it is set to 120000 ms; a key press cuts it to 10 and event 11
	 * sets it to 1. When it runs out, the race is scored.
	 */
	public int penaltyTimer = 0;
	/**
	 * physicsTimer, aiTimer, rankTimer and steerTimer each gather elapsed ms and fire their step
	 * when they pass an interval, keeping the remainder.
	 */
	public int physicsTimer = 0;
	public int aiTimer = 0;
	public int rankTimer = 0;
	public int steerTimer = 0;
	/**
	 * Index in cars of the first car found at LevelData.laps, or -1 until one gets there.
	 */
	public int finishIndex = -1;
	/**
	 * True once the player has done all laps: the simulation freezes, standings are re-sorted
	 * every tick and the final order is drawn.
	 */
	public boolean resultsShown = false;
	public boolean loadingGame = false;
	/**
	 * True when the race just run was the expected race of the sequence, or when the start slot
	 * was picked; it decides whether the standings lead back to the board or into a race.
	 */
	public boolean guessCorrect = false;
	public static int maxRounds = 20;
	public static int maxSlots = 20;
	/**
	 * Slots 2 and 17 are always blocked, and the start and pit slots are always revealed.
	 */
	public static int reservedSlotA = 2;
	public static int reservedSlotB = 17;
	public static int startSlot = 7;
	public static int pitSlot = 12;
	/**
	 * One flag per direction, set from the player's angle and passed to chooseDirection.
	 */
	public boolean[] sectorActive = new boolean[4];
	public boolean[] slotRevealed = new boolean[maxSlots];
	/**
	 * Blocked slots are skipped by the cursor and not drawn on the board.
	 */
	public boolean[] slotBlocked = new boolean[maxSlots];
	public short rewardFirst;
	public short rewardSecond;
	/**
	 * Most cars allowed ahead of the player before elimination; it also indexes roundLabels.
	 */
	public short rankThreshold;
	public short roundCount = 0;
	public String tournamentName;
	/**
	 * Race indices of the current round in play order; -1 marks the end of the list.
	 */
	public byte[] roundSequence = new byte[10];
	/**
	 * Board position of each slot in 12-pixel cells; the -1 entries are the reserved slots 2 and
	 * 17, which are blocked and so never drawn.
	 */
	public int[] slotX = { 3, 6, -1, 8, 10, 4, 5, 7, 9, 11, 4, 6, 8, 10, 11, 3, 5, -1, 9, 12 };
	public int[] slotY = { 3, 3, -1, 2, 3, 5, 6, 5, 4, 5, 7, 9, 7, 8, 7, 10, 11, -1, 10, 9 };
	public byte selectedSlot = 0;
	/**
	 * Race index of the slot confirmed on the board, used to choose the map and config_ file when
	 * the race loads.
	 */
	public byte pendingSlot;
	/**
	 * Tournament round, which picks the configTorneo_ file to read.
	 */
	public byte round = 0;
	public byte playerIndex;
	/**
	 * Position within roundSequence of the race the player must run next.
	 */
	public byte sequenceIndex;
	public static String[] raceKindNames;
	/**
	 * One entry per race index 0-15, each an index 1-4 into raceKindNames.
	 */
	public static final byte[] symbolIds = new byte[] { 4, 3, 3, 2, 1, 2, 4, 1, 4, 3, 2, 3, 1, 2, 4, 1 };
	/**
	 * Points added by finishing position, first to fourth.
	 */
	public static final byte[] rankBoost = new byte[] { 10, 7, 3, 1 };
	public String[] slotNames;
	public static String[] messages;
	public static int[] pathX;
	public static int[] pathY;
	public static int[] itemTypes;
	public static String readyText;
	public static String finishText;
	public static String[] roundLabels;
	public static Sprite rampImage;
	public static int rampImageX;
	public static int rampImageY;
	public static int rampHeading;
	public static int rampX;
	public static int rampY;
	public static int rampWidth;
	public static int rampHeight;
	public int obstacleX;
	public int obstacleY;
	public int obstacleLength;
	public int obstacleStage;
	public int obstacleTimer;
	public static SpriteSheet damSprite;
	public static Sprite[] semaphoreImages = new Sprite[2];
	/**
	 * Indexed by obstacle stage 0-7: stageFrame chooses the semaphore image, stageState the dam
	 * frame, with -1 meaning no dam is drawn.
	 */
	public int[] stageFrame = new int[] { 0, 0, 1, 1, 1, 1, 1, 0 };
	public int[] stageState = new int[] { -1, 0, 1, 2, 3, 2, 1, 0 };
	public String[] langLines;
	public static String titleText;
	public static String roundText;
	public static String firstPrizeText;
	public static String secondPrizeText;
	public String progressPrefix;
	public String positionPrefix;
	/**
	 * Column and row steps of the 2 by 2 standings grid.
	 */
	public static final int[] hudOffsets = new int[] { GameMidlet.VIEW_HALF_W, 13 };
	public static SpriteSheet arrowSprite;
	/**
	 * Non-negative push components: 0 is +x, 1 is +y, 2 is -x and 3 is -y.
	 */
	public static int[] pushVector = new int[4];
	/**
	 * Race position to cars index, rebuilt by updateRanking.
	 */
	public byte[] rankOrder = new byte[] { 0, 1, 2, 3 };
	public static String saveLabel;
	public String titleLabel;
	public String roundLabel;
	public String firstPrizeLabel;
	public String secondPrizeLabel;
	public SpriteSheet iconSprite;

	/**
	 * The language file must be read first, because TournamentScreen and ShopGrid are built from
	 * langLines; the field is dropped once both exist.
	 */
	public RaceGame(int width, int height, int x, int y) {
		super(x, y, width, height);
		loadLanguage();
		loadGameConfig();
		renderer = new TournamentScreen(this, langLines);
		RaceGame.trackMap = new TileMap();
		pitMenu = new ShopGrid(this, langLines);
		playerCar = new RacingCar();
		// AI cars take indexes 0-2 and the player takes 3.
		for (int carIndex = 0; carIndex < 3; carIndex++) {
			cars[carIndex] = new RacingCar();
		}
		cars[3] = playerCar;
		langLines = null;
	}

	private void loadLanguage() {
		langLines = GameUtils.readLines("/lang.txt");
		String[] lang = langLines;
		RaceGame.raceKindNames = new String[] { lang[0], lang[1], lang[2], lang[3], lang[4] };
		RaceGame.readyText = lang[5];
		RaceGame.finishText = lang[6];
		RaceGame.roundLabels = new String[] { lang[7], lang[8], lang[9] };
		progressPrefix = lang[10];
		positionPrefix = lang[11];
		RaceGame.saveLabel = lang[12];
		titleLabel = lang[16];
		roundLabel = langLines[13];
		firstPrizeLabel = langLines[14];
		secondPrizeLabel = langLines[15];
		GameUtils.setFontFiles(langLines[44], langLines[45]);
	}

	/**
	 * Clears the menu background, resets the round and opens driver choice.
	 */
	private void startRound() {
		clearBackground();
		resetRound();
		setState(3);
	}

	/**
	 * Wipes the sequence, revealed slots, shop contents, balance and every car's points; the
	 * player is set as the one non-AI car at track index 3.
	 */
	private void resetRound() {
		eliminated = false;
		for (int i = 0; i < roundSequence.length; i++)
			roundSequence[i] = -1;
		resetRevealed();
		pitMenu.clear();
		pitMenu.setBalance(0);
		playerCar.setTrack(false, (byte) 3);
		playerCar.points = 0;
		for (int i = 0; i < cars.length - 1; i++) {
			cars[i].setTrack(true, (byte) i);
			cars[i].points = 0;
		}
		sequenceIndex = 0;
		round = 0;
	}

	public final void setPlayerData(byte[] saved) {
		playerCar.upgrades = saved;
	}

	/**
	 * Splits the last five decimal digits into upgrade levels, highest first; for example 12021
	 * gives {1,2,0,2,1}.
	 */
	private void setCarDigits(int carIndex, int base) {
		cars[carIndex].upgrades = new byte[] { (byte) (base % 100000 / 10000), (byte) (base % 10000 / 1000),
				(byte) (base % 1000 / 100), (byte) (base % 100 / 10), (byte) (base % 10) };
	}

	public final void setState(int next) {
		int oldState = state;
		state = next;
		if (oldState != next) {
			// Leaving driver choice: the selected variant becomes the player at index 3, the other
			// three variants go to the AI cars, and a resumed tournament is restored from the
			// save.
			if (oldState == 3) {
				renderer.unload();
				playerIndex = renderer.selected;
				byte[] saved = renderer.stats[playerIndex];
				for (int i = 0; i < 3; i++)
					if (cars[i].variant == playerIndex && saved != null) {
						RacingCar tmp = cars[i];
						cars[i] = cars[3];
						cars[3] = tmp;
					}
				playerCar = cars[3];
				// Whichever boat this was, the player starts with no coins and no parts. A resumed
				// tournament reads them from the save below.
				playerCar.balance = 0;
				playerCar.upgrades = new byte[5];
				cars[3].variant = playerIndex;
				cars[3].replay = false;
				carIds[3] = playerIndex;
				playerCar.variant = playerIndex;
				playerCar.trackIndex = 3;
				int startRoll = GameUtils.random(4);
				for (int i = 0; i < 3; i++) {
					// For example, playerIndex 2 gives the AI cars variants 3, 0 and 1.
					cars[i].variant = (byte) ((playerIndex + i + 1) % 4);
					cars[i].replay = true;
					carIds[i] = cars[i].variant;
					// Each AI car's track index is recorded here before the start grid is rolled
					// again below.
					rankOrder[i] = cars[i].trackIndex;
				}
				// startRoll r gives the cars r, r+1, r+2 and r+3 modulo 4, so no two cars share a
				// grid slot.
				for (int i = 0; i < 4; i++)
					cars[i].trackIndex = (byte) (startRoll++ % 4);
				if (renderer.tournamentMode && saved != null) {
					// Save bytes 6 and 4 hold the round and race position; the config is reloaded
					// and its race list read again.
					round = saved[6];
					sequenceIndex = saved[4];
					loadTournamentConfig(round);
					resetRevealed();
					String[] config = GameUtils.readLines(new StringBuffer().append("/configTorneo_").append(round)
							.append(".txt").toString());
					roundCount = Short.parseShort(config[4]);
					int slot;
					for (slot = 0; slot < roundCount; slot++)
						roundSequence[slot] = (byte) Short.parseShort(config[5 + slot]);
					while (slot < roundSequence.length)
						roundSequence[slot++] = -1;
					// Bit b of the revealed mask sits in byte 17 + b/8 at position b%8; each set
					// bit reveals race b, and selectedSlot is then set from byte 5.
					for (int bit = 0; bit < 16; bit++)
						if ((saved[17 + bit / 8] & 1 << bit % 8) != 0)
							revealSlot(bit);
					selectedSlot = sequenceToSlot(saved[5]);
					int secondRoll = GameUtils.random(4);
					for (int ci = 0; ci < 4; ci++) {
						// Points are stored by variant, so they follow each driver whatever its
						// index.
						cars[ci].points = saved[7 + cars[ci].variant];
						cars[ci].progress = 0;
						cars[ci].trackIndex = (byte) (secondRoll++ % 4);
					}
					playerCar = cars[3];
					// The balance as the driver choice read it from bytes 11 and 19.
					playerCar.balance = TournamentScreen.tournamentBalances[playerIndex];
					pitMenu.load(saved);
					pitMenu.setBalance(playerCar.balance);
					playerCar.upgrades = new byte[] { saved[12], saved[13], saved[14], saved[15], saved[16] };
				}
				// Other drivers' column start slots and both reserved slots are closed to the
				// cursor.
				for (int i = 0; i < RaceGame.maxSlots; i++)
					slotBlocked[i] = false;
				for (int i = 0; i < 4; i++)
					if (i != playerIndex)
						slotBlocked[sequenceToSlot(TournamentScreen.columnStarts[i])] = true;
				slotBlocked[reservedSlotB] = true;
				slotBlocked[reservedSlotA] = true;
			} else if (oldState == 2) {
				ShopGrid.unloadAssets();
			} else if (oldState == 4 || oldState == 5) {
				unloadScreenImages();
			} else if (oldState == 1) {
				unloadRaceImages();
			}
		}
		// Entering a state: the event names the screen to load, and soft keys match what its keys
		// do.
		if (state == 3) {
			canvas.postEvent(-4, 3, this);
		} else if (state == 2) {
			canvas.postEvent(-4, 2, this);
			canvas.setSoftKeys(null, "OK");
		} else if (state == 1) {
			messageTimer = 3000;
			finishIndex = -1;
			resultsShown = false;
			canvas.postEvent(-4, 1, this);
			canvas.setSoftKeys(null, "MENU");
		} else if (state == 4 || state == 5) {
			// The save key is offered on the standings unless the player is eliminated; when
			// coming from the board with start selected, confirm returns to the board.
			if (state == 5 && selectedSlot == startSlot)
				canvas.setSoftKeys(RaceGame.saveLabel, "OK");
			else if (state == 4)
				canvas.setSoftKeys("MENU", "OK");
			else if (state == 5 && oldState == 4)
				canvas.setSoftKeys(RaceGame.saveLabel, "OK");
			else
				canvas.setSoftKeys(eliminated ? null : RaceGame.saveLabel, "MENU");
			canvas.postEvent(-4, 4, this);
		} else if (state == 6) {
			canvas.setSoftKeys(null, "OK");
			canvas.postEvent(-4, 6, this);
		}
		// Drawing and ticking stop until the loader for the new state clears ended.
		ended = true;
		repaintNeeded = true;
	}

	public final void paint(Graphics graphics) {
		if (!ended) {
			short halfW = GameMidlet.VIEW_HALF_W;
			if (state == 6) {
				// Closing screen: eight message lines under the player's portrait.
				GameUtils.fillBox(graphics, 680128, 0, 0, 240, 320, true);
				TournamentScreen.isolaImage.paint(graphics, halfW, 0);
				GameMidlet.drawImage(TournamentScreen.retinoImage, graphics, 4, 4, 232, 312);
				TournamentScreen.characterSprites[playerCar.variant].paint(graphics, halfW,
						5 + GameMidlet.GRID_Y);
				// the last round uses the second block of final messages
				int firstMessage = round == RaceGame.maxRounds ? 8 : 0;
				canvas.showLayer(1);
				for (int i = 0; i < 8; i++)
					GameUtils.drawText(graphics, RaceGame.messages[i + firstMessage], 0, halfW,
							75 + GameMidlet.GRID_Y + 12 * i, 1);
			} else if (state == 5) {
				// Standings: names and points of cars 3 down to 0 in two columns, race progress or
				// the ready text, the chosen race, both prizes and the round texts.
				GameUtils.fillBox(graphics, 680128, 0, 0, 240, 320, true);
				TournamentScreen.isolaImage.paint(graphics, halfW, 0);
				GameMidlet.drawImage(TournamentScreen.retinoImage, graphics, 4, 4, 232, 312);
				GameUtils.drawText(graphics, tournamentName, 0, halfW, 10, 1);
				for (int i = 0; i < 4; i++) {
					GameUtils.drawText(graphics, RacingCar.labels[cars[3 - i].variant], 0, 10 + i % 2 * hudOffsets[0],
							25 + i / 2 * hudOffsets[1], 0);
					// Points of 10 or more take two digits.
					GameUtils.drawNumber(graphics, cars[3 - i].points, cars[3 - i].points >= 10 ? 2 : 1, 0,
							halfW + i % 2 * hudOffsets[0] - 10, 25 + i / 2 * hudOffsets[1], 1);
				}
				if (eliminated || bonusPending)
					GameUtils.drawText(graphics, RaceGame.readyText, 0, halfW - 10, 64, 1);
				else
					GameUtils.drawText(graphics,
							new StringBuffer().append(progressPrefix).append(sequenceIndex + 1).append("/")
									.append(roundCount).toString(),
							0, halfW - 10, 64, 1);
				if (selectedSlot != startSlot)
					GameUtils.drawText(graphics, slotNames[selectedSlot], 0, halfW, 76, 1);
				GameUtils.drawText(graphics, firstPrizeText, 0, halfW, 100, 1);
				GameUtils.drawText(graphics, secondPrizeText, 0, halfW, 112, 1);
				GameUtils.drawText(graphics, RaceGame.finishText, 0, 10, 290 - 2 * GameMidlet.LINE_STEP, 0);
				GameUtils.drawText(graphics, roundText, 0, 10, 290 - GameMidlet.LINE_STEP, 0);
				GameUtils.drawText(graphics, titleText, 0, 10, 290, 0);
			} else if (state == 4) {
				// Board: each open slot draws frame 5 for start, 4 for pit, 6 for hidden or 1 for
				// revealed, at (12*slotX+30, 12*slotY-10); slot 0 at cell (3,3) lands at (66,26).
				// Hidden slots also get frame 0 three pixels to the left.
				GameUtils.fillBox(graphics, 680128, 0, 0, 240, 320, true);
				TournamentScreen.isolaImage.paint(graphics, halfW, 0);
				iconSprite.frame = 1;
				for (int slot = 0; slot < slotX.length; slot++)
					if (!slotBlocked[slot]) {
						iconSprite.frame = slot == startSlot ? 5
								: (slot == pitSlot ? 4 : (!slotRevealed[slot] ? 6 : 1));
						iconSprite.paintFrame(graphics, 12 * slotX[slot] + RaceGame.boardOffset,
								12 * slotY[slot] - 10);
						if (!slotRevealed[slot]) {
							iconSprite.frame = 0;
							iconSprite.paintFrame(graphics, 12 * slotX[slot] - 3 + RaceGame.boardOffset,
									12 * slotY[slot] - 10);
						}
					}
				iconSprite.frame = 2;
				// Frame 2 marks every race still in the sequence, and frame 3 is the cursor.
				for (int slot = 0; slot < roundSequence.length; slot++)
					if (roundSequence[slot] != -1) {
						byte target = sequenceToSlot(roundSequence[slot]);
						iconSprite.paintFrame(graphics, 12 * slotX[target] + 9 + RaceGame.boardOffset,
								12 * slotY[target] - 4 - 10);
					}
				iconSprite.frame = 3;
				iconSprite.paintFrame(graphics, 12 * slotX[selectedSlot] + 3 + RaceGame.boardOffset,
						12 * slotY[selectedSlot] - 10 - 10);
				GameMidlet.drawImage(TournamentScreen.retinoImage, graphics, 0, 240, 240, 236);
				GameUtils.drawText(graphics, slotNames[selectedSlot], 0, halfW, 245, 1);
				if (selectedSlot != startSlot && selectedSlot != pitSlot) {
					// For a revealed race, symbolIds gives an index 1-4 into raceKindNames. Hidden
					// races show entry 0.
					byte labelIndex = slotRevealed[selectedSlot] ? symbolIds[slotToSequence(selectedSlot)] : (byte) 0;
					GameUtils.drawText(graphics, RaceGame.raceKindNames[labelIndex], 0, halfW, 254, 1);
				}
			} else if (state == 1) {
				// World layers draw first, then cars and the pit stop; each world point is shifted
				// by (cameraX - halfW, cameraY - halfH) into screen space. A throw here skips the
				// rest of the world, but the HUD below still draws.
				try {
					trackMap.paint(graphics);
					drawPickups(graphics, cameraX - halfW, cameraY - GameMidlet.VIEW_HALF_H);
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(
							LevelData.rectX - cameraX + trackMap.tileSize + halfW,
							LevelData.rectY + 4 * trackMap.tileSize - cameraY + GameMidlet.VIEW_HALF_H,
							LevelData.rectWidth - trackMap.tileSize, 3);
					RaceGame.rampImage.paint(graphics, RaceGame.rampImageX - (cameraX - halfW),
							RaceGame.rampImageY - (cameraY - GameMidlet.VIEW_HALF_H));
					for (int i = 0; i < EnemyManager.maxEnemies; i++)
						if (EnemyManager.enemyIds[i] != -1 && EnemyManager.enemyAlive[i]) {
							// An enemy not yet hit draws as a gorghiSprite frame; a hit one shows
							// a bonus icon picked by facing / 2.
							if (!EnemyManager.enemyHit[i]) {
								RaceGame.gorghiSprite.frame = EnemyManager.facing;
								RaceGame.gorghiSprite.paintFrame(graphics,
										trackMap.tileSize * LevelData.pointX[EnemyManager.enemyIds[i]] - 18
												- (cameraX - halfW),
										trackMap.tileSize * LevelData.pointY[EnemyManager.enemyIds[i]] - 25
												- (cameraY - GameMidlet.VIEW_HALF_H));
							} else {
								RaceGame.bonusIcons[EnemyManager.facing / 2].paint(graphics,
										trackMap.tileSize * LevelData.pointX[EnemyManager.enemyIds[i]] - 10
												- (cameraX - halfW),
										trackMap.tileSize * LevelData.pointY[EnemyManager.enemyIds[i]] - 10
												- (cameraY - GameMidlet.VIEW_HALF_H));
							}
						}
					drawObstacle(graphics, cameraX - halfW, cameraY - GameMidlet.VIEW_HALF_H);
					// Bubbles are left out while recoverTimer is between 1 and 1999 ms.
					if (playerCar.recoverTimer <= 0 || playerCar.recoverTimer >= 2000)
						playerCar.drawBubbles(graphics, cameraX - halfW, cameraY - GameMidlet.VIEW_HALF_H);
					for (int i = 0; i < cars.length - 1; i++)
						if (cars[i].recoverTimer <= 0 || cars[i].recoverTimer >= 2000)
							cars[i].drawBubbles(graphics, cameraX - halfW, cameraY - GameMidlet.VIEW_HALF_H);
					for (int i = 0; i < cars.length - 1; i++)
						if (cars[i].onScreen)
							cars[i].render(graphics, cameraX - halfW, cameraY - GameMidlet.VIEW_HALF_H);
					if (playerCar.onScreen)
						playerCar.render(graphics, cameraX - halfW, cameraY - GameMidlet.VIEW_HALF_H);
					RaceGame.pitStopImage.paint(graphics, LevelData.spawnX - cameraX + halfW,
							LevelData.spawnY - cameraY + GameMidlet.VIEW_HALF_H);
					// After the finish, the winner's name sits in the centre, with the other
					// places listed below it in steps of 20 pixels.
					if (resultsShown) {
						GameUtils.drawText(graphics,
								new StringBuffer().append(positionPrefix)
										.append(RacingCar.labels[RacingCar.scratch[0]]).toString(),
								0, halfW, GameMidlet.VIEW_HALF_H, 1);
						for (int i = 1; i < RacingCar.scratch.length; i++)
							GameUtils.drawText(graphics, new StringBuffer().append(i + 1).append(" ")
									.append(RacingCar.labels[RacingCar.scratch[i]]).toString(), 0, 60,
									GameMidlet.VIEW_HALF_H + i * 20, 0);
					}
				} catch (Throwable ex) {

				}
				RaceGame.barImage.paint(graphics, 0, 0);
				graphics.setColor(16777215);
				// Lap boxes are 6 pixels wide from x 172; white covers the unused ones up to 8.
				// With 3 laps the fill starts at x 190 and is 30 wide, and the red outline marks
				// the current lap.
				graphics.fillRect(172 + LevelData.laps * 6, 17, (8 - LevelData.laps) * 6, 6);
				graphics.setColor(16711680);
				if (!resultsShown)
					graphics.drawRect(172 + playerCar.lap * 6, 17, 6, 6);
				graphics.setColor(38, 233, 48);
				// Energy and boost bars scale to 205 and 175 pixels of their maximums.
				graphics.fillRect(16, 4, playerCar.energy * 205 / RacingCar.maxEnergy, 2);
				graphics.setColor(255, 237, 4);
				graphics.fillRect(46, 11, playerCar.boost * 175 / RacingCar.maxBoost, 2);
				int carCount = cars.length;
				// During the race icons follow rankOrder; after the finish cars is already sorted
				// into finishing order.
				for (int i = 0; i < carCount; i++)
					if (!resultsShown)
						RaceGame.positionIcons[cars[rankOrder[i]].variant].paint(graphics, 54 + 11 * i, 17);
					else
						RaceGame.positionIcons[cars[i].variant].paint(graphics, 54 + 11 * i, 17);
				GameUtils.drawNumber(graphics, playerCar.coins, playerCar.coins >= 10 ? 2 : 1, 0, 230, 15, 1);
				if (messageTimer > 0) {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, GameMidlet.VIEW_HALF_H - 5, 240, 10);
					graphics.setColor(messageTimer > 1000 ? 16711680 : 65280);
					// Three start lights at offsets -12, 0 and 12 around the centre.
					for (int offset = -12; offset <= 12; offset += 12)
						graphics.fillArc(halfW - 4 - offset, GameMidlet.VIEW_HALF_H - 4, 8, 8, 0, 360);
				}
			} else if (state == 2)
				pitMenu.render(graphics);
			else if (state == 3)
				renderer.render(graphics);
		}
	}

	/**
	 * Tie-break for equal progress: the car with the larger x + y sum counts as ahead.
	 */
	private static boolean isAhead(RacingCar first, RacingCar second) {
		return second.posX + second.posY > first.posX + first.posY;
	}

	/**
	 * Applies only once results are shown, when cars is sorted by finishing place, so cars[i] gets
	 * rankBoost[i]. The player is eliminated when its place index is above rankThreshold: with a
	 * threshold of 1, third place (index 2) is out.
	 */
	private void advanceRound() {
		int length = cars.length;
		if (resultsShown) {
			for (int i = 0; i < length; i++) {
				cars[i].points += RaceGame.rankBoost[i];
				if (cars[i].variant == playerCar.variant && i > rankThreshold)
					eliminated = true;
			}
		}
	}

	/**
	 * Draws each pickup whose point lies strictly inside the visible area, shrunk by 12 pixels on
	 * the right and bottom edges; itemTypes gives the arrow frame.
	 */
	private void drawPickups(Graphics graphics, int offsetX, int offsetY) {
		int minX = cameraX - GameMidlet.VIEW_HALF_W;
		int minY = cameraY - GameMidlet.VIEW_HALF_H;
		int maxX = GameMidlet.SCREEN_WIDTH + cameraX - GameMidlet.VIEW_HALF_W - 12;
		int maxY = GameMidlet.SCREEN_HEIGHT + cameraY - GameMidlet.VIEW_HALF_H - 12;
		for (int i = 0; i < RaceGame.itemTypes.length; i++)
			if (RaceGame.pathX[i] > minX && RaceGame.pathX[i] < maxX && RaceGame.pathY[i] > minY
					&& RaceGame.pathY[i] < maxY) {
				RaceGame.arrowSprite.frame = RaceGame.itemTypes[i];
				RaceGame.arrowSprite.paintFrame(graphics, RaceGame.pathX[i] - offsetX, RaceGame.pathY[i] - offsetY);
			}
	}

	public final void onTick(int elapsed) {
		if (!ended && state == 1) {
			if (messageTimer > 0)
				messageTimer -= elapsed;
			// When the finish wait runs out, coins move into the balance and the race just run is
			// checked against the expected race.
			if (penaltyTimer > 0) {
				penaltyTimer -= elapsed;
				if (penaltyTimer <= 0) {
					playerCar.balance += playerCar.coins;
					playerCar.coins = 0;
					guessCorrect = roundSequence[sequenceIndex] == slotToSequence(selectedSlot);
					penaltyTimer = 0;
					if (guessCorrect) {
						advanceRound();
						// A won race is hidden on the board again.
						slotRevealed[selectedSlot] = false;
						sequenceIndex++;
						// End of the round's list: cars with more points than the player are
						// counted, and the player never counts itself. Above rankThreshold ends
						// the tournament; otherwise the round advances, with rewardFirst for none
						// ahead or rewardSecond for one ahead.
						if (sequenceIndex == roundSequence.length || roundSequence[sequenceIndex] == -1) {
							int ahead = 0;
							for (int ci = 0; ci < 4; ci++)
								if (cars[ci].points > playerCar.points)
									ahead++;
							if (ahead > rankThreshold)
								eliminated = true;
							else {
								sequenceIndex = 0;
								round = (byte) (round + 1);
								if (round == RaceGame.maxRounds)
									eliminated = true;
								if (ahead == 0)
									playerCar.balance += rewardFirst;
								else if (ahead == 1)
									playerCar.balance += rewardSecond;
								if (!eliminated)
									bonusPending = true;
							}
						} else
							revealSlot(roundSequence[sequenceIndex]);
						if (guessCorrect) {
							setState(5);
						}
					} else {
						// A free race, not the expected one, returns straight to the board.
						setState(4);
					}
					pitMenu.setBalance(playerCar.balance);
				}
			}
			// Cars are checked in array order, so on the same tick the lowest index wins.
			for (int i = 0; i < cars.length; i++)
				if (finishIndex == -1 && cars[i].lap == LevelData.laps)
					finishIndex = i;
			// The player's finish starts a 120 s wait that a key press cuts short.
			if (playerCar.lap == LevelData.laps && penaltyTimer == 0 && !resultsShown) {
				penaltyTimer = 120000;
				resultsShown = true;
			}
			if (!resultsShown) {
				updateObstacle(elapsed);
				playerCar.update(elapsed);
				// Ranking is recomputed at most once every rankInterval ms.
				if (lapTimer > GameMidlet.rankInterval) {
					updateRanking();
					lapTimer = 0;
				} else
					lapTimer = lapTimer + elapsed;
				EnemyManager.update(elapsed);
				for (int i = 0; i < cars.length - 1; i++)
					cars[i].update(elapsed);
				physicsTimer += elapsed;
				if (turningLeft || turningRight)
					steerTimer += elapsed;
				// Holding a turn key turns another 45 degrees every TURN_REPEAT ms. Adding 315 is the
				// same as subtracting 45 modulo 360.
				if (steerTimer > GameMidlet.TURN_REPEAT) {
					steerTimer -= GameMidlet.TURN_REPEAT;
					if (turningLeft)
						playerCar.angle = (playerCar.angle + 315) % 360;
					else if (turningRight)
						playerCar.angle = (playerCar.angle + 45) % 360;
				}
				rankTimer += elapsed;
				// Every STEER_INTERVAL ms the AI cars retarget and the gear steps by one. It is capped by
				// the speed cap of upgrade 1 and floored at 0.
				if (rankTimer > GameMidlet.STEER_INTERVAL) {
					rankTimer -= GameMidlet.STEER_INTERVAL;
					for (int i = 0; i < cars.length - 1; i++)
						cars[i].updateTarget();
					// Example: with gearUp held and a cap of 5, gear climbs 0, 1, 2 up to 5, one
					// step per interval, and falls back one per interval once released.
					gear = gearUp ? Math.min(gear + 1, RacingCar.speedCaps[playerCar.upgrades[1]])
							: Math.max(gear - 1, 0);
				}
				// Upgrade 3 and the variant's drift value shorten the push period; with
				// PUSH_INTERVAL 300, a pickup value of 40 and a drift of 2 it is 300 - 40 - 40 =
				// 220 ms.
				int threshold = GameMidlet.PUSH_INTERVAL - RacingCar.pickupValues[playerCar.upgrades[3]]
						- RacingCar.driftTable[playerCar.variant][3] * 20;
				if (physicsTimer > threshold) {
					physicsTimer -= threshold;
					// The push is split into four non-negative parts for applyPresses.
					int pushX = Trig.cosScaled(gear, playerCar.angle);
					int pushY = Trig.sinScaled(gear, playerCar.angle);
					RaceGame.pushVector[0] = pushX > 0 ? pushX : 0;
					RaceGame.pushVector[2] = pushX < 0 ? -pushX : 0;
					RaceGame.pushVector[3] = pushY < 0 ? -pushY : 0;
					RaceGame.pushVector[1] = pushY > 0 ? pushY : 0;
					playerCar.applyPresses(RaceGame.pushVector);
				}
				aiTimer += elapsed;
				// Collisions run every MOVE_INTERVAL ms, skipping cars still recovering. The player is
				// checked against each AI car first, then each AI pair once.
				if (aiTimer > GameMidlet.MOVE_INTERVAL) {
					aiTimer -= GameMidlet.MOVE_INTERVAL;
					for (int i = 0; i < cars.length - 1; i++)
						if (cars[i].recoverTimer <= 0 && playerCar.jumpTimer <= 0 && playerCar.recoverTimer <= 0)
							playerCar.bump(cars[i]);
					for (int i = 0; i < cars.length - 1; i++)
						for (int other = i + 1; other < cars.length - 1; other++)
							if (cars[i].recoverTimer <= 0 && cars[other].recoverTimer <= 0)
								cars[i].bump(cars[other]);
					if (state == 1) {
						playerCar.move();
						for (int i = 0; i < cars.length - 1; i++)
							cars[i].move();
					}
				}
				// Each sector spans 135 degrees around 0, 90, 180 or 270, so an angle of 45 sets
				// sectors 0 and 1 while 90 sets only sector 1.
				sectorActive[0] = playerCar.angle < 67 || playerCar.angle > 292;
				sectorActive[1] = playerCar.angle > 22 && playerCar.angle < 157;
				sectorActive[2] = playerCar.angle > 112 && playerCar.angle < 248;
				sectorActive[3] = playerCar.angle > 202 && playerCar.angle < 338;
				playerCar.chooseDirection(sectorActive);
			}
			if (cameraTarget == 3) {
				cameraX = playerCar.posX;
				cameraY = playerCar.posY;
			} else {
				cameraX = (cameraX + cars[cameraTarget].posX) / 2;
				cameraY = (cameraY + cars[cameraTarget].posY) / 2;
			}
			// Clamped so that the view never shows past the track edges.
			if (cameraX < GameMidlet.VIEW_HALF_W)
				cameraX = GameMidlet.VIEW_HALF_W;
			else if (cameraX > trackWidth - GameMidlet.VIEW_HALF_W)
				cameraX = trackWidth - GameMidlet.VIEW_HALF_W;
			if (cameraY < GameMidlet.VIEW_HALF_H)
				cameraY = GameMidlet.VIEW_HALF_H;
			else if (cameraY > trackHeight - GameMidlet.VIEW_HALF_H)
				cameraY = trackHeight - GameMidlet.VIEW_HALF_H;
			if (!resultsShown) {
				if (!skipNextFrame)
					trackMap.setViewport(cameraX - GameMidlet.VIEW_HALF_W, cameraY - GameMidlet.VIEW_HALF_H,
							GameMidlet.SCREEN_WIDTH, GameMidlet.SCREEN_HEIGHT);
				else
					skipNextFrame = false;
			} else {
				skipNextFrame = false;
				// After the finish, both orders are rebuilt every tick until the race is scored.
				updateRanking();
				updateStandings();
			}
			repaintNeeded = true;
		}
	}

	/**
	 * Sorts a copy of cars by progress, highest first, with isAhead breaking ties, then maps each
	 * place to the cars index holding that variant.
	 */
	private void updateRanking() {
		int length = cars.length;
		RacingCar[] sorted = new RacingCar[length];
		for (int i = 0; i < length; i++)
			sorted[i] = cars[i];
		for (int i = 0; i < length - 1; i++)
			for (int other = i + 1; other < length; other++)
				if (sorted[i].progress < sorted[other].progress
						|| sorted[i].progress == sorted[other].progress && isAhead(sorted[i], sorted[other])) {
					RacingCar tmp = sorted[i];
					sorted[i] = sorted[other];
					sorted[other] = tmp;
				}
		for (int i = 0; i < length; i++)
			for (int other = 0; other < length; other++)
				if (sorted[i].variant == cars[other].variant)
					rankOrder[i] = (byte) other;
	}

	/**
	 * Sorts cars itself into finishing order, so index 3 may stop being the player; playerCar
	 * still refers to it. scratch gets the variants in place order.
	 */
	private void updateStandings() {
		int length = cars.length;
		for (int i = 0; i < length - 1; i++)
			for (int other = i + 1; other < length; other++)
				if (cars[i].progress < cars[other].progress
						|| cars[i].progress == cars[other].progress && isAhead(cars[i], cars[other])) {
					RacingCar tmp = cars[i];
					cars[i] = cars[other];
					cars[other] = tmp;
				}
		for (int i = 0; i < length; i++)
			RacingCar.scratch[i] = cars[i].variant;
	}

	/**
	 * maxSlots is added before the modulo so moving left from slot 0 wraps to 19. A blocked target
	 * is passed by single steps in the same direction; from slot 12, a move of +5 lands on 17,
	 * which is blocked, then goes on to 18.
	 */
	private void nextSlot(int direction) {
		int candidate = selectedSlot + RaceGame.maxSlots + direction;
		while (true) {
			selectedSlot = (byte) (candidate % RaceGame.maxSlots);
			if (!slotBlocked[selectedSlot])
				break;
			candidate = selectedSlot + RaceGame.maxSlots + (direction > 0 ? 1 : -1);
		}
		if (slotRevealed[selectedSlot])
			canvas.setSoftKeys("MENU", "OK");
		else
			canvas.setSoftKeys("MENU", null);
	}

	// board slots 2, 7, 12 and 17 are reserved; these map between board slots and race indices
	private static byte slotToSequence(int slot) {
		// Example: slot 8 gives 8 - 2 = 6, and sequenceToSlot(6) gives 6 + 2 = 8. A reserved slot
		// shares the index of the slot after it, which is why callers handle start and pit first.
		return (byte) (slot - (slot + 2) / 5);
	}

	private static byte sequenceToSlot(int sequence) {
		return (byte) (sequence + (sequence + 2) / 4);
	}

	/**
	 * Hides every slot except the start and the pit.
	 */
	private void resetRevealed() {
		for (int i = 0; i < RaceGame.maxSlots; i++)
			slotRevealed[i] = false;
		slotRevealed[RaceGame.pitSlot] = true;
		slotRevealed[RaceGame.startSlot] = true;
	}

	/**
	 * Also moves the cursor to the revealed race.
	 */
	public final void revealSlot(int sequence) {
		selectedSlot = sequenceToSlot(sequence);
		slotRevealed[selectedSlot] = true;
	}

	public final void onKeyPress(int key) {
		if (!ended)
			if (state == 5) {
				if (key == -6 || key == 49)
					saveGame();
				else if (key == -7 || key == 53 || key == -5)
					if (eliminated) {
						setState(6);
						canvas.setSoftKeys(null, "OK");
					} else {
						if (bonusPending) {
							loadTournamentConfig(round);
							for (int ci = 0; ci < 4; ci++)
								cars[ci].points = 0;
							bonusPending = false;
						}
						if (guessCorrect)
							setState(4);
						else
							setState(1);
					}
			} else if (state == 4) {
				switch (key) {
				case -6:
				case 49:
				case 51:
					canvas.postEvent(-3, 1, this);
					break;
				case -4:
				case 54:
					nextSlot(1);
					break;
				case -3:
				case 52:
					nextSlot(-1);
					break;
				case -2:
				case 56:
					// A move of 5 slots steps one board row down or up.
					nextSlot(5);
					break;
				case -1:
				case 50:
					nextSlot(-5);
					break;
				case -7:
				case -5:
				case 53:
					// Pit opens the shop and start shows the standings. A revealed race that is
					// the expected one shows the standings before the race; any other revealed
					// race starts at once as a free race. Hidden slots do nothing.
					if (selectedSlot == pitSlot) {
						setState(2);
					} else if (selectedSlot == startSlot) {
						guessCorrect = true;
						setState(5);
					} else if (slotRevealed[selectedSlot]) {
						pendingSlot = slotToSequence(selectedSlot);
						if (roundSequence[sequenceIndex] == slotToSequence(selectedSlot)) {
							guessCorrect = false;
							setState(5);
						} else {
							setState(1);
						}
					}
					break;
				}
				repaintNeeded = true;
			} else if (state == 1) {
				// Once results are shown, any key ends the finish wait on the next tick.
				if (resultsShown) {
					penaltyTimer = 10;
				} else {
					canvas.setSoftKeys(null, "MENU");
					switch (key) {
					case -7:
					case -6:
					case 51:
						canvas.postEvent(-3, 2, this);
						break;
					case -4:
					case 54:
						// A press turns 45 degrees once; holding the key repeats the turn in
						// onTick.
						if (!turningRight) {
							steerTimer = 0;
							playerCar.angle = (playerCar.angle + 45) % 360;
							turningRight = true;
						}
						break;
					case -3:
					case 52:
						if (!turningLeft) {
							steerTimer = 0;
							playerCar.angle = (playerCar.angle + 315) % 360;
							turningLeft = true;
						}
						break;
					case -1:
					case 50:
						gearUp = true;
						break;
					}
				}
				repaintNeeded = true;
			} else if (state == 2) {
				switch (key) {
				case -200:
				case -4:
					pitMenu.moveForward();
					break;
				case -50:
				case -3:
					pitMenu.moveBackward();
					break;
				case -10:
				case -5:
					pitMenu.toggleSlot();
					break;
				case -2:
					pitMenu.moveUp();
					break;
				case -1:
					pitMenu.moveDown();
					break;
				case -7:
				case 53:
					pitMenu.save(this);
					break;
				}
				repaintNeeded = true;
			} else if (state == 3) {
				renderer.onKey(this, key);
				repaintNeeded = true;
			} else if (state == 6) {
				canvas.setSoftKeys(null, null);
				canvas.postEvent(-4, 0, this);
			}
	}

	public final void onKeyRelease(int key) {
		// Clears the held flags that onTick reads for repeated turns and gear steps.
		if (state == 1)
			switch (key) {
			case -6:
			case -3:
			case 52:
				turningLeft = false;
				break;
			case -7:
			case -4:
			case 54:
				turningRight = false;
				break;
			case -2:
				gearUp = false;
				break;
			case -1:
				break;
			}
	}

	/**
	 * Loads the board names and the menu background; the menu panel's width follows its longest
	 * option text at 9 pixels per character plus 13.
	 */
	private void loadImages() {
		slotNames = GameUtils.readLines("/nomipiste.txt");
		TournamentScreen.retinoImage = new Sprite("/imageRetino.png");
		Sprite background = ((GameMidlet) GameCanvas.midlet).createBackground();
		canvas.setProgress(30);
		canvas.background = background;
		OptionMenu menu = canvas.optionMenu;
		int longest = 0;
		int length = menu.optionTexts.length;
		for (int row = 0; row < length; row++) {
			int textLength = menu.optionTexts[row].length();
			if (longest < textLength)
				longest = textLength;
		}
		menu.setExtra(1, TournamentScreen.retinoImage, -24, 10, longest * 9 + 13, 80, -1);
		canvas.setProgress(60);
		menu.setExtra(0, background, -menu.x, -menu.y, 240, 320, -1);
		canvas.setProgress(100);
	}

	private static void clearBackground() {
		canvas.background = null;
		canvas.optionMenu.setExtra(0, null, -48, -64, 240, 320, -1);
	}

	public final void onEvent(int type, int arg, Object source) {
		// Only events from the canvas are handled.
		if (source == canvas)
			switch (type) {
			case -1:
				switch (arg) {
				case -1:
					loadImages();
					break;
				case 0:
					unloadDriverImage();
					loadImages();
					canvas.postEvent(-2, 0, this);
					break;
				case 1:
					// A race slot that matches the expected race loads with the tournament
					// settings of the round; otherwise -1 selects the free-race settings.
					loadRaceConfig(pendingSlot, roundSequence[sequenceIndex] == slotToSequence(selectedSlot) ? round : -1);
					loadRaceImages(pendingSlot);
					canvas.showLayer(1);
					break;
				case 2:
					ShopGrid.loadAssets(canvas, this);
					break;
				case 3:
					renderer.load(canvas, loadingGame, this);
					break;
				case 4:
					if (guessCorrect)
						loadRaceConfig(sequenceIndex, round);
					loadTrackScreen();
					break;
				case 6:
					loadDriverImage();
					break;
				}
				break;
			case 4:
				repaintNeeded = true;
				if (state == 4) {
					if (slotRevealed[selectedSlot])
						canvas.setSoftKeys("MENU", "OK");
					else
						canvas.setSoftKeys("MENU", null);
				}
				break;
			case 6:
				unloadScreenImages();
				loadImages();
				break;
			case 2:
			case 9:
				loadingGame = false;
				// Type 9 loads the TournamentScreen with loadingGame set.
				if (type == 9)
					loadingGame = true;
				try {
					startRound();
				} catch (Throwable ex) {
				}
				break;
			case 10:
				saveGame();
				break;
			case 11:
				// Leaving a race early: coins are lost, places are set in variant order, and a
				// penaltyTimer of 1 scores the race on the next race tick.
				skipNextFrame = true;
				playerCar.coins = 0;
				for (int i = 0; i < 4; i++)
					RacingCar.scratch[i] = (byte) i;
				penaltyTimer = 1;
				unloadScreenImages();
				unloadRaceImages();
				break;
			}
	}

	private void initCars() {
		int startRoll = GameUtils.random(4);
		int scale = trackMap.tileSize;
		// After a race the array is in finishing order, so it is rebuilt in carIds order before
		// the grid is assigned.
		if (cars[3].progress > 0) {
			RacingCar[] ordered = new RacingCar[4];
			for (int target = 0; target < 4; target++)
				for (int source = 0; source < 4; source++)
					if (carIds[target] == cars[source].variant)
						ordered[target] = cars[source];
			cars = ordered;
		}
		// The player takes grid offset (3 + roll) % 4 and AI car i takes (i + roll) % 4, in tiles
		// scaled to pixels.
		playerCar.attachWorld(this, trackMap, 0, LevelData.offsetsX[(3 + startRoll) % 4] * scale,
				LevelData.offsetsY[(3 + startRoll) % 4] * scale);
		setObstacle(LevelData.lastX, LevelData.lastY, LevelData.stepX);
		RaceGame.rampImageX = LevelData.targetX * scale;
		RaceGame.rampImageY = LevelData.targetY * scale;
		RaceGame.rampHeading = 6;
		// The ramp zone starts one tile right of its image and is 2 tiles wide and 5 tiles tall.
		RaceGame.rampX = RaceGame.rampImageX + scale;
		RaceGame.rampY = RaceGame.rampImageY;
		RaceGame.rampWidth = 2 * scale;
		RaceGame.rampHeight = 5 * scale;
		EnemyManager.init(this, LevelData.pointX.length);
		for (int i = 0; i < cars.length - 1; i++)
			cars[i].attachWorld(this, trackMap, 0, LevelData.offsetsX[(i + startRoll) % 4] * scale,
					LevelData.offsetsY[(i + startRoll) % 4] * scale);
		// Track size in pixels is the map size in tiles times tileSize.
		trackWidth = trackMap.mapW * scale;
		trackHeight = trackMap.mapH * scale;
		cameraX = playerCar.posX;
		cameraY = playerCar.posY;
	}

	private static void loadGameConfig() {
		RaceGame.messages = GameUtils.readLines("/messaggiFinali.txt");
		String[] config = GameUtils.readLines("/gameConfig.txt");
		LevelData.maxHealth = Short.parseShort(config[0]);
		GameMidlet.TURN_REPEAT = Short.parseShort(config[1]);
		GameMidlet.MOVE_PROBES = Short.parseShort(config[2]);
		GameMidlet.STEER_INTERVAL = Short.parseShort(config[3]);
		GameMidlet.PUSH_INTERVAL = Short.parseShort(config[4]);
		GameMidlet.MOVE_INTERVAL = Short.parseShort(config[5]);
		GameMidlet.TURN_INTERVAL = Short.parseShort(config[6]);
		RacingCar.speedCaps[2] = Short.parseShort(config[7]);
		RacingCar.speedCaps[1] = RacingCar.speedCaps[2] - 1;
		RacingCar.speedCaps[0] = RacingCar.speedCaps[1] - 1;
		RacingCar.accelRate = Short.parseShort(config[8]);
		RacingCar.decelRate = Short.parseShort(config[9]);
		RacingCar.lapTargets[2] = Short.parseShort(config[10]);
		RacingCar.lapTargets[1] = RacingCar.lapTargets[2] - 1;
		RacingCar.lapTargets[0] = RacingCar.lapTargets[1] - 1;
		RacingCar.drainRates[0] = Short.parseShort(config[11]);
		RacingCar.drainRates[1] = RacingCar.drainRates[0] - 1;
		RacingCar.drainRates[2] = RacingCar.drainRates[1] - 1;
		RacingCar.maxEnergy = Integer.parseInt(config[12]);
		RacingCar.costs[0] = Integer.parseInt(config[13]);
		RacingCar.costs[1] = Integer.parseInt(config[14]);
		RacingCar.costs[2] = Integer.parseInt(config[15]);
		RacingCar.maxBoost = Integer.parseInt(config[16]);
		RacingCar.hitRadius = Short.parseShort(config[17]);
		RacingCar.pickupRadius = Short.parseShort(config[18]);
		for (int i = 0; i < 10; i++)
			ShopGrid.costs[i] = Short.parseShort(config[19 + i]);
		RaceGame.maxRounds = Short.parseShort(config[29]);
	}

	/**
	 * Races of the round just finished are shown on the board; the new round's races are hidden,
	 * and then only its first race is revealed.
	 */
	public final void loadTournamentConfig(int roundNumber) {
		for (int i = 0; i < roundSequence.length && roundSequence[i] != -1; i++)
			slotRevealed[sequenceToSlot(roundSequence[i])] = true;
		// Layout: 0 name, 1 first prize, 2 second prize, 3 rankThreshold, 4 race count, then that
		// many race indices. rankThreshold indexes roundLabels, so it must be 0-2.
		String[] config = GameUtils
				.readLines(new StringBuffer().append("/configTorneo_").append(roundNumber).append(".txt").toString());
		tournamentName = config[0];
		rewardFirst = Short.parseShort(config[1]);
		rewardSecond = Short.parseShort(config[2]);
		rankThreshold = Short.parseShort(config[3]);
		titleText = titleLabel;
		roundText = new StringBuffer().append(roundLabel).append(roundLabels[rankThreshold]).toString();
		firstPrizeText = new StringBuffer().append(firstPrizeLabel).append(rewardFirst).toString();
		secondPrizeText = new StringBuffer().append(secondPrizeLabel).append(rewardSecond).toString();
		for (int s = 0; s < roundSequence.length; s++)
			roundSequence[s] = -1;
		int count = 0;
		roundCount = Short.parseShort(config[4]);
		for (; count < roundCount; count++) {
			roundSequence[count] = (byte) Integer.parseInt(config[5 + count]);
			slotRevealed[sequenceToSlot(roundSequence[count])] = false;
		}
		revealSlot(roundSequence[0]);
	}

	/**
	 * Any parse or read failure is swallowed and leaves the earlier race settings in place.
	 */
	private void loadRaceConfig(int raceIndex, int tournamentIndex) {
		// config_<n>.txt holds: 0 lap count, 1 mode, 2 jumpLength, 3 maxEnemies, 4 spawn chance,
		// and 5-8 AI upgrade numbers by variant. Entries 1 and 2 apply in tournament races too.
		String[] config = GameUtils.readLines(new StringBuffer().append("/config_").append(raceIndex).append(".txt").toString());
		try {
			LevelData.mode = Short.parseShort(config[1]);
			LevelData.jumpLength = Short.parseShort(config[2]);
			if (tournamentIndex == -1) {
				LevelData.laps = Short.parseShort(config[0]);
				EnemyManager.maxEnemies = Short.parseShort(config[3]);
				EnemyManager.spawnChance = Short.parseShort(config[4]);
				// Only the three AI cars get upgrades here, wherever the last race's finishing order
				// put them. The player's are set through setPlayerData or the saved game.
				for (int i = 0; i < cars.length; i++)
					if (cars[i] != playerCar)
						setCarDigits(i, Integer.parseInt(config[5 + cars[i].variant]));
				return;
			}
			// each tournament race takes 7 entries after the race list
			String[] configT = GameUtils.readLines(new StringBuffer().append("/configTorneo_")
					.append(tournamentIndex).append(".txt").toString());
			// Example: with 6 races and sequenceIndex 2, the offset is 5 + 6 + 14 = 25, so laps
			// are at 25, enemies at 26, spawn chance at 27 and AI upgrade numbers at 28-31 by
			// variant.
			int offset = 5 + Short.parseShort(configT[4]) + sequenceIndex * 7;
			LevelData.laps = Short.parseShort(configT[offset]);
			EnemyManager.maxEnemies = Short.parseShort(configT[offset + 1]);
			EnemyManager.spawnChance = Short.parseShort(configT[offset + 2]);
			for (int ci = 0; ci < cars.length; ci++)
				if (cars[ci] != playerCar)
					setCarDigits(ci, Integer.parseInt(configT[offset + 3 + cars[ci].variant]));
			return;
		} catch (Throwable ex) {

		}
	}

	/**
	 * Loads the board icons and backdrops, then re-enables drawing.
	 */
	private void loadTrackScreen() {
		canvas.setProgress(0);
		iconSprite = new SpriteSheet("iconcine");
		canvas.setProgress(25);
		TournamentScreen.retinoImage = new Sprite("/imageRetino.png");
		canvas.setProgress(50);
		TournamentScreen.isolaImage = new Sprite("/imageIsola.png");
		TournamentScreen.isolaImage.setAnchor(1, 16);
		ended = false;
		canvas.setProgress(100);
		repaintNeeded = true;
	}

	private void unloadScreenImages() {
		iconSprite = null;
		TournamentScreen.isolaImage = null;
		TournamentScreen.retinoImage = null;
	}

	/**
	 * The map loads first and LevelData reads its shadow data; tile kind 0 is not walkable and
	 * kinds 1-4 are. A failure in either block is swallowed, and initCars still runs.
	 */
	private void loadRaceImages(int mapIndex) {
		canvas.setProgress(0);
		try {
			if (RaceGame.trackMap == null)
				RaceGame.trackMap = new TileMap();
			RaceGame.trackMap.loadMap(new StringBuffer().append("/").append(mapIndex).append(".map").toString());
			RaceGame.trackMap.setWalkable(new boolean[] { false, true, true, true, true });
			LevelData.loadLevel(RaceGame.trackMap.shadowData);
		} catch (Throwable ex) {

		}
		canvas.setProgress(20);
		try {
			Sprite bonusImage = new Sprite("/bonus.png");
			Sprite semaphoreSheet = new Sprite("/imageSemaforo.png");
			Sprite scia = new Sprite("/imageScia.png");
			Sprite gommoni = new Sprite("/imageGommoni.png");
			RacingCar.headSprite = new SpriteSheet("imageMotore");
			RacingCar.headSprite.setAnchor(1, 2);
			RaceGame.gorghiSprite = new SpriteSheet("imageGorghi");
			RaceGame.damSprite = new SpriteSheet("imageDiga");
			for (int i = 0; i < 2; i++) {
				// Cuts 9-pixel semaphore frames, 20-pixel bonus icons and 11-pixel trail frames;
				// semaphore 0 takes the right frame of the sheet and semaphore 1 the left.
				RaceGame.semaphoreImages[i] = new Sprite(semaphoreSheet, 9 - i * 9, 0, 9, 9);
				RaceGame.bonusIcons[i] = new Sprite(bonusImage, 20 * i, 0, 20, 20);
				RacingCar.statusSprites[i] = new Sprite(scia, i * 11, 0, 11, 11);
			}
			canvas.setProgress(40);
			for (int i = 0; i < 4; i++) {
				// Four 27-pixel body frames at x 0-81, then the shadow at x 108.
				RacingCar.bodySprites[i] = new Sprite(gommoni, i * 27, 0, 27, 27);
				RacingCar.bodySprites[i].setAnchor(1, 2);
			}
			RacingCar.shadowSprite = new Sprite(gommoni, 108, 0, 27, 27);
			RacingCar.shadowSprite.setAnchor(1, 2);
			RaceGame.pitStopImage = new Sprite("/imagePitStop.png");
			canvas.setProgress(60);
			RaceGame.rampImage = new Sprite("/rampadestra.png");
			RaceGame.barImage = new Sprite("/barra.png");
			RaceGame.positionsImage = new Sprite("/imagePosizioni.png");
			for (int i = 0; i < cars.length; i++)
				RaceGame.positionIcons[i] = new Sprite(RaceGame.positionsImage, 9 * i, 0, 9, 9);
			RaceGame.arrowSprite = new SpriteSheet("imageFrecce");
			canvas.setProgress(80);
			RacingCar.tailSprite = new SpriteSheet("imageRemate");
		} catch (Throwable ex) {

		}
		initCars();
		canvas.setProgress(100);
		ended = false;
	}

	/**
	 * Drops every race image reference and releases the map.
	 */
	private void unloadRaceImages() {
		RaceGame.trackMap.release();
		RacingCar.headSprite = null;
		RaceGame.gorghiSprite = null;
		RaceGame.damSprite = null;
		for (int i = 0; i < 2; i++) {
			RaceGame.semaphoreImages[i] = null;
			RaceGame.bonusIcons[i] = null;
			RacingCar.statusSprites[i] = null;
		}
		for (int i = 0; i < 4; i++)
			RacingCar.bodySprites[i] = null;
		RacingCar.shadowSprite = null;
		RaceGame.pitStopImage = null;
		RaceGame.rampImage = null;
		RaceGame.barImage = null;
		RaceGame.positionsImage = null;
		for (int i = 0; i < cars.length; i++)
			RaceGame.positionIcons[i] = null;
		RaceGame.arrowSprite = null;
		RacingCar.tailSprite = null;
	}

	/**
	 * Loads the player's portrait and the backdrops for the closing screen.
	 */
	private void loadDriverImage() {
		canvas.setProgress(0);
		TournamentScreen.characterSprites[playerCar.variant] = new Sprite(new StringBuffer().append("/imagePersonaggio")
				.append(playerCar.variant).append(".png").toString());
		TournamentScreen.characterSprites[playerCar.variant].setAnchor(1, 16);
		canvas.setProgress(50);
		TournamentScreen.isolaImage = new Sprite("/imageIsola.png");
		TournamentScreen.isolaImage.setAnchor(1, 16);
		canvas.setProgress(90);
		TournamentScreen.retinoImage = new Sprite("/imageRetino.png");
		canvas.setProgress(100);
		ended = false;
	}

	private void unloadDriverImage() {
		TournamentScreen.characterSprites[playerCar.variant] = null;
		TournamentScreen.isolaImage = null;
		TournamentScreen.retinoImage = null;
	}

	/**
	 * Edges count as inside: x == rx + rw still returns true.
	 */
	public static boolean containsRect(int x, int y, int rx, int ry, int rw, int rh) {
		if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh)
			return true;
		return false;
	}

	/**
	 * The obstacle sits at tile column x and spans length tiles down from tile row y.
	 */
	private void setObstacle(int x, int y, int length) {
		obstacleX = x;
		obstacleY = y;
		obstacleLength = length;
		// The first stage change comes 1000 ms plus GameUtils.random(10000) after setup.
		obstacleTimer = 1000 + GameUtils.random(10000);
		obstacleStage = 0;
	}

	/**
	 * Stages 3, 4 and 5 block, where stageState reaches 2 or more.
	 */
	public final boolean isBlocking() {
		if (stageState[obstacleStage] >= 2)
			return true;
		return false;
	}

	public final boolean isInZone(long x, long y) {
		if (x > obstacleY * trackMap.tileSize * y && x < (obstacleY + obstacleLength) * trackMap.tileSize * y)
			return true;
		return false;
	}

	/**
	 * The time set when leaving stage k is how long stage k+1 lasts, so stage 5 holds for 5000 ms
	 * and the others for 500 ms. Stage 7 wraps to 0 with a fresh random wait, and any overshoot
	 * past zero is not carried over.
	 */
	private void updateObstacle(int elapsed) {
		obstacleTimer -= elapsed;
		if (obstacleTimer < 0) {
			int nextStage;
			switch (obstacleStage) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
				obstacleTimer = 500;
				nextStage = obstacleStage + 1;
				break;
			case 4:
				obstacleTimer = 5000;
				nextStage = obstacleStage + 1;
				break;
			case 7:
				obstacleTimer = 1000 + GameUtils.random(10000);
				nextStage = 0;
				break;
			default:
				return;
			}
			obstacleStage = nextStage;
		}
	}

	/**
	 * Semaphore lights mark both ends of the span; dam segments are drawn every 30 pixels from 29
	 * below the top, and a last one sits 41 above the bottom end.
	 */
	private void drawObstacle(Graphics graphics, int offsetX, int offsetY) {
		RaceGame.semaphoreImages[stageFrame[obstacleStage]].paint(graphics,
				trackMap.tileSize * obstacleX - offsetX, trackMap.tileSize * obstacleY - offsetY);
		RaceGame.semaphoreImages[stageFrame[obstacleStage]].paint(graphics,
				trackMap.tileSize * obstacleX - offsetX,
				trackMap.tileSize * (obstacleY + obstacleLength) - offsetY);
		if (stageState[obstacleStage] != -1) {
			RaceGame.damSprite.frame = stageState[obstacleStage];
			for (int y = trackMap.tileSize * obstacleY + 9 + 20; y < trackMap.tileSize * (obstacleY + obstacleLength)
					+ 9 - 50; y += 30)
				RaceGame.damSprite.paintFrame(graphics, trackMap.tileSize * obstacleX + 2 - offsetX, y - offsetY);
			RaceGame.damSprite.paintFrame(graphics, trackMap.tileSize * obstacleX + 2 - offsetX,
					trackMap.tileSize * (obstacleY + obstacleLength) + 9 - 50 - offsetY);
		}
	}

	// saved layout: 0-3 car variants, 4 race index, 5 current race, 6 round, 7-10 points by variant,
	// 11 balance low byte, 12-16 upgrades, 17-18 revealed race bits, 19 balance high byte
	private void saveGame() {
		// A tournament that is over, lost or won, has no race left to resume.
		if (eliminated)
			return;
		// The balance is split into low and high bytes: 300 stores 44 in byte 11 and 1 in byte 19.
		byte[] data = new byte[20];
		for (int i = 0; i < 4; i++)
			data[i] = cars[i].variant;
		data[4] = sequenceIndex;
		data[5] = roundSequence[sequenceIndex];
		data[6] = round;
		for (int i = 0; i < 4; i++)
			data[7 + cars[i].variant] = cars[i].points;
		data[11] = (byte) playerCar.balance;
		data[19] = (byte) (playerCar.balance >> 8);
		for (int i = 0; i < 5; i++)
			data[12 + i] = playerCar.upgrades[i];
		data[18] = 0;
		data[17] = 0;
		// Race i sets bit i%8 of byte 17 + i/8, so race 10 is bit 2 of byte 18; the record is
		// saved under the driver's label.
		for (int i = 0; i < 16; i++)
			if (slotRevealed[sequenceToSlot(i)])
				data[17 + i / 8] = (byte) (data[17 + i / 8] | 1 << i % 8);
		GameUtils.save(data, RacingCar.labels[playerCar.variant]);
		canvas.setSoftKeys(null, "OK");
		repaintNeeded = true;
	}

}
