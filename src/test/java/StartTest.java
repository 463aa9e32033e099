/*
 * Starts the game and answers the sound prompt with the left soft key. It then checks that music
 * is on and playing, that images, stage objects, spawn slots and worlds are loaded, and that grid
 * cell (9,9) is flagged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// The MIDlet starts, asks for sound, loads everything and shows the menu.
public class StartTest
{
	@Test
	public void startsThroughTheSoundPromptToTheMenu() throws Exception
	{
		GameDriver.startToMenu(GameDriver.LEFT_SOFT);
		assertTrue("left soft key = sound on", GameWorld.musicOn);
		assertTrue(MusicPlayer.playing);
		assertNotNull(GameState.images[0]);
		assertNotNull(GameState.images[2]);
		assertNotNull(StageLoader.appearances[3]);
		assertNotNull(StageLoader.flashes[7]);
		assertNotNull(StageLoader.stageWorlds[2]);
		assertNotNull(StageLoader.segments[3]);
		assertNotNull(SpawnManager.heavySlots[3]);
		assertTrue(TrackGrid.cellFlags[9][9]);
	}
}
