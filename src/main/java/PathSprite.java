/*
 * Draws and moves a unit that walks a looping list of waypoints, taking speed milliseconds per
 * pixel. tick places the sprite by interpolating between the current segment's start and end from
 * elapsed time, then advances to the next waypoint, possibly on another Level. tick also runs
 * timed action animations of types 0, 1 and 2, which hold movement. When an action ends, the
 * movement clock is shifted forward and the controller removes the pending obstacle. updateWalk is
 * a separate straight-line mover in the current direction; it works with setState, pushOutOf,
 * steer and restorePosition for collision response. reset needs at least two waypoints.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PathSprite extends Sprite
{
  /**
   * Direction values index directionFrames directly, and idle adds 4 to the index.
   */
  public static final int DIR_UP = 0;
  public static final int DIR_RIGHT = 1;
  public static final int DIR_DOWN = 2;
  public static final int DIR_LEFT = 3;
  public Level controller;
  public int direction = DIR_DOWN;
  int startX;
  int startY;
  /**
   * Milliseconds per pixel. For example, with 100, a move lasting 1000 ms covers 10 pixels, and
   * segmentLength is the Manhattan distance in pixels times this value.
   */
  public int speed = 100;
  public boolean idle = false;
  static final int FRAME_MS = 200;
  static final int IDLE_MS = 200;
  static final int SLIDE_MS = 600;
  static final int BLINK_MS = 300;
  long nextAnimTime = 0L;
  long nextWalkFrameTime = 0L;
  long moveStartTime = 0L;
  Sprite walkSprite;
  boolean animatedWalk = false;
  /**
   * tick picks row 1 for segments moving right and row 0 for all others.
   */
  public static final int[][] walkFrameSeqs = { { 0, 1 }, { 2, 3 } };
  /**
   * Rows 0 to 3 are walking frames and rows 4 to 7 are idle frames, one per direction. Left reuses
   * the right rows and relies on mirroring in getDisplaySprite.
   */
  public static final int[][] directionFrames = { { 0, 1 }, { 2, 3 }, { 4, 5 }, { 2, 3 }, { 6, 7 }, { 8, 9 }, { 10, 11 }, { 8, 9 } };
  public Sprite actionSprite;
  public Sprite alternateSprite;
  public Sprite warningSprite;
  public static final int[][] stateFrames = { { 0, 1, 2 }, { 3, 4, 5 } };
  /**
   * Indexed by the action sprite's current frame, and measured from actionTime rather than from
   * the previous frame. So frame 0 ends after 600 ms, frame 1 after 800 ms and frame 2 after 1800
   * ms.
   */
  public static final int[] FRAME_DURATIONS = { 600, 800, 1800 };
  public long actionTime = 0L;
  public boolean active = false;
  public int actionType;
  /**
   * Passed to controller.removeObstacle when an action finishes, then reset to -1.
   */
  public int pendingEvent = -1;
  
  /**
   * The walk sprite starts on the right-moving sequence. tick advances it every 600 ms and
   * switches the sequence at each new segment.
   */
  public void setAnimSprite(Sprite sprite) {
    walkSprite = sprite;
    walkSprite.setFrameSequence(walkFrameSeqs[1]);
    animatedWalk = true;
    walkFrameIndex = 1;
  }
  
  public PathSprite(Image image, int frameWidth, int frameHeight, int collisionX, int collisionY, int collisionWidth, int collisionHeight)
    throws IllegalArgumentException, NullPointerException
  {
    super(image, frameWidth, frameHeight);
    
    defineCollisionRectangle(collisionX, collisionY, collisionWidth, collisionHeight);
    // The reference pixel is the bottom centre of the collision box. For example, a box at (2,4)
    // sized 12x20 gives reference (8,24).
    defineReferencePixel(collisionWidth / 2 + collisionX, collisionHeight + collisionY);
  

    // direction starts as DIR_DOWN, so this call really switches to right-facing walking frames.
    setState(0L, DIR_RIGHT, false);
  }
  
  public void reset() {
    active = false;
    actionTime = 0L;
    pendingEvent = -1;
    
    frameIndex = 0;
    waypointIndex = 1;
    
    // Switching to left and then right forces a direction change even when already facing right,
    // so the frame sequence and segment start are refreshed.
    setState(0L, DIR_LEFT, false);
    setState(0L, DIR_RIGHT, false);
    
    nextAnimTime = 0L;
    
    warningSprite = null;
    alternateSprite = null;
    moveStartTime = 0L;
    nextWalkFrameTime = 0L;
    // Jumps the sprite to waypoint 0 and aims at waypoint 1. This throws if fewer than two
    // waypoints were added.
    loadSegment(0);
  }
  
  public void setState(long time, int newDirection, boolean newIdle) {
    // Nothing changes when both the direction and the idle state already match.
    if ((direction == newDirection) && (idle == newIdle)) {
      return;
    }
    if (direction != newDirection) {
      direction = newDirection;
      // A turn re-anchors the segment at the current position. Walking turns also restart the
      // movement clock.
      segmentStartX = getRefPixelX();
      segmentStartY = getRefPixelY();
      // For example, DIR_DOWN while idle gives index 2+4=6, which is frames {10, 11}.
      setFrameSequence(directionFrames[(newDirection + (newIdle ? 4 : 0))]);
      if (!newIdle) {
        moveStartTime = time;
      }
    }
    if (idle != newIdle)
    {
      if (idle)
      {
        // Leaving idle restarts timing from the current position. Entering idle zeroes
        // moveStartTime so the next update reseeds it.
        idle = false;
        nextAnimTime = (time + 200L);
        moveStartTime = time;
        segmentStartX = getRefPixelX();
        segmentStartY = getRefPixelY();
      } else {
        idle = true;
        nextAnimTime = (time + 200L);
        moveStartTime = 0L;
      }
      setFrameSequence(directionFrames[(newDirection + (newIdle ? 4 : 0))]);
    }
  }
  
  /**
   * The position recorded by updateWalk before its move. restorePosition and pushOutOf rely on it.
   */
  int prevX;
  int prevY;
  int tempX;
  int tempY;
  int nextDir;
  
  public void restorePosition()
  {
    setRefPixelPosition(prevX, prevY);
  }
  
  boolean noWarning = false;
  
  // steps back one pixel at a time along the axis of the last move until no longer overlapping
  public void pushOutOf(Sprite sprite) {
    tempX = getRefPixelX();
    tempY = getRefPixelY();
    if (!collidesWith(sprite, false)) {
      return;
    }
    // A horizontal change takes precedence. The vertical axis is used only when x did not change
    // since the last updateWalk.
    if (tempX != prevX) {
      if (tempX > prevX) {
        while (collidesWith(sprite, false)) { setRefPixelPosition(tempX--, tempY);
        }
      }
      else {
        while (collidesWith(sprite, false)) { setRefPixelPosition(tempX++, tempY);
        }
      }
    } else if (tempY > prevY) {
      while (collidesWith(sprite, false)) { setRefPixelPosition(tempX, tempY--);
      }
    }
    else {
      while (collidesWith(sprite, false)) { setRefPixelPosition(tempX, tempY++);
      }
    }
  }
  
  /**
   * checkEdgeHit returns a side code, or a negative value for no hit. The sprite is nudged one
   * pixel away from that side, and the check repeats until nothing is hit.
   */
  public void steer(Level level) {
    tempX = getRefPixelX();
    tempY = getRefPixelY();
    nextDir = level.checkEdgeHit(this);
    if (nextDir < 0) {
      return;
    }
    
    while (nextDir > -1) {
      switch (nextDir) {
      case Level.SIDE_WALL: 
        setRefPixelPosition(tempX, tempY++);
        break;
      case Level.SIDE_RIGHT: 
        setRefPixelPosition(tempX--, tempY);
        break;
      case Level.SIDE_BOTTOM: 
        setRefPixelPosition(tempX, tempY--);
        break;
      case Level.SIDE_LEFT: 
        setRefPixelPosition(tempX++, tempY);
      }
      
      nextDir = level.checkEdgeHit(this);
    }
  }
  
  /**
   * Returns true only when the sprite was moved. It sets the position to the segment start plus
   * the elapsed milliseconds divided by speed. For example, 350 ms at speed 100 is 3 pixels.
   */
  public boolean updateWalk(long time)
  {
    if (time > nextAnimTime) {
      nextFrame();
      // The next frame time uses the current clock, not the time argument.
      nextAnimTime = (System.currentTimeMillis() + (idle ? IDLE_MS : FRAME_MS));
    }
    
    if (moveStartTime == 0L) {
      moveStartTime = time;
    }
    prevX = getRefPixelX();
    prevY = getRefPixelY();
    
    if (idle) {
      return false;
    }
    int i = (int)(time - moveStartTime) / speed;
    
    // Less than speed milliseconds of walking means no whole pixel has been covered yet.
    if (i == 0) {
      return false;
    }
    
    switch (direction) {
    case DIR_UP: 
      tempX = segmentStartX;
      tempY = (segmentStartY - i);
      break;
    case DIR_RIGHT: 
      tempX = (segmentStartX + i);
      tempY = segmentStartY;
      break;
    case DIR_DOWN: 
      tempX = segmentStartX;
      tempY = (segmentStartY + i);
      break;
    case DIR_LEFT: 
      tempX = (segmentStartX - i);
      tempY = segmentStartY;
    }
    

    setRefPixelPosition(tempX, tempY);
    return true;
  }
  
  Waypoint waypoint;
  public Vector waypoints = null;
  int waypointIndex = 1;
  long segmentDx;
  long segmentDy;
  long segmentLength;
  int segmentStartX;
  int segmentStartY;
  int segmentEndX;
  int segmentEndY;
  
  /**
   * Places the sprite on waypoint currentIndex and aims at the next one. For example, from (10,20)
   * to (40,0) at speed 100 the segment lasts (30+20)*100 = 5000 ms.
   */
  private void loadSegment(int currentIndex)
  {
    Waypoint start = (Waypoint)waypoints.elementAt(currentIndex);
    setRefPixelPosition(start.x, start.y);
    startX = start.x;
    startY = start.y;
    segmentStartX = startX;
    segmentStartY = startY;
    
    Waypoint end = (Waypoint)waypoints.elementAt(currentIndex + 1);
    segmentEndX = end.x;
    segmentEndY = end.y;
    
    segmentDx = (segmentEndX - startX);
    segmentDy = (segmentEndY - startY);
    
    segmentLength = ((Math.abs(segmentDx) + Math.abs(segmentDy)) * speed);
  }
  
  boolean flipped = true;
  int frameIndex = 0;
  
  /**
   * The first waypoint's levelIndex decides which Level the unit joins. Later waypoints are only
   * appended.
   */
  public void addWaypoint(Waypoint waypoint) {
    if (waypoints == null) {
      waypoints = new Vector();
      Level level = GameData.levels[waypoint.levelIndex];
      level.addUnit(this);
    }
    
    waypoints.addElement(waypoint);
  }
  
  /**
   * Returns the sprite to draw for this frame: the action sprite, the alternate sprite, the
   * warning sprite or this one.
   */
  public Sprite getDisplaySprite()
  {
    // Mirroring lets left reuse the right-facing frames.
    if (direction == DIR_LEFT) {
      setTransform(TRANS_MIRROR);
    } else {
      setTransform(TRANS_NONE);
    }
    
    if (active) {
      switch (actionType) {
      case 0: 
      case 2: 
        // Types 0 and 2 draw the action sprite 10 px to the left of this sprite's top-left corner.
        actionSprite.setPosition(getX() - 10, getY());
        return actionSprite;
      case 1: 
        // Type 1 alternates between alternateSprite and this sprite as tick toggles flipped.
        if (flipped) {
          alternateSprite.setRefPixelPosition(getRefPixelX(), getRefPixelY());
          return alternateSprite;
        }
        return this;
      }
    }
    
    // In game state 12, units without noWarning show a warning image. It is loaded once and
    // cached, and this sprite is returned if the load fails.
    if ((GameData.gameState == 12) && (!noWarning)) {
      if (warningSprite != null) {
        warningSprite.setRefPixelPosition(getRefPixelX(), getRefPixelY());
        return warningSprite;
      }
      try
      {
        warningSprite = new Sprite(Image.createImage("/a/4.png"));
        warningSprite.defineReferencePixel(10, 26);
        warningSprite.setRefPixelPosition(getRefPixelX(), getRefPixelY());
        return warningSprite;
      }
      catch (Exception e) {}
    }
    return this;
  }
  
  int walkFrameIndex;
  
  public void tick(long now)
  {
    if (active) {
      // The first tick after activation stamps the action start and rewinds the action sprite.
      if (actionTime == 0L) {
        actionTime = now;
        
        frameIndex = 0;
        actionSprite.setFrame(0);
      }
      
      if (actionType == 0) {
        if (now > actionTime + FRAME_DURATIONS[actionSprite.getFrame()])
        {
          actionSprite.nextFrame();
          frameIndex += 1;
          
          // The action ends when the frame sequence wraps back to 0.
          if (actionSprite.getFrame() == 0) {
            active = false;
            // Shifting the movement clock by the action's duration makes the interpolation resume
            // exactly where walking stopped.
            moveStartTime += now - actionTime;
            actionTime = 0L;
            
            controller.removeObstacle(pendingEvent, true, false, 10);
            pendingEvent = -1;
          }
        }
        return;
      }
      if (actionType == 1) {
        // Flips every 300 ms. The action ends at the seventh flip, after 2100 ms, and flipped is
        // forced back to true.
        if (now > actionTime + BLINK_MS * (frameIndex + 1)) {
          frameIndex += 1;
          flipped = (!flipped);
          
          if (frameIndex > 6) {
            active = false;
            moveStartTime += now - actionTime;
            actionTime = 0L;
            
            controller.removeObstacle(pendingEvent, true, false, 10);
            pendingEvent = -1;
            
            flipped = true;
            alternateSprite = null;
          }
        }
        return;
      }
      
      if (actionType == 2)
      {
        if ((now > actionTime + FRAME_DURATIONS[actionSprite.getFrame()])) {
          actionSprite.nextFrame();
          frameIndex += 1;
          
          if (actionSprite.getFrame() == 0) {
            active = false;
            moveStartTime += now - actionTime;
            actionTime = 0L;
            
            controller.removeObstacle(pendingEvent, true, false, 10);
            
            // Type 2 also schedules actor 101 for 10 seconds later as a marker and adds it to the
            // active actors.
            GameData.actors[101].nextTime = (System.currentTimeMillis() + 10000L);
            
            GameData.actors[101].setAsMarker();
            GameData.activeActors.addElement(GameData.actors[101]);
            
            pendingEvent = -1;

          }
          
        }
        
      }
      
    }
    else
    {
      if (now > nextAnimTime) {
        nextFrame();
        nextAnimTime = (System.currentTimeMillis() + (idle ? IDLE_MS : FRAME_MS));
      }
      if ((animatedWalk) && (now > nextWalkFrameTime)) {
        walkSprite.nextFrame();
        nextWalkFrameTime = (System.currentTimeMillis() + 600L);
      }
      
      // The first tick after a reset only seeds the clock.
      if (moveStartTime == 0L) {
        moveStartTime = now;
        return;
      }
      
      if (idle) {
        return;
      }
      
      int i = 0;
      int j = 0;
      
      if (Math.abs(segmentDy) > 0L) {
        // Long arithmetic keeps elapsed*delta from overflowing. For example, with dx=30, dy=-20,
        // length 5000 and 2500 ms elapsed, this gives j=15 and i=-10.
        i = (int)((now - moveStartTime) * segmentDy / segmentLength);
      }
      if (Math.abs(segmentDx) > 0L) {
        j = (int)((now - moveStartTime) * segmentDx / segmentLength);
      }
      if ((j == 0) && (i == 0)) {
        return;
      }
      
      tempX = (segmentStartX + j);
      tempY = (segmentStartY + i);
      setRefPixelPosition(tempX, tempY);
      
      // segment finished: jump to the next waypoint, moving to another level if it links there
      if (now - moveStartTime > segmentLength) {
        // waypointIndex holds the index of the end waypoint of the segment just finished.
        waypoint = ((Waypoint)waypoints.elementAt(waypointIndex));
        if (waypoint.linkLevel != -1) {
          // A linked waypoint teleports the unit to linkX and linkY and moves it from the
          // controller Level to the linked Level before aiming at the next waypoint.
          setRefPixelPosition(waypoint.linkX, waypoint.linkY);
          segmentStartX = waypoint.linkX;
          segmentStartY = waypoint.linkY;
          controller.removeUnit(this);
          Level nextLevel = GameData.levels[waypoint.linkLevel];
          nextLevel.addUnit(this);
          

          // Wrapping to 0 makes the route loop forever.
          waypointIndex = ((waypointIndex + 1) % waypoints.size());
          
          waypoint = ((Waypoint)waypoints.elementAt(waypointIndex));
          segmentEndX = waypoint.x;
          segmentEndY = waypoint.y;
          segmentDx = (segmentEndX - segmentStartX);
          segmentDy = (segmentEndY - segmentStartY);
        } else {
          segmentStartX = segmentEndX;
          segmentStartY = segmentEndY;
          

          waypointIndex = ((waypointIndex + 1) % waypoints.size());
          
          waypoint = ((Waypoint)waypoints.elementAt(waypointIndex));
          segmentEndX = waypoint.x;
          segmentEndY = waypoint.y;
          segmentDx = (segmentEndX - segmentStartX);
          segmentDy = (segmentEndY - segmentStartY);
        }
        segmentLength = ((Math.abs(segmentDx) + Math.abs(segmentDy)) * speed);
        

        // Time past the segment's end is dropped, and the new segment's clock starts at now.
        moveStartTime = now;
        if (animatedWalk) {
          if (segmentDx > 0L) {
            walkSprite.setFrameSequence(walkFrameSeqs[1]);
            walkFrameIndex = 1;
          } else {
            walkSprite.setFrameSequence(walkFrameSeqs[0]);
            walkFrameIndex = 3;
          }
        }
        // The dominant axis sets the facing. Ties and purely vertical segments face up or down,
        // and only the walking row is chosen here.
        if (Math.abs(segmentDx) > Math.abs(segmentDy)) {
          if (segmentDx > 0L) {
            direction = DIR_RIGHT;
          } else {
            direction = DIR_LEFT;
          }
        } else if (segmentDy > 0L) {
          direction = DIR_DOWN;
        } else {
          direction = DIR_UP;
        }
        setFrameSequence(directionFrames[direction]);
      }
    }
  }
}
