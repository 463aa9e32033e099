/*
 * Drives the whole game from repeated paint calls, which first run a step-by-step loading sequence
 * and then a per-frame game loop. While the running flag is set, each paint runs one step of
 * runLoadingStep and asks for another repaint; the default step clears the flag. After that, each
 * paint applies any pending state change, then runs the code for the current state, sleeps 25 ms
 * and asks for the next repaint. In the race state, updateCars moves the cars, effects and units,
 * checks the win goals and queues destroyed cars for respawn; runStage builds a level over five
 * paints. Key events only set flags in the shared keyStates array, and hideNotify and showNotify
 * pause play and keep the music setting while the screen is hidden.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * Main game canvas class that handles rendering, input, and game loop
 */
public final class RaceCanvas extends Canvas {

   // Screen dimensions
   public static int screenWidth;
   /**
    * Half of the screen size, set once in the constructor (120 and 160 for the fixed 240 by 320
    * screen), and used to place the loading bar.
    */
   public static int centerX;
   public static int screenHeight;
   public static int centerY;

   // Game state
   private boolean running;
   private int loadProgress;  // current loading step, 0 = waiting for the splash deadline
   /**
    * Remembers the last loading step reached; case 0 of runLoadingStep adds one to it and copies
    * it into loadProgress, so every real step is followed by a waiting pass through case 0.
    */
   private int loadCounter;

   // Loading animation
   private int loadSteps = 20;
   /**
    * Counts the four startup passes (0 to 3) that run before any numbered loading step while
    * startupPending is set; it is not reset, so they run only once.
    */
   private static int loadingPhase;

   // Loading state flags
   private static boolean startupPending = true;      // First-time startup flag

   // Frame counter for periodic garbage collection
   private static int frameCounter;

   // Timing
   private long lastFrameMillis;
   /**
    * Milliseconds since the previous game frame; updateCars caps it at 200 before it feeds the
    * frame-time average.
    */
   private long frameDelta;
   public static long nowMillis;
   private long accumulatedDelta;              // For averaging delta
   private float lastSpeed;                    // Average frame time over the last ten frames
   /**
    * 80 ms is the reference frame time: speedScale is lastSpeed / 80, so a 40 ms average gives a
    * scale of 0.5.
    */
   private float prevSpeed = 80.0F;            // Previous average frame time
   public static long pauseTime;               // Accumulated pause time
   /**
    * Computed in paint as nowMillis minus pauseTime minus stageStart, so time spent paused does
    * not count toward it.
    */
   public static long gameTime;                // Current game time
   public static long stageStart;              // Stage start timestamp

   // Last grid cell of each car
   private int[][] carGrid = new int[6][2];

   // Frame counter for periodic operations
   private int frameTick = 1;

   // Static instances
   public static RaceCanvas instance;
   /**
    * The 3D scene that is rendered each frame; loadScene copies this reference into the static
    * world fields of the other game classes.
    */
   public static World world;
   /**
    * Index map: 0 fire ('5' or -5), 1 up, 2 down, 3 left, 4 right, 5 key '1', 6 key -6, 7 key -7,
    * 8 key '3', 9 key '9' (8 and 9 only while playing).
    */
   public static boolean[] keyStates = new boolean[10];

   // Number of active cars
   public static int carCount;

   // Speed ratio for car physics
   private float speedRatio;
   /**
    * Music setting kept across hideNotify and showNotify; it is still false on the first
    * showNotify, so music starts off until the sound prompt turns it on.
    */
   public static boolean musicWasOn;
   /**
    * Copied from musicOn at loading step 4, after the sound prompt; state 1 starts menu music only
    * when it is set.
    */
   private static boolean soundEnabled;
   /**
    * Which of the five runStage steps comes next; entering state 16 resets it to 0.
    */
   private static int stage;
   public static Camera camera;
   public static Graphics3D renderer3D;
   public static Graphics graphics;

   // Respawn queue
   public static Vector pendingCars = new Vector(4);
   /**
    * Picks the scene in runStage and is stored as currentLevel when a race is won.
    */
   public static int selectedLevel;
   /**
    * Passed to placeRandomActor when a queued car comes back into the race.
    */
   public static int spawnIndex;

   // === Constructor ===

