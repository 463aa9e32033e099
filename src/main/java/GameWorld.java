import java.util.Vector;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

// Shared game state: the lists of the race, the tables by car and unit type, the terrain and the effects.
public final class GameWorld
{
	// the cars of the race, the player first
	public static Vector racers = new Vector(4);
	public static Vector effects = new Vector();
	public static Vector units = new Vector();
	public static World world;

	public static boolean musicOn;
	public static boolean raceWon;   // true when the race ended with a win
	public static boolean bossMode;

	// progress: the level to continue at, the furthest level reached, the best score
	public static byte currentLevel;
	public static byte bestLevel;
	/**
	 * -1 = no score yet; the results show it as 0
	 */
	public static byte bestScore = -1;

	// frame time over 80 ms: scales every speed
	public static float speedScale = 1.0F;
	public static float dragScale;
	public static float cameraLerp = 1.0F;
	public static float landingSpeed = -0.005F;
	public static long countdownEnd;
	public static float wreckTime = 3000.0F;        // how long a wreck stays, in ms
	public static float[] fxChannel = new float[3];

	// projectiles: step of the hit tests, step of the line of sight, sizes of the flashes and reach of the damage
	public static float stepSize = 0.01F;
	public static float stepLength = 0.02F;
	public static float explodeRadius = 0.05F;
	public static float splashRadius = 0.15F;
	public static float crashRadius = 0.2F;
	public static float hitRadius = 0.15F;
	public static float hitRange = 0.2F;

	// time between two shots of each weapon, in ms
	public static long bulletDelay = 250L;
	public static long missileDelay = 800L;
	public static long mineDelay = 1000L;
	public static long homingDelay = 1200L;
	public static long smokeDelay = 1000L;
	public static long slowDelay = 1500L;
	public static long shakeDelay = 1500L;

	// terrain of the stage: 4 facet normals a tile kind, centre heights and tile kinds of the 10x10 grid
	public static float[] normals;
	public static float[] centerPoints = new float[100];
	public static byte[] tiles = new byte[100];
	private static float[] facetNormal = new float[3];

	private static int flashIndex;
	private static int meshIndex;

	// speed a frame of a car type (0-3) or a unit type (32 bullet, 33 missile, 35 homing)
	public static float speedFor(int type)
	{
		switch (type)
		{
			case 32: return 0.12F;
			case 33: return 0.08F;
			case 35: return 0.06F;
			// car types 0 to 3 give 0.022, 0.026, 0.030, 0.034
			default: return 0.022F + 0.004F * type;
		}
	}

	// collision damage a car type deals
	public static int rewardRate(int carType) { return 80 + 10 * carType; }

	// the player's full energy by car type
	public static int energyCap(int carType) { return 100 + 20 * carType; }

	// the most charges of each weapon: missile, mine, homing, smoke, slow, shake, lock
	private static int[] chargeCaps = { 15, 20, 6, 8, 3, 6, 6 };
	/**
	 * weapon 0..6; the HUD asks for weapon - 1 of weapons 1..7
	 */
	public static int chargeCap(int weapon) { return chargeCaps[weapon]; }

	// spreads the computer cars' work over the frames
	public static int tickOffset(int controller) { return controller * 3 % 10; }

	// pitch in degrees for a height difference over the wheelbase
	public static float yawFromGap(float gap) { return VectorMath.angleIndexOf(gap); }

	public static String worldPath(int carType) { return "/car" + carType + ".m3g"; }

	public static String stagePath(int stage) { return "/stage" + stage + ".m3g"; }

	public static float heightAt(int row, int col) { return centerPoints[row * 10 + col]; }

	public static float[] normalAt(int row, int col, int facet)
	{
		// three floats a normal, four normals a tile kind: tile kind 2, facet 1 starts at 27. The
		// array returned is shared and overwritten by the next call
		System.arraycopy(normals, (tiles[row * 10 + col] * 4 + facet) * 3, facetNormal, 0, 3);
		return facetNormal;
	}

	// every slot and cell free again
	public static void clearFlags(boolean[] flags)
	{
		for (int i = 0; i < flags.length; i++)
			flags[i] = true;
	}

	public static void clearFlags(boolean[][] flags)
	{
		for (int i = 0; i < flags.length; i++)
			clearFlags(flags[i]);
	}

	// an effect that rides on a racer until TimedEffect ends it: 26 blast, 28 shake, 29 bonus block, 30 double, 31 lock, 40 shield
	public static void spawnEffect(Racer racer, float[] offset, int type)
	{
		TimedEffect effect;
		if (type == 26)
		{
			// the blast meshes are reused round robin, the oldest first; it is taken out of its
			// parent, as a node can have only one
			effect = StageLoader.meshSprites[meshIndex];
			meshIndex = (meshIndex + 1) % StageLoader.meshSprites.length;
			if (effect.node.getParent() != null)
				((Group)effect.node.getParent()).removeChild(effect.node);
		}
		else
			effect = new TimedEffect(StageLoader.takeNode(type), type);
		effect.node.setTranslation(offset[0], offset[1], offset[2]);
		effect.node.setUserID(101);
		// 500 ms blast, 1000 shake, 5000 lock, 10000 the rest
		effect.attach(racer, type == 26 ? 500L : type == 28 ? 1000L : type == 31 ? 5000L : 10000L);
	}

	// a flash where something hit: 42 bullet, 43 missile, 45 homing, 4 crash, 41 mine
	public static void spawnEffect(float[] position, float size, float unused, int type)
	{
		// flashes are reused round robin; place takes each out of its old group
		Flash flash = StageLoader.flashes[flashIndex];
		flashIndex = (flashIndex + 1) % StageLoader.flashes.length;
		flash.node.setScale(size, size, size);
		flash.place(position, 560L, type);
	}

	// a pooled node left on the ground (18 smoke, 24 slow), or a flash where there is none
	public static void spawnFx(float[] position, float[] other, float size, int type)
	{
		Node node = StageLoader.takeNode(type);
		if (node == null)
			spawnEffect(position, 0.08F, size, type);
		else
			new BaseEffect(node, type).place(position, 2000L, type);
	}

	// the wreck of a destroyed car (23), left for a time
	public static void attachEffect(float[] position, float time, float unused, int type)
	{
		// time is truncated to whole ms
		new BaseEffect(StageLoader.takeNode(type), type).place(position, (long)time, type);
	}
}
