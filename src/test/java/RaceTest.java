/*
 * Plays a single race at level index 0, started once before all tests, by sending key events to
 * the display and setting racer fields on the game thread. It then checks movement, damage,
 * respawn, pickups and route finding. All tests share that race and its static state, so several
 * of them first place or stop the cars they need. The player is StageLoader.actors[0] and is given
 * energy 100000 at the start.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// A race started from the menu, played with key events.
public class RaceTest
{
	private static Racer player;

	@BeforeClass
	public static void startRace() throws Exception
	{
		GameDriver.startToMenu(GameDriver.RIGHT_SOFT);
		GameDriver.startRace(0);
		player = StageLoader.actors[0];
		GameDriver.onGameThread(() -> player.energy = 100000);
	}

	@Test
	public void playerDrivesAndTurnsOnTheGround() throws Exception
	{
		// wheelPositions[5] is read as the car's position here and in the tests below.
		float[] start = player.wheelPositions[5].clone();
		float heading = player.rotation[1];
		GameDriver.display().keyPressed(GameDriver.UP);
		Thread.sleep(1000);
		GameDriver.display().keyPressed(GameDriver.LEFT);
		Thread.sleep(600);
		GameDriver.display().keyReleased(GameDriver.LEFT);
		GameDriver.display().keyReleased(GameDriver.UP);
		// Distance is measured as |dx| + |dz|, so a move of 0.06 along x and 0.05 along z gives
		// 0.11 and passes.
		float moved = Math.abs(player.wheelPositions[5][0] - start[0]) + Math.abs(player.wheelPositions[5][2] - start[2]);
		assertTrue("moved " + moved, moved > 0.1F);
		// rotation[1] is the heading in degrees, the same angle the tests below pass to
		// setOrientation about y.
		assertTrue("turned left", player.rotation[1] > heading + 10.0F);
		assertEquals("on the ground", 0.0108F, player.wheelPositions[5][1], 0.005F);
	}

	@Test
	public void bulletCostsARivalEnergyAndTheRivalComesBack() throws Exception
	{
		Racer rival = (Racer)GameWorld.racers.elementAt(1);
		int enemies = StageLoader.enemyCount;
		GameDriver.onGameThread(() -> {
			// The rival is moved 0.3 ahead of the player at its own wheel height, and both cars
			// are stopped with no throttle or brake.
			float[] spot = GameDriver.ahead(player, 0.3F);
			rival.root.setTranslation(spot[0], rival.wheelPositions[4][1], spot[2]);
			rival.energy = 30;
			rival.speed = rival.savedSpeed = player.speed = 0.0F;
			rival.accelerating = rival.braking = player.accelerating = player.braking = false;
			player.actionIndex = 0;
		});
		GameDriver.display().keyPressed(GameDriver.FIRE);
		GameDriver.waitFor("the rival destroyed", 5000, () -> !GameWorld.racers.contains(rival));
		GameDriver.display().keyReleased(GameDriver.FIRE);
		assertTrue(StageLoader.enemyCount < enemies);
		assertTrue(RaceCanvas.pendingCars.contains(rival));
		GameDriver.waitFor("the rival back", 15000, () -> GameWorld.racers.contains(rival));
		// It comes back with 60 energy, not the 30 it was left with before the shot.
		assertEquals(60, rival.energy);
	}

	@Test
	public void twoBulletsInFlightEachTestTheirOwnLine() throws Exception
	{
		Racer rival = (Racer)GameWorld.racers.elementAt(1);
		final boolean[] hit = new boolean[1];
		GameDriver.onGameThread(() -> {
			rival.energy = 1000;
			GameWorld.units.removeAllElements();
			// a bullet a tenth short of the rival heading for it, then one across its way
			float[] from = { rival.wheelPositions[5][0] - 0.1F, rival.wheelPositions[5][1], rival.wheelPositions[5][2] };
			// Bullet 0 starts 0.1 in -x of the rival and flies along +x. Bullet 1 leaves the same
			// point along +z and is never advanced.
			StageLoader.bullets[0].launch(new float[] { 1.0F, 0.0F, 0.0F }, from, false, 0);
			StageLoader.bullets[1].launch(new float[] { 0.0F, 0.0F, 1.0F }, from, false, 0);
			GameWorld.speedScale = 1.0F;
			// With speedScale 1, advance returns true on a hit, and the bullet that hit is then
			// removed from units.
			if (hit[0] = StageLoader.bullets[0].advance())
				GameWorld.units.removeElement(StageLoader.bullets[0]);
		});
		assertTrue("the first bullet hits", hit[0]);
		assertTrue(rival.energy < 1000);
	}

	@Test
	public void carWithItsNoseUpPitchesDownAtItsTurnRate() throws Exception
	{
		final float[] pitch = new float[1];
		GameDriver.onGameThread(() -> {
			player.speed = 0.0F;
			player.accelerating = player.braking = false;
			player.maxTurn = 4.0F;
			player.rotation[0] = 0.0F;
			player.rotation[2] = 30.0F;
			player.root.setOrientation(player.rotation[1], 0.0F, 1.0F, 0.0F);
			player.root.postRotate(player.rotation[2], 0.0F, 0.0F, 1.0F);
			// One update at speed 0 lowers the 30-degree pitch by exactly maxTurn: 30 - 4 = 26.
			player.update();
			player.updateCamera();
			pitch[0] = player.rotation[2];
			// Pitch and orientation are put back to level so that the car is level for later
			// tests.
			player.rotation[2] = 0.0F;
			player.root.setOrientation(player.rotation[1], 0.0F, 1.0F, 0.0F);
		});
		assertEquals("front wheels in the air", 26.0F, pitch[0], 0.001F);
	}

	@Test
	public void pickupDrivenIntoIsTaken() throws Exception
	{
		final int[] slot = { -1 };
		GameDriver.waitFor("a weapon pickup", 10000, () -> {
			// An occupied slot of type 11 or below counts as a weapon pickup, and the last such
			// slot found is the one kept.
			for (int i = 0; i < 4; i++)
				if (!SpawnManager.slotFree[i] && SpawnManager.slotType[i] <= 11)
					slot[0] = i;
			return slot[0] >= 0;
		});
		GameDriver.onGameThread(() -> {
			// every weapon pickup a mine, taken with no mines
			for (int i = 0; i < 4; i++)
				SpawnManager.lightSlots[i].type = 6;
			player.charges[1] = 0;
			// the player a quarter cell behind the pickup, facing it (-z)
			float x = VectorMath.cellCenter(SpawnManager.slotPosition[slot[0] * 2 + 1]);
			// slotPosition holds two entries per slot: the entry at 2i gives z and the one at 2i+1
			// gives x, so slot 2 uses indices 4 and 5.
			float z = VectorMath.cellCenter(SpawnManager.slotPosition[slot[0] * 2]);
			float heading = 90.0F;
			player.root.setTranslation(x, player.wheelPositions[4][1], z + 0.25F);
			player.root.setOrientation(heading, 0.0F, 1.0F, 0.0F);
			player.rotation[0] = player.rotation[2] = 0.0F;
			player.rotation[1] = heading;
			player.speed = 0.0F;
		});
		GameDriver.display().keyPressed(GameDriver.UP);
		GameDriver.waitFor("the pickup taken", 5000, () -> SpawnManager.slotFree[slot[0]]);
		GameDriver.display().keyReleased(GameDriver.UP);
		assertEquals("a mine pickup's charges", 20, player.charges[1]);
	}

	@Test
	public void rivalsFindTheirWayOverTheGrid() throws Exception
	{
		Racer rival = (Racer)GameWorld.racers.elementAt(GameWorld.racers.size() - 1);
		int[] first = rival.currentCell.clone();
		GameDriver.waitFor("a rival in another cell", 15000, () -> rival.currentCell[0] != first[0] || rival.currentCell[1] != first[1]);
		final boolean[] neighbour = new boolean[1];
		// Read on the game thread: the next cell must lie at most 1 away from the current cell in
		// each coordinate.
		GameDriver.onGameThread(() -> neighbour[0] = Math.abs(rival.nextCell[0] - rival.currentCell[0]) <= 1
				&& Math.abs(rival.nextCell[1] - rival.currentCell[1]) <= 1);
		assertTrue(TrackGrid.expanded > 0);
		assertTrue("its next cell is a neighbour", neighbour[0]);
	}
}
