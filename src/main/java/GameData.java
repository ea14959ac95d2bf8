/*
 * Runs the play screen and holds the game's shared state in statics. The constructor reads saved
 * settings from the "data" record store, and prepare, loadResources and loadData advance loadStep
 * so paint can draw a progress bar. finishLoading then sets gameState to 2. start parses
 * /l/<level>.txt line by line into rooms, actors, links, nodes, walkers and routes, and leaves the
 * stage waiting behind the prompt. resume starts a thread whose run loop calls step every 50 ms
 * and repaints, until a stage is lost or the last one is won. Key handlers, step and paint
 * synchronize on this canvas, so input only sets flags or states that step and paint read between
 * ticks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Play canvas and game state. Loads the settings, records and shared images, builds a stage from
 * /l/<stage>.txt and runs play on its own thread while shown.
 */
public class GameData extends GameCanvas implements Runnable
{
  private MainMidlet main;

  /**
   * 0 loading, 2 no game, 3 in play, 5 must start anew, 9 stage over, 12 caught.
   */
  public static int gameState = 0;

  /**
   * 1 once the last stage is won, until a new game starts.
   */
  public static int screenMode = 0;

  /**
   * Index into WALKER_SPEEDS, so it must be 0, 1 or 2. It is read from record 1 at construction
   * and written back by saveSettings.
   */
  public static int difficulty = 1;
  public static boolean musicOff = false;
  public static boolean sfxMuted = false;

  public static Font textFont;
  public static int lineHeight;
  public static Image cursorImage;
  public Sprite mainView;
  public Image finishLogo;

  /**
   * Long.MAX_VALUE means no music restart is pending. SoundEffects.play sets it one EFFECT_MS
   * ahead, and run restarts the music once now passes it, then sets it back to Long.MAX_VALUE.
   */
  public long musicResumeTime = Long.MAX_VALUE;
  public SoundEffects effects;

  /**
   * One table per stage of three results, best first, each as count then seconds.
   */
  public int[][] records;
  /**
   * The row of records that enterRecord writes. start sets it to the stage being built.
   */
  public static int recordIndex = 0;

  // The loaded stage: its data text and actor table. The others have no part in this loader.
  public static String levelCache;
  public static GameActor[] levelObjects;
  public static Object levelTiles;
  public static Object levelBackground;
  public static Object levelForeground;

  /**
   * Rooms in the order of their room lines. A room's index is its position here, and actor, link,
   * overlay, hazard and fex lines refer to rooms by that index.
   */
  public static Level[] levels;
  /**
   * Slot 101 holds the line of a kind-3 marker.
   */
  public static GameActor[] actors;
  /**
   * Rows of {child, parent} indices into actors.
   */
  public static int[][] links;
  /**
   * Actors with a running timer. setPaused moves their nextTime on, and step drops each one once
   * expire returns -1.
   */
  public static Vector activeActors = new Vector();
  public static PathSprite[] walkers;
  /**
   * routes[w] is walker w's route: {room, x, y} for a plain waypoint, {n} for nodes[n].
   */
  public static int[][][] routes;
  public static Waypoint[] nodes;
  public static Sprite[] cornerSprites = new Sprite[4];
  public static SlotSprite currentWalker;

  /**
   * Roland's speed, in ms per pixel, for easy, normal and hard.
   */
  static final int[] WALKER_SPEEDS = { 130, 100, 70 };
  static final int RANGE = 20;
  static final long CAUGHT_MS = 2000L;

  /**
   * Stage index. It names the stage file, and it is compared with records.length - 1 to tell the
   * last stage.
   */
  int level = 0;
  /**
   * Number of scored uses and traps that clears the stage. Only a goal line sets it, and start
   * does not reset it.
   */
  int goal;
  int count;
  /**
   * Milliseconds of unpaused play. step adds now - lastTime, and enterRecord and paint turn it
   * into whole seconds.
   */
  long playTime;
  long lastTime;
  /**
   * Time the player was caught. step ends the stage CAUGHT_MS later, and unpausing shifts it along
   * with the other timers.
   */
  long caughtTime;
  /**
   * Time the prompt went up. Unpausing shifts every timer by now minus this value.
   */
  long pauseTime;
  /**
   * Set by the key thread and consumed by the next step under the same lock, so one press acts at
   * most once.
   */
  boolean fire = false;

