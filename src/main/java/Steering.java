// Steers a computer car toward the centre of its next cell.
public final class Steering
{
	private static float[] aim = new float[3];
	private static float[] heading = new float[3];

	// points the racer's direction at its next cell
	public static void apply(Racer racer)
	{
		aimAt(racer, racer.direction);
	}

	// the signed steer value (left positive) that curves the car through the centre of its next
	// cell, or 36 when that cell lies behind or needs more than the 34 degrees the wheels can turn
	public static int steerTarget(Racer racer)
	{
		aimAt(racer, aim);
		boolean reverse = racer.speed < 0.0F;
		VectorMath.normalize(racer.forward);
		heading[0] = reverse ? -VectorMath.result[0] : VectorMath.result[0];
		heading[2] = reverse ? -VectorMath.result[2] : VectorMath.result[2];
		boolean left = VectorMath.crossYPositive(heading, aim);
		// the tangent of the wheels' angle for the arc through the aim point
		float tangent = 2.0F * 0.07933055F * Math.abs(VectorMath.result[1]) / VectorMath.dot(aim, aim);
		if (VectorMath.dot(heading, aim) <= 0.0F || tangent >= 0.6745F)
			return 36;
		int value = VectorMath.angleIndexOf(tangent);
		return left != reverse ? value : -value;
	}

	// true when two cells share a row or a column
	public static boolean sameLane(int row1, int col1, int row2, int col2)
	{
		return row1 == row2 || col1 == col2;
	}

	private static void aimAt(Racer racer, float[] out)
	{
		out[0] = VectorMath.cellCenter(racer.nextCell[1]) - racer.wheelPositions[5][0];
		out[1] = 0.0F;
		out[2] = VectorMath.cellCenter(racer.nextCell[0]) - racer.wheelPositions[5][2];
	}
}
