/*
 * Simulates one car on a grid of 10 by 10 terrain cells, with rows taken from z and columns from
 * x. loadLevel moves the car's model parts into a group of its own. After that, update runs once
 * per frame: it reads keys or runs grid path-finding, sets speed and heading, and samples terrain
 * under probe points. It also handles contact with other cars and weapon use, and builds this
 * frame's move, tilt and lift. updateCamera then applies that shared per-frame state (offsetVec,
 * heightVel, yawDelta, rollDelta) to the root group and places the shared camera. Controller 0
 * reads keys; other controllers are driven by moveToCell and searchPath through TrackGrid. All
 * position reads are relative to the static world field, which loadLevel does not set.
 */
import java.util.Vector;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Per-car state lives in instance fields. The camera, its transforms, the quaternion buffer,
 * visible and pathCellLast are static, so every Racer writes the same copies.
 */
public final class Racer
{
    /**
     * Looks up parts of a freshly loaded World by user ID and reparents them under a new Group.
     * Nodes 3 and 4 are read only for their positions and replaced by blank sprites, which
     * checkRivalCollisions later uses as side contact points. The local variable world shadows the
     * static world field, so this call leaves that field as it was. The code expects every
     * looked-up ID to be present and the wheels and body to be Mesh nodes.
     */
    public final void loadLevel(int levelIndex)
    {
        this.levelIndex = levelIndex;
        World world = StageLoader.loadWorld(GameWorld.worldPath(this.levelIndex));
        wheelFrontLeft = (Node)world.find(11);
        wheelFrontRight = (Node)world.find(12);
        wheelRearLeft = (Node)world.find(13);
        wheelRearRight = (Node)world.find(14);
        body = (Node)world.find(1);
        Node node = (Node)world.find(3);
        Node node2 = (Node)world.find(4);
        world.removeChild(wheelFrontLeft);
        world.removeChild(wheelFrontRight);
        world.removeChild(wheelRearLeft);
        world.removeChild(wheelRearRight);
        world.removeChild(body);
        world.removeChild(node);
        world.removeChild(node2);
        root = new Group();
        root.addChild(wheelFrontLeft);
        root.addChild(wheelFrontRight);
        root.addChild(wheelRearLeft);
        root.addChild(wheelRearRight);
        root.addChild(body);
        root.addChild(node);
        root.addChild(node2);
        // getTransformTo needs node 3 inside root's subtree, so its position is read after
        // addChild and before removeChild. The translation sits in entries 3, 7 and 11 of the
        // row-major matrix.
        node.getTransformTo(root, transform);
        transform.get(matrix);
        position[0] = matrix[3];
        position[1] = matrix[7];
        position[2] = matrix[11];
        shadowLeft = new Sprite3D(false, StageLoader.blankImage, null);
        root.addChild(shadowLeft);
        shadowLeft.setTranslation(position[0], position[1], position[2]);
        // Node 3 served only as a position source; root now holds the sprite in its place.
        root.removeChild(node);
        marker = new Sprite3D(false, StageLoader.blankImage, null);
        root.addChild(marker);
        // The marker sits at the fixed frontOffset in root space and is left out of the shift
        // below. fireWeapon launches projectiles from its world position.
        marker.setTranslation(frontOffset[0], frontOffset[1], frontOffset[2]);
        node2.getTransformTo(root, transform);
        transform.get(matrix);
        position[0] = matrix[3];
        position[1] = matrix[7];
        position[2] = matrix[11];
        shadowRight = new Sprite3D(false, StageLoader.blankImage, null);
        root.addChild(shadowRight);
        shadowRight.setTranslation(position[0], position[1], position[2]);
        root.removeChild(node2);
        // Wheels, body and both side sprites get the same x and y shift, which keeps their layout
        // relative to each other; the marker is not shifted.
        wheelFrontLeft.translate(offset[0], offset[1], 0.0F);
        wheelFrontRight.translate(offset[0], offset[1], 0.0F);
        wheelRearLeft.translate(offset[0], offset[1], 0.0F);
        wheelRearRight.translate(offset[0], offset[1], 0.0F);
        body.translate(offset[0], offset[1], 0.0F);
        shadowLeft.translate(offset[0], offset[1], 0.0F);
        shadowRight.translate(offset[0], offset[1], 0.0F);
        ((Mesh)wheelFrontLeft).setAppearance(0, StageLoader.appearances[0]);
        ((Mesh)wheelFrontRight).setAppearance(0, StageLoader.appearances[0]);
        ((Mesh)wheelRearLeft).setAppearance(0, StageLoader.appearances[0]);
        ((Mesh)wheelRearRight).setAppearance(0, StageLoader.appearances[0]);
        ((Mesh)body).setAppearance(0, StageLoader.appearances[0]);
        ((Mesh)body).setAppearance(1, StageLoader.appearances[2]);
        root.setUserID(103);
        // reward scales the damage this car deals in resolveCollision. baseSpeed sets the limits
        // used by accelerate, brake, updateDrift and the camera offset.
        reward = GameWorld.rewardRate(levelIndex);
        baseSpeed = GameWorld.speedFor(levelIndex);
    }

    /**
     * Returns the car to start-of-race values. Computer cars (controller not 0) also get fresh
     * navigation arrays and an emptied path, and they start accelerating. The player starts still,
     * with energy at the level cap. currentCell, previousCell, savedPrev, savedSpeed, rightReady,
     * leftReady and root's transform are not touched here, so only the stored angles go back to
     * (0, 90, 0).
     */
    public final void reset()
    {
        if (controller != 0)
        {
             velocity = new float[3];
             
             if (history == null)
                  history = new Vector();

             else
                  history.removeAllElements();
             
             // Every computer car takes racer 0 as its rival. chooseNextCell reads that racer's
             // energy, and checkFacing reads its body position.
             rival = (Racer)GameWorld.racers.elementAt(0);
             // Multiplying before dividing keeps the percentage exact in integer maths. For
             // example, rivalEnergy 33 gives 13200 / 100 = 132.
             energy = (400 * StageLoader.rivalEnergy) / 100;           
             
             if (path == null)
                  path = new Vector();

             else
                  path.removeAllElements();
             
             savedTarget = new int[2];
             targetCell = new int[2];
             nextCell = new int[2];
             prevNextCell = new int[2];
             prevCell = new int[2];
             // pathNodes is a ring of four cell buffers that path holds by reference. When
             // pathLength wraps, writing a reused buffer also changes the entry path already
             // holds.
             pathNodes = new int[4][2];
             accelerating = true;
        }
        
        else
        {
            energy = GameWorld.energyCap(levelIndex);
            accelerating = false;
        }
        
        quaternion[0] = quaternion[1] = quaternion[2] = quaternion[3] = 0.0F;
        visible = true;
        startTime = 0L;
        actionTime = 0L;
        nextTime = 0L;
        facingTarget = false;
        turnRight = false;
        turnLeft = false;
        ready = true;
        speedLimit = 0.0F;
        bonusBlocked = false;
        doubled = false;
        shielded = false;
        locked = false;
        boosted = false;
        boostFactor = 0.0F;
        
        for (int i = 0; i < 7; i++)
        {
            charges[i] = 0;
        }
        
        actionIndex = 0;
        collided = false;
        pathLength = 0;
        frontBlocked = false;
        rearBlocked = false;
        // tick starts at an offset that depends on controller. Cars with different offsets
        // therefore reach ticks 4, 8 and 9 on different frames.
        tick = GameWorld.tickOffset(controller);
        rotation[0] = 0.0F;
        rotation[1] = 90F;
        rotation[2] = 0.0F;
        drifting = false;
        leftBlocked = false;
        rightBlocked = false;
        backRightBlocked = false;
        backLeftBlocked = false;
        steerAngle = 0.0F;
        yawDelta = 0.0F;
        rollDelta = 0.0F;
        lastSpeed = 0.0F;
        lastSteer = 0;
        turnBlockedA = false;
        turnBlockedB = false;
        crossLifted = false;
        canRotate = false;
        rearClear = false;
        settled = false;
        prevHeight = 0.0F;
        heightVel = 0.0F;
        leftHigh = false;
        rightHigh = false;
        backHigh = false;
        backRightHigh = false;
        wide = false;
        steerValue = 0;
        speed = 0.0F;
        braking = false;
    }

    /**
     * Caches world positions: slots 0 to 3 hold the four wheel meshes, 4 holds root and 5 holds
     * the body. Slots 6 and 7, the side sprites, are filled only on demand in
     * checkRivalCollisions. The rest of update reads these slots instead of querying the scene
     * again.
     */
    private void recordWheelPositions()
    {
        storeWheelPosition(wheelFrontLeft, 0);
        storeWheelPosition(wheelFrontRight, 1);
        storeWheelPosition(wheelRearLeft, 2);
        storeWheelPosition(wheelRearRight, 3);
        storeWheelPosition(root, 4);
        storeWheelPosition(body, 5);
    }

    /**
     * Stores the difference of two cached positions into forward (k = 1), sideLeft (k = 2) or
     * turnVector (k = 3); any other k computes it and discards it. VectorMath.result is a shared
     * buffer, so the copy must happen before the next VectorMath call overwrites it.
     */
    private void blendVectors(int i, int j, int k)
    {
        VectorMath.subtract(wheelPositions[i], wheelPositions[j]);

        switch (k)
        {
             case 1:
                       System.arraycopy(VectorMath.result, 0, forward, 0, 3);
                       break;

             case 2:
                       System.arraycopy(VectorMath.result, 0, sideLeft, 0, 3);
                       break;

             case 3:
                       System.arraycopy(VectorMath.result, 0, turnVector, 0, 3);
                       break;
        }
    }

    /**
     * Derives contact flags from the four wheel tests of measureGapsFromWheels, so it must run
     * after that method. settled is true only when all four wheels are high, and update then
     * settles the car vertically instead of tilting it. canRotate is true for every car while gapA
     * is at most 0.040776115; above that, only computer cars may turn.
     */
    private void updateFlags()
    {
        settled = leftHigh && rightHigh && backHigh && backRightHigh;
        crossLifted = !backHigh || !rightHigh;
        canRotate = gapA > 0.040776115F ? controller != 0 : true;
        rearClear = !backRightHigh || !leftHigh;
        turnBlockedA = !leftHigh || !rightHigh;
        turnBlockedB = !backHigh || !backRightHigh;
    }

    /**
     * Pairs wheel gaps for the tilt steps: front uses wheels 0 and 3, right uses 1 and 2, and the
     * two diagonals use 0 with 1 and 2 with 3. Each pair keeps its smaller gap, that is, the wheel
     * nearest to or deepest below the terrain.
     */
    private void updateMinGaps()
    {
        minGapFront = Math.min(gapA, gapD);
        minGapRight = Math.min(gapB, gapC);
        minGapDiagA = Math.min(gapA, gapB);
        minGapDiagB = Math.min(gapC, gapD);
    }

