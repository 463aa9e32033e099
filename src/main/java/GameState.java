import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The screens, the menus and the flow between them that RaceCanvas.paint dispatches.
public final class GameState
{
	public static Image[] images;
	public static int bottomOffset;
	/**
	 * -1 = no screen yet
	 */
	public static int pendingState = -1;
	public static int currentState = -1;
	public static int nextState;           // where a loading or clearing screen goes on to
	public static long splashDeadline;
	public static int menuIndex;
	public static boolean playing;
	public static boolean paused;
	public static int selected;            // the cursor of the screen shown
	public static int defaultSelection;    // the main menu's cursor when it comes back
	public static int difficulty = 1;      // 0 easy, 1 normal, 2 hard
	public static boolean showDebug;
	public static boolean inputEnabled;
	public static int screen;              // which page a screen shows: 25 = results of a race given up
	private static Font font;

	private static String[] menuItems = { "CONTINUE", "SELECT LEVEL", "DIFFICULTY", "SOUND", "HELP", "ABOUT", "EXIT" };
	private static String[] difficultyNames = { "EASY", "NORMAL", "HARD" };
	private static String[] weapons = { "GUN", "MISSILE", "MINE", "HOMING", "SMOKE", "SLOW", "SHAKE", "LOCK" };
	private static String[] help = { "UP/DOWN: SPEED, REVERSE", "LEFT/RIGHT: STEER", "FIRE/5: SHOOT",
			"1, 3: CHANGE WEAPON", "LEFT SOFT: VIEW", "RIGHT SOFT: PAUSE", "DRIVE INTO BONUSES", "FOR WEAPONS AND ENERGY" };

