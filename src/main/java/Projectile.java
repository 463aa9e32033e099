import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;

public final class Projectile extends BaseEffect
{
	// game mechanics: data of each single mini unit
	public Racer targetUnit;
	private float power;
	private int[] borrowPos = new int[2];
	private float[] startPosition = new float[3];
	private int locationIndex;
	private int typeIndex;
	private boolean hasHit;
	private int explosion;

	public Projectile(Node n, int i) { super(n, i); }
	
	// game mechanics: launch the unit at player position and with set direction vectors
	public final void launch(long start, float[] launchPos, int[] occupy, float power, int unitType, int locationIndex, int typeIndex)
	{
		super.start(start, unitType);
		// reset the sprite to its first frame
		if(StageLoader.collectMode)
		{
			((Sprite3D)node).setCrop(0,0,32,32);
		}
		hasHit = false;
		System.arraycopy(launchPos,0, startPosition,0, 3);
		System.arraycopy(occupy,0, borrowPos,0, 2);
		this.power = power;
		this.locationIndex = locationIndex;
		this.typeIndex = typeIndex;
	    root.addChild(node);
		node.setUserID(103);
		node.setTranslation(launchPos[0],launchPos[1],launchPos[2]);
	}

	// game mechanics: continually update projectile until it hits
	public final boolean updateEffect( long now )
	{
		if( now > endTime ) { finish(); return true; }
		else if( hasHit )
		{
		   explosion = 7 - (int)((endTime - now) / 70L);
			( ( Sprite3D )node ).setCrop( explosion * 32, 0, 32, 32 );
			return false;
		}
		else
		{
			// look for a racer within reach
			targetUnit = findTarget();
			if(targetUnit == null) return false;
			// in hard mode play the hit animation before finishing
			if(StageLoader.collectMode)
			{
				endTime = now + 500L;
				hasHit = true;
				targetUnit.handleEvent(type);
			}
			else
			{
				finish();
			    targetUnit.handleEvent(type);	
				return true;
			}
		}
		return false;        
	}

	// game mechanics: try to find nearest target hits by projectile
	private Racer findTarget()
	{
    	for(int i=0; i<RaceCanvas.carCount;i++)
    	{	    					
    		targetUnit = (Racer)GameWorld.racers.elementAt(i);
			if(VectorMath.collides(power, 0.062f, startPosition, targetUnit.wheelPositions[5])) 
			{
				return targetUnit;
			}
		} 
		return null;
	}

	// cleanup when projectile is finished its job
	private void finish()
	{
		SpawnManager.occupied[borrowPos[0]][borrowPos[1]] = true;
		root.removeChild(node);
		SpawnManager.slotFree[locationIndex] = true;
		     if(type-5 < 7)  { SpawnManager.lightFree[typeIndex] = true;  }
		else if(type-5 < 9)  { SpawnManager.mediumFree[typeIndex] = true; }
		else                 { SpawnManager.heavyFree[typeIndex] = true;  }
	}

}