    /**
     * Player controls. Steering moves in steps of 2 while a key is held and eases back toward zero
     * by 2 when neither key is held. The bound check comes before the step, so from 0 the value
     * goes 0, 2, …, 24, 26 and rests at ±26. Keys 5/8, 6 and 9 are cleared after use so a held key
     * acts once. Key 0 is not cleared, so holding it fires whenever ready allows.
     */
    private void handleInput()
    {
        if (RaceCanvas.keyStates[3] && steerValue < maxSteer)
             steerValue += 2;

        if (RaceCanvas.keyStates[4] && steerValue > maxSteer * -1)
             steerValue -= 2;

        if (!RaceCanvas.keyStates[3] && !RaceCanvas.keyStates[4])
        {
             if (steerValue < 0)
                  steerValue += 2;

             else if (steerValue > 0)
                  steerValue -= 2;
        }


        // A locked car fires on every handled frame without the ready check. Otherwise firing
        // needs ready, which fireWeapon clears and onTick sets again after nextTime.
        if (locked || RaceCanvas.keyStates[0])
        {
             if (locked || (ready && actionIndex >= 0))
                  fireWeapon();
        }

        if (RaceCanvas.keyStates[5] || RaceCanvas.keyStates[8])
        {
             nextWeapon();
             RaceCanvas.keyStates[5] = false;
             RaceCanvas.keyStates[8] = false;
        }

        if (RaceCanvas.keyStates[6])
        {
             RaceCanvas.keyStates[6] = false;
             // visible is static, so this flips the shared flag that updateCamera uses to choose
             // between the chase view and the view placed just ahead of the car. Only this car's
             // root is hidden.
             visible = !visible;
             root.setRenderingEnable(visible);

        }

        if (RaceCanvas.keyStates[9])
        {
             GameState.showDebug = !GameState.showDebug;
             RaceCanvas.keyStates[9] = false;
        }


        // Throttle and brake keys count only while wheel 2 or wheel 1 is below the high threshold.
        // With both high, accelerating and braking keep their current values.
        if (crossLifted)
        {
            if (RaceCanvas.keyStates[1])
            {
                 braking = false;
                 accelerating = true;          
            }
            
            else if (RaceCanvas.keyStates[2])
            {
                 accelerating = false;
                 braking = true;
            }
        }
    }

    /**
     * Cycles actionIndex through 0, 5, 6, …, 11 and back to 0, calling itself again to skip any
     * index whose charges entry (index − 5) is zero. Index 0 needs no charges, so the recursion
     * stops there at the latest. For example, from 7 with charges[3] and charges[4] empty it
     * visits 8 and 9, then stops at 10 if charges[5] is above 0. While locked, the selection stays
     * as it is.
     */
    private void nextWeapon()
    {
        if (!locked)
        {
             if (actionIndex == 11)
             {
                 actionIndex = 0;
             }

             
             else 
             {
                  if (actionIndex == 0)
                       actionIndex = 5;

                  else
                       actionIndex++;

                  // skip actions that have no charges left
                  if (charges[actionIndex - 5] == 0)
                       nextWeapon();
             }
        }
    }

    /**
     * Turns root about the vertical axis each frame. While drifting, as set by updateDrift on the
     * previous frame, the steer term becomes a fixed ±34 picked from which edge check failed, and
     * the speed term becomes three times |speed|. steerAngle is cached and recomputed through
     * VectorMath.computeAngle only when steerValue or speed differ from the last stored values. A
     * change in drifting alone, with the same steerValue and speed, therefore keeps the old angle.
     */
    private void applyYawRotation()
    {
        float f;
        int j;

        if (drifting)
        {
             f = 3F * Math.abs(speed);

             if (leftBlocked)
                  j = 34;
             else if (rightBlocked)
                       j = -34;

             else if (backLeftBlocked)
                      j = -34;
             else
                      j = 34;
        }
        
        else
        {
             f = speed;
             j = steerValue;
        }
          
         // Turning needs canRotate and a nonzero steer term. rotation[1] accumulates the heading
         // in degrees for updateCamera and for orienting launched segments.
         if (canRotate && Math.abs(j) > 0)
         {
              if (steerValue != lastSteer || speed != lastSpeed)
              {
                  lastSteer = steerValue;

                  if (!drifting)
                       f = speed;

                  lastSpeed = speed;
                  steerAngle = VectorMath.computeAngle(j,
                               0.07933055F,
                               f);
              }

              root.preRotate(steerAngle, 0.0F, 1.0F, 0.0F);
              rotation[1] += steerAngle;
        }
    }

    /**
     * Sets velocityDir to the normalized forward vector. When moving, it sets offsetVec to this
     * frame's displacement, speed × velocityDir. The probes are the first five cached positions
     * shifted by the horizontal part of that displacement, so heights are sampled where the car
     * will be after the move. Example: speed 0.02 with velocityDir (1, 0, 0) puts every probe 0.02
     * further along x; a negative speed shifts the probes backward. offsetVec may later get
     * collision pushes and is applied to root in updateCamera.
     */
    private void computeProbePoints()
    {
        VectorMath.normalize(forward);
        System.arraycopy(VectorMath.result, 0, velocityDir, 0, 3);

        if (Math.abs(speed) > 0.0F)
        {
             VectorMath.scaleSigned(speed, velocityDir);
             System.arraycopy(VectorMath.result, 0, offsetVec, 0, 3);
             groundPos[0] = offsetVec[0];
             groundPos[1] = 0.0F;
             groundPos[2] = offsetVec[2];

             for (int i = 0; i < 5; i++)
             {
                  VectorMath.add(wheelPositions[i], groundPos);
                  System.arraycopy(VectorMath.result, 0, probePoints[i], 0, 3);
             }
        }
        
        else 
        {

            for (int i = 0; i < 5; i++)
                 System.arraycopy(wheelPositions[i], 0, probePoints[i], 0, 3);
        }
    }

    /**
     * Looks up the terrain height under each of the five probes, with the row taken from z and the
     * column from x.
     */
    private void sampleHeights()
    {
        for (int i = 0; i < heights.length; i++)
        {
             int a = VectorMath.toCellIndex(probePoints[i][2]);
             int b = VectorMath.toCellIndex(probePoints[i][0]);

             // computer cars that leave the 10x10 grid are knocked out
             if ((controller != 0) && (a > 9 || b > 9 || a < 0 || b < 0))
             {
                  energy = -1;
             }
             
             heights[i] = VectorMath.getHeightAt(probePoints[i], a, b);
        }
        
        // A stopped car does not report its cell here, so moveToCell sees movement only once speed
        // is nonzero; update's tick code can still force a replan.
        if (speed != 0.0F)
        {
             int m = VectorMath.toCellIndex(wheelPositions[5][2]);
             int k = VectorMath.toCellIndex(wheelPositions[5][0]);
             moveToCell(m, k, false);
        }
    }

