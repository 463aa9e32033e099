import static org.junit.Assert.*;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

import org.junit.Before;
import org.junit.Test;

// The rules the race rests on, without the emulator.
public class RulesTest
{
	@Before
	public void flatStage()
	{
		// Four normals of three components each, all (0, 1, 0).
		GameWorld.normals = new float[12];
		for (int facet = 0; facet < 4; facet++)
			GameWorld.normals[facet * 3 + 1] = 1.0F;
		// 100 entries for a 10 x 10 grid, indexed row * 10 + column: tile (3,7) is entry 37.
		GameWorld.centerPoints = new float[100];
		GameWorld.tiles = new byte[100];
		// The grid is rebuilt and the static visited list emptied before each test, since both
		// outlive a test.
		TrackGrid.buildGrid();
		TrackGrid.visited.removeAllElements();
	}

	@Test
	public void searchGoesAroundTakenAndVisitedCellsAndNeverBack()
	{
		// coming from (6,5) into (5,5), the goal (2,5) straight ahead
		TrackGrid.cellFlags[4][5] = false;
		TrackGrid.visited.addElement(new int[] { 4, 4 });
		assertTrue(TrackGrid.searchWithPrev(5, 5, 6, 5, 2, 5, true));
		assertArrayEquals(new int[] { 4, 6 }, TrackGrid.resultDir);
		assertArrayEquals(new int[] { 2, 5 }, TrackGrid.resultCell);

		// all three cells ahead closed: no way on, the cell to back into is the one it came from
		TrackGrid.cellFlags[4][6] = false;
		assertFalse(TrackGrid.searchWithPrev(5, 5, 6, 5, 2, 5, true));
		assertArrayEquals(new int[] { 6, 5 }, TrackGrid.resultPrev);

		// the goal is TrackGrid.target for the simple search
		TrackGrid.target[0] = 9;
		TrackGrid.target[1] = 5;
		// From (5,5), having come from (4,5), toward (9,5): the first step is (6,5).
		assertTrue(TrackGrid.searchSimple(5, 5, 4, 5, true));
		assertArrayEquals(new int[] { 6, 5 }, TrackGrid.resultDir);
	}

	@Test
	public void heightFollowsASlopedTile()
	{
		// tile (3,7) rises toward +x: normal (-0.6, 0.8, 0), centre height 10 units
		for (int facet = 0; facet < 4; facet++)
		{
			GameWorld.normals[facet * 3] = -0.6F;
			GameWorld.normals[facet * 3 + 1] = 0.8F;
		}
		GameWorld.centerPoints[37] = 10.0F;
		// 0.1 into column 7 along x, near the centre of row 3 along z.
		float x = VectorMath.cellCenter(7) + 0.1F;
		float height = VectorMath.getHeightAt(new float[] { x, 0.0F, VectorMath.cellCenter(3) + 0.01F }, 3, 7);
		// Centre height scaled: 10 * 0.02539856 = 0.254; the slope rises 0.6 / 0.8 = 0.75 per
		// unit, so 0.1 adds 0.075; 0.329 in all.
		assertEquals(10.0F * 0.02539856F + 0.075F, height, 0.0001F);
		// Row 10 lies off the 10 x 10 grid, which gives 100.
		assertEquals("off the grid", 100.0F, VectorMath.getHeightAt(new float[3], 10, 0), 0.0F);
	}

	@Test
	public void damageDependsOnDifficultyDoubleHitsAndTheBonusBlock()
	{
		Racer player = new Racer();
		player.energy = 1000;
		GameState.difficulty = 0;
		// Easy: 1000 - 994 = 6 taken for 32.
		player.awardPoints(32, false);
		assertEquals("easy: a fifth", 994, player.energy);
		GameState.difficulty = 2;
		// Hard and doubled: 994 - 927 = 67, that is 45 plus half of it, rounded down.
		player.awardPoints(32, true);
		assertEquals("hard, doubled: 45 and half", 927, player.energy);
		Racer rival = new Racer();
		rival.controller = 2;
		rival.energy = 100;
		// A rival (controller 2) loses 75: 100 - 75 = 25.
		rival.awardPoints(33, false);
		assertEquals("rivals take it whole", 25, rival.energy);
		player.bonusBlocked = true;
		player.awardPoints(36, false);
		assertEquals("blocked", 927, player.energy);
		// Difficulty is static; it is set back to 1 for the other tests.
		GameState.difficulty = 1;
	}

	@Test
	public void steeringTurnsTowardTheNextCellOrReportsTooSharp()
	{
		// entering cell (5,5) from row 6, heading -z
		Racer car = new Racer();
		// A quarter cell past the centre of (5,5) on the +z side, moving -z; nextCell is {row,
		// column}, with the row along z and the column along x.
		car.wheelPositions[5][0] = VectorMath.cellCenter(5);
		car.wheelPositions[5][2] = VectorMath.cellCenter(5) + 0.25F;
		car.forward[2] = -1.0F;
		car.speed = 0.01F;
		car.nextCell = new int[] { 4, 6 };
		int steer = Steering.steerTarget(car);
		assertTrue("ahead and right (+x): negative " + steer, steer < 0);
		car.nextCell = new int[] { 4, 5 };
		assertEquals("straight on", 0, Steering.steerTarget(car));
		car.nextCell = new int[] { 5, 6 };
		assertTrue("beside: a tighter curve", Steering.steerTarget(car) < steer);
		car.nextCell = new int[] { 6, 5 };
		// 36 is the too-sharp result: for a cell behind, or one ahead when backing.
		assertEquals("behind: too sharp", 36, Steering.steerTarget(car));
		car.speed = -0.01F;
		car.nextCell = new int[] { 4, 5 };
		assertEquals("ahead when backing: too sharp", 36, Steering.steerTarget(car));
		car.nextCell = new int[] { 7, 4 };
		assertTrue("backing toward behind and -x: positive", Steering.steerTarget(car) > 0);
		assertTrue(Steering.sameLane(2, 3, 2, 8) && !Steering.sameLane(2, 3, 4, 5));
	}

	@Test
	public void homingUnitTurnsTowardItsTarget()
	{
		// A fresh World and an empty units list, so nothing from earlier tests remains.
		Unit.world = new World();
		GameWorld.units.removeAllElements();
		Segment segment = new Segment(35, new Group());
		Racer target = new Racer();
		target.wheelPositions[5] = new float[] { 0.6F, 0.05F, -0.6F };
		// launched along +x from the origin; the target lies ahead and to the side
		segment.launch(new float[] { 1.0F, 0.0F, 0.0F }, new float[] { 0.0F, 0.05F, 0.0F }, false, 0, target);
		// five frames: it bends toward the target, where a straight flight stays on z = 0
		for (int frame = 0; frame < 5; frame++)
		{
			// advance gives false on every frame: no hit in five frames.
			assertFalse(segment.advance());
			segment.translateNode();
		}
		float[] position = new float[3];
		Unit.readPosition(segment.node, position);
		assertTrue("toward -z: " + position[2], position[2] < -0.05F);
		assertTrue(position[0] > 0.1F);
	}
}
