public final class SpawnManager
{
	// utilities
	private static int spawnRow;
	private static int spawnCol;
	private static int randomKind;
	// defaults
	private static int slotCount = 4;
	private static int kindCount = 12;
	private static int[] spawnCell = new int[2];
	/**
	 * True marks a free cell. New arrays start all false, so every cell is closed until something
	 * sets it true.
	 */
	public static boolean[][] occupied = new boolean[10][10];
	public static float[] spawnOffset = new float[3];
	// slots
	public static boolean[] slotFree = {true, true, true, true};
	/**
	 * slotFree and the three pool free arrays are written as four literals and must stay as long
	 * as slotCount.
	 */
	public static int[] slotType = new int[slotCount];
	public static int[] slotPosition = new int[slotCount*2];
	// pool of lightweight units
	public static Projectile[] lightSlots = new Projectile[slotCount];
	public static boolean[] lightFree = {true, true, true, true};
	// medium units
	public static Projectile[] mediumSlots = new Projectile[slotCount];
	public static boolean[] mediumFree = {true, true, true, true};
	// slow units
	public static Projectile[] heavySlots = new Projectile[slotCount];
	public static boolean[] heavyFree = {true, true, true, true};
	// attempts to generate a valid spawn location continuously for 20 iterations
	public static int retryCount = 0;


	// works out if the cell is available to be used
	private static boolean isOpen(int i, int k) 
	{ return occupied[i][k]; } 

	// fill every free slot with a new unit and remember its kind and cell
	public static void updateSlots()
	{
		for(int i=0; i<slotCount; i++)
		{
			if(slotFree[i] && spawnAt(i))
			{
				// Kinds 0..11 become types 5..16. Types 5-11 come from the light pool, 12-13 from
				// medium and 14-16 from heavy, and the find methods below rely on these ranges.
				slotType[i] = randomKind + 5;
				// slotPosition holds the row, then the column, for slot i at i*2 and i*2+1.
				System.arraycopy(spawnCell, 0, slotPosition, i*2, 2);
				slotFree[i] = false;
			}
		}
	}

	// spawn the new mini unit; false when none was launched
	private static boolean spawnAt(int currentSlot)
	{
		boolean available = pickOpenCell();
		randomKind = VectorMath.nextRandom(kindCount);
		if (available)
		{
			// Uses the same height scale as VectorMath.getHeightAt. x comes from the column and z
			// from the row.
			SpawnManager.spawnOffset[1] = GameWorld.heightAt(spawnCell[0], spawnCell[1]) * 0.02539856F + 0.05F;
			SpawnManager.spawnOffset[0] = VectorMath.cellCenter(spawnCell[1]);
			SpawnManager.spawnOffset[2] = VectorMath.cellCenter(spawnCell[0]);
			if (randomKind < 7)
			{
				for(int i=0; i<slotCount; i++)
				{
					if(lightFree[i])
					{
						// Every pool entry must be set before updateSlots runs, since launch is
						// called on it here.
						lightSlots[i].launch(90000L, spawnOffset, spawnCell, 0.002F, randomKind + 5, currentSlot, i);
						lightFree[i] = false;
						return true;
					}
				}
			}
			else if(randomKind < 9)
			{
				for(int i=0; i<slotCount; i++)
				{
					if(mediumFree[i])
					{
						mediumSlots[i].launch(90000L, spawnOffset, spawnCell, 0.002F, randomKind + 5, currentSlot, i);
						mediumFree[i] = false;
						return true;
					}
				}
			}
			else if(randomKind < 12)
			{
				for(int i=0; i<slotCount; i++)
				{
					if(heavyFree[i])
					{
						heavySlots[i].launch(90000L, spawnOffset, spawnCell, 0.002F, randomKind + 5, currentSlot, i);
						heavyFree[i] = false;
						return true;
					}
				}
			}
		}
		return false;
	}

	// find nearest ranged pickups and return index of it
	public static int findNearestRangedSlot(int[] playerCell)
	{
		int closestDistance = 100000;
		int dist = 0;
		int result = -1;
		for(int i=0; i<slotCount; i++)
		{
			if(!slotFree[i])
			{
				if(slotType[i] == 12 || slotType[i] == 13)
				{
					// Manhattan distance in cells, times 10: player (2,3) to slot (4,6) gives 20 +
					// 30 = 50. Strict < keeps the lower slot on ties, and -1 is returned when
					// nothing matches.
					dist = Math.abs((playerCell[0] - slotPosition[i*2])*10)
					 	+ Math.abs((playerCell[1] - slotPosition[i*2 + 1])*10);
					if(dist < closestDistance)
					{
						result = i;
						closestDistance = dist;
					}
				}
			}
		}
		return result;
	}

	// find nearest melee pickups and return index of it
	public static int findNearestMeleeSlot(int[] playerCell)
	{
		int closestDistance = 100000;
		int dist = 0;
		int result = -1;
		for(int i=0; i<slotCount; i++)
		{
			if(!slotFree[i])
			{
				if(slotType[i] == 5 || slotType[i] == 6 ||slotType[i] == 7
				|| slotType[i] == 8 || slotType[i] == 9 ||slotType[i] == 10
				|| slotType[i] == 11)
				{
					dist = Math.abs((playerCell[0] - slotPosition[i*2])*10)
					 	+ Math.abs((playerCell[1] - slotPosition[i*2 + 1])*10);
					if(dist < closestDistance)
					{
						result = i;
						closestDistance = dist;
					}
				}
			}
		}
		return result;
	}

	// find nearest support pickups within a short reach and return index of it
	public static int findNearestSupportSlot(int[] playerCell)
	{
		// Starting at 60 lets only slots at most 5 cells away (dist 50) qualify.
		int closestDistance = 60;
		int dist = 0;
		int result = -1;
		for(int i=0; i<slotCount; i++)
		{
			if(!slotFree[i])
			{
				if(slotType[i] == 14 || slotType[i] == 15 ||slotType[i] == 16)
				{
					dist = Math.abs((playerCell[0] - slotPosition[i*2])*10)
					 	+ Math.abs((playerCell[1] - slotPosition[i*2 + 1])*10);
					if(dist < closestDistance)
					{
						result = i;
						closestDistance = dist;
					}
				}
			}
		}
		return result;
	}	

	
	// game mechanics: handle spawning. Return true or false if spot is available
	private static boolean pickOpenCell()
	{
		// Rows and columns 1..8 only, so the border cells 0 and 9 never get a unit.
		spawnRow = VectorMath.nextRandom(8) + 1;
		spawnCol = VectorMath.nextRandom(8) + 1;
		if (isOpen(spawnRow, spawnCol))
		{
			// mark location/cell as occupied
			occupied[spawnRow][spawnCol] = false;
			spawnCell[0] = spawnRow;
			spawnCell[1] = spawnCol;
			retryCount = 0;
			return true;
		}
		else if (retryCount < 20)
		{
			retryCount++;
			// Allows up to 20 retries, 21 picks in all. retryCount is reset on both exits so the
			// next spawn starts fresh.
			return pickOpenCell();
		}
		else { retryCount = 0; return false; }
	}
}
