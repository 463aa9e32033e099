/*
 * Plays one session through GameDriver's key presses, each held until a GameState field shows the
 * game saw it, and waits for the menu (state 1) before each next choice.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The menu's other choices: difficulty, sound, help, about, then exit with the progress saved.
public class ExitTest
{
	@Test
	public void menuSetsDifficultyAndSoundShowsHelpAndEnds() throws Exception
	{
		GameDriver.startToMenu(GameDriver.LEFT_SOFT);
		GameDriver.choose(2, () -> GameState.currentState == 10);
		GameDriver.press(GameDriver.DOWN, () -> GameState.selected == 2);
		GameDriver.press(GameDriver.FIRE, () -> GameState.currentState == 1);
		GameDriver.waitFor("the menu", 5000, () -> GameState.currentState == 1);
		assertEquals("hard", 2, GameState.difficulty);
		// The left soft key at the start turned sound on, so this choice turns it off.
		GameDriver.choose(3, () -> !GameWorld.musicOn);
		assertFalse(MusicPlayer.playing);
		assertEquals("saved off", 1, SaveData.savedMode);
		GameDriver.choose(4, () -> GameState.currentState == 19);
		GameDriver.press(GameDriver.RIGHT_SOFT, () -> GameState.currentState == 1);
		GameDriver.choose(5, () -> GameState.currentState == 2);
		GameDriver.press(GameDriver.FIRE, () -> GameState.currentState == 1);
		GameDriver.waitFor("the menu", 5000, () -> GameState.currentState == 1);
		// Exit waits a second past splashDeadline, then Bootstrap.exit sets Car.saved and ends the
		// MIDlet.
		GameDriver.choose(6, () -> GameState.currentState == 3);
		GameDriver.waitFor("the MIDlet ended", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof Bootstrap));
		assertTrue(Car.saved);
	}
}
