/*
 * Drives one running game through its menus, races, pauses and results, with keys and choices sent
 * through GameDriver and static game fields changed on the game thread, and checks the shared
 * static state after each step. The game is started once for all tests. Each test starts its own
 * race and returns to state 1 before it ends. toState and endRace each pair an action with waits
 * on GameState.currentState.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// From the menu through races, pauses and results, with key events.
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		GameDriver.startToMenu(GameDriver.RIGHT_SOFT);
	}

	/**
	 * Sends key, then waits up to 10000 for GameState.currentState to equal state; press is given
	 * the same condition.
	 */
	private static void toState(int key, int state) throws Exception
	{
		GameDriver.press(key, () -> GameState.currentState == state);
		GameDriver.waitFor("state " + state, 10000, () -> GameState.currentState == state);
	}

	/**
	 * Applies how on the game thread, then waits for state 15 and only after that for state 7,
	 * where the results are offered.
	 */
	private static void endRace(Runnable how) throws Exception
	{
		GameDriver.onGameThread(how);
		GameDriver.waitFor("the race over", 5000, () -> GameState.currentState == 15);
		GameDriver.waitFor("the results", 6000, () -> GameState.currentState == 7);
	}

	@Test
	public void chosenLevelRacesPausesResumesAndIsGivenUp() throws Exception
	{
		GameDriver.startRace(2);
		assertEquals(2, GameWorld.currentLevel);
		// Index 2 is level three by this message, and its settings leave pickups off.
		assertFalse("level 3's own settings", StageLoader.pickupsEnabled);
		toState(GameDriver.RIGHT_SOFT, 14);
		long time = RaceCanvas.gameTime;
		Thread.sleep(600);
		assertEquals("time stands still", time, RaceCanvas.gameTime);
		toState(GameDriver.FIRE, 0);
		GameDriver.waitFor("time going on", 2000, () -> RaceCanvas.gameTime > time);
		// The clock resumes from its paused value, so the paused stretch is not added: paused at
		// 5000, it must read 5001 to 5499 here.
		assertTrue("from where it stopped", RaceCanvas.gameTime < time + 500);
		toState(GameDriver.RIGHT_SOFT, 14);
		GameDriver.choose(2, () -> GameState.currentState == 12);
		toState(GameDriver.LEFT_SOFT, 7);
		assertEquals("given up", 25, GameState.screen);
		GameDriver.choose(1, () -> GameState.currentState == 1);
		// Leaving the results empties GameWorld.racers and leaves no object with user ID 103 in
		// the world.
		assertTrue("scene cleared", GameWorld.racers.isEmpty());
		assertNull(RaceCanvas.world.find(103));
		assertFalse(GameState.paused);
	}

	@Test
	public void wonRaceGoesOnAndItsProgressIsOfferedAfterARestart() throws Exception
	{
		GameDriver.startRace(0);
		endRace(() -> StageLoader.enemyCount = 0);
		assertTrue("won", GameWorld.raceWon);
		assertTrue(GameWorld.bestLevel >= 1);
		GameDriver.choose(0, () -> GameState.currentState == 11);
		assertEquals("the next level", 1, RaceCanvas.selectedLevel);
		toState(GameDriver.RIGHT_SOFT, 1);
		// a restart: the values of a fresh start, then the start's reading of the record store
		GameDriver.onGameThread(() -> {
			GameWorld.currentLevel = 0;
			GameWorld.bestLevel = 0;
			SaveData.openStore();
			SaveData.loadRecords();
		});
		// Only the reload can have set currentLevel back to 1, so winning level 0 stored level 1.
		assertEquals(1, GameWorld.currentLevel);
		assertTrue(GameWorld.bestLevel >= 1);
		GameDriver.choose(0, () -> GameState.currentState == 11);
		assertEquals("continue at the level reached", 1, RaceCanvas.selectedLevel);
		toState(GameDriver.RIGHT_SOFT, 1);
	}

	@Test
	public void lostRaceOffersTheSameLevelAgain() throws Exception
	{
		GameDriver.startRace(0);
		Racer rival = (Racer)GameWorld.racers.lastElement();
		endRace(() -> {
			// a rival near the player, due to choose its goal in the frame the player is destroyed
			rival.turnRight = rival.rightReady = true;
			rival.actionIndex = 0;
			rival.speed = 0.0F;
			rival.savedSpeed = 0.00001F;
			rival.accelerating = rival.braking = false;
			// tick goes from 9 to 10, which shows the rival's frame ran through even though the
			// player was destroyed in that frame.
			rival.tick = 9;
			System.arraycopy(rival.currentCell, 0, Racer.pathCellLast, 0, 2);
			// actors[0] is the player, and zero energy ends the race as lost.
			StageLoader.actors[0].energy = 0;
		});
		assertFalse("lost", GameWorld.raceWon);
		assertEquals("the rival's frame ran through", 10, rival.tick);
		GameDriver.choose(0, () -> GameState.currentState == 11);
		assertEquals(0, RaceCanvas.selectedLevel);
		assertTrue(GameWorld.racers.isEmpty());
		toState(GameDriver.RIGHT_SOFT, 1);
	}

	@Test
	public void winningTheLastLevelLeadsToTheBossRace() throws Exception
	{
		GameDriver.onGameThread(() -> GameWorld.bestLevel = 26);
		GameDriver.startRace(26);
		endRace(() -> StageLoader.enemyCount = 0);
		// After a win on index 26, choice 0 leads to state 13 instead of 11, and FIRE there starts
		// the boss race.
		GameDriver.choose(0, () -> GameState.currentState == 13);
		toState(GameDriver.FIRE, 0);
		assertTrue(GameWorld.bossMode);
		assertTrue(StageLoader.enemyCount > 100);
		assertEquals(4, GameWorld.racers.size());
		toState(GameDriver.RIGHT_SOFT, 14);
		GameDriver.choose(2, () -> GameState.currentState == 12);
		toState(GameDriver.LEFT_SOFT, 7);
		GameDriver.choose(1, () -> GameState.currentState == 1);
		assertFalse(GameWorld.bossMode);
	}
}
