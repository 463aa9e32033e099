import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;

public final class Projectile extends BaseEffect
{
	// game mechanics: a bonus that waits in its cell until a racer drives into it
	public Racer target;
	private float radius;
	private int[] cell = new int[2];
	private float[] startPosition = new float[3];
	private int slotIndex;
	private int poolIndex;
	private boolean hasHit;
	private int frame;

	public Projectile(Node n, int i) { super(n, i); }
	
	// game mechanics: place the bonus in its cell for a lifetime
	public final void launch(long lifetime, float[] launchPos, int[] cell, float radius, int bonusType, int slotIndex, int poolIndex)
	{
		super.start(lifetime, bonusType);
		// reset the sprite to its first frame
		if(StageLoader.collectMode)
		{
			((Sprite3D)node).setCrop(0,0,32,32);
		}
		hasHit = false;
		System.arraycopy(launchPos,0, startPosition,0, 3);
		System.arraycopy(cell,0, this.cell,0, 2);
		this.radius = radius;
		this.slotIndex = slotIndex;
		this.poolIndex = poolIndex;
	    root.addChild(node);
		node.setUserID(103);
		node.setTranslation(launchPos[0],launchPos[1],launchPos[2]);
	}

	// game mechanics: continually update the bonus until a racer takes it
	public final boolean updateEffect( long now )
	{
		if( now > endTime ) { finish(); return true; }
		else if( hasHit )
		{
		   // Counts up from 0 to 7 over the 500 ms hit window. With 500 ms left, 500 / 70 = 7
		   // gives frame 0; with 140 ms left, 2 gives frame 5. Each frame is the next 32-pixel
		   // column of the strip.
		   frame = 7 - (int)((endTime - now) / 70L);
			( ( Sprite3D )node ).setCrop( frame * 32, 0, 32, 32 );
			return false;
		}
		else
		{
			// look for a racer within reach
			target = findTarget();
			if(target == null) return false;
			// in collecting mode play the hit animation before finishing
			if(StageLoader.collectMode)
			{
				// Keeps the bonus alive another 500 ms for the hit animation, and the expiry check
				// above then calls finish.
				endTime = now + 500L;
				hasHit = true;
				target.handleEvent(type);
			}
			else
			{
				finish();
			    target.handleEvent(type);	
				return true;
			}
		}
		return false;        
	}

	// game mechanics: find a racer that touches the bonus
	private Racer findTarget()
	{
    	for(int i=0; i<RaceCanvas.carCount;i++)
    	{	    					
    		target = (Racer)GameWorld.racers.elementAt(i);
			if(VectorMath.collides(radius, 0.062f, startPosition, target.wheelPositions[5])) 
			{
				return target;
			}
		} 
		return null;
	}

	// cleanup when the bonus is taken or expires
	private void finish()
	{
		// True marks the cell free again, because SpawnManager.isOpen reads true as open.
		SpawnManager.occupied[cell[0]][cell[1]] = true;
		root.removeChild(node);
		SpawnManager.slotFree[slotIndex] = true;
		     // type is randomKind + 5, so these bounds pick the pool it was launched from: light
		     // below 7, medium below 9, heavy otherwise.
		     if(type-5 < 7)  { SpawnManager.lightFree[poolIndex] = true;  }
		else if(type-5 < 9)  { SpawnManager.mediumFree[poolIndex] = true; }
		else                 { SpawnManager.heavyFree[poolIndex] = true;  }
	}

}