	public static void init()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		bottomOffset = 40;
		inputEnabled = true;
	}

	// the sound prompt, drawn until a soft key answers it: left = sound on, right = off
	public static void renderSoundPrompt(int barHeight)
	{
		Graphics g = RaceCanvas.graphics;
		// held off every frame the prompt is shown, so no music plays until a soft key answers
		GameWorld.musicOn = false;
		g.setColor(0);
		g.fillRect(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		text(g, "ENABLE SOUND?", RaceCanvas.centerY - 10, 0xFFFFFF);
		softKeys(g, "YES", "NO", barHeight);
	}

	public static void enterState(int page, int cursor)
	{
		screen = page;
		selected = cursor;
	}

	// leaves the line-up or the boss title for the stage loading, then the race
	public static void startGame()
	{
		MusicPlayer.stop();
		selected = 0;
		nextState = 0;
		pendingState = 5;
	}

	// the race's head-up display over the 3D view
	public static void renderGame(Graphics g)
	{
		if (GameWorld.musicOn && !MusicPlayer.playing)
			MusicPlayer.play(1);
		Racer player = StageLoader.actors[0];
		g.drawImage(images[2], 0, 0, 20);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString("ENERGY", 4, 2, 20);
		int cap = GameWorld.energyCap(player.levelIndex);
		g.drawRect(4, 22, 101, 9);
		g.setColor(0x20E040);
		// energy in per cent of the car type's cap, clamped to the 100 px bar; cap 140 (type 2)
		// and energy 70 give 50 px
		g.fillRect(5, 23, Math.max(0, Math.min(100, player.energy * 100 / cap)), 8);
		g.setColor(0xFFFFFF);
		// actionIndex 0 is the gun, 5 to 11 are weapons 1 to 7; charges is indexed weapon - 1, so
		// actionIndex 6 shows MINE with charges[1]
		int weapon = player.actionIndex == 0 ? 0 : player.actionIndex - 4;
		// anchor 24 = TOP | RIGHT; 236 is 4 px in from the right edge of a 240 px screen
		g.drawString(weapons[weapon] + (weapon == 0 ? "" : " " + player.charges[weapon - 1]), 236, 2, 24);
		String goal;
		if (StageLoader.goalType == 0)
			goal = "RIVALS " + StageLoader.enemyCount;
		else if (StageLoader.goalType == 1)
			goal = "TIME " + Math.max(0L, (StageLoader.levelDuration - RaceCanvas.gameTime) / 1000L);
		else
			goal = "BONUSES " + StageLoader.bonusesLeft;
		g.drawString(goal, 236, 20, 24);
		if (showDebug)
		{
			g.drawString("X " + (int)(player.wheelPositions[5][0] * 100) + " Z " + (int)(player.wheelPositions[5][2] * 100), 4, 60, 20);
			g.drawString("CELL " + player.currentCell[0] + "," + player.currentCell[1] + " SPEED " + (int)(player.speed * 1000), 4, 78, 20);
			g.drawString("CARS " + RaceCanvas.carCount + " FX " + GameWorld.effects.size() + " UNITS " + GameWorld.units.size(), 4, 96, 20);
		}
	}

	// the main menu
	public static void renderMenu(Graphics g)
	{
		page(g, images[7], "COMBAT RACER");
		for (int i = 0; i < menuItems.length; i++)
			item(g, i == 3 ? "SOUND " + (GameWorld.musicOn ? "ON" : "OFF") : menuItems[i], i);
		softKeys(g, "SELECT", "", 18);
		cursor(menuItems.length);
		if (chosen())
		{
			// kept so the cursor can come back to this item
			defaultSelection = selected;
			switch (selected)
			{
				case 0:
					// currentLevel is a byte; a negative value starts at level 0
					RaceCanvas.selectedLevel = Math.max(0, (int)GameWorld.currentLevel);
					pendingState = 11;
					break;
				case 1:
					pendingState = 9;
					break;
				case 2:
					pendingState = 10;
					break;
				case 3:
					GameWorld.musicOn = !GameWorld.musicOn;
					if (GameWorld.musicOn)
						MusicPlayer.play(0);
					else
						MusicPlayer.stop();
					SaveData.saveRecords();
					break;
				case 4:
					pendingState = 19;
					break;
				case 5:
					pendingState = 2;
					break;
				default:
					// the saving screen stays at least one second before the MIDlet ends
					splashDeadline = RaceCanvas.nowMillis + 1000L;
					pendingState = 3;
			}
		}
	}

	// about the game
	public static void renderAbout(Graphics g)
	{
		page(g, images[0], "COMBAT RACER");
		text(g, "RACE, SHOOT AND", 120, 0xFFFFFF);
		text(g, "OUTLAST YOUR RIVALS", 140, 0xFFFFFF);
		text(g, "27 LEVELS ON 3 STAGES", 170, 0xFFFFFF);
		backOnKey(g);
	}

	// the goodbye logo while the progress is saved, then the MIDlet ends
	public static void renderExit(Graphics g)
	{
		page(g, images[0], "SAVING");
		if (RaceCanvas.nowMillis > splashDeadline)
			Bootstrap.exit();
	}

	// leaving a race: its scene is cleared, then the next screen
	public static void renderLeaveRace(Graphics g)
	{
		page(g, images[11], "PLEASE WAIT");
		MusicPlayer.stop();
		// the scene is cleared before the state moves on, so the next screen starts with no racers
		// or effects
		RaceCanvas.clearScene();
		paused = false;
		pendingState = nextState;
	}

	// the screen behind the stage loading's bar
	public static void renderLoadingScreen(Graphics g)
	{
		page(g, images[0], GameWorld.bossMode ? "BOSS RACE" : "LEVEL " + (RaceCanvas.selectedLevel + 1));
		text(g, "LOADING", 140, 0xFFFFFF);
		pendingState = 16;
	}

	// the outcome and the score, then the next level, the same level again or the menu
	public static void renderResults(Graphics g)
	{
		// NEXT LEVEL only after a win that was not given up and not in the boss race
		boolean next = screen != 25 && GameWorld.raceWon && !GameWorld.bossMode;
		page(g, images[7], screen == 25 ? "RACE GIVEN UP" : GameWorld.raceWon ? "YOU WIN" : "YOU LOSE");
		text(g, "SCORE " + score() + "   BEST " + Math.max(0, (int)GameWorld.bestScore), 160, 0xFFFFFF);
		// first = 1 hides NEXT LEVEL and shifts the items up: cursor 0 is then RETRY, and selected
		// + first maps back to the choices index
		int first = next ? 0 : 1;
		// 26 is the index of the last level, whose next step is the boss race
		String[] choices = { RaceCanvas.selectedLevel == 26 ? "BOSS RACE" : "NEXT LEVEL", "RETRY", "MENU" };
		for (int i = first; i < 3; i++)
			item(g, choices[i], i - first);
		softKeys(g, "SELECT", "", 18);
		cursor(3 - first);
		if (chosen())
		{
			// after a loss, cursor 1 gives 1 + 1 = 2, MENU
			switch (selected + first)
			{
				case 0:
					if (RaceCanvas.selectedLevel == 26)
						nextState = 13;
					else
					{
						RaceCanvas.selectedLevel++;
						nextState = 11;
					}
					break;
				case 1:
					nextState = GameWorld.bossMode ? 13 : 11;
					break;
				default:
					GameWorld.bossMode = false;
					nextState = 1;
			}
			pendingState = 4;
		}
	}

	// the choice of any level reached so far
	public static void renderLevelChoice(Graphics g)
	{
		// the furthest level index, clamped to 0..26; the cursor here counts from 1, so it runs
		// 1..reached + 1
		int reached = Math.min(26, Math.max(0, Math.max((int)GameWorld.bestLevel, (int)GameWorld.currentLevel)));
		page(g, images[8], "SELECT LEVEL");
		text(g, "< LEVEL " + selected + " >", 120, 0xFFE040);
		text(g, "REACHED: " + (reached + 1) + " OF 27", 160, 0xFFFFFF);
		softKeys(g, "START", "BACK", 18);
		if (take(1) || take(4))
			selected = selected > reached ? 1 : selected + 1;
		if (take(2) || take(3))
			selected = selected <= 1 ? reached + 1 : selected - 1;
		if (chosen())
		{
			// back from the shown number to the level index
			RaceCanvas.selectedLevel = selected - 1;
			pendingState = 11;
		}
		if (take(7))
			pendingState = 1;
	}

	// the difficulty
	public static void renderDifficulty(Graphics g)
	{
		page(g, images[10], "DIFFICULTY");
		for (int i = 0; i < 3; i++)
			item(g, difficultyNames[i] + (i == difficulty ? " *" : ""), i);
		softKeys(g, "SELECT", "BACK", 18);
		cursor(3);
		if (chosen())
		{
			difficulty = selected;
			pendingState = 1;
		}
		if (take(7))
			pendingState = 1;
	}

	// the cars lined up before a race
	public static void renderLineUp(Graphics g)
	{
		page(g, images[9], "LEVEL " + (RaceCanvas.selectedLevel + 1));
		text(g, "DIFFICULTY: " + difficultyNames[difficulty], 100, 0xFFFFFF);
		text(g, "PRESS FIRE TO START", 160, 0xFFE040);
		softKeys(g, "START", "BACK", 18);
		if (chosen())
			pendingState = 18;
		if (take(7))
			pendingState = 1;
	}

	// giving up the race, asked from the pause
	public static void renderGiveUp(Graphics g)
	{
		page(g, images[7], "PAUSED");
		text(g, "GIVE UP THE RACE?", 140, 0xFFFFFF);
		softKeys(g, "YES", "NO", 18);
		if (take(6) || take(0))
			pendingState = 7;
		if (take(7))
		{
			selected = 0;
			pendingState = 14;
		}
	}

	// the boss race, after the last level is won
	public static void renderBossRace(Graphics g)
	{
		page(g, images[9], "BOSS RACE");
		text(g, "ALL YOUR RIVALS AT ONCE", 120, 0xFFFFFF);
		text(g, "PRESS FIRE TO START", 160, 0xFFE040);
		softKeys(g, "START", "MENU", 18);
		if (chosen())
		{
			GameWorld.bossMode = true;
			RaceCanvas.selectedLevel = 26;
			pendingState = 18;
		}
		if (take(7))
		{
			GameWorld.bossMode = false;
			pendingState = 1;
		}
	}

	// the pause: resume, sound, give up
	public static void renderPause(Graphics g)
	{
		page(g, images[7], "PAUSED");
		item(g, "RESUME", 0);
		item(g, "SOUND " + (GameWorld.musicOn ? "ON" : "OFF"), 1);
		item(g, "GIVE UP", 2);
		softKeys(g, "SELECT", "RESUME", 18);
		cursor(3);
		// the right soft key is read first; in that frame the choice is not read
		if (take(7))
			pendingState = 0;
		else if (chosen())
		{
			if (selected == 0)
				pendingState = 0;
			else if (selected == 1)
				GameWorld.musicOn = !GameWorld.musicOn;
			else
				pendingState = 12;
		}
	}

	// the race is over: won or lost over the scene, then the results
	public static void renderRaceOver()
	{
		Graphics g = RaceCanvas.graphics;
		g.setFont(font);
		text(g, GameWorld.raceWon ? "YOU WIN" : "YOU LOSE", RaceCanvas.centerY - 10, 0xFFE040);
		if (RaceCanvas.nowMillis > GameWorld.countdownEnd)
		{
			if (GameWorld.raceWon)
			{
				if (!GameWorld.bossMode)
					GameWorld.currentLevel = (byte)Math.min(26, RaceCanvas.selectedLevel + 1);
				GameWorld.bestLevel = (byte)Math.max(GameWorld.bestLevel, GameWorld.currentLevel);
				// score is 0..100, so it fits the byte
				GameWorld.bestScore = (byte)Math.max(GameWorld.bestScore, score());
			}
			SaveData.saveRecords();
			pendingState = 7;
		}
	}

	// help
	public static void renderHelp(Graphics g)
	{
		page(g, images[8], "HELP");
		for (int i = 0; i < help.length; i++)
			text(g, help[i], 60 + 22 * i, 0xFFFFFF);
		backOnKey(g);
	}

	// energy left in per cent after a win
	private static int score()
	{
		Racer player = StageLoader.actors[0];
		// 0 after a loss or a race given up
		if (!GameWorld.raceWon || screen == 25)
			return 0;
		return Math.max(0, Math.min(100, player.energy * 100 / GameWorld.energyCap(player.levelIndex)));
	}

	private static void page(Graphics g, Image image, String title)
	{
		g.setFont(font);
		g.setClip(0, 0, RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		g.drawImage(image, 0, 0, 20);
		text(g, title, 20, 0xFFE040);
	}

	private static void text(Graphics g, String s, int y, int color)
	{
		g.setColor(color);
		g.drawString(s, RaceCanvas.centerX, y, 17);
	}

	private static void item(Graphics g, String s, int index)
	{
		// items are 26 px apart from y 70; the chosen one is marked and yellow
		text(g, (index == selected ? "> " : "") + s + (index == selected ? " <" : ""), 70 + 26 * index, index == selected ? 0xFFE040 : 0xFFFFFF);
	}

	private static void softKeys(Graphics g, String left, String right, int barHeight)
	{
		int y = RaceCanvas.screenHeight - barHeight;
		g.setColor(0x000000);
		g.fillRect(0, y, RaceCanvas.screenWidth, barHeight);
		g.setColor(0xFFFFFF);
		g.drawString(left, 4, RaceCanvas.screenHeight - 1, 36);
		g.drawString(right, RaceCanvas.screenWidth - 4, RaceCanvas.screenHeight - 1, 40);
	}

	private static void backOnKey(Graphics g)
	{
		softKeys(g, "", "BACK", 18);
		if (take(7) || take(6) || take(0))
			pendingState = 1;
	}

	// up and down move the cursor over count items
	private static void cursor(int count)
	{
		if (take(1))
			selected = (selected + count - 1) % count;
		if (take(2))
			selected = (selected + 1) % count;
	}

	// fire or the left soft key
	private static boolean chosen()
	{
		// || stops at the first key down, so the other keeps its press for a later read
		return take(0) || take(6);
	}

	// a key press, used up once read
	private static boolean take(int key)
	{
		boolean down = RaceCanvas.keyStates[key];
		// cleared on read, so one press acts once, not in every frame the key is held
		RaceCanvas.keyStates[key] = false;
		return down;
	}
}
