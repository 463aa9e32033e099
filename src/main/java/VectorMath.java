import java.util.Random;

public final class VectorMath
{
	// vector math helpers
	private static float projectedY;
	private static float projectedX;
	private static float heightOffset;
	private static float tileX;
	private static float tileZ;
	private static float dx;
	private static float dz;
	private static float slope;
	private static int quadrant;
	private static int tileIndex; 
	public static float[] normal = new float[3];
	public static float[] negated = new float[3];
	/**
	 * Every helper writes into this shared array, so copy it out before calling another helper.
	 */
	public static float[] result = new float[3];
	private static float[] scratch = new float[]{ 0f, 0f, 0f };
	// reference to the midp random value generator
	public static Random rng;

	// math helper functions
	public static float length( float[] vec ) { return (float)Math.sqrt( vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2] ); }
	// math helper functions
	public static void normalize( float[] vec ) 
	{ float vecLen = length( vec ); result[0] = vec[0] / vecLen; result[1] = vec[1] / vecLen; result[2] = vec[2] / vecLen; }
	// math helper functions
	public static void cross( float[] vec0, float[] vec1 ) 
	{ result[0] = vec0[1]*vec1[2] - vec0[2]*vec1[1]; result[1] = vec0[2]*vec1[0] - vec0[0]*vec1[2]; result[2] = vec0[0]*vec1[1] - vec0[1]*vec1[0]; }
	// stores only the y component of the cross product and tests its sign
	public static boolean crossYPositive( float[] vec0, float[] vec1 ) 
	{ if( ( result[1] = vec0[2]*vec1[0] - vec0[0]*vec1[2] ) > 0f ) return true;  else return false; }
	// math helper functions
	public static float dot( float[] vec0, float[] vec1 ) 
	{ return vec0[0]*vec1[0] + vec0[1]*vec1[1] + vec0[2]*vec1[2]; }
	// math helper functions
	private static void negate( float[] vec ) { result[0] = vec[0] * -1f; result[1] = vec[1] * -1f; result[2] = vec[2] * -1f; }
	// math helper functions
	public static void subtract( float[] vec0, float[] vec1 ) { result[0] = vec0[0] - vec1[0]; result[1] = vec0[1] - vec1[1]; result[2] = vec0[2] - vec1[2]; }
	// math helper functions
	public static void add( float[] vec0, float[] vec1 ) { result[0] = vec0[0] + vec1[0]; result[1] = vec0[1] + vec1[1]; result[2] = vec0[2] + vec1[2]; }
	// math helper functions
	public static void scale( float scalar, float[] vec ) { result[0] = vec[0] * scalar; result[1] = vec[1] * scalar; result[2] = vec[2] * scalar; }
	// math helper functions
	public static void moveTowards(float[] currentPos, float[] targetPos, float speed)
	{
		// movement direction update
		subtract(targetPos, currentPos);
		System.arraycopy(result,0, scratch, 0, 3);
		normalize(scratch);
		System.arraycopy(result,0, scratch, 0, 3);
		scale(speed, scratch);
		System.arraycopy(result,0, scratch, 0, 3);
		// The result is current + unit(target - current) * speed. Identical points give zero
		// length and NaN.
		add(currentPos, scratch);
	}
	// game mechanics: return the inclination to match the level curve
	public static float computeAngle(int steer, float wheelBase, float distance)
	{
		// Converts radians to degrees. Distance 0.1, wheelBase 1 and steer 10 give 0.1 * 0.176327
		// = 0.0176 rad, about 1.01 degrees.
		return (float)Math.toDegrees((distance / wheelBase) * tangentOf(steer));
	}
	// data conversion between navigation and game axis
	public static int toCellIndex(float offset)
	{
		// Cells are 0.50797117 wide and the 10-cell grid is centred on 0. The cast truncates
		// toward zero, hence +5 above 0 and +4 otherwise: 0.3 gives 5, -0.3 gives 4, 1.2 gives 7,
		// and exactly 0 gives 4.
		tileIndex = (int)( offset / 0.50797117f );
		if( offset > 0f ) tileIndex += 5;
		else tileIndex += 4;
		return tileIndex;
	}
	// offset value to align to the movable grid
	public static float cellCenter(int gridIndex)
	{
		// Inverse of toCellIndex, where 0.25398558 is half a cell: index 5 gives 0.254, 4 gives
		// -0.254, and 7 gives 1.270.
		if( gridIndex > 4 ) return ( ( gridIndex - 5 ) * 0.50797117f + 0.25398558f );
		else return( ( gridIndex - 4 ) * 0.50797117f - 0.25398558f );
	}
	// finds the corresponding value of the map at this coordinate and returns it
	public static float getHeightAt(float[] position, int row, int col)
	{
		// out of bounds protection
		if(row > 9 || col > 9 || col < 0 || row < 0){ return 100.0f; }
		// value multiplied by a factor to normalize to game units
		heightOffset = GameWorld.heightAt(row, col) * 0.02539856f;
		tileX = VectorMath.cellCenter(col);
		tileZ = VectorMath.cellCenter(row);
	
		// subtract vector from tile offset and drop y component to find intersections of direction
		dx = position[0] - tileX;
		dz = position[2] - tileZ;
		// A dx of 0 yields an infinite or NaN slope, but quadrantOf's sign tests still pick a
		// sector.
		slope = dz / dx;
		quadrant = quadrantOf(dx, dz, slope);

		// Replaces the shared normal array with the one GameWorld returns.
		normal = GameWorld.normalAt(row, col, quadrant);
		projectedY = normal[0] * tileX + normal[1]
		* heightOffset + normal[2] * tileZ;
		projectedX = normal[0] * position[0] + normal[2] * position[2];
		// Solves the tile plane n·(p - tile) = 0 for y at p's x and z. normal[1] must not be 0.
		return (( projectedY - projectedX ) / normal[1]);
	}
	// find which of four sectors a given vector is pointing into
	private static int quadrantOf(float dx, float dz, float slope)
	{
		// Sectors are split by the diagonals: 0 faces +x, 1 faces +z, 2 faces -x and 3 faces -z.
		if(dx > 0f)
		{
			if(dz > 0f)
			{
				if(slope < 1.0f) { return 0; }
				else return 1;
			}
			else
			{
				if(slope > -1.0f) { return 0; }
				else return 3;
			}
		}
		else
		{
			if(dz > 0f)
			{
				if(slope < -1.0f) { return 1; }
				else return 2;
			}
			else
			{
				if(slope < 1.0f) { return 2; }
				else return 3;
			}
		}
	}
	// game mechanics: change the scalar factor depending on the sign given
	public static void scaleSigned(float factor, float[] vector)
	{
		// Both branches yield vector * factor; the else path also leaves -vector in negated.
		if(factor > 0) { scale(factor, vector); }
		else
		{
			negate(vector);
			System.arraycopy(result,0, negated,0, 3);
			scale(Math.abs(factor), negated);
		}
	}
	// return the tangent value for a given angle in degrees
	private static float tangentOf(int index)
	{
		// Only even angles 0..34 are listed. Odd or larger angles give 0, with the sign restored
		// below.
		int angle = Math.abs(index);
		// table in 2 degree intervals up to 34 degrees
		float tangent = 0.0f;
		switch(angle)
		{
			case 0: tangent = 0.0f; break;
			case 2: tangent = 0.03492f; break;
			case 4: tangent = 0.0699268f; break;
			case 6: tangent = 0.1051042f; break;
			case 8: tangent = 0.14054f; break;
			case 10: tangent = 0.176327f; break;
			case 12: tangent = 0.212556f; break;
			case 14: tangent = 0.249328f; break;
			case 16: tangent = 0.28674f; break;
			case 18: tangent = 0.32492f; break;
			case 20: tangent = 0.36397f; break;
			case 22: tangent = 0.404f; break;
			case 24: tangent = 0.44523f; break;
			case 26: tangent = 0.4877f; break;
			case 28: tangent = 0.53171f; break;
			case 30: tangent = 0.57735f; break;
			case 32: tangent = 0.6248f; break;
			case 34: tangent = 0.6745f; break;

		}
		if(index < 0) { return 0 - tangent; }
		else return tangent;
	}
	// find which angle a tangent value belongs to
	public static int angleIndexOf(float sin)
	{
		// Returns the first table angle whose tangent exceeds the value, so 0.2 gives 12. Values
		// below 0.01, negative values, and values of at least 0.6745 give 0.
		if(sin < 0.01f) { return 0; }
		else if(sin < 0.03492f)  { return 2; }
		else if(sin < 0.0699268f) { return 4; }
		else if(sin < 0.1051042f) { return 6; }
		else if(sin < 0.14054f) { return 8; }				
		else if(sin < 0.176327f) { return 10; }				
		else if(sin < 0.212556f) { return 12; }
		else if(sin < 0.249328f) { return 14; }
		else if(sin < 0.28674f ) { return 16; }
		else if(sin < 0.32492f ) { return 18; }
		else if(sin < 0.36397f ) { return 20; }
		else if(sin < 0.404f ) { return 22; }
		else if(sin < 0.44523f  ) { return 24; }
		else if(sin < 0.4877f  ) { return 26; }
		else if(sin < 0.53171f ) { return 28; }		
		else if(sin < 0.57735 ) { return 30; }
		else if(sin < 0.62486f ) { return 32; }
		else if(sin < 0.6745f ) { return 34; }
		else { return 0; }
	}
	// random value from 0 up to, but not including, bound
	public static int nextRandom(int bound)
	{
		// Masking the sign bit keeps the remainder in 0..bound-1. bound must be positive, and rng
		// must be set before use.
		return (rng.nextInt() & 0x7FFFFFFF) % bound;
	}
	// returns the cosine of the angle between two vectors
	public static float cosBetween( float[] lhs, float[] rhs )
	{ return dot(lhs, rhs) / (length(lhs) * length(rhs)); }
	// game mechanics: returns true or false when testing if an object is in range
	public static boolean collides(float radiusA, float radiusB, float[] positionA, float[] positionB)
	{
		subtract(positionA, positionB);
		// Compares the squared distance with the squared radius sum to avoid a square root, and
		// exact touching is no hit. Radii 0.002 and 0.062 give a threshold of 0.064² = 0.004096.
		if((result[0]*result[0] + result[1]*result[1] + result[2]*result[2] )
		< (radiusA + radiusB)*(radiusA + radiusB)) { return true; }
		else return false;
	}
	// game mechanics: returns true or false when testing if an object is in range
	public static boolean withinRadius(float radius, float[] positionA, float[] positionB)
	{
		subtract(positionA, positionB);
		if((result[0]*result[0] + result[1]*result[1] + result[2]*result[2] )
		< radius*radius) { return true; }
		else return false;
	}
	
}
