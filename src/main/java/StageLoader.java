/*
 * Builds the M3G scene content for a racing game, keeps pools of reusable nodes, and applies
 * per-stage and per-level settings. loadTextures fills the shared appearances and sprite sheets
 * that the stage worlds, segments, pooled groups and projectile sprites all reference, so it has
 * to run before the other loaders. loadStage reads a stage's binary terrain tables into GameWorld
 * arrays and selects its world. configureLevel then sets the level fields, positions actors from
 * fixed cell tables and installs the projectile sprite set for the level's mode. takeNode hands
 * out pooled nodes round-robin, each pool with its own cursor.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Loads the shared 3D assets and sets up actors and parameters for each stage.
public final class StageLoader {
	/**
	 * Set by configureLevel: 20 in boss mode, 500 on the goal-type-1 levels, smaller values
	 * elsewhere.
	 */
	public static int rivalEnergy;
	/**
	 * Starts true; configureLevel turns it off only on levels 2, 17 and 22.
	 */
	public static boolean pickupsEnabled = true;
	/**
	 * True only on levels 6, 13 and 21, which also use goalType 2 and 15 bonuses; configureLevel
	 * passes it to setCollectMode last.
	 */
	public static boolean collectMode;
	/**
	 * 6000000 on most levels and 60000 on the goal-type-1 levels (3, 17, 22), a hundredth of the
	 * usual value.
	 */
	public static long levelDuration;
	public static int enemyCount;
	/**
	 * Not assigned in boss mode, so it keeps whatever the previous level left.
	 */
	public static int bonusesLeft;
	public static byte goalType;
	/**
	 * Scratch transform shared by placeActor and placeRandomActor; each call resets it with
	 * setIdentity before building the scale.
	 */
	private static Transform tmpTransform = new Transform();
	/**
	 * True when loadStage is asked for the stage already loaded, which lets it skip rereading the
	 * terrain files.
	 */
	private static boolean sameStage;
	/**
	 * -1 means no stage has been loaded yet, so the first loadStage call always reads the files.
	 */
	public static int currentStage = -1;
	/**
	 * One world per stage number accepted by loadStage, filled by loadStageWorlds.
	 */
	public static World[] stageWorlds = new World[3];
	public static Racer[] actors = new Racer[4];
	/**
	 * Filled by loadTextures from user IDs 23 to 26 of a00.m3g: indices 0 and 1 get the sprite
	 * sheet texture, 2 gets t03 and 3 gets t02.
	 */
	public static Appearance[] appearances = new Appearance[4];
	/**
	 * RGB copy of t01.png; projectile, missile and bullet sprites each show a 32x32 crop of it.
	 */
	public static Image2D spriteSheet;
	/**
	 * Keeps its alpha channel (RGBA), unlike spriteSheet; setCollectMode uses its top-left 32x32
	 * cell for every projectile sprite.
	 */
	public static Image2D bossSheet;
	/**
	 * Reassigned on every pass of loadStageWorlds, so after loading it refers to the light added
	 * to the last stage world.
	 */
	public static Light light;
	public static Image2D blankImage;
	/**
	 * Each path gets the stage's file index appended by loadStage, so stage 1 reads
	 * "/normalsArray1".
	 */
	private static String normalsPath = "/normalsArray";
	private static String cenPointPath = "/cenPointArray";
	private static String tilePath = "/tileArray";
	/**
	 * Not assigned here; placeActor, placeRandomActor and takeNode add nodes to it or remove them,
	 * so it has to be set before any of them runs.
	 */
	public static World gameWorld;
	public static Segment[] segments = new Segment[4];
	public static int segmentIndex = 0;
	/**
	 * Four bullet-like Units of type 33, built in loadAllGroups from a 32x32 crop of the sprite
	 * sheet.
	 */
	public static Unit[] missiles = new Unit[4];
	public static int missileIndex = 0;
	public static Unit[] bullets = new Unit[4];
	public static int bulletIndex = 0;
	/**
	 * Pool of four tree groups that takeNode hands out in turn, with clusterCursor as the
	 * wrap-around index.
	 */
	public static Node[] treeGroups = new Node[4];
	private static int clusterCursor = 0;
	public static Node[] rockGroups = new Node[4];
	private static int rockCursor = 0;
	public static Node[] bushGroups = new Node[4];
	private static int bushCursor = 0;
	public static Node[] trapGroups = new Node[4];
	private static int trapCursor = 0;
	public static Node[] starSprites = new Node[4];
	private static int starCursor = 0;
	public static Node[] smokeSprites = new Node[4];
	private static int smokeCursor = 0;
	public static Node[] shadowNodes = new Node[4];
	private static int shadowCursor = 0;
	/**
	 * Only two gate groups exist, so gateCursor wraps modulo 2 rather than 4.
	 */
	public static Node[] gateGroups = new Node[2];
	/**
	 * Four copies of the w05.m3g mesh wrapped as TimedEffect objects with type 26.
	 */
	public static TimedEffect[] meshSprites = new TimedEffect[4];
	private static int gateCursor = 0;
	public static int frameCount = 0;
	/**
	 * Eight additive-blended sprites showing the whole sprite sheet, since no crop is set on them.
	 */
	public static Flash[] flashes = new Flash[8];
	public static int bulletCount = 0;
	/**
	 * Y-axis headings in degrees for 3 layouts × 4 slots, indexed layout*4+slot; layout 1, slot 2
	 * reads index 6, which is 270.
	 */
	private static float[] headingAngles = new float[]{
			180.0f, 90.0f, 270.0f, 0.0f,
			90.0f, 180.0f, 270.0f, 0.0f,
			90.0f, 180.0f, 270.0f, 0.0f
	};
	/**
	 * AI target cells for 3 layouts × 4 slots, two values per slot at layout*8+slot*2 and the next
	 * index; layout 1, slot 3 reads indices 14 and 15, giving 4 and 7.
	 */
	private static int[] targetCells = new int[]{
			4, 3, 3, 5,
			6, 4, 5, 6,
			2, 5, 4, 3,
			6, 5, 4, 7,
			2, 4, 4, 2,
			6, 4, 4, 6
	};
	/**
	 * Start cells in the same layout as targetCells; the second value of each pair becomes the X
	 * position and the first the Z position.
	 */
	private static int[] startCells = new int[]{
			4, 4, 4, 5,
			5, 4, 5, 5,
			3, 5, 4, 4,
			5, 5, 4, 6,
			3, 4, 4, 3,
			5, 4, 4, 5
	};
	/**
	 * Records which projectile set is installed; it starts false, so the first non-collect level
	 * leaves the set built by loadAllGroups in place.
	 */
	public static boolean collectSprites;
	
	/**
	 * Must run before configureLevel, because placeActor dereferences these slots without checking
	 * for null.
	 */
	public static void initActors() {
		for (int i = 0; i < actors.length; ++i) {
			actors[i] = new Racer();
		}
	}
	
	/**
	 * For each of the three stages, loads the world, swaps its camera for a new active one, adds a
	 * disabled omni light and a colour-clearing background, then gives selected meshes the shared
	 * appearances, so loadTextures must run first. An IOException ends the whole loop, leaving the
	 * later stages null.
	 */
	public static void loadStageWorlds() {
		try {
			for (int i = 0; i < stageWorlds.length; ++i) {
				Object3D[] loaded = Loader.load(GameWorld.stagePath(i));
				int j = 0;
				// Scans the loaded objects for the first World; a file without one runs the index
				// off the end of the array.
				while (!(loaded[j] instanceof World)) {
					++j;
				}
				stageWorlds[i] = (World) loaded[j];
				// Drops the camera stored in the file under user ID 10; a fresh Camera is added
				// and made active further down.
				stageWorlds[i].removeChild((Camera) stageWorlds[i].find(10));
				Light light = new Light();
				(StageLoader.light = light).setMode(Light.OMNI);
				light.setIntensity(3.0f);
				light.setColor(16755200);
				// M3G divides intensity by constant + linear·d + quadratic·d², so with only the
				// quadratic term at 0.1 a point 10 units away gets a factor of 1/(0.1·100) = 0.1.
				light.setAttenuation(0.0f, 0.0f, 0.1f);
				stageWorlds[i].addChild(light);
				// Rendering starts disabled; user ID 147 is how other code can find this light
				// with World.find and switch it on.
				light.setUserID(147);
				light.setRenderingEnable(false);
				Background background = new Background();
				background.setColorClearEnable(true);
				stageWorlds[i].setBackground(background);

				Camera camera = new Camera();
				stageWorlds[i].addChild(camera);
				stageWorlds[i].setActiveCamera(camera);
				// Each stage keys its meshes by user ID: stage 0 gives appearances[3] to ID 1 and
				// appearances[1] to ID 3, stage 1 only retextures ID 1, and stage 2 uses IDs 1 and
				// 2.
				switch (i) {
				case 0: {
					((Mesh) stageWorlds[i].find(1)).setAppearance(0, appearances[3]);
					((Mesh) stageWorlds[i].find(3)).setAppearance(0, appearances[1]);
					break;
				}
				case 1: {
					((Mesh) stageWorlds[i].find(1)).setAppearance(0, appearances[3]);
					break;
				}
				case 2: {
					((Mesh) stageWorlds[i].find(1)).setAppearance(0, appearances[3]);
					((Mesh) stageWorlds[i].find(2)).setAppearance(0, appearances[1]);
				}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reads the stage's normals, centre points and tile bytes into GameWorld arrays unless the
	 * same stage is already loaded, then always points RaceCanvas.world at the stage's world.
	 * Short files end in an EOFException, which propagates to the caller.
	 */
	public static void loadStage(int stageNumber) throws IOException {
		int tileKinds;
		int fileIndex;
		// Stays false on the first call, because currentStage is still -1.
		sameStage = currentStage != -1 && currentStage == stageNumber;
		currentStage = stageNumber;
		if (!sameStage) {
			// For a stage number other than 0 to 2, tileKinds stays 0, the normals array ends up
			// empty and the files with index 0 are read.
			tileKinds = 0;
			fileIndex = 0;
			switch (stageNumber) {
			case 0: {
				tileKinds = 13;
				fileIndex = 0;
				break;
			}
			case 1: {
				tileKinds = 91;
				fileIndex = 1;
				break;
			}
			case 2: {
				tileKinds = 27;
				fileIndex = 2;
				break;
			}
			}
			// Twelve floats per tile kind; stage 1 with 91 kinds allocates and reads 91 × 4 × 3 =
			// 1092 floats.
			GameWorld.normals = new float[tileKinds * 4 * 3];
			String path = normalsPath + fileIndex;
			DataInputStream dataInput = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream(path));
			// DataInputStream reads big-endian 4-byte floats, so the file must hold exactly this
			// many in that order.
			for (int i = 0; i < GameWorld.normals.length; ++i) {
				GameWorld.normals[i] = dataInput.readFloat();
			}
			dataInput.close();
			path = cenPointPath + fileIndex;
			dataInput = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream(path));
			// centerPoints and tiles are not reallocated here; their existing lengths decide how
			// many values are read from each file.
			for (int i = 0; i < GameWorld.centerPoints.length; ++i) {
				GameWorld.centerPoints[i] = dataInput.readFloat();
			}
			dataInput.close();
			path = tilePath + fileIndex;
			dataInput = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream(path));
			for (int i = 0; i < GameWorld.tiles.length; ++i) {
				GameWorld.tiles[i] = dataInput.readByte();
			}
			dataInput.close();
		}
		// Done on both paths, so reloading the same stage still reselects its world.
		RaceCanvas.world = stageWorlds[stageNumber];
	}
	
	/**
	 * Resets the game clock and sets the level fields. In boss mode the layout and each of the
	 * four actor variants are random; otherwise the fixed table for the stage number applies. A
	 * stage number outside 0 to 26 places no actors, uses layout 0 and keeps the previous field
	 * values. The layout is then published to RaceCanvas and the projectile set is switched to
	 * match collectMode.
	 */
	public static void configureLevel(int stage) throws IOException {
		int layout = 0;
		RaceCanvas.gameTime = 0L;
		if (GameWorld.bossMode) {
			// The layout indexes headingAngles, startCells and targetCells, so it must come out as
			// 0, 1 or 2.
			layout = VectorMath.nextRandom(3);
			rivalEnergy = 20;
			pickupsEnabled = true;
			collectMode = false;
			levelDuration = 6000000L;
			enemyCount = 200;
			goalType = 0;
			placeActor(layout, 0, VectorMath.nextRandom(4));
			placeActor(layout, 1, VectorMath.nextRandom(4));
			placeActor(layout, 2, VectorMath.nextRandom(4));
			placeActor(layout, 3, VectorMath.nextRandom(4));
		} else {
			GameWorld.currentLevel = (byte) stage;
			// The level number is stored and the records are saved before any per-level setup
			// runs.
			SaveData.saveRecords();
			switch (stage) {
			case 0: {
				layout = 1;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 8;
				goalType = 0;
				bonusesLeft = 30;
				// Slot 0 is always placed first with controller 0, so it skips the AI target setup
				// and is the actor that the difficulty switch below adjusts.
				placeActor(1, 0, 2);
				placeActor(1, 1, 1);
				placeActor(1, 2, 1);
				placeActor(1, 3, 1);
				
				// Difficulties 0 and 1 send a level-specific event code to actor 0; difficulty 2
				// raises its energy by half (10 becomes 15), and some levels double it instead;
				// any other value leaves the actor unchanged.
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(6);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				break;
			}
			case 1: {
				layout = 1;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 2);
				placeActor(1, 1, 0);
				placeActor(1, 2, 0);
				placeActor(1, 3, 1);

				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(9);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 2: {
				layout = 0;
				rivalEnergy = 15;
				pickupsEnabled = false;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 12;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 2);
				placeActor(0, 1, 0);
				placeActor(0, 2, 1);
				placeActor(0, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(11);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				break;
			}
			case 3: {
				layout = 2;
				rivalEnergy = 500;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 60000L;
				enemyCount = 100;
				goalType = 1;
				bonusesLeft = 30;
				placeActor(2, 0, 2);
				// Goal-type-1 levels (this one, 17 and 22) place only two actors and pair a 60000
				// duration with 500 rival energy.
				placeActor(2, 1, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(9);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				break;
			}
			case 4: {
				layout = 2;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 15;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(2, 0, 2);
				placeActor(2, 1, 1);
				placeActor(2, 2, 2);
				placeActor(2, 3, 3);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(10);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 5: {
				layout = 2;
				rivalEnergy = 100;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 3;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(2, 0, 2);
				placeActor(2, 1, 0);
				placeActor(2, 2, 0);
				placeActor(2, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;	
				}
				case 1: {
					actors[0].handleEvent(5);
					break;
				}
				case 2: {
					// This level doubles actor 0's energy (10 becomes 20) instead of adding half.
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				
				
				break;
			}
			case 6: {
				layout = 0;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = true;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 2;
				bonusesLeft = 15;
				// Collect-mode levels such as this one place only the slot-0 actor.
				placeActor(0, 0, 2);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(8);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				 
				break;
			}
			case 7: {
				layout = 0;
				rivalEnergy = 25;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 2);
				placeActor(0, 1, 0);
				placeActor(0, 2, 0);
				placeActor(0, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(11);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				
				break;
			}
			case 8: {
				layout = 1;
				rivalEnergy = 150;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 1;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 2);
				placeActor(1, 1, 1);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;	
				}
				case 1: {
					actors[0].handleEvent(14);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
					
				break;
			}
			case 9: {
				layout = 0;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 8;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 1);
				placeActor(0, 1, 3);
				placeActor(0, 2, 3);
				placeActor(0, 3, 3);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(8);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 10: {
				layout = 1;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 12;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 1);
				placeActor(1, 1, 3);
				placeActor(1, 2, 3);
				placeActor(1, 3, 0);

				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(9);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 11: {
				layout = 0;
				rivalEnergy = 20;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 15;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 1);
				placeActor(0, 1, 3);
				placeActor(0, 2, 3);
				placeActor(0, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(11);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 12: {
				layout = 2;
				rivalEnergy = 50;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 7;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(2, 0, 1);
				placeActor(2, 1, 0);
				placeActor(2, 2, 0);
				placeActor(2, 3, 2);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(10);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				break;
			}
			case 13: {
				layout = 1;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = true;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 2;
				bonusesLeft = 15;
				placeActor(1, 0, 1);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(6);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
					
				break;
			}
			case 14: {
				layout = 1;
				rivalEnergy = 30;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 1);
				placeActor(1, 1, 0);
				placeActor(1, 2, 0);
				placeActor(1, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(6);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				
				break;
			}
			case 15: {
				layout = 0;
				rivalEnergy = 40;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 1);
				placeActor(0, 1, 1);
				placeActor(0, 2, 0);
				placeActor(0, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(5);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				
				break;
			}
			case 16: {
				layout = 2;
				rivalEnergy = 35;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 12;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(2, 0, 1);
				placeActor(2, 1, 0);
				placeActor(2, 2, 0);
				placeActor(2, 3, 2);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(9);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				break;
			}
			case 17: {
				layout = 1;
				rivalEnergy = 500;
				pickupsEnabled = false;
				collectMode = false;
				levelDuration = 60000L;
				enemyCount = 100;
				goalType = 1;
				bonusesLeft = 30;
				placeActor(1, 0, 1);
				placeActor(1, 1, 2);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(9);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				break;
			}
			case 18: {
				layout = 0;
				rivalEnergy = 20;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 8;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 0);
				placeActor(0, 1, 3);
				placeActor(0, 2, 3);
				placeActor(0, 3, 2);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(9);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				break;
			}
			case 19: {
				layout = 0;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 11;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 0);
				placeActor(0, 1, 1);
				placeActor(0, 2, 1);
				placeActor(0, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(8);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 20: {
				layout = 1;
				rivalEnergy = 22;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 15;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 0);
				placeActor(1, 1, 1);
				placeActor(1, 2, 1);
				placeActor(1, 3, 1);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(6);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				break;
			}
			case 21: {
				layout = 2;
				rivalEnergy = 15;
				pickupsEnabled = true;
				collectMode = true;
				levelDuration = 6000000L;
				enemyCount = 10;
				goalType = 2;
				bonusesLeft = 15;
				placeActor(2, 0, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(10);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				
				break;
			}
			case 22: {
				layout = 2;
				rivalEnergy = 500;
				pickupsEnabled = false;
				collectMode = false;
				levelDuration = 60000L;
				enemyCount = 100;
				goalType = 1;
				bonusesLeft = 30;
				placeActor(2, 0, 0);
				placeActor(2, 1, 2);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(14);
					break;
				}
				case 1: {
					actors[0].handleEvent(11);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				
				
				break;
			}
			case 23: {
				layout = 0;
				rivalEnergy = 30;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 15;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(0, 0, 0);
				placeActor(0, 1, 1);
				placeActor(0, 2, 1);
				placeActor(0, 3, 1);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(6);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy/2;
					break;
				}
				}
				

				break;
			}
			case 24: {
				layout = 2;
				rivalEnergy = 37;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 15;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(2, 0, 0);
				placeActor(2, 1, 0);
				placeActor(2, 2, 1);
				placeActor(2, 3, 1);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(5);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				 
				break;
			}  
			case 25: {
				layout = 1;
				rivalEnergy = 60;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 5;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 0);
				placeActor(1, 1, 0);
				placeActor(1, 2, 0);
				placeActor(1, 3, 0);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(15);
					break;
				}
				case 1: {
					actors[0].handleEvent(10);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				
				break;
			}  
			case 26: {
				layout = 1;
				rivalEnergy = 30;
				pickupsEnabled = true;
				collectMode = false;
				levelDuration = 6000000L;
				enemyCount = 15;
				goalType = 0;
				bonusesLeft = 30;
				placeActor(1, 0, 0);
				placeActor(1, 1, 1);
				placeActor(1, 2, 1);
				placeActor(1, 3, 1);
				
				switch (GameState.difficulty) {
				case 0: {
					actors[0].handleEvent(16);
					break;
				}
				case 1: {
					actors[0].handleEvent(5);
					break;
				}
				case 2: {
					actors[0].energy += actors[0].energy;
					break;
				}
				}
				
				 
				break;
			}  
			}
		}
		// Carries the chosen layout, including the random boss-mode one, to RaceCanvas.
		RaceCanvas.spawnIndex = layout;
		// Runs after the switch, so it sees the collectMode value that was just set, or false in
		// boss mode.
		setCollectMode(collectMode);
	}
	
	/**
	 * Adds the actor to GameWorld.racers, loads the given variant, resets it, and attaches its
	 * root to gameWorld at the start cell and heading for its slot in the layout. Non-player slots
	 * also get a target, next and current cell. M3G addChild rejects a node that already has a
	 * parent, so the root must be detached before the actor is placed again.
	 */
	private static void placeActor(int layout, int slot, int variant) {
		GameWorld.racers.addElement(actors[slot]);
		actors[slot].controller = slot;
		// stateCounter starts equal to the slot number, so actors begin at different counts.
		actors[slot].stateCounter = slot;
		actors[slot].loadLevel(variant);
		actors[slot].reset();
		gameWorld.addChild(actors[slot].root);
		tmpTransform.setIdentity();
		// The 0.45 scale goes into the generic matrix set by setTransform, while the rotation and
		// translation below go into the separate orientation and translation components, so
		// setting the matrix does not undo them.
		tmpTransform.postScale(0.45f, 0.45f, 0.45f);
		actors[slot].root.setTransform(tmpTransform);
		// Layout 1, slot 3 reads headingAngles[7], which is 0 degrees.
		float rotationVal = headingAngles[layout * 4 + slot];
		actors[slot].rotation[1] = rotationVal;
		actors[slot].root.postRotate(rotationVal, 0.0f, 1.0f, 0.0f);
		// For layout 1, slot 3 the pair at indices 14 and 15 is 4 and 6, giving X = cellCenter(6)
		// and Z = cellCenter(4).
		float posX = VectorMath.cellCenter(startCells[layout * 8 + slot * 2 + 1]);
		float posY = 0.5f;
		float posZ = VectorMath.cellCenter(startCells[layout * 8 + slot * 2]);
				actors[slot].root.setTranslation(posX, posY, posZ);
		// Controller 0 is slot 0 here, so only slots 1 to 3 get the table-driven route.
		if (actors[slot].controller != 0) {
			actors[slot].targetCell[0] = targetCells[layout * 8 + slot * 2];
			actors[slot].targetCell[1] = targetCells[layout * 8 + slot * 2 + 1];
			// nextCell starts equal to targetCell; both arrays must hold at least two entries.
			System.arraycopy(actors[slot].targetCell, 0, actors[slot].nextCell, 0, 2);
			actors[slot].currentCell[0] = startCells[layout * 8 + slot * 2];
			actors[slot].currentCell[1] = startCells[layout * 8 + slot * 2 + 1];
		}
	}
	
	/**
	 * Like placeActor, but the start position comes from a random slot of the layout, and the
	 * variant is not reloaded, so the actor keeps whatever variant it last loaded. Two calls can
	 * pick the same start cell.
	 */
	public static void placeRandomActor(int layout, int slot) {
		GameWorld.racers.addElement(actors[slot]);
		// The controller is the actor's position in the racers vector, so it is 0 only when this
		// actor is the first racer.
		actors[slot].controller = GameWorld.racers.indexOf(actors[slot]);
		actors[slot].reset();
		gameWorld.addChild(actors[slot].root);
		// Clears the orientation component so that postRotate below starts from a zero angle
		// rather than adding to a heading from an earlier placement.
		actors[slot].root.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
		int startSlot = VectorMath.nextRandom(4);
		tmpTransform.setIdentity();
		tmpTransform.postScale(0.45f, 0.45f, 0.45f);
		actors[slot].root.setTransform(tmpTransform);
		float rotationVal = headingAngles[layout * 4 + startSlot];
		actors[slot].rotation[1] = rotationVal;
		actors[slot].root.postRotate(rotationVal, 0.0f, 1.0f, 0.0f);
		float posX = VectorMath.cellCenter(StageLoader.startCells[layout * 8 + startSlot * 2 + 1]);
		float posY = 0.5f;
		float posZ = VectorMath.cellCenter(StageLoader.startCells[layout * 8 + startSlot * 2]);
		actors[slot].root.setTranslation(posX, posY, posZ);
		if (actors[slot].controller != 0) {
			actors[slot].targetCell[0] = targetCells[layout * 8 + startSlot * 2];
			actors[slot].targetCell[1] = targetCells[layout * 8 + startSlot * 2 + 1];
			System.arraycopy(actors[slot].targetCell, 0, actors[slot].nextCell, 0, 2);
			actors[slot].currentCell[0] = startCells[layout * 8 + startSlot * 2];
			actors[slot].currentCell[1] = startCells[layout * 8 + startSlot * 2 + 1];
		}
	}
	
	/**
	 * Builds four road segments, each a group holding copies of user IDs 1 and 2 from w03.m3g with
	 * appearances 0 and 1, wrapped as Segment with type 35. loadWorld returns null when loading
	 * fails, and the find calls would then throw.
	 */
	public static void loadSegments() {
		World segmentWorld = loadWorld("/w03.m3g");
		Object3D firstPart = segmentWorld.find(1);
		Object3D secondPart = segmentWorld.find(2);
		for (int i = 0; i < segments.length; ++i) {
			Group group = new Group();
			Mesh mesh = (Mesh) firstPart.duplicate();
			mesh.setAppearance(0, appearances[0]);
			Mesh secondMesh = (Mesh) secondPart.duplicate();
			secondMesh.setAppearance(0, appearances[1]);
			group.addChild(mesh);
			group.addChild(secondMesh);
			segments[i] = new Segment(35, group);
		}
	}
	
	/**
	 * Creates the shared images and textures and takes four appearances from a00.m3g by user ID,
	 * replacing texture unit 0 on each. An IOException from any image stops the method, so the
	 * appearances after that point stay null.
	 */
	public static void loadTextures() {
		try {
			World textureWorld = loadWorld("/a00.m3g");
			System.out.println("133");
			Image image = Image.createImage("/null.png");
			blankImage = new Image2D(Image2D.RGB, image);
			Image imageT01 = Image.createImage("/t01.png");
			Image imageT03 = Image.createImage("/t03.png");
			Image imageKent = Image.createImage("/kent.png");
			// Created as RGBA so its alpha survives; the sprite sheet and t02 are created as RGB
			// and lose theirs.
			StageLoader.bossSheet = new Image2D(Image2D.RGBA, imageKent);
			Image imageT02 = Image.createImage("/t02.png");
			StageLoader.spriteSheet = new Image2D(Image2D.RGB, imageT01);
			Image2D image2DT03 = new Image2D(Image2D.RGBA, imageT03);
			Image2D image2DT02 = new Image2D(Image2D.RGB, imageT02);
			// A single texture object is shared by appearances 0 and 1.
			Texture2D sheetTexture = new Texture2D(StageLoader.spriteSheet);
			Texture2D textureT03 = new Texture2D(image2DT03);
			Texture2D textureT02 = new Texture2D(image2DT02);
			StageLoader.appearances[0] = (Appearance) textureWorld.find(23);
			StageLoader.appearances[0].setTexture(0, sheetTexture);
			StageLoader.appearances[1] = (Appearance) textureWorld.find(24);
			StageLoader.appearances[1].setTexture(0, sheetTexture);
			StageLoader.appearances[2] = (Appearance) textureWorld.find(25);
			StageLoader.appearances[2].setTexture(0, textureT03);
			StageLoader.appearances[3] = (Appearance) textureWorld.find(26);
			StageLoader.appearances[3].setTexture(0, textureT02);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fills every node pool from its model file, with user IDs picked per file. Meshes are
	 * duplicated per pool entry and given the shared appearances, so loadTextures must run first.
	 * All sprites built in the try block share one additive-blend appearance, and any exception
	 * there stops the remaining pools from being built.
	 */
	public static void loadAllGroups() {
		World gateWorld = loadWorld("/e00.m3g");
		Node gateBase = (Node) gateWorld.find(1);
		Mesh gateMesh = (Mesh) gateWorld.find(2);
		// The appearance is set on the source mesh before duplication, so every gate copy carries
		// it.
		gateMesh.setAppearance(0, appearances[1]);
		for (int i = 0; i < gateGroups.length; ++i) {
			final Group group = new Group();
			group.addChild((Node) gateBase.duplicate());
			group.addChild((Node) gateMesh.duplicate());
			gateGroups[i] = group;
		}
		Mesh effectMesh = (Mesh) loadWorld("/w05.m3g").find(1);
		for (int i = 0; i < meshSprites.length; ++i) {
			Mesh mesh;
			(mesh = (Mesh) effectMesh.duplicate()).setAppearance(0, appearances[1]);
			meshSprites[i] = new TimedEffect(mesh, 26);
		}
		World treeWorld = loadWorld("/w02.m3g");
		Object3D treePart1 = treeWorld.find(1);
		Object3D treePart2 = treeWorld.find(2);
		Object3D treePart3 = treeWorld.find(3);
		for (int i = 0; i < treeGroups.length; ++i) {
			Group group = new Group();
			Mesh firstMesh = (Mesh) treePart1.duplicate();
			Mesh secondMesh = (Mesh) treePart2.duplicate();
			Mesh thirdMesh = (Mesh) treePart3.duplicate();
			firstMesh.setAppearance(0, appearances[1]);
			secondMesh.setAppearance(0, appearances[1]);
			thirdMesh.setAppearance(0, appearances[1]);
			group.addChild(firstMesh);
			group.addChild(secondMesh);
			group.addChild(thirdMesh);
			treeGroups[i] = group;
		}
		World rockWorld = loadWorld("/w01.m3g");
		Object3D rockPart1 = rockWorld.find(1);
		Object3D rockPart2 = rockWorld.find(2);
		for (int i = 0; i < rockGroups.length; ++i) {
			Group group = new Group();
			Mesh firstMesh = (Mesh) rockPart1.duplicate();
			Mesh secondMesh = (Mesh) rockPart2.duplicate();
			firstMesh.setAppearance(0, appearances[1]);
			secondMesh.setAppearance(0, appearances[1]);
			group.addChild(firstMesh);
			group.addChild(secondMesh);
			rockGroups[i] = group;
		}
		World bushWorld = loadWorld("/w04.m3g");
		Object3D bushPart1 = bushWorld.find(1);
		Object3D bushPart2 = bushWorld.find(2);
		for (int i = 0; i < bushGroups.length; ++i) {
			Group group = new Group();
			Mesh firstMesh = (Mesh) bushPart1.duplicate();
			Mesh secondMesh = (Mesh) bushPart2.duplicate();
			firstMesh.setAppearance(0, appearances[1]);
			secondMesh.setAppearance(0, appearances[1]);
			group.addChild(firstMesh);
			group.addChild(secondMesh);
			bushGroups[i] = group;
		}
		World trapWorld = loadWorld("/w06.m3g");
		Object3D trapPart1 = trapWorld.find(1);
		Object3D trapPart2 = trapWorld.find(2);
		Object3D trapPart3 = trapWorld.find(3);
		// Both bushGroups and trapGroups hold four entries, so this fills all four trap groups.
		for (int i = 0; i < bushGroups.length; ++i) {
			Group group = new Group();
			Mesh firstMesh = (Mesh) trapPart1.duplicate();
			Mesh secondMesh = (Mesh) trapPart2.duplicate();
			Mesh thirdMesh = (Mesh) trapPart3.duplicate();
			// Only the first trap part uses appearances[0]; the other parts use appearances[1].
			firstMesh.setAppearance(0, appearances[0]);
			secondMesh.setAppearance(0, appearances[1]);
			thirdMesh.setAppearance(0, appearances[1]);
			group.addChild(firstMesh);
			group.addChild(secondMesh);
			group.addChild(thirdMesh);
			trapGroups[i] = group;
		}
		Object3D shadowBase = loadWorld("/e01.m3g").find(1);
		for (int i = 0; i < shadowNodes.length; ++i) {
			// Shadows are plain duplicates that keep the appearance stored in e01.m3g.
			shadowNodes[i] = (Node) shadowBase.duplicate();
		}
		try {
			Appearance appearance = new Appearance();
			CompositingMode mode;
			(mode = new CompositingMode()).setBlending(CompositingMode.ALPHA_ADD);
			appearance.setCompositingMode(mode);
			for (int i = 0; i < flashes.length; ++i) {
				Sprite3D sprite3D = new Sprite3D(true, spriteSheet, appearance);
				flashes[i] = new Flash(sprite3D);
			}
			Image2D starImage = new Image2D(Image2D.RGB, Image.createImage("/t06.png"));
			for (int i = 0; i < starSprites.length; ++i) {
				Sprite3D sprite3D = new Sprite3D(true, starImage, appearance);
				sprite3D.setScale(0.5f, 0.5f, 0.5f);
				starSprites[i] = sprite3D;
			}
			Image2D smokeImage = new Image2D(Image2D.RGB, Image.createImage("/t08.png"));
			for (int i = 0; i < smokeSprites.length; ++i) {
				Sprite3D sprite3D = new Sprite3D(true, smokeImage, appearance);
				sprite3D.setScale(0.1f, 0.1f, 0.1f);
				smokeSprites[i] = sprite3D;
			}
			World projectileWorld = loadWorld("/b00.m3g");
			Object3D lightPart = projectileWorld.find(1);
			// Light, medium and heavy projectiles take user IDs 1, 3 and 2 of b00.m3g, in that
			// order, and sprite crops at x = 0, 32 and 64 on row 192; each slot array is written
			// at indices 0 to 3.
			for (int i = 0; i < 4; ++i) {
				Group group = new Group();
				Mesh mesh;
				(mesh = (Mesh) lightPart.duplicate()).setAppearance(0, appearances[1]);
				Sprite3D sprite3D;
				(sprite3D = new Sprite3D(true, spriteSheet, appearance)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D.setCrop(0, 192, 32, 32);
				group.addChild(mesh);
				group.addChild(sprite3D);
				SpawnManager.lightSlots[i] = new Projectile(group, 47);
			}
			Object3D mediumPart = projectileWorld.find(3);
			for (int i = 0; i < 4; ++i) {
				Group group = new Group();
				Mesh mesh;
				(mesh = (Mesh) mediumPart.duplicate()).setAppearance(0, appearances[1]);
				Sprite3D sprite3D;
				(sprite3D = new Sprite3D(true, spriteSheet, appearance)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D.setCrop(32, 192, 32, 32);
				group.addChild(mesh);
				group.addChild(sprite3D);
				SpawnManager.mediumSlots[i] = new Projectile(group, 48);
			}
			Object3D heavyPart = projectileWorld.find(2);
			for (int i = 0; i < 4; ++i) {
				Group group = new Group();
				Mesh mesh;
				(mesh = (Mesh) heavyPart.duplicate()).setAppearance(0, appearances[1]);
				Sprite3D sprite3D;
				(sprite3D = new Sprite3D(true, spriteSheet, appearance)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D.setCrop(64, 192, 32, 32);
				group.addChild(mesh);
				group.addChild(sprite3D);
				SpawnManager.heavySlots[i] = new Projectile(group, 49);
			}
			for (int i = 0; i < missiles.length; ++i) {
				Sprite3D sprite3D = new Sprite3D(true, spriteSheet, appearance);
				sprite3D.setScale(0.08f, 0.08f, 0.08f);
				// Missiles use the 32x32 cell at (128, 160) and bullets the one just above at
				// (128, 128), scaled 0.08 and 0.05.
				sprite3D.setCrop(128, 160, 32, 32);
				missiles[i] = new Unit(33, sprite3D);
			}
			for (int i = 0; i < bullets.length; ++i) {
				Sprite3D sprite3D = new Sprite3D(true, spriteSheet, appearance);
				sprite3D.setScale(0.05f, 0.05f, 0.05f);
				sprite3D.setCrop(128, 128, 32, 32);
				bullets[i] = new Unit(32, sprite3D);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Swaps the projectile slots only when the requested mode differs from collectSprites; calling
	 * it again with the same value does nothing. Enabling replaces every slot with a single
	 * alpha-blended sprite from bossSheet. Disabling reloads b00.m3g and rebuilds the
	 * mesh-plus-sprite groups exactly as loadAllGroups does.
	 */
	private static void setCollectMode(boolean enabled) {
		if (enabled && !collectSprites) {
			collectSprites = true;
			Appearance appearance = new Appearance();
			CompositingMode mode;
			(mode = new CompositingMode()).setBlending(CompositingMode.ALPHA);
			appearance.setCompositingMode(mode);
			for (int i = 0; i < 4; ++i) {
				Sprite3D sprite3D;
				(sprite3D = new Sprite3D(true, bossSheet, appearance)).setScale(0.07f, 0.07f, 0.07f);
				// Light, medium and heavy slots all show the same top-left 32x32 cell and keep
				// their type codes 47, 48 and 49.
				sprite3D.setCrop(0, 0, 32, 32);
				SpawnManager.lightSlots[i] = new Projectile(sprite3D, 47);
			}
			for (int j = 0; j < 4; ++j) {
				Sprite3D sprite3D2;
				(sprite3D2 = new Sprite3D(true, bossSheet, appearance)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D2.setCrop(0, 0, 32, 32);
				SpawnManager.mediumSlots[j] = new Projectile(sprite3D2, 48);
			}
			for (int k = 0; k < 4; ++k) {
				Sprite3D sprite3D3;
				(sprite3D3 = new Sprite3D(true, bossSheet, appearance)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D3.setCrop(0, 0, 32, 32);
				SpawnManager.heavySlots[k] = new Projectile(sprite3D3, 49);
			}
		} else if (!enabled && collectSprites) {
			collectSprites = false;
			Appearance appearance2 = new Appearance();
			CompositingMode mode;
			(mode = new CompositingMode()).setBlending(CompositingMode.ALPHA_ADD);
			appearance2.setCompositingMode(mode);
			// The model file is reloaded because the earlier source meshes are not kept.
			final World projectileWorld = loadWorld("/b00.m3g");
			Object3D lightPart = projectileWorld.find(1);
			for (int i = 0; i < 4; ++i) {
				Group group = new Group();
				Mesh mesh;
				(mesh = (Mesh) lightPart.duplicate()).setAppearance(0, appearances[1]);
				Sprite3D sprite3D4;
				(sprite3D4 = new Sprite3D(true, spriteSheet, appearance2)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D4.setCrop(0, 192, 32, 32);
				group.addChild(mesh);
				group.addChild(sprite3D4);
				SpawnManager.lightSlots[i] = new Projectile(group, 47);
			}
			Object3D mediumPart = projectileWorld.find(3);
			for (int i = 0; i < 4; ++i) {
				Group group2 = new Group();
				Mesh mesh2;
				(mesh2 = (Mesh) mediumPart.duplicate()).setAppearance(0, appearances[1]);
				Sprite3D sprite3D5;
				(sprite3D5 = new Sprite3D(true, spriteSheet, appearance2)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D5.setCrop(32, 192, 32, 32);
				group2.addChild(mesh2);
				group2.addChild(sprite3D5);
				SpawnManager.mediumSlots[i] = new Projectile(group2, 48);
			}
			Object3D heavyPart = projectileWorld.find(2);
			for (int i = 0; i < 4; ++i) {
				Group group3 = new Group();
				Mesh mesh3;
				(mesh3 = (Mesh) heavyPart.duplicate()).setAppearance(0, appearances[1]);
				Sprite3D sprite3D6;
				(sprite3D6 = new Sprite3D(true, spriteSheet, appearance2)).setScale(0.07f, 0.07f, 0.07f);
				sprite3D6.setCrop(64, 192, 32, 32);
				group3.addChild(mesh3);
				group3.addChild(sprite3D6);
				SpawnManager.heavySlots[i] = new Projectile(group3, 49);
			}
		}
	}
	
	/**
	 * Returns the next node of the pool named by the type code (23 gate, 28 tree, 31 rock, 24
	 * bush, 18 trap, 40 shadow, 29 star, 30 smoke), detached from its parent, and advances that
	 * pool's cursor with wrap-around; any other code returns null. Once a pool wraps, the oldest
	 * node is taken back from wherever it was placed; with gateCursor at 1 the call returns
	 * gateGroups[1] and the cursor returns to 0.
	 */
	public static Node takeNode(int type) {
		switch (type) {
		case 23: {
			final Node node = gateGroups[gateCursor];
			if (node.getParent() != null) {
				// Gates, bushes and traps are detached through gameWorld, so they must have been
				// added directly to it; the other pools remove the node from whatever group holds
				// it.
				gameWorld.removeChild(node);
			}
			++gateCursor;
			gateCursor %= 2;
			return node;
		}
		case 28: {
			final Node node = treeGroups[clusterCursor];
			Group parent;
			if ((parent = (Group) node.getParent()) != null) {
				parent.removeChild(node);
			}
			++clusterCursor;
			clusterCursor %= 4;
			return node;
		}
		case 31: {
			final Node node = rockGroups[rockCursor];
			Group parent;
			if ((parent = (Group) node.getParent()) != null) {
				parent.removeChild(node);
			}
			++rockCursor;
			rockCursor %= 4;
			return node;
		}
		case 24: {
			final Node node = bushGroups[bushCursor];
			if (node.getParent() != null) {
				gameWorld.removeChild(node);
			}
			++bushCursor;
			bushCursor %= 4;
			return node;
		}
		case 18: {
			final Node node = trapGroups[trapCursor];
			if (node.getParent() != null) {
				gameWorld.removeChild(node);
			}
			++trapCursor;
			trapCursor %= 4;
			return node;
		}
		case 40: {
			final Node node = shadowNodes[shadowCursor];
			Group parent;
			if ((parent = (Group) node.getParent()) != null) {
				parent.removeChild(node);
			}
			++shadowCursor;
			shadowCursor %= 4;
			return node;
		}
		case 29: {
			final Node node = starSprites[starCursor];
			Group parent;
			if ((parent = (Group) node.getParent()) != null) {
				parent.removeChild(node);
			}
			++starCursor;
			starCursor %= 4;
			return node;
		}
		case 30: {
			final Node node = smokeSprites[smokeCursor];
			Group parent;
			if ((parent = (Group) node.getParent()) != null) {
				parent.removeChild(node);
			}
			++smokeCursor;
			smokeCursor %= 4;
			return node;
		}
		default: {
			return null;
		}
		}
	}
	
	/**
	 * Returns the first World among the loaded objects, or null when the load throws an
	 * IOException, which is only printed.
	 */
	public static World loadWorld(String s) {
		World world = null;
		try {
			final Object3D[] loaded = Loader.load(s);
			int i = 0;
			while (!(loaded[i] instanceof World)) {
				++i;
			}
			world = (World) loaded[i];
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return world;
	}
}
