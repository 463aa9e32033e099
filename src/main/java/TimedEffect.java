/*
 * Runs a timed effect attached to a racer. attach starts the timer and adds the node to the
 * owner's root. Each updateEffect call animates or spins the node by type until endTime, then
 * removes it, clears the matching owner flag and returns true.
 */
import javax.microedition.m3g.Node;

public final class TimedEffect extends BaseEffect
{
	// the racer that owns the effect
	private Racer owner;

	public TimedEffect(Racer owner, Node effect, long endTime, int type)
	{
		super(effect, endTime, type);
		this.owner = owner;
	}
	
	public TimedEffect(Node node, int type)
	{
		super(node, type);
	}
	
	public final void attach(Racer owner, long start)
	{
		super.start(start);
		this.owner = owner;
		owner.root.addChild(node);
	}
	
	public final boolean updateEffect( long now )
	{
		if(now > endTime)
		{
			owner.root.removeChild(node);
			switch(type)
			{
				case 29: owner.bonusBlocked = false; break;
				case 30: owner.doubled = false; break;
				case 31: 
				owner.locked = false; 
				// Type 31 uses up one charge from slot 6; the action index resets only if its own
				// slot, actionIndex minus 5, is now empty.
				owner.charges[6] -= 1;
				if(owner.charges[owner.actionIndex-5] == 0)
				{ owner.actionIndex = 0; }
				break;
				case 40: owner.shielded = false; break;
			}
			return true;
		}
		else
		{
			switch(type)
			{
				case 28: node.animate( ( int )( now - startTime ) ); break;
				case 31: node.animate( ( int )( now - startTime ) ); break;
				case 40: node.postRotate(4.0f*GameWorld.speedScale, 0f, 1f, 0f); break;
			}
			return false;
		}
	}
}
