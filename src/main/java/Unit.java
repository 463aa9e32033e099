import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class Unit
{
	// game mechanics: data of each single mini unit
	private int type;
	private static Transform transform = new Transform();
	public static World world;
	public Node node;
	public float distance;
	public float speed;
	/**
	 * start, current and homingVector are shared by every Unit. moveAlongPath reloads current from
	 * start on each call.
	 */
	public static float[] start = new float[3];
	public static float[] current = new float[3];
	public static float[] homingVector = new float[3];
	public float[] step = new float[3];
	public float[] movementVec = new float[3];
	private static float[] matrix = new float[16];
	public boolean doubled;
	// game mechanics: id of the racer that launched the unit
	private int owner;

	// default empty constructor
	public Unit() { }

	// initialise unit depending on which type
	public Unit(int i, Node n)
	{
		type = i;
		speed = GameWorld.speedFor(i);
		node = n;
	}
	
	// game mechanics: launch the unit at player position and with set direction vectors
	public final void launch(float[] forwardVec, float[] launchPos, boolean doubled, int owner)
	{
		// The node is attached only once and reused on later launches.
		if(node.getParent() == null)
		{
			Unit.world.addChild(node);
			node.setUserID(103);
		}
		node.setTranslation(launchPos[0], launchPos[1], launchPos[2]);
		VectorMath.normalize(forwardVec);
		System.arraycopy(VectorMath.result,0, movementVec,0, 3);
		this.doubled = doubled;
		// Each launch appends this unit to GameWorld.units again.
		GameWorld.units.addElement(this);
		// step is the unit direction scaled to stepSize. movementVec stays unit length for
		// translateNode.
		VectorMath.scale(GameWorld.stepSize, movementVec);
		System.arraycopy(VectorMath.result,0, step,0, 3);
		this.owner = owner;
	}

	// game mechanics: attempts to advance the projectile, return true if it hit something
	public boolean advance()
	{
		readPosition(node, start);
		distance = GameWorld.speedScale*speed;
		return moveAlongPath();
	}

	// game mechanics: rebuild the per-step vector from the homing direction
	public void updateStep()
	{
		VectorMath.normalize(homingVector);
		System.arraycopy(VectorMath.result,0, step,0, 3);
		VectorMath.scale(GameWorld.stepSize, step);
		System.arraycopy(VectorMath.result,0, step,0, 3);
	}

	// game mechanics: advance in step-sized increments, stopping at the first hit
	public final boolean moveAlongPath()
	{
		// Truncates: distance 0.25 with stepSize 0.1 tests 2 steps. The remaining 0.05 is never
		// hit-tested, although translateNode moves the full distance.
		int steps = (int)(distance / GameWorld.stepSize);
		System.arraycopy(start,0, Unit.current,0, 3);
		for(int i=1; i<=steps; i++) 
		{
			if( stepOnce()) return true; 
		}
		return false;
	}
	
	// move along by one at a time
	public final boolean stepOnce()
	{
		// Advances the shared current by one step. Ground is tested before racers, so a ground hit
		// awards nobody through hitEnemyInRange.
		VectorMath.add(current, step);
		System.arraycopy(VectorMath.result,0, Unit.current,0, 3);

		// continuously check for collision with the ground
		boolean result = hitsGround();
		// otherwise check if projectile(s) have hit any players in the game
		if (!result) { result = hitEnemyInRange(); }
		// do something as result depending on the type of weapon
		if (result)
		{	
		// Only types 32, 33 and 35 spawn an effect and detach the node; other types just report
		// the hit.
		switch(type)
		{
			case 32:	
			GameWorld.spawnEffect( Unit.current, GameWorld.explodeRadius, 0.0f, 42 );
			world.removeChild( node );
			break;
			case 33:
			// splash damage in area on hit	
			GameWorld.spawnEffect( Unit.current, GameWorld.splashRadius, 0.0f, 43 );
			// allocate damage to every racer within specified range
			damageEnemiesNear( GameWorld.hitRadius );
			world.removeChild( node );
			break;
			case 35:
			GameWorld.spawnEffect( Unit.current, 
			GameWorld.crashRadius, 0.0f, 45 );
			// Unlike hitEnemyInRange, this also reaches the racer that launched the unit.
			damageEnemiesNear(GameWorld.hitRange);
			world.removeChild( node );			
			break;
		}
		}
		return result;
	}
	
	// game mechanics: test if the unit has hit the terrain
	private static boolean hitsGround()
	{
		float gameHeight;
		// Row comes from z and column from x, matching how SpawnManager places cells.
		int gridZ = VectorMath.toCellIndex(Unit.current[2]);
		int gridX = VectorMath.toCellIndex(Unit.current[0]);
		gameHeight = VectorMath.getHeightAt(Unit.current, gridZ, gridX);
		// Off-grid cells report height 100, so leaving the grid below that height counts as a hit.
		if (gameHeight >= Unit.current[1]) { return true; }
		else return false;
	}
	
	private boolean hitEnemyInRange()
	{
		Racer player;
		boolean contact = false;
		// check is at least one player within the minimum radius to be hit
		for(int i=0; i<RaceCanvas.carCount;i++)
		{
			player = (Racer)GameWorld.racers.elementAt(i);
			// game mechanics: skip the racer that launched the unit
			if(player.controller != owner)
			{
				if(VectorMath.withinRadius(0.062f, Unit.current, player.wheelPositions[5]))
				{
					// collision behaviour
					if(type == 32) { player.awardPoints(type, doubled); return true; }
					// Reached only for types other than 32, which award the first racer found and
					// return at once. These types award through damageEnemiesNear instead.
					contact = true;
				}
			}
		}
		return contact;
	}
	
	// game mechanics: award every racer within range
	private void damageEnemiesNear(float distance)
	{
		Racer player;
		for(int i=0; i<RaceCanvas.carCount;i++)
		{
			player = (Racer)GameWorld.racers.elementAt(i);
			if(VectorMath.collides(0.062f, distance, Unit.current, player.wheelPositions[5]))
			{
				player.awardPoints(type, doubled);
			}
		}
	}

	// move the node by one frame's travel; type 35 follows the shared homing vector
	public final void translateNode()
	{
		if(type == 35)
		{ 
			// The homing vector is applied as is, not scaled by distance.
			node.translate(homingVector[0],
				homingVector[1],
				homingVector[2]); 
		}
		else
		{
			node.translate(movementVec[0]*distance,
			movementVec[1]*distance,
			movementVec[2]*distance);	
		}
	}

	// game mechanics: read the node's world-space translation
	public static void readPosition(Node node, float[] position)
	{
		// Transform.get fills a row-major 4x4 matrix, so the translation sits at indices 3, 7 and
		// 11.
		node.getTransformTo(world, transform);
		transform.get(matrix);
		position[0] = matrix[3];
		position[1] = matrix[7];
		position[2] = matrix[11];
	}

}
