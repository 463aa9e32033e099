import javax.microedition.m3g.Group;

// The homing unit (type 35): it turns toward its target as it flies, or goes straight on without one.
public final class Segment extends Unit
{
	private Racer target;

	public Segment(int type, Group group)
	{
		super(type, group);
	}

	public final void launch(float[] direction, float[] position, boolean doubled, int controller, Racer target)
	{
		launch(direction, position, doubled, controller);
		this.target = target;
	}

	public boolean advance()
	{
		readPosition(node, start);
		distance = GameWorld.speedScale * speed;
		if (target == null)
			System.arraycopy(movementVec, 0, homingVector, 0, 3);
		else
		{
			// toward the target car's position, wheelPositions[5]
			VectorMath.subtract(target.wheelPositions[5], start);
			System.arraycopy(VectorMath.result, 0, homingVector, 0, 3);
		}
		// one step of the hit test, then this frame's travel
		updateStep();
		// scaled by distance / stepSize: at speedScale 1, 0.06 / 0.01 = 6
		VectorMath.scale(distance / GameWorld.stepSize, step);
		System.arraycopy(VectorMath.result, 0, homingVector, 0, 3);
		return moveAlongPath();
	}
}