   public RaceCanvas() {
      // Runs before the static instance field is set, so it gets the canvas only through its
      // argument.
      Bootstrap.init(this);

      // With lastSpeed equal to prevSpeed at 80, the first speedRatio, taken after ten frames,
      // compares the first average with the 80 ms baseline.
      this.lastSpeed = 80.0F;

      instance = this;
      this.setFullScreenMode(true);
      screenWidth = 240;
      screenHeight = 320;
      centerX = screenWidth >> 1;
      centerY = screenHeight >> 1;
      this.running = true;
      // Both start at 1, so the first loading pass goes straight to step 1 without waiting in case
      // 0.
      this.loadCounter = 1;
      this.loadProgress = this.loadCounter;
      // Loading fills slots 0, 1, 2, 5, 7, 8, 9, 10 and 11 of this array.
      GameState.images = new Image[24];
   }

   /**
    * Builds a level across five paints of state 16, one step per call, and redraws the loading bar
    * after each step; the order matters because the camera and light are taken from the world
    * loaded in step 0.
    */
   private static void runStage() throws IOException {
      switch (stage) {
         case 0:
            // Maps the level number to one of three scenes; levels 11 and any number outside 0 to
            // 26 keep scene 0, and level 10 sets 1 and then drops to the break.
            int sceneIndex = 0;
            switch (selectedLevel) {
               case 0:
                  sceneIndex = 1;
                  break;
               case 1:
                  sceneIndex = 1;
                  break;
               case 2:
                  sceneIndex = 0;
                  break;
               case 3:
                  sceneIndex = 2;
                  break;
               case 4:
                  sceneIndex = 2;
                  break;
               case 5:
                  sceneIndex = 2;
                  break;
               case 6:
                  sceneIndex = 0;
                  break;
               case 7:
                  sceneIndex = 0;
                  break;
               case 8:
                  sceneIndex = 1;
                  break;
               case 9:
                  sceneIndex = 0;
                  break;
               case 10:
                  sceneIndex = 1;
               case 11:
               default:
                  break;
               case 12:
                  sceneIndex = 2;
                  break;
               case 13:
                  sceneIndex = 1;
                  break;
               case 14:
                  sceneIndex = 1;
                  break;
               case 15:
                  sceneIndex = 0;
                  break;
               case 16:
                  sceneIndex = 2;
                  break;
               case 17:
                  sceneIndex = 1;
                  break;
               case 18:
                  sceneIndex = 0;
                  break;
               case 19:
                  sceneIndex = 0;
                  break;
               case 20:
                  sceneIndex = 1;
                  break;
               case 21:
                  sceneIndex = 2;
                  break;
               case 22:
                  sceneIndex = 2;
                  break;
               case 23:
                  sceneIndex = 0;
                  break;
               case 24:
                  sceneIndex = 2;
                  break;
               case 25:
                  sceneIndex = 1;
                  break;
               case 26:
                  sceneIndex = 1;
            }

            loadScene(sceneIndex);
            graphics.drawImage(GameState.images[11], 32, screenHeight - GameState.bottomOffset, 36);
            graphics.drawImage(GameState.images[5], centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
            // Bar width is 28 * stage, so it reads 0 px at stage 0 and reaches the full 112 px at
            // stage 4.
            graphics.drawRegion(GameState.images[1], 0, 0, 28 * stage, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
            break;
         case 1:
            // Perspective with a 60 degree field of view, aspect 240 / 320 = 0.75, near plane 0.01
            // and far plane 50; the same camera is shared with Racer.
            camera = world.getActiveCamera();
            camera.setPerspective(60.0F, (float)screenWidth / (float)screenHeight, 0.01F, 50.0F);
            Racer.camera = camera;
            graphics.drawRegion(GameState.images[1], 0, 0, 28 * stage, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
            break;
         case 2:
            StageLoader.configureLevel(selectedLevel);
            graphics.drawRegion(GameState.images[1], 0, 0, 28 * stage, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
            break;
         case 3:
            // Resets spawn and grid flags and starts the stage clock: pauseTime 0 and stageStart
            // now make gameTime count from 0.
            renderer3D = Graphics3D.getInstance();
            renderer3D.setViewport(0, 0, screenWidth, screenHeight);
            GameWorld.clearFlags(SpawnManager.occupied);
            GameWorld.clearFlags(SpawnManager.slotFree);
            GameWorld.clearFlags(SpawnManager.lightFree);
            GameWorld.clearFlags(SpawnManager.heavyFree);
            GameWorld.clearFlags(SpawnManager.mediumFree);
            GameWorld.clearFlags(TrackGrid.cellFlags);
            pauseTime = 0L;
            stageStart = nowMillis;
            Racer.visible = true;
            graphics.drawRegion(GameState.images[1], 0, 0, 28 * stage, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
            break;
         case 4:
            // find looks up the light by its M3G user ID; it is switched off for rendering.
            StageLoader.light = (Light)world.find(147);
            StageLoader.light.setRenderingEnable(false);
            // Leaving state 16 to whatever state was queued in nextState ends the build.
            GameState.pendingState = GameState.nextState;
            graphics.drawRegion(GameState.images[1], 0, 0, 28 * stage, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
      }

      // Counts past 4 as well; later calls with stage above 4 do nothing but add one.
      stage++;
   }

   /**
    * Advance loading by one step
    */
   private void runLoadingStep() {
      // Runs one loading step per paint; any exception is printed and loadProgress is left as it
      // was, so the same step is tried again on the next paint.
      try {
         // Startup phases 0 to 2 each use a whole paint and return; phase 3 clears the flag and
         // falls through into the step switch in the same call.
         if (startupPending) {
            switch (loadingPhase) {
               case 0:
                  pauseTime = System.currentTimeMillis();
                  System.gc();
                  // Phase 0 clips to and fills the whole screen with white before anything is
                  // loaded.
                  graphics.setClip(0, 0, screenWidth, screenHeight);
                  graphics.setColor(16777215);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
                  ++loadingPhase;
                  return;
               case 1:
                  pauseTime = 0L;
                  ++loadingPhase;
                  return;
               case 2:
                  ++loadingPhase;
                  return;
               case 3:
                  System.gc();

                  try {
                     Thread.sleep(50L);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  startupPending = false;
            }
         }

         // loadProgress 0 is the waiting state; any other value runs that step and, on break,
         // resets loadProgress to 0 so the next pass waits in case 0.
         switch (loadProgress) {
            case 0:
               nowMillis = System.currentTimeMillis();
               if (loadCounter == 3) {
                  nowMillis = System.currentTimeMillis();
               }

               // Moves on only after splashDeadline; step 2 sets it 3000 ms ahead, which keeps the
               // logo shown for at least three seconds.
               if (nowMillis > GameState.splashDeadline) {
                  loadProgress = ++loadCounter;
                  return;
               }

               return;
            case 1:
               MusicPlayer.init();
               GameState.init();
               break;
            case 2:
               SaveData.openStore();
               SaveData.loadRecords();
               GameState.images[0] = Image.createImage("/logo.png");
               graphics.drawImage(GameState.images[0], 0, 0, 0);
               nowMillis = System.currentTimeMillis();
               GameState.splashDeadline = nowMillis + 3000L;
               break;
            case 3:
               // Wait for a soft key; the left one switches music on
               GameState.renderSoundPrompt(18);
               // Returns without changing loadProgress until key 6 or 7 is held, so this step
               // repeats on every paint.
               if (!keyStates[6] && !keyStates[7]) {
                  return;
               }

               if (keyStates[6]) {
                  // Key 6 turns music on and moves the menu selection by one; key 7 leaves music
                  // off.
                  ++GameState.menuIndex;
                  GameWorld.musicOn = true;
               }

               // Returns before the shared gc and reset, so this step alone skips the System.gc
               // call.
               loadProgress = 0;
               return;
            case 4:
               soundEnabled = GameWorld.musicOn;
               GameState.images[0] = Image.createImage("/logo1.png");
               break;
            case 5:
               graphics.drawImage(GameState.images[0], 0, 0, 20);
               GameState.images[1] = Image.createImage("/loading.png");
               GameState.images[11] = Image.createImage("/load_bkg.png");
               GameState.images[5] = Image.createImage("/loading_bkg.png");
               break;
            case 6:
               graphics.drawImage(GameState.images[11], 32, screenHeight - GameState.bottomOffset, 36);
               graphics.drawImage(GameState.images[5], centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               // Width is 112 / loadSteps * loadProgress in integer math, 5 px per step: step 10
               // gives 50 px and step 20 gives 100 px of the 112 px bar.
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 7:
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 8:
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 9:
               GameState.images[7] = Image.createImage("/menu.png");
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 10:
               GameState.images[8] = Image.createImage("/main_menu_bkg.png");
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 11:
               GameState.images[9] = Image.createImage("/line_up.png");
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 12:
               GameState.images[2] = Image.createImage("/interface.png");
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 13:
               GameState.images[10] = Image.createImage("/corner_bkg.png");
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 14:
               // Seeds the shared random generator from the clock, so each run produces different
               // random values.
               VectorMath.rng = new Random(System.currentTimeMillis());
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 15:
               StageLoader.loadTextures();
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 16:
               StageLoader.loadAllGroups();
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 17:
               StageLoader.initActors();
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 18:
               StageLoader.loadStageWorlds();
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 19:
               TrackGrid.buildGrid();
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 20:
               StageLoader.loadSegments();
               graphics.drawRegion(GameState.images[1], 0, 0, 112 / loadSteps * loadProgress, 12, 0, centerX - 56, screenHeight - 1 - GameState.bottomOffset, 36);
               break;
            case 21:
               // The last content step queues state 1; the next step reaches the default, which
               // clears running and hands paint over to the game loop.
               GameState.pendingState = 1;
               break;
            default:
               this.running = false;
         }

         // Runs after every step that breaks out of the switch, freeing memory between loads of
         // large images and scene data.
         System.gc();
         loadProgress = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Runs one race frame: keeps a ten-frame average of the frame time, checks the goals, moves or
    * removes each car, expires effects, moves units and respawns at most one queued car.
    */
   private void updateCars() {
      // Caps a single long frame, such as the first one after loading when lastFrameMillis was
      // still 0, at 200 ms.
      if (frameDelta > 200L) {
         frameDelta = 200L;
      }

      // Ticks 1 to 9 add their delta; tick 0 turns the sum into an average, e.g. ten 40 ms frames
      // give lastSpeed 40, and starts the next sum with the current delta.
      if (frameTick != 0) {
         accumulatedDelta += frameDelta;
         ++frameTick;
      } else {
         prevSpeed = lastSpeed;
         lastSpeed = (float)accumulatedDelta / 10.0F;
         accumulatedDelta = frameDelta;
         ++frameTick;
      }

      // Goal checks run only on tick 3, once every ten frames; goal types 0, 1 and 2 are won when
      // no enemies remain, the level time has passed, or no bonuses remain.
      if (frameTick == 3 && !GameState.paused) {
         switch (StageLoader.goalType) {
            case 0:
               if (StageLoader.enemyCount <= 0) {
                  GameState.pendingState = 15;
                  GameWorld.raceWon = true;
                  GameWorld.currentLevel = (byte)selectedLevel;
                  SaveData.saveRecords();
                  if (!Racer.visible) {
                     Racer.visible = true;
                     StageLoader.actors[0].root.setRenderingEnable(true);
                  }
               }
               break;
            case 1:
               if (StageLoader.levelDuration < gameTime) {
                  GameState.pendingState = 15;
                  GameWorld.raceWon = true;
                  GameWorld.currentLevel = (byte)selectedLevel;
                  SaveData.saveRecords();
                  if (!Racer.visible) {
                     Racer.visible = true;
                     StageLoader.actors[0].root.setRenderingEnable(true);
                  }
               }
               break;
            case 2:
               if (StageLoader.bonusesLeft <= 0) {
                  GameState.pendingState = 15;
                  GameWorld.raceWon = true;
                  GameWorld.currentLevel = (byte)selectedLevel;
                  SaveData.saveRecords();
                  if (!Racer.visible) {
                     Racer.visible = true;
                     StageLoader.actors[0].root.setRenderingEnable(true);
                  }
               }
         }
      }

      // Spawn slots are refreshed on tick 5, spreading periodic work over different frames.
      if (frameTick == 5 && StageLoader.pickupsEnabled) {
         SpawnManager.updateSlots();
      }

      // The average on tick 0 leaves frameTick at 1, so the speed values below are updated in that
      // same call, right after the new average.
      frameTick %= 10;
      boolean playerCollided = false;
      if (frameTick == 1) {
         GameWorld.speedScale = lastSpeed / 80.0F;
         GameWorld.dragScale = GameWorld.speedScale * -0.01F;
         speedRatio = lastSpeed / prevSpeed;
      }

      carCount = GameWorld.racers.size();

      // carGrid has six rows, so the loop relies on at most six racers; index and carCount are
      // lowered after a removal because the vector shifts the rest down.
      for(int index = 0; index < carCount; ++index) {
         Racer car;
         // The car with controller 0 records its collided flag, and any other car seen while that
         // flag is false gets both ready flags set.
         if ((car = (Racer)GameWorld.racers.elementAt(index)).controller == 0) {
            playerCollided = car.collided;
         } else if (!playerCollided) {
            car.leftReady = true;
            car.rightReady = true;
         }

         // A car with no energy left during play leaves a wreck effect, marks its grid cell, loses
         // its child with user ID 101 and is removed.
         if (GameState.playing && car.energy <= 0) {
            GameWorld.attachEffect(car.wheelPositions[5], GameWorld.wreckTime, 0.0F, 23);
            TrackGrid.cellFlags[car.currentCell[0]][car.currentCell[1]] = true;
            Node node;
            if ((node = (Node)car.root.find(101)) != null) {
               car.root.removeChild(node);
            }

            // Only the car at index 0 counts as first; removing it ends the race as lost.
            removeCar(car, index == 0);
            --carCount;
            --index;
         } else {
            if (frameTick == 1) {
               // Every ten frames, speeds are rescaled: with lastSpeed 40 and prevSpeed 80,
               // speedScale is 0.5 and each current speed is halved.
               car.baseSpeed = GameWorld.speedScale * GameWorld.speedFor(car.levelIndex);
               car.maxTurn = GameWorld.speedScale * 5.0F;
               car.speed = speedRatio * car.speed;
            }

            // Stores each car's cell before it moves, so carGrid holds the cells from the start of
            // this frame.
            System.arraycopy(car.currentCell, 0, this.carGrid[index], 0, 2);
            car.onTick(gameTime);
            car.update();
            car.updateCamera();
         }
      }

      int effectCount = GameWorld.effects.size();

      for(int effectIndex = 0; effectIndex < effectCount; ++effectIndex) {
         if (((BaseEffect)GameWorld.effects.elementAt(effectIndex)).expired(gameTime)) {
            GameWorld.effects.removeElementAt(effectIndex);
            --effectCount;
            --effectIndex;
         }
      }

      int unitCount = GameWorld.units.size();

      for(int unitIndex = 0; unitIndex < unitCount; ++unitIndex) {
         Unit unit;
         if ((unit = (Unit)GameWorld.units.elementAt(unitIndex)).advance()) {
            GameWorld.units.removeElementAt(unitIndex);
            --unitCount;
            --unitIndex;
         } else {
            unit.translateNode();
         }
      }

      Racer waitingCar;
      // Only the oldest queued car is checked, and only once its respawn time has passed.
      if (GameState.playing && !pendingCars.isEmpty() && (waitingCar = (Racer)pendingCars.elementAt(0)).startTime < gameTime) {
         pendingCars.removeElement(waitingCar);
         System.gc();
         StageLoader.placeRandomActor(spawnIndex, waitingCar.stateCounter);
         ++carCount;
      }

   }

   /**
    * Removing the first car ends the race as lost; any other car leaves the world, lowers the
    * enemy count and is queued to come back 10000 ms of game time later.
    */
   private static void removeCar(Racer car, boolean first) {
      if (first) {
         GameWorld.racers.removeElement(car);
         GameState.pendingState = 15;
         GameWorld.raceWon = false;
         if (!Racer.visible) {
            Racer.visible = true;
            car.root.setRenderingEnable(true);
         }
      } else {
         StageLoader.enemyCount--;
         world.removeChild(car.root);
         pendingCars.addElement(car);
         GameWorld.racers.removeElement(car);
         car.startTime = gameTime + 10000L;
      }
   }

   /**
    * Prints the message, the exception and its stack trace.
    */
   private static void logException(Exception ex) {
      System.out.println(ex.getMessage());
      System.out.println(ex);
      ex.printStackTrace();
   }

   /**
    * Only sets flags in keyStates; the game loop and GameState read them later.
    */
   public final void keyPressed(int key) {
      if (key == -5 || key == '5') {
         keyStates[0] = true;
      }

      if (key == -6) {
         keyStates[6] = true;
      } else if (key == -7) {
         keyStates[7] = true;
      } else if (key == '1') {
         keyStates[5] = true;
      } else {
         // Keys '3' and '9' are recorded only during play; keyReleased never clears slots 5, 8 and
         // 9, so in this class only hideNotify and state 15 reset them.
         if (key == '3' && GameState.playing) {
            keyStates[8] = true;
         }

         if (key == '9' && GameState.playing) {
            keyStates[9] = true;
         }

         // Any other key is mapped to a direction through the device's game actions.
         switch (getGameAction(key)) {
            case UP:
               keyStates[1] = true;
               break;
            case LEFT:
               keyStates[3] = true;
               break;
            case RIGHT:
               keyStates[4] = true;
               break;
            case DOWN:
               keyStates[2] = true;
               break;
            default:
               break;
         }
      }
   }

   /**
    * Clears the same flags that keyPressed sets for fire, the two keys -6 and -7, and the four
    * directions.
    */
   public final void keyReleased(int key) {
      if (key == -5 || key == '5') {
         keyStates[0] = false;
      }

      if (key == -6) {
         keyStates[6] = false;
      } else if (key == -7) {
         keyStates[7] = false;
      } else {
         switch (getGameAction(key)) {
            case UP:
               keyStates[1] = false;
               return;
            case LEFT:
               keyStates[3] = false;
               return;
            case RIGHT:
               keyStates[4] = false;
               return;
            case DOWN:
               keyStates[2] = false;
               return;
            default:
               return;
         }
      }
   }

   /**
    * Loads the scene and copies the world into the static fields of the other classes; an
    * IOException is only printed, so later stages use whatever world holds.
    */
   private static void loadScene(int scene) {
      try {
         StageLoader.loadStage(scene);
         StageLoader.gameWorld = world;
         GameWorld.world = world;
         BaseEffect.world = world;
         Racer.world = world;
         Unit.world = world;
      } catch (IOException e) {
         System.out.println("Loading error: " + e);
      }

   }

   /**
    * releaseTarget in finally runs even when rendering fails, so the target is never left bound
    * for the next frame.
    */
   private void renderScene(Graphics g) {
      try {
         renderer3D.bindTarget(g);

         try {
            renderer3D.render(world);
         } catch (IllegalStateException e) {
            System.out.println("" + e.getMessage());
            e.printStackTrace();
         }
      } catch (Exception e) {
         logException(e);
      } finally {
         renderer3D.releaseTarget();
      }
   }

   /**
    * Empties all car, effect, unit and respawn lists, then removes every node with user ID 103
    * from the world, stripping groups first.
    */
   public static void clearScene() {
      pendingCars.removeAllElements();
      GameWorld.racers.removeAllElements();
      GameWorld.effects.removeAllElements();
      GameWorld.units.removeAllElements();

      Object3D object;
      // Searches again after each removal until none is left; the loop ends only because each
      // found node is removed from the world.
      for(object = world.find(103); object != null; object = world.find(103)) {
         if (object instanceof Group) {
            clearGroup((Group)object);
         }

         world.removeChild((Node)object);
      }

      System.gc();

      try {
         Thread.sleep(50L);
      } catch (Exception e) {
      }

   }

   /**
    * Removes at most one child with user ID 102 and every child with user ID 101.
    */
   private static void clearGroup(Group group) {
      Node marker;
      if ((marker = (Node)group.find(102)) != null) {
         group.removeChild(marker);
      }

      Node shape;
      while((shape = (Node)group.find(101)) != null) {
         group.removeChild(shape);
      }

   }

   /**
    * Skipped when Car.saved is set; otherwise it stops music, releases all keys and remembers the
    * music setting, pausing into state 14 during play or muting outside it.
    */
   public final void hideNotify() {
      if (!Car.saved) {
         if (GameWorld.musicOn) {
            MusicPlayer.stop();
         }

         for(int i = 0; i < keyStates.length; ++i) {
            keyStates[i] = false;
         }

         if (GameState.playing) {
            musicWasOn = GameWorld.musicOn;
            GameState.pendingState = 14;
            GameState.paused = true;
         } else {
            musicWasOn = GameWorld.musicOn;
            GameWorld.musicOn = false;
         }
      }
   }

   /**
    * Called again and again through repaint; it stores the Graphics for the static helpers and
    * runs garbage collection once every 30 paints.
    */
   public final void paint(Graphics graphics) {
      if (frameCounter == 0) {
         System.gc();
      }

      ++frameCounter;
      frameCounter %= 30;
      RaceCanvas.graphics = graphics;
      if (running) {
         runLoadingStep();
         // Each loading pass asks for the next repaint, so loading moves forward by one step per
         // paint.
         repaint();
      } else {
         nowMillis = System.currentTimeMillis();
         frameDelta = nowMillis - lastFrameMillis;
         lastFrameMillis = nowMillis;
         // While paused, frame time is added to pauseTime: a stage started at 10000 ms, paused for
         // 2000 ms, at 25000 ms gives gameTime 13000 ms.
         if (GameState.paused) {
            pauseTime += frameDelta;
         } else {
            gameTime = nowMillis - pauseTime - stageStart;
         }

         try {
            // A queued state is applied once: its side effects run, it becomes currentState and
            // pendingState goes back to -1.
            if (GameState.pendingState >= 0) {
               switch (GameState.pendingState) {
                  case 0:
                     Racer.camera.setOrientation(0.0F,0f, 0f, 0f);
                     GameState.playing = true;
                     GameState.paused = false;
                     break;
                  case 1:
                     if (GameWorld.musicOn && !MusicPlayer.playing && soundEnabled) {
                        MusicPlayer.play(0);
                     }

                     GameState.selected = GameState.defaultSelection;
                     GameState.playing = false;
                     break;
                  case 2:
                  case 11:
                     GameState.selected = 0;
                     GameState.playing = false;
                     break;
                  case 7:
                     if (GameState.paused) {
                        GameState.enterState(25, 0);
                     } else {
                        GameState.enterState(16, 0);
                     }
                     break;
                  case 9:
                     GameState.selected = 0;
                     GameState.enterState(6, 1);
                     break;
                  case 10:
                     GameState.enterState(7, 1);
                     break;
                  case 14:
                     GameState.playing = false;
                     break;
                  case 15:
                     // Entering race over releases every key and sets the countdown to end 3000 ms
                     // from now.
                     for(int i = 0; i < keyStates.length; ++i) {
                        keyStates[i] = false;
                     }

                     GameState.playing = false;
                     GameWorld.countdownEnd = nowMillis + 3000L;
                     break;
                  case 16:
                     // Entering state 16 restarts runStage from its first step.
                     stage = 0;
                     break;
                  case 18:
                     GameState.startGame();
               }

               GameState.currentState = GameState.pendingState;
               GameState.pendingState = -1;
            }

            // States with no case here, such as 6, 8 and 17, draw nothing in this method.
            switch (GameState.currentState) {
               case 0:
                  updateCars();
                  renderScene(graphics);
                  GameState.renderGame(graphics);
                  // Key 7 during a race queues the pause state, stops music and pauses the clock;
                  // the flag is cleared so one press pauses once.
                  if (keyStates[7]) {
                     keyStates[7] = false;
                     GameState.pendingState = 14;
                     if (GameWorld.musicOn) {
                        MusicPlayer.stop();
                     }

                     GameState.paused = true;
                  }
                  break;
               case 1:
                  GameState.renderMenu(graphics);
                  break;
               case 2:
                  GameState.renderAbout(graphics);
                  break;
               case 3:
                  GameState.renderExit(graphics);
                  break;
               case 4:
                  GameState.renderLeaveRace(graphics);
                  break;
               case 5:
                  GameState.renderLoadingScreen(graphics);
                  break;
               case 7:
                  GameState.renderResults(graphics);
                  break;
               case 9:
                  GameState.renderLevelChoice(graphics);
                  break;
               case 10:
                  GameState.renderDifficulty(graphics);
                  break;
               case 11:
                  GameState.renderLineUp(graphics);
                  break;
               case 12:
                  GameState.renderGiveUp(graphics);
                  break;
               case 13:
                  GameState.renderBossRace(graphics);
                  break;
               case 14:
                  GameState.renderPause(graphics);
                  break;
               case 15:
                  // The race-over state still draws the 3D scene but does not call updateCars, so
                  // the cars stay still under the overlay.
                  renderScene(graphics);
                  GameState.renderRaceOver();
                  break;
               case 16:
                  runStage();
                  break;
               case 19:
                  GameState.renderHelp(graphics);
            }
         } catch (Exception e) {
            logException(e);
         }

         try {
            // The 25 ms sleep limits how fast frames follow each other before the next repaint is
            // asked for.
            Thread.sleep(25L);
         } catch (Exception e) {
            e.printStackTrace();
         }

         repaint();
      }
   }

   /**
    * Restores the music setting kept by hideNotify and clears Car.saved so the next hide is
    * handled again.
    */
   public final void showNotify() {
      GameWorld.musicOn = musicWasOn;
      Car.saved = false;
   }
}