    /**
     * Tracks the car's grid cell and, for computer cars, replans when the cell changes or force is
     * set. Reaching targetCell starts a fresh searchSimple. Reaching nextCell runs searchWithPrev
     * toward the current targetCell. In any other cell only chooseNextCell runs. When a search
     * fails, or succeeds while the car reverses, the car tries to switch direction through
     * searchPath. If that fails too, the saved cells are restored and the car stops, with a tiny
     * savedSpeed whose sign tells update which way to restart.
     */
    private void moveToCell(int row, int col, boolean force)
    {
        if (controller != 0)
        {
            boolean cellChanged;
            
            if (row != currentCell[0] || col != currentCell[1])
                 cellChanged = true;

            else 
                 cellChanged = false;

            if (cellChanged || force)
            {
                if (cellChanged)
                {
                    // Three-deep cell history: prevCell must take the old previousCell before
                    // previousCell takes the old currentCell. In TrackGrid.cellFlags, the entered
                    // cell's flag is cleared and the flag of the cell just left is set.
                    System.arraycopy(previousCell, 0, prevCell, 0, 2);
                    previousCell[0] = currentCell[0];
                    previousCell[1] = currentCell[1];
                    currentCell[0] = row;
                    currentCell[1] = col;
                    TrackGrid.cellFlags[currentCell[0]][currentCell[1]] = false;
                    TrackGrid.cellFlags[previousCell[0]][previousCell[1]] = true;
                }

                // chooseNextCell only writes TrackGrid.target and lockTarget for the searches
                // below; it does not move the car.
                chooseNextCell();

                if (currentCell[0] == targetCell[0] && currentCell[1] == targetCell[1])
                {
                    // visited and expanded belong to TrackGrid and are shared by all cars, so they
                    // are emptied before every search.
                    TrackGrid.visited.removeAllElements();
                    TrackGrid.expanded = 0;

                    if (TrackGrid.searchSimple(currentCell[0], currentCell[1], previousCell[0], previousCell[1], true))
                    {
                         System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                         System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);

                         // savedSpeed keeps the last nonzero speed, so a car that is stopped later
                         // still knows its direction.
                         if (speed != 0.0F)
                              savedSpeed = speed;

                         // Reached the target while reversing, so try to turn forward. The
                         // previous cell goes into path, which searchPath loads as visited, and
                         // speed gets a tiny positive value so later sign checks see forward
                         // motion. If that search fails, the saved cells and speed come back and
                         // the car keeps reversing.
                         if (speed < 0.0F)
                         {
                             System.arraycopy(targetCell, 0, savedTarget, 0, 2);
                             System.arraycopy(nextCell, 0, prevNextCell, 0, 2);
                             System.arraycopy(previousCell, 0, savedPrev, 0, 2);
                             path.removeAllElements();
                             pathLength = 0;
                             System.arraycopy(savedPrev, 0, pathNodes[pathLength], 0, 2);
                             path.addElement(pathNodes[pathLength]);
                             pathLength++;
                             pathLength %= 4;
                             speed = 0.0001F;


                             if (searchPath(true, true))
                             {
                                 System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                                 System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
                                 speed = 0.0001F;
                                 accelerating = true;
                                 braking = false;
                                 path.removeAllElements();
                                 pathLength = 0;
                                 Steering.apply(this);
                                 steerValue = Steering.steerTarget(this);
                                 return;
                             }

                             System.arraycopy(savedTarget, 0, targetCell, 0, 2);
                             System.arraycopy(prevNextCell, 0, nextCell, 0, 2);
                             System.arraycopy(savedPrev, 0, previousCell, 0, 2);
                             speed = savedSpeed;
                         }
                         
                         Steering.apply(this);
                         steerValue = Steering.steerTarget(this);
                    }
                    
                    else
                    {
                        // No route from the target cell: save the navigation state, then flip
                        // direction. A forward car brakes into reverse, and a reversing car
                        // switches to forward. A stopped car keeps the saved state and does
                        // nothing more.
                        System.arraycopy(targetCell, 0, savedTarget, 0, 2);
                        System.arraycopy(nextCell, 0, prevNextCell, 0, 2);
                        System.arraycopy(previousCell, 0, savedPrev, 0, 2);

                        if (speed != 0.0F)
                              savedSpeed = speed;

                        if (speed > 0.0F)
                        {
                            accelerating = false;
                            braking = true;
                            speed = -0.00001F;
                            path.removeAllElements();
                            pathLength = 0;


                            if (searchPath(true, true))
                            {
                               System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                               System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
                               speed = -0.00001F;
                               accelerating = false;
                               braking = true;
                               path.removeAllElements();
                               pathLength = 0;
                               Steering.apply(this);
                               steerValue = Steering.steerTarget(this);
                               return;
                            }

                            // Neither direction found a route, so restore the saved cells and
                            // stop. savedSpeed takes the sign of the direction the car had before,
                            // so update later restarts it that way when rightReady (forward) or
                            // leftReady (reverse) allows.
                            accelerating = false;
                            braking = false;
                            System.arraycopy(savedTarget, 0, targetCell, 0, 2);
                            System.arraycopy(prevNextCell, 0, nextCell, 0, 2);
                            System.arraycopy(savedPrev, 0, previousCell, 0, 2);
                            speed = 0.0F;
                            savedSpeed = 0.00001F;
                        }
                        
                        else if (speed < 0.0F)
                        {
                            accelerating = true;
                            braking = false;     
                            speed = 0.00001F;
                            path.removeAllElements();
                            pathLength = 0;

                            if (searchPath(true, true))
                            {
                                 System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                                 System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
                                 speed = 0.00001F;
                                 accelerating = true;
                                 braking = false;
                                 path.removeAllElements();
                                 pathLength = 0;
                                 Steering.apply(this);
                                 steerValue = Steering.steerTarget(this);
                                 return;
                            }

                            accelerating = false;
                            braking = false;
                            System.arraycopy(savedTarget, 0, targetCell, 0, 2);
                            System.arraycopy(prevNextCell, 0, nextCell, 0, 2);
                            System.arraycopy(savedPrev, 0, previousCell, 0, 2);
                            speed = 0.0F;
                            savedSpeed = -0.00001F;
                        }
                    }
                }
                
                else if (currentCell[0] == nextCell[0] && currentCell[1] == nextCell[1])
                {
                    TrackGrid.visited.removeAllElements();
                    TrackGrid.expanded = 0;

                    if (!TrackGrid.searchWithPrev(currentCell[0], currentCell[1], previousCell[0], previousCell[1], targetCell[0], targetCell[1], true))
                    {
                        System.arraycopy(targetCell, 0, savedTarget, 0, 2);
                        System.arraycopy(nextCell, 0, prevNextCell, 0, 2);
                        System.arraycopy(previousCell, 0, savedPrev, 0, 2);

                        if (speed != 0.0F)
                               savedSpeed = speed;

                        // On failure, nextCell takes TrackGrid.resultPrev before the flip.
                        // searchPath(true, false) then copies that value into previousCell and
                        // searches back toward savedPrev.
                        System.arraycopy(TrackGrid.resultPrev, 0, nextCell, 0, 2);

                        if (speed > 0.0F)
                        {
                            accelerating = false;
                            braking = true;
                            speed = -0.00001F;
                            path.removeAllElements();
                            pathLength = 0;

                            if (searchPath(true, false))
                            {
                                 System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                                 System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
                                 speed = -0.00001F;
                                 accelerating = false;
                                 braking = true;
                                 path.removeAllElements();
                                 pathLength = 0;
                                 Steering.apply(this);
                                 steerValue = Steering.steerTarget(this);
                                 return;
                            }

                            accelerating = false;
                            braking = false;
                            System.arraycopy(savedTarget, 0, targetCell, 0, 2);
                            System.arraycopy(prevNextCell, 0, nextCell, 0, 2);
                            System.arraycopy(savedPrev, 0, previousCell, 0, 2);
                            speed = 0.0F;
                            savedSpeed = 0.00001F;
                        }
                        
                        else if (speed < 0.0F)
                        {
                            accelerating = true;
                            braking = false;
                            speed = 0.00001F;
                            path.removeAllElements();
                            pathLength = 0;

                            if (searchPath(true, false))
                            {
                                System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                                System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
                                speed = 0.0001F;
                                accelerating = true;
                                braking = false;
                                path.removeAllElements();
                                pathLength = 0;
                                Steering.apply(this);
                                steerValue = Steering.steerTarget(this);
                                return;
                            }

                            accelerating = false;
                            braking = false;
                            System.arraycopy(savedTarget, 0, targetCell, 0, 2);
                            System.arraycopy(prevNextCell, 0, nextCell, 0, 2);
                            System.arraycopy(savedPrev, 0, previousCell, 0, 2);
                            speed = 0.0F;
                            savedSpeed = -0.000001F;
                        }
                    }
                    
                    else
                    {
                        System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                        System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);

                        if (speed != 0.0F)
                               savedSpeed = speed;

                        if (speed < 0.0F)
                        {
                            System.arraycopy(targetCell, 0, savedTarget, 0, 2);
                            System.arraycopy(nextCell, 0, prevNextCell, 0, 2);
                            System.arraycopy(previousCell, 0, savedPrev, 0, 2);
                            path.removeAllElements();
                            pathLength = 0;
                            
                            // The cell used to block the way back is savedPrev when
                            // Steering.sameLane holds for the current cell and prevCell, and
                            // prevCell otherwise.
                            if (Steering.sameLane(currentCell[0], currentCell[1], prevCell[0], prevCell[1]))
                                  System.arraycopy(savedPrev, 0, pathNodes[pathLength], 0, 2);

                            else
                                  System.arraycopy(prevCell, 0, pathNodes[pathLength], 0, 2);

                            path.addElement(pathNodes[pathLength]);
                            pathLength++;
                            pathLength %= 4;  
                            speed = 0.00001F;
                            
                            if (searchPath(true, false))
                            {
                                System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
                                System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
                                speed = 0.0001F;
                                accelerating = true;
                                braking = false;
                                path.removeAllElements();
                                pathLength = 0;
                                Steering.apply(this);
                                steerValue = Steering.steerTarget(this);
                                return;
                            }
                            
                            System.arraycopy(savedTarget, 0, targetCell, 0, 2);
                            System.arraycopy(prevNextCell, 0, nextCell, 0, 2);
                            System.arraycopy(savedPrev, 0, previousCell, 0, 2);
                            speed = savedSpeed;
                        }

                        Steering.apply(this);
                        steerValue = Steering.steerTarget(this);
                    }
               }
            }
        }
        
        else
        {
            // Player branch: no search, only the two-cell history and pathCellLast. pathCellLast
            // is static, so it holds whichever controller-0 car last changed cells, and computer
            // cars compare against it in chooseNextCell.
            if (row != currentCell[0] || col != currentCell[1])
            {
                previousCell[0] = currentCell[0];
                previousCell[1] = currentCell[1];
                currentCell[0] = row;
                currentCell[1] = col;
                pathCellLast[0] = row;
                pathCellLast[1] = col;
            }
        }
    }

    /**
     * Decides where a computer car heads by writing TrackGrid.target and lockTarget. diff is ten
     * times the Manhattan distance in cells to pathCellLast. Below 50, that is within four cells,
     * the car may head for that cell. With turnRight it does so only if its own actionIndex is
     * above 0 or the rival's energy is at most a quarter of its cap. With turnLeft it always does,
     * and only then is lockTarget set. Otherwise diff is forced to 50 and the far branch runs.
     * Example: current (2, 3) and pathCellLast (4, 5) give 20 + 20 = 40.
     */
    private void chooseNextCell()
    {
        int diff;

        if ((diff = Math.abs((currentCell[0] - pathCellLast[0]) * 10) + Math.abs((currentCell[1] - pathCellLast[1]) * 10)) < 50)
        {
            if (turnRight)
            {
                if (actionIndex > 0 || GameWorld.energyCap(rival.levelIndex) >= 4 * rival.energy)
                {
                     System.arraycopy(pathCellLast, 0, TrackGrid.target, 0, 2);
                     TrackGrid.lockTarget = false;
                     return;
                }
            }

            else if (turnLeft)
            {
                System.arraycopy(pathCellLast, 0, TrackGrid.target, 0, 2);
                TrackGrid.lockTarget = true;
                return;
            }

            diff = 50;
        }
        
        if (diff >= 50)
        {
            TrackGrid.lockTarget = false;
            int j;
            
            // Far branch, tried in order. First, at a quarter of its own energy cap or less (cap
            // 400 passes at energy 100 but not at 101), the car heads for the nearest ranged slot
            // if any exists. Next, if its selected action still has chargeCap / charges of at most
            // 3, or no melee slot exists, it heads for the nearest support slot, or else
            // pathCellLast. Otherwise it takes the melee slot. Cap 20 passes with 6 charges (20 /
            // 6 = 3) but not with 5. && binds tighter than ||, so the melee lookup runs only when
            // that charge test is false.
            if (GameWorld.energyCap(levelIndex) >= 4 * energy && (j = SpawnManager.findNearestRangedSlot(currentCell)) != -1)
            {
                // slotPosition stores cells as flat pairs, so slot j starts at index j * 2.
                System.arraycopy(SpawnManager.slotPosition, j * 2, TrackGrid.target, 0, 2);
            }
            
            else if (actionIndex != 0 && GameWorld.chargeCap(actionIndex - 5) / charges[actionIndex - 5] <= 3 || (j = SpawnManager.findNearestMeleeSlot(currentCell)) == -1)
            {

                if ((j = SpawnManager.findNearestSupportSlot(currentCell)) != -1)
                     System.arraycopy(SpawnManager.slotPosition, j * 2, TrackGrid.target, 0, 2);
                
                else 
                     System.arraycopy(pathCellLast, 0, TrackGrid.target, 0, 2);
            }
            
            else
            {
                System.arraycopy(SpawnManager.slotPosition, j * 2, TrackGrid.target, 0, 2);
            }
        }
    }

    /**
     * Runs a grid search with the cells in path excluded, by loading them into TrackGrid.visited
     * first. With resetPrevious, previousCell becomes nextCell, so the search starts as if the car
     * had arrived from the cell that was ahead of it. simple picks searchSimple; otherwise
     * targetCell becomes savedPrev and searchWithPrev aims at it. A found target that Steering
     * rates above 35 is added to path, and the search repeats without resetting previousCell. It
     * stops when a search fails or a target rates 35 or less.
     */
    private boolean searchPath(boolean resetPrevious, boolean simple)
    {
        chooseNextCell();
        TrackGrid.visited.removeAllElements();
        TrackGrid.expanded = 0;
        int i = path.size();
        
        for (int j = 0; j < i; j++)
             TrackGrid.visited.addElement(path.elementAt(j));

        if (resetPrevious)
             System.arraycopy(nextCell, 0, previousCell, 0, 2);

        boolean found;
        
        if (simple)
             found = TrackGrid.searchSimple(currentCell[0], currentCell[1], previousCell[0], previousCell[1], true);
        
        else
        {
            System.arraycopy(savedPrev, 0, targetCell, 0, 2);
            found = TrackGrid.searchWithPrev(currentCell[0], currentCell[1], previousCell[0], previousCell[1], targetCell[0], targetCell[1], true);
        }

        if (found)
        {
            
            System.arraycopy(TrackGrid.resultCell, 0, targetCell, 0, 2);
            System.arraycopy(TrackGrid.resultDir, 0, nextCell, 0, 2);
            Steering.apply(this);
            
            // too sharp a turn: mark this target as visited and search again
            if (Steering.steerTarget(this) > 35)
            {
                // Rejected targets go into the four-slot pathNodes ring. After four rejections the
                // oldest buffer is rewritten, which also changes the entry path already holds for
                // it.
                System.arraycopy(targetCell, 0, pathNodes[pathLength], 0, 2);
                path.addElement(pathNodes[pathLength]);
                pathLength++;
                pathLength %= 4;
                return searchPath(false, simple);
            }
            
            else 
                 return true;
        }
            
        else 
             return false;
    }

    /**
     * Player only. When wheel 0 or 1 (front) or wheel 2 or 3 (rear) sits more than 0.030776113
     * below the terrain, or updateDrift flagged a back corner, the car stops. It is then nudged
     * 0.001 along the line between wheels 1 and 2 and the device pulses. The rear and front cases
     * push in opposite directions, so when both apply in one frame the nudges cancel.
     */
    private void correctOverhang()
    {
        frontBlocked = gapA < -0.030776113F || gapB < -0.030776113F;
        rearBlocked = gapC < -0.030776113F || gapD < -0.030776113F;
        if (rearBlocked || backRightBlocked)
        {
            blendVectors(1, 2, 3);
            VectorMath.normalize(turnVector);
            System.arraycopy(VectorMath.result, 0, tmpA, 0, 3);
            VectorMath.scaleSigned(0.001F, tmpA);
            System.arraycopy(VectorMath.result, 0, delta, 0, 3);
            offsetVec[0] += delta[0];
            offsetVec[2] += delta[2];
            speed = 0.0F;
            vibrate();
        }
        
        if (frontBlocked || backLeftBlocked)
        {
            blendVectors(2, 1, 3);
            VectorMath.normalize(turnVector);
            System.arraycopy(VectorMath.result, 0, tmpA, 0, 3);
            VectorMath.scaleSigned(0.001F, tmpA);
            System.arraycopy(VectorMath.result, 0, delta, 0, 3);
            offsetVec[0] += delta[0];
            offsetVec[2] += delta[2];
            speed = 0.0F;
            vibrate();
        }
      
    }

    /**
     * Player only. Checks whether two corners, shifted by this frame's move plus a margin, leave
     * the 0 to 9 grid. Moving forward, it tests wheels 0 and 3 with the margin added to speed;
     * reversing, it tests wheels 1 and 2 with the margin subtracted. Any hit sets drifting, which
     * applyYawRotation reads next frame, and pulses the device; clear checks reset every edge
     * flag. The return value equals drifting.
     */
    private boolean updateDrift()
    {
        if (speed > 0.0F)
        {
            VectorMath.scaleSigned(speed + 0.019199714F, velocityDir);
            System.arraycopy(VectorMath.result, 0, tmpB, 0, 3);
            groundPos[0] = tmpB[0];
            groundPos[1] = 0.0F;
            groundPos[2] = tmpB[2];
            VectorMath.add(wheelPositions[0], groundPos);
            System.arraycopy(VectorMath.result, 0, edgePoints[0], 0, 3);
            VectorMath.add(wheelPositions[3], groundPos);
            System.arraycopy(VectorMath.result, 0, edgePoints[1], 0, 3);

            for (int i = 0; i < blocked.length; i++)
            {
                int j = VectorMath.toCellIndex(edgePoints[i][2]);
                int k = VectorMath.toCellIndex(edgePoints[i][0]);
                blocked[i] = k > 9 || j > 9 || k < 0 || j < 0;
            }

            leftBlocked = blocked[0];
            rightBlocked = blocked[1];
            if (leftBlocked || rightBlocked)
            {
                drifting = true;

                // Near top speed the car bounces back; slower hits just stop it. Example:
                // baseSpeed 0.05 and cameraLerp 1 give a threshold of 0.04, so speed 0.045 becomes
                // −0.005 while 0.03 becomes 0.
                if (speed >= baseSpeed - (0.01F * GameWorld.cameraLerp))
                     speed = -0.1F * baseSpeed;

                else
                     speed = 0.0F;

                vibrate();
            }
            
            else
            {
                drifting = false;
                leftBlocked = false;
                rightBlocked = false;
                backLeftBlocked = false;
                backRightBlocked = false;
            }
        }
        
        else if (speed < 0.0F)
        {
            VectorMath.scaleSigned(speed - 0.02840905F, velocityDir);
            System.arraycopy(VectorMath.result, 0, tmpB, 0, 3);
            groundPos[0] = tmpB[0];
            groundPos[1] = 0.0F;
            groundPos[2] = tmpB[2];
            VectorMath.add(wheelPositions[1], groundPos);
            System.arraycopy(VectorMath.result, 0, edgePoints[0], 0, 3);
            VectorMath.add(wheelPositions[2], groundPos);
            System.arraycopy(VectorMath.result, 0, edgePoints[1], 0, 3);

            for (int i = 0; i < blocked.length; i++)
            {
                 int j = VectorMath.toCellIndex(edgePoints[i][2]);
                 int k = VectorMath.toCellIndex(edgePoints[i][0]);
                 blocked[i] = k > 9 ? true : j > 9 ? true : k < 0 ? true : j < 0;
            }

            backLeftBlocked = blocked[0];
            backRightBlocked = blocked[1];
            if (backLeftBlocked || backRightBlocked)
            {
                drifting = true;
                // A reverse hit always switches to a small forward speed, whatever the reverse
                // speed was.
                speed = 0.002F;
                vibrate();
            }
            
            else
            {
                drifting = false;
                backLeftBlocked = false;
                backRightBlocked = false;
                leftBlocked = false;
                rightBlocked = false;
            }
        }
        
        else
        {
            drifting = false;
            backLeftBlocked = false;
            backRightBlocked = false;
            leftBlocked = false;
            rightBlocked = false;
        }
        
        return drifting;
    }

    /**
     * Fixed-length pulse used for edge and overhang hits; collision damage pulses with the damage
     * amount instead.
     */
    private static void vibrate()
    {
         MusicPlayer.pulse(20);
    }

    /**
     * Each gap is a cached wheel height minus the terrain height under that wheel's probe, so it
     * measures clearance at the position the car is about to move to; a negative gap means below
     * the surface. A wheel counts as high at 0.011776115 or more. wide is true when the root's
     * clearance is under 0.0001 or over 0.05.
     */
    private void measureGapsFromWheels()
    {
        gapA = wheelPositions[0][1] - heights[0];
        gapB = wheelPositions[1][1] - heights[1];
        gapC = wheelPositions[2][1] - heights[2];
        gapD = wheelPositions[3][1] - heights[3];
        float f = wheelPositions[4][1] - heights[4];
        leftHigh = gapA >= 0.011776115F;
        rightHigh = gapB >= 0.011776115F;
        backHigh = gapC >= 0.011776115F;
        backRightHigh = gapD >= 0.011776115F;
        wide = f < 0.0001F ? true : f > 0.05 ? true : false;
    }

    /**
     * Lifts the car by the shortfall of the lower of wheels 1 and 2 under 0.010776115, unless the
     * front or rear is blocked. The shortfall of wheels 0 and 3 minus that right-side shortfall,
     * subtracted even when the lift was skipped, is divided by 0.07933055 and turned into a yaw
     * step by GameWorld.yawFromGap. Example: minGapRight 0.009 lifts 0.001776115; with minGapFront
     * 0.008 the remainder is 0.002776115 − 0.001776115 = 0.001.
     */
    private void applySideForce()
    {
        float f = -1F * (minGapRight - 0.010776115F);
        
        if (f > 0.000015F && !rearBlocked && !frontBlocked)
             heightVel += f;

        float f1 = -1F * (minGapFront - 0.010776115F);
        if (f > 0.000015F)
             f1 -= f;

        if (f1 > 0.000015F)
        {
             float f2 = f1 / 0.07933055F;
             float f3 = GameWorld.yawFromGap(f2);

             if (f3 > 0.0F)
                  yawDelta += f3;
        }
    }

    /**
     * Tilts the car about the Z axis in four tiers. When wheels 3 and 0 are both high (rearClear
     * false), the front minimum sets how much is subtracted from yawDelta. When wheels 2 and 1 are
     * both high (crossLifted false), the right minimum sets how much is added, and heightVel drops
     * with it. The top tier needs a gap above 0.011776 + 2 × 0.0793 × sin(maxTurn / 2). Example:
     * maxTurn 10 gives 0.1587 × 0.0872 ≈ 0.0138, so a threshold near 0.0256.
     */
    private void steerFromGaps()
    {
        
        if (!rearClear)
        {
            if (minGapFront > 0.01177611481398344 + Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.07933054864406586 * 2.0)
                 yawDelta -= maxTurn;

            else if (minGapFront > 0.015929379F)
                 yawDelta -= 3F;

            else if (minGapFront > 0.013160677F)
                 yawDelta -= 1.0F;

            else
                 yawDelta -= 0.5F;
        }

        if (!crossLifted)
        {
            if (minGapRight > 0.01177611481398344 + Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.07933054864406586 * 2.0)
            {
                 yawDelta += maxTurn;
                 // The top tier lowers heightVel by the same term it adds to the threshold.
                 heightVel = (float)(heightVel - Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.07933054864406586 * 2.0);
            }
            
            else if (minGapRight > 0.015929379F)
            {
                     yawDelta += 3F;
                     heightVel -= 0.0041532633F;
            }
            
            else if (minGapRight > 0.013160677F)
            {
                     yawDelta += 1.0F;
                     heightVel -= 0.0013845616F;
            }
            
            else
            {
                     yawDelta += 0.125F;
                     heightVel -= 0.00017307237F;
            }                
        }     
    }

    /**
     * Same tier scheme for the X-axis angle. rollDelta rises by the 0/1 pair's minimum when wheels
     * 0 and 1 are both high, and falls by the 2/3 pair's minimum when wheels 2 and 3 are both
     * high; each tier also lowers heightVel. For the player with a wide root gap, each active side
     * also pushes the car 0.02 along the line between wheels 1 and 2, in opposite directions for
     * the two sides.
     */
    private void steerFromSides()
    {
        if (!turnBlockedA)
        {
            if (minGapDiagA > 0.01177611481398344 + Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.04941558837890625 * 2.0)
            {
                rollDelta += maxTurn;
                // Here the top tier lowers heightVel by half the term in its threshold, while
                // steerFromGaps uses the full term.
                heightVel = (float)(heightVel - Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.04941558837890625);
            }
            
            else if (minGapDiagA > 0.014363213F)
            {
                rollDelta += 3F;
                heightVel -= 0.0012935493F;
            }
            
            else if (minGapDiagA > 0.012638569F)
            {
                rollDelta += 1.0F;
                heightVel -= 0.0004312269F;
            }
            
            else
            {
                rollDelta += 0.5F;
                heightVel -= 0.00021561548F;
            }
            
            if (wide && controller == 0)
            {
                blendVectors(1, 2, 3);
                VectorMath.normalize(turnVector);
                System.arraycopy(VectorMath.result, 0, tmpA, 0, 3);
                VectorMath.scaleSigned(0.02F, tmpA);
                System.arraycopy(VectorMath.result, 0, delta, 0, 3);
                offsetVec[0] += delta[0];
                offsetVec[2] += delta[2];
            }
        }
    
        if (!turnBlockedB)
        {
            if (minGapDiagB > 0.01177611481398344 + Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.04941558837890625 * 2.0)
            {
                rollDelta -= maxTurn;
                heightVel = (float)(heightVel - Math.sin(Math.toRadians(maxTurn / 2.0F)) * 0.04941558837890625);
            }
            
            else if (minGapDiagB > 0.014363213F)
            {
                rollDelta -= 3F;
                heightVel -= 0.0012935493F;
            }
            
            else if (minGapDiagB > 0.012638569F)
            {
                rollDelta -= 1.0F;
                heightVel -= 0.0004312269F;
            }
            
            else
            {
                rollDelta -= 0.5F;
                heightVel -= 0.00021561548F;
            }
            
            if (wide && controller == 0)
            {
                blendVectors(2, 1, 3);
                VectorMath.normalize(turnVector);
                System.arraycopy(VectorMath.result, 0, tmpA, 0, 3);
                VectorMath.scaleSigned(0.02F, tmpA);
                System.arraycopy(VectorMath.result, 0, delta, 0, 3);
                offsetVec[0] += delta[0];
                offsetVec[2] += delta[2];
            }
        }
    }

    /**
     * Player only; the loop starts at 1, so this car is taken to be racer 0. A quick test on body
     * positions with radii of 0.062 comes first. Only then are the other car's side sprites read
     * into its slots 6 and 7 and the exact tests made: own body, then own left sprite, then own
     * right sprite. The first hit is resolved and the method returns, so at most one contact per
     * frame is handled. collided goes back to false only in a frame with no contact at all.
     */
    private void checkRivalCollisions()
    {
        for (int i = 1; i < RaceCanvas.carCount; i++)
        {
            Racer otherRacer = (Racer)GameWorld.racers.elementAt(i);
            int sideIndex;

            if (VectorMath.collides(0.062F, 0.062F, wheelPositions[5], otherRacer.wheelPositions[5]))
            {
                otherRacer.storeWheelPosition(otherRacer.shadowLeft, 6);
                otherRacer.storeWheelPosition(otherRacer.shadowRight, 7);

                if ((sideIndex = findCollidingSide(0.035F, wheelPositions[5], otherRacer)) > 0)
                {
                     resolveCollision(2, sideIndex, otherRacer);
                     // A body hit keeps the sign of speed but slows to 0.001. The side sprite hits
                     // below push backward for the left sprite and forward for the right one.
                     if (speed >= 0.0F)
                     {
                          speed = 0.001F;
                          prevHeight = 0.0F;
                     }
                     
                     else 
                     {
                          speed = -0.001F;
                          prevHeight = 0.0F;
                     }
                     
                     collided = true;
                     return;
                }
                
                storeWheelPosition(shadowLeft, 6);

                if ((sideIndex = findCollidingSide(0.03F, wheelPositions[6], otherRacer)) > 0)
                {
                     resolveCollision(1, sideIndex, otherRacer);
                     speed = -0.001F;
                     prevHeight = 0.0F;
                     collided = true;
                     return;
                }
                
                storeWheelPosition(shadowRight, 7);

                if ((sideIndex = findCollidingSide(0.03F, wheelPositions[7], otherRacer)) > 0)
                {
                     resolveCollision(3, sideIndex, otherRacer);
                     speed = 0.001F;
                     prevHeight = 0.0F;
                     collided = true;
                     return;
                }
            }
        }

        collided = false;
    }

    /**
     * Reports which part of the other car the point touches, testing body (2, radius 0.035), left
     * sprite (1) and right sprite (3, both 0.03) in that order; 0 means no contact. When parts
     * overlap, the first match wins.
     */
    private static int findCollidingSide(float radius, float point[], Racer racer)
    {
        if (VectorMath.collides(radius, 0.035F, point, racer.wheelPositions[5]))
             return 2;

        if (VectorMath.collides(radius, 0.03F, point, racer.wheelPositions[6]))
             return 1;

        return VectorMath.collides(radius, 0.03F, point, racer.wheelPositions[7]) ? 3 : 0;
    }

    /**
     * Damage applies only on the first frame of a contact, while collided is still false. Each car
     * loses the absolute sum of the two speeds × 3.3 × the other car's reward rate, and this car's
     * shield triples what it deals. Example: speeds 0.05 and 0.03 with reward 10 on both give
     * (int)(0.08 × 3.3 × 10) = 2 each, or 7 to the other car when shielded. Speeds of opposite
     * sign partly cancel, and the cast drops fractions, so light touches deal 0.
     */
    private void resolveCollision(int ownSide, int otherSide, Racer racer)
    {
        if (!collided)
        {
             int otherReward = GameWorld.rewardRate(racer.levelIndex);
             int ownDamage = (int)(Math.abs(speed + racer.speed) * 3.3F * otherReward);
             int otherDamage = (int)(Math.abs(speed + racer.speed) * 3.3F * reward * (shielded ? 3 : 1));
             energy -= ownDamage;
             racer.energy -= otherDamage;
             MusicPlayer.pulse(ownDamage);
             
             // The effect is spawned between the two touching parts, with the radius of this car's
             // part passed as distance.
             switch (ownSide)
             {
                 case 1:
                           System.arraycopy(wheelPositions[6], 0, scratch, 0, 3);
                           distance = 0.03F;
                           break;

                 case 2:
                           System.arraycopy(wheelPositions[5], 0, scratch, 0, 3);
                           distance = 0.035F;
                           break;

                 case 3:
                           System.arraycopy(wheelPositions[7], 0, scratch, 0, 3);
                           distance = 0.03F;
                           break;
             }
             
             switch (otherSide)
             {
                 case 1:
                           System.arraycopy(racer.wheelPositions[6], 0, targetPos, 0, 3);
                           break;

                 case 2:
                           System.arraycopy(racer.wheelPositions[5], 0, targetPos, 0, 3);
                           break;

                 case 3:
                           System.arraycopy(racer.wheelPositions[7], 0, targetPos, 0, 3);
                           break;
             }

             GameWorld.spawnFx(scratch, targetPos, distance, 4);
        }
        
        // The other car's navigation state is saved while it moves, so a failed turn-around below
        // can restore it.
        if (racer.speed != 0.0F)
        {
            System.arraycopy(racer.targetCell, 0, racer.savedTarget, 0, 2);
            System.arraycopy(racer.nextCell, 0, racer.prevNextCell, 0, 2);
            System.arraycopy(racer.previousCell, 0, racer.savedPrev, 0, 2);
            racer.savedSpeed = racer.speed;
        }
        
        boolean sameLane = Steering.sameLane(racer.savedPrev[0], racer.savedPrev[1], racer.prevNextCell[0], racer.prevNextCell[1]);

        // only a side hit against the direction of travel pushes the other car back
        if (otherSide == 2 || !(otherSide == 1 && racer.speed > 0.0F || otherSide == 3 && racer.speed < 0.0F))
             return;

        // Pushing a forward-moving car switches it into reverse through searchPath, or stops it
        // with a forward savedSpeed if no route exists. Clearing rightReady keeps update's tick
        // code from restarting it forward by itself; the reverse branch below clears leftReady in
        // the same way.
        if (racer.speed > 0.0F)
        {
            racer.rightReady = false;
            racer.accelerating = false;
            racer.braking = true;
            racer.speed = -0.00001F;
            racer.path.removeAllElements();
            racer.pathLength = 0;

            if (racer.searchPath(true, sameLane))
            {
                System.arraycopy(TrackGrid.resultCell, 0, racer.targetCell, 0, 2);
                System.arraycopy(TrackGrid.resultDir, 0, racer.nextCell, 0, 2);
                racer.speed = -0.00001F;
                racer.heightVel = 0.0F;
                racer.prevHeight = 0.0F;
                racer.accelerating = false;
                racer.braking = true;
                racer.path.removeAllElements();
                racer.pathLength = 0;
                Steering.apply(racer);
                racer.steerValue = Steering.steerTarget(racer);
                return;
            }
            
            racer.accelerating = false;
            racer.braking = false;
            System.arraycopy(racer.savedTarget, 0, racer.targetCell, 0, 2);
            System.arraycopy(racer.prevNextCell, 0, racer.nextCell, 0, 2);
            System.arraycopy(racer.savedPrev, 0, racer.previousCell, 0, 2);
            racer.speed = 0.0F;
            racer.savedSpeed = 0.00001F;
            racer.heightVel = 0.0F;
            return;
       }
        
       else if (racer.speed < 0.0F)
       {
           racer.leftReady = false;
           racer.accelerating = true;
           racer.braking = false;
           racer.speed = 0.00001F;
           racer.heightVel = 0.0F;
           racer.prevHeight = 0.0F;
           racer.path.removeAllElements();
           racer.pathLength = 0;

           if (racer.searchPath(true, sameLane))
           {
                System.arraycopy(TrackGrid.resultCell, 0, racer.targetCell, 0, 2);
                System.arraycopy(TrackGrid.resultDir, 0, racer.nextCell, 0, 2);
                racer.speed = 0.00001F;
                racer.heightVel = 0.0F;
                racer.accelerating = true;
                racer.braking = false;
                racer.path.removeAllElements();
                racer.pathLength = 0;
                Steering.apply(racer);
                racer.steerValue = Steering.steerTarget(racer);
                return;
           }

           racer.accelerating = false;
           racer.braking = false;
           System.arraycopy(racer.savedTarget, 0, racer.targetCell, 0, 2);
           System.arraycopy(racer.prevNextCell, 0, racer.nextCell, 0, 2);
           System.arraycopy(racer.savedPrev, 0, racer.previousCell, 0, 2);
           racer.speed = 0.0F; 
           racer.savedSpeed = -0.00001F;
           racer.heightVel = 0.0F;
           racer.prevHeight = 0.0F;
           return;
       }
    }

    /**
     * Applies this frame's tilt, roll and movement to root, then places the shared camera if this
     * car owns the view. The Z-axis angle is held within ±45° and the X-axis angle within ±30°. A
     * step that would pass a limit is dropped, and for the player the car is pushed instead.
     * offsetVec and heightVel, built during update, are applied in one translate.
     */
    public final void updateCamera()
    {
        // % keeps the sign, so the angles stay within (−360, 360); for example −370 becomes −10.
        for (int i = 0; i < rotation.length; i++)
        {
             rotation[i] %= 360F;
        }

        float f1 = rotation[2] + yawDelta;
        
        if (yawDelta != 0.0F)
        {
            // Past −45° the step is dropped, and the player's horizontal move is replaced by 0.02
            // along velocityDir. Past +45° it is replaced by 0.02 against velocityDir.
            if (f1 < -45F)
            {
                yawDelta = 0.0F;
                
                if (controller == 0)
                {
                    VectorMath.scaleSigned(0.02F, velocityDir);
                    System.arraycopy(VectorMath.result, 0, offsetVec, 0, 3);
                }
            }
            
            if (f1 > 45F)
            {
                yawDelta = 0.0F;

                if (controller == 0)
                {
                    VectorMath.scaleSigned(-0.02F, velocityDir);
                    System.arraycopy(VectorMath.result, 0, offsetVec, 0, 3);
                }
            }
        }
        
        // While the root's clearance lies outside 0.0001 to 0.05 and the car is not settled, the
        // player rises an extra 0.001.
        if (controller == 0 && wide && !settled)
             heightVel += 0.001F;
        
        // Orientation is rebuilt from the three stored angles, heading about Y first, then Z, then
        // X, so a Z change keeps the heading intact. A roll change alone only post-rotates about X
        // below.
        if (yawDelta != 0.0F)
        {
            rotation[2] += yawDelta;
            root.setOrientation(rotation[1], 0.0F, 1.0F, 0.0F);
            root.postRotate(rotation[2], 0.0F, 0.0F, 1.0F);
            root.postRotate(rotation[0], 1.0F, 0.0F, 0.0F);
        }
        
        if (rollDelta != 0.0F)
        {
            // The same limit rule for the X-axis angle at ±30°, with the player pushed sideways by
            // 0.02 along the line between wheels 1 and 2.
            if (rotation[0] + rollDelta < -30F)
            {
                 rollDelta = 0.0F;
                 
                 if (controller == 0)
                 {
                      blendVectors(2, 1, 3);
                      VectorMath.normalize(turnVector);
                      System.arraycopy(VectorMath.result, 0, tmpA, 0, 3);
                      VectorMath.scaleSigned(0.02F, tmpA);
                      System.arraycopy(VectorMath.result, 0, delta, 0, 3);
                      offsetVec[0] += delta[0];
                      offsetVec[2] += delta[2];
                 }
            }

            if (rotation[0] + rollDelta > 30F)
            {
                 rollDelta = 0.0F;

                 if (controller == 0)
                 {
                     blendVectors(1, 2, 3);
                     VectorMath.normalize(turnVector);
                     System.arraycopy(VectorMath.result, 0, tmpA, 0, 3);
                     VectorMath.scaleSigned(0.02F, tmpA);
                     System.arraycopy(VectorMath.result, 0, delta, 0, 3);
                     offsetVec[0] += delta[0];
                     offsetVec[2] += delta[2];
                 }
            }
            
            if (rollDelta != 0.0F)
            {
                root.postRotate(rollDelta, 1.0F, 0.0F, 0.0F);
                rotation[0] += rollDelta;
            }
        }

        // Any exception from translate is printed, and the camera placement below still runs.
        try
        {
             root.translate(offsetVec[0], heightVel, offsetVec[2]);
        }
        
        catch (Exception ex)
        {
             ex.printStackTrace();
        }

        // One car owns the view: controller 0 while input is enabled, controller 1 otherwise.
        if ((GameState.inputEnabled ? 0 : 1) == controller)
        {
            if (visible)
            {
                // Chase view. The target is a rotation of heading − 90 about Y combined with a −2°
                // X tilt; blendTransforms eases cameraTransform toward it, so the camera swings
                // over several frames instead of snapping.
                rotA.setIdentity();
                rotB.setIdentity();
                rotA.postRotate(-2.0F, 1.0F, 0.0F, 0.0F);
                rotB.postRotate(rotation[1] - 90F, 0.0F, 1.0F, 0.0F);
                rotB.postMultiply(rotA);
                blendTransforms(rotB, cameraTransform);
                camera.setTransform(cameraTransform);
                // quaternion is reused here as a homogeneous point (0, 0, z, 1). z is 0.22, and it
                // grows once the car reverses faster than a tenth of baseSpeed. Example: baseSpeed
                // 0.05 and speed −0.1 give 0.22 − (−0.095 / 0.05) × 0.1 = 0.41.
                if (speed >= -0.1F * baseSpeed)
                {
                    quaternion[0] = 0.0F;
                    quaternion[1] = 0.0F;
                    quaternion[2] = 0.22F;
                    quaternion[3] = 1.0F;
                }
                
                else
                {
                    quaternion[0] = 0.0F;
                    quaternion[1] = 0.0F;
                    quaternion[2] = 0.22F - ((speed + (0.1F * baseSpeed)) / baseSpeed) * 0.1F;
                    quaternion[3] = 1.0F;
                }

                cameraTransform.transform(quaternion);
                // Only the transformed x and z are used. The height is a fixed 0.1 above the root
                // position cached by recordWheelPositions.
                camera.setTranslation(wheelPositions[4][0] + quaternion[0], wheelPositions[4][1] + 0.1F, wheelPositions[4][2] + quaternion[2]);
            }
            
            else
            {
                // View with the car hidden: the camera sits 0.02 along velocityDir and 0.05 up,
                // and copies root's orientation turned −90° about Y. getOrientation returns that
                // orientation as an angle followed by an axis.
                camera.setTranslation(wheelPositions[4][0] + velocityDir[0] * 0.02F, wheelPositions[4][1] + 0.05F, wheelPositions[4][2] + velocityDir[2] * 0.02F);
                root.getOrientation(quaternion);
                cameraTransform.setIdentity();
                cameraTransform.postRotate(quaternion[0], quaternion[1], quaternion[2], quaternion[3]);
                cameraTransform.postRotate(-90F, 0.0F, 1.0F, 0.0F);
                camera.setTransform(cameraTransform);
            }
        }
    }

    /**
     * Per-frame step; the order matters. Deltas are zeroed, then input and speed change. The turn
     * is applied before positions are cached, so probes and gaps use the new heading. Contact
     * checks and probe heights follow, and computer cars steer and fire on their tick schedule.
     * Last, gaps and flags select tilt steering (some wheel low) or vertical settling (all wheels
     * high) to fill yawDelta, rollDelta and heightVel for updateCamera.
     */
    public final void update()
    {
        tick %= 10;
        yawDelta = 0.0F;
        rollDelta = 0.0F;
        heightVel = 0.0F;
        offsetVec[0] = 0.0F;
        offsetVec[2] = 0.0F;
        delta[0] = 0.0F;
        delta[2] = 0.0F;
        
        if (controller == 0 && GameState.inputEnabled)
        {
             handleInput();
        }

        if (accelerating)
             accelerate();

        if (braking)
             brake();
        
        applyYawRotation();
        recordWheelPositions();

        if (controller == 0)
             checkRivalCollisions();

        // forward and sideLeft are opposite differences of slots 0 and 1. computeProbePoints
        // derives velocityDir from forward, so these calls must come first.
        blendVectors(0, 1, 1);
        blendVectors(1, 0, 2);
        computeProbePoints();
        sampleHeights();

        if (controller != 0)
        {
            // Computer cars steer on ticks 4 and 9. A stopped car clears its exclusion path and,
            // if the matching ready flag allows, restarts in savedSpeed's direction, forcing a
            // replan in its current cell. A moving car stops when the target steer exceeds 34,
            // keeping the direction's sign in savedSpeed. Otherwise it takes the target steer at
            // once, without the 2-step easing the player gets.
            if (tick == 9 || tick == 4)
            {
                if (speed == 0.0F)
                {
                    path.removeAllElements();
                    pathLength = 0;

                    if (savedSpeed > 0.0F && rightReady)
                    {
                         speed = 0.00001F;
                         accelerating = true;
                         braking = false;
                         moveToCell(currentCell[0], currentCell[1], true);
                    }
                   
                    else if (savedSpeed < 0.0F && leftReady)
                             {
                                speed = -0.00001F;
                                accelerating = false;
                                braking = true;
                                moveToCell(currentCell[0], currentCell[1], true);
                             }
                }
                
                if (Math.abs(speed) > 0.0F)
                {
                    int steerTarget;

                    if ((steerTarget = Steering.steerTarget(this)) > 34)
                    {
                        if (speed > 0.0F)
                        {
                            speed = 0.0F;
                            savedSpeed = 0.00001F;
                        }
                        
                        else 
                        {
                             speed = 0.0F;
                             savedSpeed = -0.00001F;
                        }
                    }
         
                    else 
                         steerValue = steerTarget;
                }
            }

            if (tick == 8)
            {

                // Computer cars may fire on tick 8, and action 9 fires there whether ready or not.
                // The condition short-circuits, so checkFacing runs only when the car is ready,
                // not locked and not on action 9. Because checkFacing also sets turnRight and
                // turnLeft for chooseNextCell, those flags keep older values on other frames.
                if (actionIndex == 9 || (ready && (locked || (checkFacing() && actionIndex >= 0 && isPathClear()))))
                    fireWeapon();
            }

            // tick is raised after use and wrapped at the start of the next update, so the checks
            // above see values 0 to 9.
            tick++;
        }

        measureGapsFromWheels();
        
        if (controller == 0)
        {
            updateDrift();
            correctOverhang();
        }

        updateFlags();
        
        // Not settled, meaning some wheel is below the high threshold: the tilt and lift steps
        // run, the first two on the minimums computed just before. Settled: the car is lowered
        // using the smaller of the gaps of wheels 0 and 2.
        if (!settled)
        {
             updateMinGaps();
             steerFromGaps();
             applySideForce();
             steerFromSides();
        }
        
        else
        {
             float minGap;

             // Above 0.1 the fall builds up, adding landingSpeed to last frame's heightVel.
             // Between 0.060776114 and 0.1 it drops a fixed 0.05. Closer than that it moves
             // exactly enough to leave a gap of 0.010776115; for example a gap of 0.03 gives
             // −0.019223885.
             if ((minGap = Math.min(gapA, gapC)) > 0.1)
                 heightVel = prevHeight + GameWorld.landingSpeed;

             else 
             {
                 if (minGap < 0.1F && minGap > 0.060776114F)
                      heightVel = -0.05F;

                 else 
                      heightVel = -(minGap - 0.010776115F);
             }
        }
        
        // prevHeight carries the fall across frames; collision handling sets it to 0 to restart
        // the build-up.
        prevHeight = heightVel;
        
    }

    /**
     * Writes a node's position relative to the static world into slot i, taken from entries 3, 7
     * and 11 of the row-major matrix. The static world must already refer to the scene that holds
     * the node.
     */
    private void storeWheelPosition(Node node, int i)
    {
         node.getTransformTo(world, transform);
         transform.get(matrix);
         wheelPositions[i][0] = matrix[3];
         wheelPositions[i][1] = matrix[7];
         wheelPositions[i][2] = matrix[11];
    }

    /**
     * Raises speed by a twentieth of the limit per call; once it reaches the limit, accelerating
     * is cleared and must be set again. A boost raises the limit by boostFactor × baseSpeed, and a
     * speed above the limit is not reduced here. Example: baseSpeed 0.04 without boost gives steps
     * of 0.002, reaching the limit after about 20 calls. The check comes before the add, so the
     * last step can overshoot slightly.
     */
    private void accelerate()
    {
        if (boosted)
             speedLimit = baseSpeed + baseSpeed * boostFactor;
        
        else 
             speedLimit = baseSpeed;

        if (speed < speedLimit)
             speed += speedLimit / 20.0F;

        else
        {
             accelerating = false;
        }
    }

    /**
     * For the player moving forward, each call takes a tenth of the limit off speed. When a step
     * would go below 0, speed is clamped to 0 and braking ends; landing exactly on 0 keeps
     * braking, which then carries on into reverse. Computer cars, or a player already at 0 or
     * below, lose the same step while above −limit / 2, then braking ends. Example: limit 0.04
     * gives steps of 0.004 and a reverse cap near −0.02.
     */
    private void brake()
    {
        if (boosted)
             speedLimit = baseSpeed + baseSpeed * boostFactor;

        else     
             speedLimit = baseSpeed;

        if (controller == 0 && speed > 0.0F)
        {
             speed -= speedLimit / 10.0F;
             
             if (!(speed < 0.0F))
                  return;

             speed = 0.0F;
        }
        
        else if (speed > -(speedLimit / 2.0F))
        {
             speed -= speedLimit / 10.0F;
             return;
        }

        braking = false;
    }

    /**
     * Subtracts from energy a fixed amount per hit type 32 to 39; other types cost 0. A doubled
     * hit adds half, using integer division. For the player, difficulty 0 keeps a fifth of the
     * amount and difficulty 2 adds half. Example: type 36 costs 100, or 150 when doubled, and 150
     * − 120 = 30 at difficulty 0. While bonusBlocked is set the car takes nothing.
     */
    public final void awardPoints(int type, boolean doubledHit)
    {
        if (!bonusBlocked)
        {
             score = 0;

             switch (type)
             {
                  case 32:
                            score = 30;
                            break;

                  case 33:
                            score = 75;
                            break;

                  case 34:
                            score = 15;
                            break;

                  case 35:
                            score = 60;
                            break;

                  case 36:
                            score = 100;
                            break;

                  case 37:
                            score = 70;
                            break;

                  case 38:
                            score = 50;
                            break;

                  case 39:
                            score = 10;
                            break;
             }

             if (doubledHit)
                  score += score / 2;
        
             if (controller == 0)
             {
                  switch (GameState.difficulty)
                  {
                       case 0:
                                 score -= (4 * score) / 5;
                                 break;

                       case 2:
                                 score += score / 2;
                                 break;
                  }
                  
                  MusicPlayer.pulse(score);
             }

             energy -= score;
        }
    }

    /**
     * Applies a pickup code. In collect mode every code only counts down bonusesLeft. Otherwise
     * ready is set, so the next shot is not held back by nextTime. Codes 5 to 11 add charges to
     * slot code − 5, capped by GameWorld.chargeCap, and select that action unless locked; 11
     * selects even when locked. Codes 12 and 13 restore energy, and 14 to 16 each set their flag
     * and spawn their effect only the first time.
     */
    public final void handleEvent(int i)
    {
        if (StageLoader.collectMode)
        {
             StageLoader.bonusesLeft--;
        }

        
        else
        {
             ready = true;
        
             switch (i)
             {
                  case 11:
                  {

                       actionIndex = 11;
                       // Example: with chargeCap 10 and 9 charges held, +3 gives min(10, 12) = 10.
                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 3);
                       break;
                  }
                  
                  case 5:
                  {
                       if (!locked)
                            actionIndex = 5;
                       
                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 5);
                       break;
                  }
                
                  case 6:
                  {
                       if (!locked)
                            actionIndex = 6;
                       
                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 20);
                       break;
                  }
                  
                  case 7:
                  {
                       if (!locked)
                            actionIndex = 7;                      

                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 2);
                       break;
                  }
                  
                  case 12:
                  {

                       // Computer cars refill to their start value whatever their energy. The
                       // player gains half the cap, limited to the cap, and only when below it.
                       // Example: cap 400 at energy 300 gives 400, and at energy 100 gives 300.
                       if (controller != 0)
                       {
                            energy = (400 * StageLoader.rivalEnergy) / 100;
                       }
                       
                       else if (energy < GameWorld.energyCap(levelIndex))
                                energy = Math.min(GameWorld.energyCap(levelIndex), energy + (GameWorld.energyCap(levelIndex)) / 2);
                 
                       break;
                  }
                
                  case 13:
                  {
                       if (controller != 0)
                       {
                            energy = (400 * StageLoader.rivalEnergy) / 100;
                       }
                       
                       else if (energy < GameWorld.energyCap(levelIndex))
                                energy = GameWorld.energyCap(levelIndex);
                       break;
                  }
                 
                  case 14:
                  {
                       if (!shielded)
                       {
                           shielded = true;
                           GameWorld.spawnEffect(this, offset, 40);
                       }
                   
                       break;
                  }
                
                  case 15:
                  {
                       if (!bonusBlocked)
                       {
                           bonusBlocked = true;
                           GameWorld.spawnEffect(this, offset, 29);
                       }
                       
                       break;
                  }
                  
                  case 16:
                  {

                       if (!doubled)
                       {
                           doubled = true;
                           GameWorld.spawnEffect(this, offset, 30);
                       }
                       
                       break;
                  }

                  case 8:
                  {
                       if (!locked)
                            actionIndex = 8;        

                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 4);
                       break;
                  }
                
                  case 9:
                  {
                       if (!locked)
                            actionIndex = 9;                     

                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 1);
                       break;
                  }
                           
                  case 10:
                  {
                       if (!locked)
                            actionIndex = 10;
             
                       charges[i - 5] = Math.min(GameWorld.chargeCap(i - 5), charges[i - 5] + 6);
                       break;
                  }
                
             }
        }
    }

    /**
     * Fires the action in actionIndex, clearing ready and setting nextTime from that action's
     * delay so onTick can re-arm it. The player aims at the racer most in front through
     * findClosestRival, or along forward when none is found; computer cars use direction as
     * checkFacing last set it. Projectile actions take the next of four pooled objects in
     * StageLoader and wrap the index. Actions 5 to 10 each use one charge from slot actionIndex −
     * 5, and an emptied slot moves the selection on.
     */
    private void fireWeapon()
    {
        boolean hasTarget = false;
        
        if (controller == 0)
        {
             if (!(hasTarget = findClosestRival()))
                       System.arraycopy(forward, 0, direction, 0, 3);
        }

        else
             hasTarget = true;

        switch (actionIndex)
        {
             default:
                       break;
                

             case 0:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.bulletDelay;
                       updatePosition(marker);
                       StageLoader.bullets[StageLoader.bulletIndex].launch(direction, position, doubled, controller);
                       StageLoader.bulletIndex++;
                       StageLoader.bulletIndex %= 4;
                       break;

             case 5:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.missileDelay;
                       updatePosition(marker);
                       StageLoader.missiles[StageLoader.missileIndex].launch(direction, position, doubled, controller);
                       StageLoader.missileIndex++;
                       StageLoader.missileIndex %= 4;
                       charges[0]--;
                       break;

             case 6:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.mineDelay;
                       GameWorld.spawnEffect(this, frontOffset, 26);

                       if (controller == 0)
                       {
                            if (hasTarget && isPathClear())
                            {
                                // The hit chance falls with distance. steps, set by isPathClear,
                                // counts stepLength steps to the target, and a hit needs a random
                                // value above 0.4 × steps; for example, 50 steps need a value
                                // above 20.
                                if (VectorMath.nextRandom(100) > 0.4 * steps)
                                {
                                     rival.awardPoints(34, doubled);
                                     GameWorld.spawnFx(targetPos, GameWorld.fxChannel, 0.0F, 41);
                                }
                            }

                            else 
                            {
                               // Without a clear target the shot goes along forward, and the
                               // effect appears where isClearAhead's probe met the terrain.
                               System.arraycopy(forward, 0, direction, 0, 3);
                               if (!isClearAhead())
                                   GameWorld.spawnFx(targetPos, GameWorld.fxChannel, 0.0F, 41);
                            }
                       }

                       else
                       {
                            // Computer cars use steps as last set by isPathClear or isClearAhead.
                            if (VectorMath.nextRandom(100) > 0.4 * steps)
                            {
                                rival.awardPoints(34, doubled);
                                GameWorld.spawnFx(targetPos, GameWorld.fxChannel, 0.0F, 41);
                            }
                       }
                       
                       charges[1]--;
                       break;
                
             case 7:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.homingDelay;
                       updatePosition(marker);

                       if (controller == 0 && (!hasTarget || !isPathClear()))
                       {
                            StageLoader.segments[StageLoader.segmentIndex].launch(direction, position, doubled, controller, null);
                       }
                       
                       else
                       {
                           StageLoader.segments[StageLoader.segmentIndex].launch(direction, position, doubled, controller, rival);
                       }
                       
                       StageLoader.segments[StageLoader.segmentIndex].node.setOrientation(rotation[1], 0.0F, 1.0F, 0.0F);
                       StageLoader.segments[StageLoader.segmentIndex].node.postRotate(rotation[2], 0.0F, 0.0F, 1.0F);
                       StageLoader.segments[StageLoader.segmentIndex].node.postRotate(rotation[0], 1.0F, 0.0F, 0.0F);
                       StageLoader.segmentIndex++;
                       StageLoader.segmentIndex %= 4;
                       charges[2]--;
                       break;
                
             case 8:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.smokeDelay;
                       // The probe point is one velocityDir ahead of the body. If it falls outside
                       // the grid, the action still uses its charge but does nothing else.
                       probe[0] = wheelPositions[5][0] + velocityDir[0];
                       probe[2] = wheelPositions[5][2] + velocityDir[2];
                       int cellX = VectorMath.toCellIndex(probe[0]);
                       int cellZ = VectorMath.toCellIndex(probe[2]);

                       if (cellX <= 9 && cellZ <= 9 && cellX >= 0 && cellZ >= 0)
                       {
                           probe[1] = VectorMath.getHeightAt(probe, cellZ, cellX);

                           GameWorld.spawnFx(probe, targetPos, 0.0F, 18);

                           // The loop skips the entry whose index equals controller, treating
                           // controller as this car's index in GameWorld.racers; actions 9 and 10
                           // do the same.
                           for (int i = 0; i < RaceCanvas.carCount; i++)
                           {
                                 if (i != controller)
                                 {
                                      Racer otherRacer = (Racer)GameWorld.racers.elementAt(i);

                                      if (VectorMath.collides(0.25F, 0.062F, probe, otherRacer.wheelPositions[5]))
                                           otherRacer.awardPoints(36, doubled);
                                 }
                           }

                       }
                       
                       charges[3]--;
                       break;
                
             case 9:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.slowDelay;

                       for (int j = 0; j < RaceCanvas.carCount; j++)
                       {
                             if (j != controller)
                             {
                                  Racer otherRacer = (Racer)GameWorld.racers.elementAt(j);
                                  GameWorld.spawnFx(otherRacer.wheelPositions[5], targetPos, 0.0F, 24);
                                  otherRacer.awardPoints(37, doubled);
                             }
                       }

                       charges[4]--;
                       break;
                
             case 10:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + GameWorld.shakeDelay;
                       GameWorld.spawnEffect(this, offset, 28);

                       for (int k = 0; k < RaceCanvas.carCount; k++)
                       {
                             if (k != controller)
                             {
                                 Racer otherRacer = (Racer)GameWorld.racers.elementAt(k);

                                 if (VectorMath.collides(0.4F, 0.062F, wheelPositions[5], otherRacer.wheelPositions[5]))
                                      otherRacer.awardPoints(38, doubled);
                             }
                       }

                       charges[5]--;
                       break;
                
             case 11:
                       ready = false;
                       actionTime = RaceCanvas.gameTime;
                       nextTime = actionTime + 50L;

                       // The lock is set once. After that, handleInput fires every frame for the
                       // player, nextWeapon and pickups keep the selection, and each firing
                       // damages the rival again when a target is found.
                       if (!locked)
                       {
                            GameWorld.spawnEffect(this, offset, 31);
                            locked = true;
                       }
                       
                       if (controller != 0 || hasTarget)
                       {
                           rival.awardPoints(39, doubled);
                       }
                       
                       break;
           }
        
        // Action 0 has no charge slot, so it is excluded before charges is indexed.
        if (actionIndex != 0 && charges[actionIndex - 5] == 0)
             nextWeapon();
    }

    /**
     * Points direction from this car's root to the rival's body and compares it with forward by
     * cosine. A cosine above 0.966 counts as facing and is returned. Above 0.866 turnRight is set,
     * below −0.866 turnLeft is set, and in between both are cleared. direction stays set for
     * fireWeapon and isPathClear.
     */
    private boolean checkFacing()
    {
        VectorMath.subtract(rival.wheelPositions[5], wheelPositions[4]);
        System.arraycopy(VectorMath.result, 0, direction, 0, 3);
        float f;

        if ((f = VectorMath.cosBetween(forward, direction)) > 0.966F)
             facingTarget = true;

        else
             facingTarget = false;

        if (f > 0.866)
        {
            turnRight = true;
            turnLeft = false;
        }
        
        else if (f < -0.866F)
                 {
                     turnLeft = true;
                     turnRight = false;
                 }
        
        else
        {
            turnRight = false;
            turnLeft = false;
        }
        
        return facingTarget;
    }

    /**
     * Walks a probe from the body toward direction in stepLength steps and returns false at the
     * first step where the terrain reaches the probe. steps is the length of direction divided by
     * stepLength, truncated; a length of 1.0 with stepLength 0.02 gives 50. A target closer than
     * one step is never tested. The probe's last point stays in targetPos.
     */
    private boolean isPathClear()
    {
        VectorMath.normalize(direction);
        System.arraycopy(VectorMath.result, 0, scratch, 0, 3);
        VectorMath.scale(GameWorld.stepLength, scratch);
        System.arraycopy(VectorMath.result, 0, scratch, 0, 3);
        steps = (int)(VectorMath.length(direction) / GameWorld.stepLength);
        System.arraycopy(wheelPositions[5], 0, targetPos, 0, 3);

        for (int i = 1; i <= steps; i++)
        {
             if (isBlockedStep())
                  return false;
        }

        return true;
    }

    /**
     * Same walk along velocityDir for a fixed 100 steps from the body, which also leaves steps at
     * 100.
     */
    private boolean isClearAhead()
    {
        VectorMath.scale(GameWorld.stepLength, velocityDir);
        System.arraycopy(VectorMath.result, 0, scratch, 0, 3);
        steps = 100;
        System.arraycopy(wheelPositions[5], 0, targetPos, 0, 3);

        for (int i = 1; i <= steps; i++)
        {
             if (isBlockedStep())
                  return false;
        }

        return true;
    }

    // advances the probe one step and reports whether the terrain reaches it
    private boolean isBlockedStep()
    {
        VectorMath.add(targetPos, scratch);
        System.arraycopy(VectorMath.result, 0, targetPos, 0, 3);
        int row = VectorMath.toCellIndex(targetPos[2]);
        // cellX and distance are fields that resolveCollision and findClosestRival also write, so
        // this call overwrites their values. The row comes from z and the column from x, as in
        // sampleHeights.
        cellX = VectorMath.toCellIndex(targetPos[0]);
        distance = VectorMath.getHeightAt(targetPos, row, cellX);
        
        if (distance >= targetPos[1])
             return true;
        
        else 
             return false;
    }

    /**
     * Player aiming. Scans racers from index 1 and keeps the one with the largest cosine between
     * forward and the direction to its body, setting direction and rival to that racer. The best
     * value starts at 0, so a racer level with or behind the car is never picked; if none is
     * ahead, direction and rival keep their old values. Returns true only for a cosine above 0.99.
     */
    private boolean findClosestRival()
    {
        int i = GameWorld.racers.size();
        float f = 0.0F;

        for (int j = 1; j < i; j++)
        {
            VectorMath.subtract(((Racer)GameWorld.racers.elementAt(j)).wheelPositions[5], wheelPositions[4]);

            System.arraycopy(VectorMath.result, 0, scratch, 0, 3);
            distance = VectorMath.cosBetween(forward, scratch);
            
            if (distance > f)
            {
                  f = distance;
                  System.arraycopy(scratch, 0, direction, 0, 3);
                  rival = (Racer)GameWorld.racers.elementAt(j);
            }
        }
        
        facingTarget = f > 0.99F;
        return facingTarget;
    }

    /**
     * Re-arms firing once the given time passes nextTime, which fireWeapon sets from
     * RaceCanvas.gameTime plus the action's delay. The comparison is strict, so a time equal to
     * nextTime does not re-arm.
     */
    public final void onTick(long l)
    {
         if (!ready && l > nextTime)
              ready = true;
    }

    /**
     * Writes a node's world position into position, the launch point handed to projectiles;
     * loadLevel uses the same field for positions relative to root.
     */
    private void updatePosition(Node node)
    {
         node.getTransformTo(world, transform);
         transform.get(matrix);
         position[0] = matrix[3];
         position[1] = matrix[7];
         position[2] = matrix[11];
    }

    // eases the target transform a third of the way toward the source each call
    private static void blendTransforms(Transform source, Transform target)
    {
        source.get(matA);
        target.get(matB);

        // Only the first 12 entries, the top three rows of the row-major matrix, are eased, so the
        // bottom row keeps target's values. With cameraLerp 1 the remaining gap shrinks to two
        // thirds per call, about 0.30 of the start after three calls.
        for (int i = 0; i < 12; i++)
        {
             matDiff[i] = matA[i] - matB[i];
             matB[i] += (matDiff[i] / 3F) * GameWorld.cameraLerp;
        }

        target.set(matB);
    }

    /**
     * Set by action 11 and cleared only by reset. While set, the selection cannot change and the
     * player fires every frame.
     */
    public boolean locked;
    /**
     * Shared four-float scratch: updateCamera uses it either as a homogeneous point or as the
     * angle and axis from getOrientation.
     */
    public static float quaternion[] = new float[4];
    /**
     * Static, so the view toggle in handleInput affects the camera logic of every car.
     */
    public static boolean visible = true;
    public long startTime;
    /**
     * Last cell entered by a controller-0 car. moveToCell writes it, and computer cars read it in
     * chooseNextCell as a possible target.
     */
    public static int pathCellLast[] = new int[2];
    public long actionTime;
    public long nextTime;
    public boolean facingTarget;
    public boolean turnRight;
    public boolean turnLeft;
    public boolean ready = true;
    public float speedLimit = 0.0F;
    /**
     * Shift applied to the car parts in loadLevel. It is also passed as the position for the
     * effects spawned by pickups 14 to 16 and actions 10 and 11.
     */
    private final float offset[] = {
        0.07917232F, -0.0238725F, 0.0F
    };
    public boolean bonusBlocked;
    public boolean doubled;
    public boolean shielded;
    public boolean boosted;
    public float boostFactor = 0.0F;
    /**
     * Charge counts for actions 5 to 11, at index action − 5; action 0 has none.
     */
    public int charges[] = new int[7];
    public int actionIndex;
    /**
     * Marker position in root space, and the effect position for action 6.
     */
    private final float frontOffset[] = {
        0.13F, 0.08F, 0.0F
    };
    private float position[] = new float[3];
    public float direction[] = new float[3];
    private float scratch[] = new float[3];
    private float targetPos[] = new float[3];
    /**
     * Scratch value whose meaning depends on the last writer: a cosine in findClosestRival, a
     * terrain height in isBlockedStep, or a radius in resolveCollision.
     */
    private float distance;
    private float probe[] = new float[3];
    private int score;
    private int cellX;
    public Racer rival;
    /**
     * Step count from the last isPathClear or isClearAhead call; fireWeapon's hit chance reads it.
     */
    public int steps;
    public boolean rightReady;
    public boolean leftReady;
    public boolean collided;
    public int energy;
    public int reward;
    public Vector path;
    /**
     * Four reusable cell buffers that back the entries of path; pathLength indexes them modulo 4.
     */
    public int pathNodes[][];
    public int pathLength = 0;
    public float maxTurn;
    public Vector history;
    public float baseSpeed;
    public int levelIndex;
    private boolean frontBlocked;
    private boolean rearBlocked;
    /**
     * Position in the ten-tick cycle that times computer steering (ticks 4 and 9) and firing (tick
     * 8).
     */
    public int tick;
    public int nextCell[];
    private int prevNextCell[];
    public float velocity[];
    public int targetCell[];
    private int savedTarget[];
    public int prevCell[];
    /**
     * Row, from z, and column, from x, of the body's cell. previousCell holds the cell before it,
     * and savedPrev holds the backup used on restore or as the target of the non-simple search.
     */
    public int currentCell[] = new int[2];
    public int previousCell[] = new int[2];
    public int savedPrev[] = new int[2];
    /**
     * Accumulated angles in degrees about X, Y and Z; updateCamera rebuilds root's orientation
     * from them.
     */
    public float rotation[] = {
        0.0F, 90F, 0.0F
    };
    public Transform transform = new Transform();
    /**
     * Row-major 4×4 buffer filled by Transform.get, with the translation at entries 3, 7 and 11.
     */
    public float matrix[] = new float[16];
    public int controller;
    public int stateCounter;
    public float groundPos[] = new float[3];
    public float minGapFront;
    public float minGapRight;
    public float minGapDiagA;
    public float minGapDiagB;
    private float heights[] = new float[5];
    private boolean blocked[] = new boolean[2];
    private boolean drifting;
    private boolean leftBlocked;
    private boolean rightBlocked;
    private boolean backRightBlocked;
    private boolean backLeftBlocked;
    public float forward[] = new float[3];
    public float sideLeft[] = new float[3];
    private float turnVector[] = new float[3];
    public float velocityDir[] = new float[3];
    public float tmpA[] = new float[3];
    private float gapA;
    private float gapB;
    private float gapC;
    private float gapD;
    private float steerAngle;
    private float yawDelta;
    private float rollDelta;
    private float lastSpeed;
    private int lastSteer;
    /**
     * Steering bound checked before each step of 2, so player steering actually rests at ±26.
     */
    private static int maxSteer = 25;
    private boolean turnBlockedA;
    private boolean turnBlockedB;
    private boolean crossLifted;
    private boolean canRotate;
    private boolean rearClear;
    public boolean settled;
    private float tmpB[] = new float[3];
    /**
     * Horizontal move for this frame, zeroed at the start of update and applied by updateCamera;
     * only x and z are used.
     */
    private float offsetVec[] = new float[3];
    private float delta[] = new float[3];
    private float prevHeight;
    /**
     * Vertical move for this frame, built by the lift and settle steps and applied by
     * updateCamera.
     */
    private float heightVel;
    private boolean leftHigh;
    private boolean rightHigh;
    private boolean backHigh;
    private boolean backRightHigh;
    private boolean wide;
    public Node wheelFrontLeft;
    public Node wheelFrontRight;
    public Node wheelRearLeft;
    public Node wheelRearRight;
    public Node body;
    public Node shadowLeft;
    public Node shadowRight;
    public Node marker;
    /**
     * Slots 0 to 3 hold the wheels, 4 root, 5 the body, and 6 and 7 the side sprites.
     */
    public float wheelPositions[][] = new float[8][3];
    public float probePoints[][] = new float[5][3];
    public float edgePoints[][] = new float[2][3];
    public int steerValue;
    public float speed;
    public float savedSpeed;
    public Group root;
    /**
     * Reference frame for every position read. loadLevel's local World is a separate variable and
     * does not set this field.
     */
    public static World world;
    public static Camera camera;
    private static Transform rotA = new Transform();
    private static Transform rotB = new Transform();
    public static Transform cameraTransform = new Transform();
    public boolean accelerating = true;
    public boolean braking;
    private static float matA[] = new float[16];
    private static float matB[] = new float[16];
    private static float matDiff[] = new float[16];

}
