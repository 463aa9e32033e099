import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

// An effect that lives in the scene for a time; starting it registers it in GameWorld.effects.
public class BaseEffect
{
	/**
	 * the group every started effect is shown in; start copies it into root
	 */
	public static World world;
	public Node node;
	public Group root;          // the group that holds the node
	public int type;
	public long startTime;
	public long endTime;

	public BaseEffect(Node node, int type)
	{
		this.node = node;
		this.type = type;
	}

	public BaseEffect(Node node, long end, int type)
	{
		this(node, type);
		endTime = end;
	}

	// starts the effect now for a lifetime in ms
	public final void start(long lifetime)
	{
		start(lifetime, type);
	}

	public final void start(long lifetime, int type)
	{
		this.type = type;
		// root is read by updateEffect to take the node out again, so start must come before the
		// node is added
		root = world;
		startTime = RaceCanvas.gameTime;
		endTime = startTime + lifetime;
		GameWorld.effects.addElement(this);
	}

	// shows the node at a point of the world for a lifetime
	public final void place(float[] position, long lifetime, int type)
	{
		Group parent = (Group)node.getParent();
		if (parent != null)
			parent.removeChild(node);
		start(lifetime, type);
		root.addChild(node);
		// the mark of a placed effect; MenuTest looks it up with world.find(103) to check the
		// scene was cleared
		node.setUserID(103);
		node.setTranslation(position[0], position[1], position[2]);
	}

	// true when the effect is over; its node leaves the scene then
	public boolean updateEffect(long now)
	{
		// strictly later: the effect is still shown in the frame where now equals endTime
		if (now > endTime)
		{
			root.removeChild(node);
			return true;
		}
		return false;
	}

	public final boolean expired(long now)
	{
		return updateEffect(now);
	}
}