  /**
   * 0 none, 1 the "Press any key" prompt, 2 with "Paused" above it.
   */
  int prompt = 1;
  /**
   * Loading progress from 0 to 3. paint draws it as a bar loadStep/3 of the width.
   */
  int loadStep = 0;
  Thread thread;

  public GameData(MainMidlet mainMid)
  {
    // GameCanvas(false) does not suppress key events, so keyPressed and keyReleased are called for
    // this canvas.
    super(false);
    setFullScreenMode(true);
    main = mainMid;
    effects = new SoundEffects(mainMid, this);
    // One row per stage code, holding three (count, seconds) pairs, so six ints per row.
    records = new int[MainMidlet.strings.codeTable.length][6];
    // Settings come first, since the music starts before the rest loads.
    try
    {
      // On a first run record 1 does not exist, so getRecord throws and the default settings stay.
      DataInputStream in = readRecord(1);
      difficulty = in.readInt();
      musicOff = in.readBoolean();
      sfxMuted = in.readBoolean();
    }
    catch (Exception e)
    {
    }
  }

  public static void delay(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }

  static DataInputStream readRecord(int id) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("data", true);
    byte[] data = store.getRecord(id);
    store.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(data));
  }

  /**
   * Stores the settings as record 1 and the records as record 2.
   */
  public void saveSettings()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("data", true);
      // Record 1 is written before record 2, so with an empty store addRecord hands out ids 1 and
      // 2 in turn. After that, setRecord overwrites them in place.
      for (int id = 1; id <= 2; id++)
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (id == 1)
        {
          out.writeInt(difficulty);
          out.writeBoolean(musicOff);
          out.writeBoolean(sfxMuted);
        }
        else
        {
          for (int i = 0; i < records.length; i++)
            for (int j = 0; j < 6; j++)
              out.writeInt(records[i][j]);
        }
        byte[] data = bytes.toByteArray();
        if (store.getNumRecords() < id)
          store.addRecord(data, 0, data.length);
        else
          store.setRecord(id, data, 0, data.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  public void prepare()
  {
    textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    lineHeight = textFont.getHeight();
    loadStep = 1;
    repaint();
  }

  public void loadResources()
  {
    try
    {
      cursorImage = Image.createImage("/i/cu.png");
      // Frames are 176 by 204 pixels. update steps one frame each menu tick.
      mainView = new Sprite(Image.createImage("/i/bg.png"), 176, 204);
      Image corner = Image.createImage("/i/cs.png");
      for (int i = 0; i < 4; i++)
      {
        cornerSprites[i] = new Sprite(corner);
        // The reference pixel is the image's centre, so positioning by reference pixel centres
        // each corner sprite on a point.
        cornerSprites[i].defineReferencePixel(corner.getWidth() / 2, corner.getHeight() / 2);
      }
    }
    catch (Exception e)
    {
      System.out.println("Exception loading resources: " + e.toString());
    }
    // loadStep advances even after a failure, so the loading bar still completes.
    loadStep = 2;
    repaint();
  }

  public void loadData()
  {
    try
    {
      // Reads the same layout saveSettings writes: records.length rows of six ints. A shorter
      // record throws part way, leaving later rows at their earlier values.
      DataInputStream in = readRecord(2);
      for (int i = 0; i < records.length; i++)
        for (int j = 0; j < 6; j++)
          records[i][j] = in.readInt();
    }
    catch (Exception e)
    {
    }
    loadStep = 3;
    repaint();
  }

  public void finishLoading()
  {
    // State 2 (no game) is what the menu waits for before it shows.
    gameState = 2;
  }

  /**
   * Called every 50 ms by MainMidlet while the menu shows.
   */
  public void update(long time)
  {
    mainView.nextFrame();
  }

  public void selectLevel(int i)
  {
    level = i;
  }

  /**
   * Builds the selected stage anew from its data and leaves it waiting behind the prompt.
   */
  public synchronized void start()
  {
    // Empties the previous stage's rooms and timed actors before the statics are replaced.
    unloadLevel();
    recordIndex = level;
    screenMode = 0;
    count = 0;
    playTime = 0;
    fire = false;
    // Slots 0 to 100 take the file's actor lines in order, and slot 101 is kept for the line
    // marker built next.
    actors = new GameActor[102];
    actors[101] = new GameActor("po", 0, 11, 12, 0, 0, 0, 0, 11, 12, false, false, false, false, false, false, false);
    levelObjects = actors;
    Vector rooms = new Vector();
    Vector linkRows = new Vector();
    Vector walkerList = new Vector();
    Vector routeList = new Vector();
    Vector nodeList = new Vector();
    int actorCount = 0;
    try
    {
      levelCache = readText("/l/" + level + ".txt");
      // Starts empty, so an actor line before any room line fails on the array index and is caught
      // below.
      levels = new Level[0];
      int start = 0;
      // Splits the file on '\n'. Blank lines and lines whose first word starts with # are skipped,
      // and the first word picks the case.
      while (start < levelCache.length())
      {
        int end = levelCache.indexOf('\n', start);
        if (end == -1)
          end = levelCache.length();
        String[] w = words(levelCache.substring(start, end));
        start = end + 1;
        if (w.length == 0 || w[0].startsWith("#"))
          continue;
        String tag = w[0];
        if (tag.equals("goal"))
        {
          goal = num(w[1]);
        }
        else if (tag.equals("room"))
        {
          // The room's index is the number of rooms read before it. levels is rebuilt after each
          // room so later lines can reach it at once.
          Level room = new Level(rooms.size(), num(w[1]), num(w[2]), num(w[3]), num(w[4]));
          room.setOrigin(num(w[5]), num(w[6]));
          rooms.addElement(room);
          levels = new Level[rooms.size()];
          rooms.copyInto(levels);
        }
        else if (tag.equals("actor"))
        {
          // Columns 1 to 17 build the actor. Optional columns 18 and 19 store a parameter and a
          // flag, where 1 means true.
          GameActor a = actor(w);
          if (w.length > 18)
            a.storeParam(num(w[18]), num(w[19]) == 1);
          // An actor's index is its order among the actor lines, which link lines and startAction
          // hits refer to. A link must therefore come after both of its actors.
          actors[actorCount++] = a;
          levels[a.levelIndex].insertActor(a);
        }
        else if (tag.equals("link"))
        {
          GameActor child = actors[num(w[1])];
          child.linkTo(actors[num(w[2])], num(w[3]));
          levels[child.levelIndex].attachChild(child, child.parent);
          linkRows.addElement(new int[] { num(w[1]), num(w[2]) });
        }
        else if (tag.equals("overlay"))
        {
          GameActor a = actor(w);
          levels[a.levelIndex].addOverlay(a);
        }
        else if (tag.equals("hazard"))
        {
          GameActor a = actor(w);
          levels[a.levelIndex].addHazard(a);
        }
        else if (tag.equals("node"))
        {
          nodeList.addElement(new Waypoint(num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6])));
        }
        else if (tag.equals("walker"))
        {
          PathSprite walker = new PathSprite(Image.createImage(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]), num(w[7]));
          Image zzz = Image.createImage(w[8]);
          walker.setAnimSprite(new Sprite(zzz, zzz.getWidth() / 4, zzz.getHeight()));
          // Milliseconds per pixel by difficulty. On hard, 70 ms per pixel is about 14 pixels a
          // second.
          walker.speed = WALKER_SPEEDS[difficulty];
          walkerList.addElement(walker);
          // Routes are kept in parallel with walkers. Each route line appends to the latest
          // walker's list, so a route line before any walker throws and ends parsing.
          routeList.addElement(new Vector());
        }
        else if (tag.equals("route"))
        {
          // Holds every number after the tag: one number for a node index, three for room, x and
          // y.
          int[] entry = new int[w.length - 1];
          for (int i = 0; i < entry.length; i++)
            entry[i] = num(w[i + 1]);
          ((Vector)routeList.lastElement()).addElement(entry);
        }
        else if (tag.equals("fex"))
        {
          // The player's sprite. Its room is column 8 and its speed column 11, and the other
          // columns are passed in the order shown.
          currentWalker = new SlotSprite(Image.createImage(w[1]), num(w[2]), num(w[3]), num(w[9]), num(w[10]), num(w[4]), num(w[5]), num(w[6]), num(w[7]));
          currentWalker.speed = num(w[11]);
          levels[num(w[8])].addUnit(currentWalker);
        }
      }
    }
    catch (Exception e)
    {
      // Parsing stops at the failing line. Whatever was read before it is still turned into arrays
      // below.
      System.out.println("Exception loading stage " + level + ": " + e.toString());
    }
    links = new int[linkRows.size()][];
    linkRows.copyInto(links);
    nodes = new Waypoint[nodeList.size()];
    nodeList.copyInto(nodes);
    walkers = new PathSprite[walkerList.size()];
    walkerList.copyInto(walkers);
    routes = new int[walkers.length][][];
    for (int i = 0; i < walkers.length; i++)
    {
      Vector route = (Vector)routeList.elementAt(i);
      routes[i] = new int[route.size()][];
      route.copyInto(routes[i]);
      for (int j = 0; j < routes[i].length; j++)
      {
        int[] entry = routes[i][j];
        // For example, "route 2" reuses nodes[2], while "route 1 40 60" adds Waypoint(1, 40, 60,
        // -1, 0, 0), a turn point in room 1.
        walkers[i].addWaypoint(entry.length == 1 ? nodes[entry[0]] : new Waypoint(entry[0], entry[1], entry[2], -1, 0, 0));
      }
      // Called after all of this walker's waypoints are added.
      walkers[i].reset();
    }
    gameState = 3;
    prompt = 1;
    // Play waits behind prompt 1. Setting pauseTime here makes the first unpause shift the timers
    // by the time the prompt was shown.
    pauseTime = System.currentTimeMillis();
  }

  static GameActor actor(String[] w)
  {
    return new GameActor(w[1], num(w[2]), num(w[3]), num(w[4]), num(w[5]), num(w[6]), num(w[7]), num(w[8]), num(w[9]), num(w[10])
      , num(w[11]) == 1, num(w[12]) == 1, num(w[13]) == 1, num(w[14]) == 1, num(w[15]) == 1, num(w[16]) == 1, num(w[17]) == 1);
  }

  static int num(String s)
  {
    // Throws NumberFormatException on a non-number. Inside start this is caught and parsing stops.
    return Integer.parseInt(s);
  }

  /**
   * Splits on single spaces and drops empty pieces, so "a  b" gives ["a", "b"]. Only spaces
   * separate words. trim removes a trailing '\r', so CRLF files parse too.
   */
  static String[] words(String line)
  {
    Vector list = new Vector();
    int start = 0;
    line = line.trim();
    while (start < line.length())
    {
      int end = line.indexOf(' ', start);
      if (end == -1)
        end = line.length();
      if (end > start)
        list.addElement(line.substring(start, end));
      start = end + 1;
    }
    String[] w = new String[list.size()];
    list.copyInto(w);
    return w;
  }

  /**
   * Turns each byte into one char with no charset decoding. A missing resource gives a null
   * stream, and read then throws inside start.
   */
  String readText(String path) throws Exception
  {
    InputStream in = getClass().getResourceAsStream(path);
    StringBuffer text = new StringBuffer();
    int c;
    while ((c = in.read()) != -1)
      text.append((char)c);
    in.close();
    return text.toString();
  }

  /**
   * Shows play, building the stage first where none is built or it must start anew.
   */
  public void resume()
  {
    // Loading, no game (2), start anew (5) and stage over (9) build the stage first. States 3 and
    // 12 keep the stage as it was.
    if ((gameState < 3) || (gameState == 5) || (gameState == 9))
      start();
    // One loop thread at a time. pause and cleanup set thread to null, so the next resume makes a
    // new one.
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Freezes play behind the "Paused" prompt and ends the loop.
   */
  public synchronized void pause()
  {
    // pauseTime is only taken while play runs, so pausing again behind the prompt keeps the
    // earlier start of the pause.
    if (prompt == 0)
      pauseTime = System.currentTimeMillis();
    prompt = 2;
    thread = null;
  }

  public boolean isPaused()
  {
    return prompt != 0;
  }

  /**
   * Dropping the prompt moves every running timer on by the time it was up, so play goes on
   * where it stopped.
   */
  public synchronized void setPaused(boolean paused)
  {
    // Pausing is only a pause. The code after it runs only when the prompt is up and is being
    // dropped.
    if (paused)
      pause();
    if (paused || prompt == 0)
      return;
    prompt = 0;
    lastTime = System.currentTimeMillis();
    // For example, paused at 10000 and resumed at 13000 gives a shift of 3000, so a moveStartTime
    // of 5000 becomes 8000 and no movement is made up for the pause.
    long shift = lastTime - pauseTime;
    for (int i = 0; i < walkers.length; i++)
      shiftTimes(walkers[i], shift);
    if (currentWalker != null)
      shiftTimes(currentWalker, shift);
    for (int i = 0; i < activeActors.size(); i++)
      ((GameActor)activeActors.elementAt(i)).nextTime += shift;
    caughtTime += shift;
  }

  static void shiftTimes(PathSprite sprite, long shift)
  {
    // Zero marks an unset timer and stays zero.
    if (sprite.moveStartTime != 0L)
      sprite.moveStartTime += shift;
    if (sprite.actionTime != 0L)
      sprite.actionTime += shift;
  }

  /**
   * Empties the rooms and the active actors. walkers stay until the next start replaces them.
   */
  public synchronized void unloadLevel()
  {
    if (levels != null)
    {
      for (int i = 0; i < levels.length; i++)
      {
        levels[i].updateActors();
        levels[i].clear();
      }
    }
    activeActors.removeAllElements();
    // With no player sprite, step returns 0 at once and paint draws no stage.
    currentWalker = null;
  }

  public void cleanup()
  {
    thread = null;
    effects.reset();
    if (main.player != null)
      main.player.close();
  }

  public void run()
  {
    // Runs while this thread is the one stored in thread. pause, cleanup, or a newer thread ends
    // it at the next pass.
    while (thread == Thread.currentThread())
    {
      long now = System.currentTimeMillis();
      int result = step(now);
      if (now > musicResumeTime)
      {
        musicResumeTime = Long.MAX_VALUE;
        main.startMusic(false);
      }
      if (result != 0)
      {
        // A lost stage, or the last one won, goes back to the menu without Resume, paused so
        // that Start resumes with a new game.
        pause();
        // The result is recorded before screenMode is set and the menu takes over.
        enterRecord();
        if (result == 2)
          screenMode = 1;
        main.resetGame();
        return;
      }
      repaint();
      delay(50);
    }
  }

  /**
   * One step of play. Returns 0 to go on, 1 when the stage is lost and 2 when the last stage is
   * won.
   */
  synchronized int step(long now)
  {
    // Nothing moves behind the prompt or without a stage. playTime does not grow either, because
    // unpausing resets lastTime.
    if (prompt != 0 || currentWalker == null)
      return 0;
    if (gameState == 12)
      return (now > caughtTime + CAUGHT_MS) ? 1 : 0;

    playTime += now - lastTime;
    lastTime = now;
    SlotSprite fex = currentWalker;
    Level room = fex.controller;
    fex.updateWalk(now);
    // The position is noted before steering, so a push out of a blocking actor or a hazard's
    // restore can be detected below.
    int x = fex.getRefPixelX();
    int y = fex.getRefPixelY();
    fex.steer(room);
    GameActor block = room.findActorAt(fex);
    if (block != null)
      fex.pushOutOf(block.getSprite());
    if (room.findHazardAt(fex) != null)
      fex.restorePosition();
    // Stopping and restarting the walk from the corrected spot keeps the current direction but
    // drops the movement that was blocked.
    if ((x != fex.getRefPixelX()) || (y != fex.getRefPixelY()))
    {
      // The walk goes on from where he was stopped, so that he cannot pass through.
      fex.setState(now, fex.direction, true);
      fex.setState(now, fex.direction, false);
    }
    if (room.collidesWithUnit(fex))
    {
      gameState = 12;
      caughtTime = now;
      effects.play(SoundEffects.CAUGHT);
      return 0;
    }

    // Actors within RANGE (20) pixels. The third argument is true only when the player's hands are
    // empty, and the first actor found becomes the marked target.
    Vector near = room.findNearbyActors(fex, RANGE, fex.occupant == null, true);
    GameActor target = near.isEmpty() ? null : (GameActor)near.elementAt(0);
    room.setSelected(target);
    if (fire)
    {
      fire = false;
      use(fex, target, room, now);
    }

    for (int i = 0; i < walkers.length; i++)
    {
      PathSprite walker = walkers[i];
      // Noted before tick, so a line action that ends during this tick can be detected.
      boolean line = walker.active && (walker.actionType == 2);
      walker.tick(now);
      if (line && !walker.active)
      {
        // The line's marker shows where it was until it expires.
        actors[101].levelIndex = walker.controller.levelIndex;
        walker.controller.insertActor(actors[101]);
      }
      // A walker already busy with an action ignores markers until that action ends.
      int hit = walker.controller.findHitIndex(walker);
      if (!walker.active && (hit != -1))
        startAction(walker, hit);
    }

    // Walks backwards, so removing element i does not skip the next one.
    for (int i = activeActors.size() - 1; i >= 0; i--)
    {
      GameActor a = (GameActor)activeActors.elementAt(i);
      // expire is only asked after nextTime. A result of -1 drops the actor, and the line marker
      // is also taken out of its room.
      if ((now > a.nextTime) && (a.expire(now) == -1))
      {
        activeActors.removeElementAt(i);
        if (a == actors[101])
          levels[a.levelIndex].removeActor(a);
      }
    }

    if (count >= goal)
    {
      // The last stage returns 2, and run records it. Any other stage is recorded here and the
      // next stage is built at once, behind prompt 1.
      if (level == records.length - 1)
        return 2;
      enterRecord();
      selectLevel(level + 1);
      start();
    }
    return 0;
  }

  /**
   * Fire: picks up the marked actor, or uses the held one on it, sets its trap or puts it down.
   */
  void use(SlotSprite fex, GameActor target, Level room, long now)
  {
    // Empty hands pick up the target when tryOccupy accepts it. Only a use on a colliding target
    // scores.
    GameActor held = fex.occupant;
    if (held == null)
    {
      if ((target != null) && fex.tryOccupy(target))
        room.removeActor(target);
      return;
    }
    if ((target != null) && held.collidesWith(target))
    {
      // The target joins the timed actors only when update returns something other than -1.
      if (target.update(now) != -1)
        activeActors.addElement(target);
      count++;
      effects.play(SoundEffects.USE);
    }
    else if (held.paramStored)
    {
      // A held item with a stored parameter places an obstacle at the player's position. The item
      // is still released below.
      room.addObstacle(held.storedParam, fex.getRefPixelX(), fex.getRefPixelY());
    }
    else
    {
      // A plain put-down places the item at the player's position without scoring, and skips the
      // timed handling below.
      held.setPosition(fex.getRefPixelX(), fex.getRefPixelY());
      room.insertActor(held);
      fex.release(held);
      return;
    }
    // A timed item comes back to its start when it expires.
    if (held.timedEvents)
    {
      held.update(now);
      activeActors.addElement(held);
    }
    fex.release(held);
  }

  /**
   * A walker on a marker slips (kinds 0 and 2), flickers (kind 1) or trips over the line (kind 3).
   */
  void startAction(PathSprite walker, int hit)
  {
    int kind = walker.controller.spriteKinds[hit];
    // Kinds map as follows: 1 gives action 1, 3 gives action 2, and any other kind gives action 0.
    walker.actionType = (kind == 1) ? 1 : ((kind == 3) ? 2 : 0);
    try
    {
      Image img = Image.createImage("/a/a" + walker.actionType + ".png");
      // The action strip is three frames laid side by side.
      walker.actionSprite = new Sprite(img, img.getWidth() / 3, img.getHeight());
      if (walker.actionType == 1)
      {
        walker.alternateSprite = new Sprite(Image.createImage("/a/b.png"));
        // The alternate sprite's reference pixel is set to the walker's offset, so both sprites
        // line up on the same spot.
        walker.alternateSprite.defineReferencePixel(walker.getRefPixelX() - walker.getX(), walker.getRefPixelY() - walker.getY());
      }
    }
    catch (Exception e)
    {
      // If an image fails to load, no action starts and nothing scores.
      return;
    }
    walker.active = true;
    walker.pendingEvent = hit;
    count++;
    effects.play(SoundEffects.TRAP);
  }

  /**
   * Puts the stage's result into its table when it is among the three best, and stores it.
   */
  void enterRecord()
  {
    // Pairs are (count, seconds), best first. For {7, 125, 4, 59, 0, 0} with count 4 in 50 s, pair
    // 0 fails because 4 < 7, but pair 1 matches with a faster time, giving {7, 125, 4, 50, 4, 59}.
    int[] table = records[recordIndex];
    int seconds = (int)(playTime / 1000);
    for (int i = 0; i < 3; i++)
    {
      if ((count > table[i * 2]) || ((count == table[i * 2]) && (count > 0) && (seconds < table[i * 2 + 1])))
      {
        // Moves the pairs from i onwards down one slot. The copy length 4 - 2i drops the last
        // pair.
        System.arraycopy(table, i * 2, table, i * 2 + 2, 4 - i * 2);
        table[i * 2] = count;
        table[i * 2 + 1] = seconds;
        break;
      }
    }
    // Writes settings and records together as records 1 and 2.
    saveSettings();
  }

  public void keyPressed(int key)
  {
    // Key codes may arrive negative, as the tests send them. 22 restarts the game, except that
    // model MODEL_THIRD uses 21.
    key = Math.abs(key);
    if (((key == 22) && (MainMidlet.model != MainMidlet.MODEL_THIRD)) || ((key == 21) && (MainMidlet.model == MainMidlet.MODEL_THIRD)))
    {
      main.restartGame();
      return;
    }
    // While the prompt shows, any key only dismisses it.
    if (prompt != 0)
    {
      setPaused(false);
      return;
    }
    synchronized (this)
    {
      // Keys 10, 14 and 20 fire. direction maps 1, 5, 6 and 2 to a walking direction.
      if ((key == 10) || (key == 14) || (key == 20))
        fire = true;
      else if ((direction(key) != -1) && (currentWalker != null))
        currentWalker.setState(System.currentTimeMillis(), direction(key), false);
    }
  }

  public synchronized void keyReleased(int key)
  {
    key = Math.abs(key);
    // Only releasing the key of the current direction stops the walk.
    if ((currentWalker != null) && (direction(key) == currentWalker.direction))
      currentWalker.setState(System.currentTimeMillis(), currentWalker.direction, true);
  }

  static int direction(int key)
  {
    switch (key)
    {
    case 1:
      return PathSprite.DIR_UP;
    case 5:
      return PathSprite.DIR_RIGHT;
    case 6:
      return PathSprite.DIR_DOWN;
    case 2:
      return PathSprite.DIR_LEFT;
    }
    return -1;
  }

  public void paint(Graphics graphics)
  {
    // Drawn into the off-screen buffer, which super.paint then copies into the passed graphics.
    Graphics g = getGraphics();
    synchronized (this)
    {
      g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);
      if (gameState < 2)
      {
        g.setColor(0);
        g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);
        g.setColor(0xFFFFFF);
        // For example, with screenWidth 176 and loadStep 2, the bar is 156 * 2 / 3 = 104 pixels
        // wide.
        g.fillRect(10, MainMidlet.halfHeight, (MainMidlet.screenWidth - 20) * loadStep / 3, 4);
      }
      else if (currentWalker != null)
      {
        Level room = currentWalker.controller;
        room.paint(currentWalker, g, room.originX, room.originY);
        g.setFont(textFont);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(count), 2, 2, Graphics.TOP | Graphics.LEFT);
        int seconds = (int)(playTime / 1000);
        // Minutes and zero-padded seconds, so 125 s shows as 2:05.
        g.drawString(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, MainMidlet.screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
        if (currentWalker.occupant != null)
        {
          Sprite held = currentWalker.occupant.getSprite();
          held.setPosition(2, MainMidlet.sceneHeight - held.getHeight() - 2);
          held.paint(g);
        }
        if (prompt != 0)
        {
          String[] text = { MainMidlet.strings.footer, MainMidlet.strings.title, MainMidlet.strings.subtitle };
          // Prompt 2 draws all three lines and prompt 1 only the last two. With lineHeight 14,
          // prompt 2 gives a box 3 * 14 + 6 = 48 pixels high.
          int first = (prompt == 2) ? 0 : 1;
          int height = (3 - first) * lineHeight + 6;
          int y = (MainMidlet.sceneHeight - height) / 2;
          g.setColor(0xFFFFFF);
          g.fillRect(10, y, MainMidlet.screenWidth - 20, height);
          g.setColor(0);
          // One pixel less in width and height keeps the outline inside the filled box.
          g.drawRect(10, y, MainMidlet.screenWidth - 21, height - 1);
          for (int i = first; i < 3; i++)
            g.drawString(text[i], MainMidlet.halfWidth, y + 3 + (i - first) * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }
    super.paint(graphics);
  }
}
