import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet as the emulator starts it, without a window, and plays it with key events.
final class GameDriver
{
	/**
	 * the emulator's key codes for the game keys and soft keys
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition { boolean holds(); }

	// starts the game and answers the sound prompt; returns when the menu is shown
	static void startToMenu(int soundKey) throws Exception
	{
		// records kept in memory, so each run starts with no progress; 240x320 is the size the
		// screens are laid out for
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Bootstrap" });
		// only once the splash deadline is 200 ms past is the prompt taken to be up to answer
		waitFor("the sound prompt", 20000, () -> GameState.splashDeadline > 0 && System.currentTimeMillis() > GameState.splashDeadline + 200);
		press(soundKey, () -> GameState.images[1] != null);
		waitFor("the menu", 60000, () -> GameState.currentState == 1);
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// holds a key until the game has seen it (or at most half a second), then lets it go
	static void press(int key, Condition seen) throws Exception
	{
		display().keyPressed(key);
		// the game clears a key once it reads it, so the key is held until a frame has acted on it
		long end = System.currentTimeMillis() + 500;
		while (!seen.holds() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		display().keyReleased(key);
		// a gap so the release is seen before the next press
		Thread.sleep(60);
	}

	static void press(int key) throws Exception
	{
		press(key, () -> false);
	}

	// selects a menu item by moving the cursor down from the top, then fires
	static void choose(int index, Condition seen) throws Exception
	{
		// only down is pressed; the cursor wraps, so every index is reached
		while (GameState.selected != index)
		{
			int before = GameState.selected;
			press(DOWN, () -> GameState.selected != before);
		}
		press(FIRE, seen);
		waitFor("the choice", 10000, seen);
	}

	// runs a change of the game's state between two frames, on the emulator's event thread
	static void onGameThread(Runnable change) throws Exception
	{
		final boolean[] done = new boolean[1];
		// runs between two paints on the event thread, so the change lands between frames
		display().getDisplay().callSerially(() -> { change.run(); done[0] = true; });
		waitFor("the event thread", 5000, () -> done[0]);
	}

	// the point at a distance straight ahead of a car, on the ground
	static float[] ahead(Racer car, float distance)
	{
		float[] forward = { car.forward[0], 0.0F, car.forward[2] };
		// forward flattened onto the ground; a car facing straight up or down would give a length
		// of 0
		float length = (float)Math.sqrt(forward[0] * forward[0] + forward[2] * forward[2]);
		return new float[] { car.wheelPositions[5][0] + forward[0] / length * distance, car.wheelPositions[5][1],
				car.wheelPositions[5][2] + forward[2] / length * distance };
	}

	static void waitFor(String what, long millis, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + GameState.currentState + ")");
			Thread.sleep(20);
		}
	}

	// starts a race at a level from the menu's level choice and waits until it runs
	static void startRace(int level) throws Exception
	{
		choose(1, () -> GameState.currentState == 9);
		// on the level choice UP counts up from 1 and DOWN wraps to the furthest level, which is
		// shorter for high levels
		int key = level < 13 ? UP : DOWN;
		while (GameState.selected != level + 1)
		{
			int before = GameState.selected;
			press(key, () -> GameState.selected != before);
		}
		press(FIRE, () -> GameState.currentState == 11);
		waitFor("the line-up", 5000, () -> GameState.currentState == 11);
		press(FIRE, () -> GameState.currentState != 11);
		// past 500 ms of game time so the race has run a few frames
		waitFor("the race", 30000, () -> GameState.currentState == 0 && RaceCanvas.gameTime > 500);
	}
}
