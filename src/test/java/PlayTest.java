/*
 * Drives the emulated MIDlet through Phone to check play: each test starts the app, walks the
 * menus by item index, and waits until GameData is the current screen before acting. Tests then
 * change static GameData state directly, such as walker positions, Roland's speed and actor
 * timers, holding the GameData instance's lock. They check counts, records, prompts and the room's
 * sprite arrays. Helpers that call play() or room() need a game on screen, and each test ends with
 * Phone.exit so that the next start is fresh.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The play jobs, each from a fresh start of MainMidlet in the host, driven by its key codes. Where
 * a test must wait for Roland it speeds him up, and it moves Fex beside what he is to reach.
 */
public class PlayTest
{
  /**
   * RGB values that pixels() compares against drawn pixels after masking off alpha: ROUTE for
   * Roland's route, ZZZ for his Zzz.
   */
  static final int ROUTE = 0xAAAAAA, ZZZ = 0x5DB298;

  static GameData play()
  {
    // The cast fails with ClassCastException if a menu is showing, so call this only during play.
    return (GameData)Phone.current();
  }

  static Level room()
  {
    // The level Fex is in, read afresh on each call, so it follows him from room to room.
    return GameData.currentWalker.controller;
  }

  /**
   * Starts a new game at the stage of the code (or stage 0), playing at once.
   */
  static GameData startStage(String code) throws Exception
  {
    Phone.start("");
    if (code != null)
    {
      // With a code: item 6 opens code entry, then items 7 and 0 confirm it, and RIGHT dismisses
      // the Press any key prompt (prompt 1) that a coded stage opens behind.
      Phone.choose(6);
      Phone.typeCode(code);
      Phone.choose(7);
      Phone.choose(0);
      Phone.press(Phone.RIGHT);
    }
    else
    {
      // Without a code, item 1 starts stage 0.
      Phone.choose(1);
    }
    // Waiting for unpaused as well as GameData means the caller's first key press moves Fex
    // instead of dismissing a prompt.
    Phone.waitFor("play", () -> Phone.current() instanceof GameData && !play().isPaused());
    return play();
  }

  /**
   * Starts the game, selects the option's item and begins stage 0.
   */
  static void startWithOption(int item) throws Exception
  {
    Phone.start("");
    // Item 2 opens the options, SOFT2 leaves them and item 1 starts; unlike startStage this waits
    // only for GameData, not for unpaused play.
    Phone.choose(2);
    Phone.choose(item);
    Phone.press(Phone.SOFT2);
    Phone.choose(1);
    Phone.waitFor("play", () -> Phone.current() instanceof GameData);
  }

  static void placeFex(int x, int y, int direction)
  {
    // Setting position and direction inside one lock keeps anything else that synchronizes on
    // GameData from seeing one without the other.
    synchronized (play())
    {
      GameData.currentWalker.setRefPixelPosition(x, y);
      GameData.currentWalker.direction = direction;
    }
    // Gives the running game time to react, for example to mark the nearest actor, before the
    // caller asserts.
    Phone.pause(150);
  }

  /**
   * Sends Roland along his route from its start, taking the given milliseconds a pixel.
   */
  static void hurryRoland(int speed)
  {
    synchronized (play())
    {
      GameData.walkers[0].speed = speed;
      // Reset after the speed change restarts him at his route start; 1000000 ms a pixel keeps him
      // nearly still, while 3 or 20 sends him quickly.
      GameData.walkers[0].reset();
    }
  }

  @Test
  public void startResumeAndTheSoftKey() throws Exception
  {
    GameData gd = startStage(null);
    assertEquals(3, GameData.gameState);
    assertEquals("Start begins stage 0", 0, GameData.recordIndex);
    // Moves Fex first, so the unchanged y below shows the pause really stops him.
    Phone.hold(Phone.DOWN, 300);
    int y = GameData.currentWalker.getRefPixelY();
    Phone.press(Phone.SOFT2);
    assertEquals("the soft key goes to the menu with Resume", 1, Phone.menu().menu);
    Phone.choose(0);
    assertSame(gd, Phone.current());
    // Resume returns to the same GameData but behind prompt 2, Paused; the 300 ms wait then checks
    // he stays put.
    assertEquals("behind the Paused prompt", 2, gd.prompt);
    Phone.pause(300);
    assertEquals(y, GameData.currentWalker.getRefPixelY());
    Phone.press(Phone.RIGHT);
    assertFalse(gd.isPaused());
    // Picking up the actor at 48,118 and using it on the one at 182,100 scores one.
    fireAt(48, 118);
    fireAt(182, 100);
    assertEquals(1, gd.count);
    Phone.press(Phone.SOFT2);
    // Item 1 on the menu restarts stage 0: count and clock reset, and Fex returns to 40,110.
    Phone.choose(1);
    Phone.waitFor("play", () -> !play().isPaused());
    assertEquals("Start begins stage 0 anew", 0, gd.count);
    assertTrue(gd.playTime < 1000);
    assertEquals(40, fex().getRefPixelX());
    assertEquals(110, fex().getRefPixelY());
    Phone.exit();

    // Code 556112 opens stage 2.
    gd = startStage("556112");
    assertEquals("Resume begins the coded stage", 2, GameData.recordIndex);
    Phone.exit();
  }

  @Test
  public void codedStageWaitsBehindPressAnyKey() throws Exception
  {
    Phone.start("");
    Phone.choose(6);
    Phone.typeCode("678912");
    Phone.choose(7);
    // Stopping before any key leaves the coded stage (3 for 678912) behind prompt 1.
    Phone.choose(0);
    assertEquals(1, play().prompt);
    assertEquals(3, GameData.recordIndex);
    Phone.press(Phone.UP);
    assertFalse(play().isPaused());
    Phone.press(Phone.SOFT2);
    Phone.choose(1);
    assertEquals("Start begins stage 0", 0, GameData.recordIndex);
    Phone.exit();
  }

  /**
   * Holds the key until Fex stands at the value, then a while longer: he must stay there.
   */
  static void walkTo(int key, boolean xAxis, int value)
  {
    Phone.down(key);
    // Polls until the chosen coordinate equals value; keeping the key down 1500 ms more proves
    // something stops him there.
    Phone.waitFor("Fex at " + value, () -> value == (xAxis ? GameData.currentWalker.getRefPixelX() : GameData.currentWalker.getRefPixelY()));
    Phone.pause(1500);
    Phone.up(key);
    assertEquals(value, xAxis ? GameData.currentWalker.getRefPixelX() : GameData.currentWalker.getRefPixelY());
  }

  @Test
  public void fexWalksAndIsStopped() throws Exception
  {
    startStage(null);
    // Each placement is followed by a walk into something that should stop Fex exactly at the
    // given coordinate.
    placeFex(40, 110, PathSprite.DIR_RIGHT);
    Phone.hold(Phone.RIGHT, 400);
    assertTrue(GameData.currentWalker.getRefPixelX() > 45);
    walkTo(Phone.LEFT, true, 8);
    placeFex(120, 100, PathSprite.DIR_UP);
    walkTo(Phone.UP, false, 90);
    placeFex(60, 60, PathSprite.DIR_UP);
    walkTo(Phone.UP, false, 58);
    placeFex(125, 120, PathSprite.DIR_RIGHT);
    walkTo(Phone.RIGHT, true, 134);
    Phone.exit();
  }

  /**
   * Moves Fex to the point and presses fire there.
   */
  static void fireAt(int x, int y)
  {
    // Facing down at the point, so fire acts on whatever placeFex left marked.
    placeFex(x, y, PathSprite.DIR_DOWN);
    Phone.press(Phone.SELECT);
  }

  static SlotSprite fex()
  {
    return GameData.currentWalker;
  }

  @Test
  public void theNearestActorInReachIsMarked() throws Exception
  {
    startStage(null);
    placeFex(48, 118, PathSprite.DIR_DOWN);
    assertSame("a thing to pick up", GameData.actors[0], room().selected);
    placeFex(182, 100, PathSprite.DIR_DOWN);
    // actors[1] cannot be picked up, so with empty hands nothing is selected.
    assertNull("empty hands mark nothing that cannot be picked up", room().selected);
    fireAt(48, 118);
    assertSame(GameData.actors[0], fex().occupant);
    placeFex(182, 100, PathSprite.DIR_DOWN);
    // Once Fex carries actors[0], the same spot marks actors[1].
    assertSame("holding something, any actor is marked", GameData.actors[1], room().selected);
    placeFex(30, 180, PathSprite.DIR_DOWN);
    assertNull("out of reach", room().selected);
    Phone.exit();
  }

  @Test
  public void fireUsesTheHeldItemOnTheTarget() throws Exception
  {
    GameData gd = startStage(null);
    // Nearly freezes Roland so that only Fex's actions change the stage.
    hurryRoland(1000000);
    GameActor tripper = GameData.actors[0], stunner = GameData.actors[1];
    fireAt(48, 118);
    assertFalse("picked up", room().actors.contains(tripper));
    fireAt(182, 100);
    assertEquals(1, gd.count);
    assertNull(fex().occupant);
    assertFalse("used up", room().actors.contains(tripper));
    assertTrue(GameData.activeActors.contains(stunner));
    assertTrue("its effect shows", stunner.busy);
    // A nextTime of 0 makes the actor's next timed step due at once: frame 1, then the event ends
    // and frame 0 returns.
    stunner.nextTime = 0;
    Phone.pause(200);
    assertEquals("the stunner's shadow", 1, stunner.frame);
    stunner.nextTime = 0;
    Phone.waitFor("the event's end", () -> !GameData.activeActors.contains(stunner));
    assertFalse(stunner.busy);
    assertEquals(0, stunner.frame);

    GameActor hunter = GameData.actors[2];
    // The hunter can be picked up and put down elsewhere; putting it down leaves it in the room at
    // x 30 and scores nothing.
    fireAt(108, 165);
    assertSame(hunter, fex().occupant);
    fireAt(30, 180);
    assertNull(fex().occupant);
    assertTrue("put down", room().actors.contains(hunter));
    assertEquals(30, hunter.getX());
    assertEquals(1, gd.count);

    // actors[4] is not put down as an actor; it becomes a kind 0 entry in the room's sprite arrays
    // at the drop point.
    fireAt(68, 108);
    assertSame(GameData.actors[4], fex().occupant);
    fireAt(30, 180);
    assertEquals("a slip trap", 0, room().spriteKinds[room().lastIndex]);
    assertEquals(30, room().spriteXs[room().lastIndex]);
    assertFalse(room().actors.contains(GameData.actors[4]));
    Phone.exit();
  }

  @Test
  public void aTimedItemComesBackToItsParent() throws Exception
  {
    startStage("423341");
    GameActor table = GameData.actors[0], item = GameData.actors[1], grabber = GameData.actors[4];
    // The parents map links the item to the table; pickup clears the link, and the return after
    // its timer restores it with the item at 56,74.
    assertSame(table, room().parents.get(item));
    fireAt(56, 96);
    assertSame(item, fex().occupant);
    assertNull(room().parents.get(item));
    fireAt(120, 96);
    assertTrue(grabber.busy);
    assertTrue(GameData.activeActors.contains(item));
    assertFalse(room().actors.contains(item));
    item.nextTime = 0;
    Phone.waitFor("its return", () -> room().actors.contains(item));
    assertEquals(56, item.getX());
    assertEquals(74, item.getY());
    assertSame(table, room().parents.get(item));
    Phone.exit();
  }

  @Test
  public void theLineTrapLiesBeforeFex() throws Exception
  {
    startStage("678912");
    hurryRoland(1000000);
    fireAt(68, 108);
    assertEquals("p3", fex().occupant.typeCode);
    // Facing up at 100,180 sets the line trap, kind 3, and puts actors[101] in the room at 75,170.
    placeFex(100, 180, PathSprite.DIR_UP);
    Phone.press(Phone.SELECT);
    assertEquals(3, room().spriteKinds[room().lastIndex]);
    GameActor line = GameData.actors[101];
    assertTrue(room().actors.contains(line));
    assertEquals(75, line.curX);
    assertEquals(170, line.curY);
    assertEquals(50, line.offsetX);
    Phone.exit();
  }

  /**
   * Counts the pixels of the colour when Fex's room is drawn.
   */
  static int pixels(int colour)
  {
    // Paints into an offscreen image of screen width by scene height; the lock keeps the room from
    // changing mid-draw.
    Image image = Image.createImage(MainMidlet.screenWidth, MainMidlet.sceneHeight);
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    synchronized (play())
    {
      room().paint(fex(), image.getGraphics(), room().originX, room().originY);
    }
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    int n = 0;
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xFFFFFF) == colour)
        n++;
    return n;
  }

  @Test
  public void rolandWalksThroughTwoRoomsAndHisRouteShows() throws Exception
  {
    startStage(null);
    Level[] rooms = GameData.levels;
    PathSprite roland = GameData.walkers[0];
    assertEquals("normal speed", 100, roland.speed);
    assertTrue("the route shows on normal", pixels(ROUTE) > 0);
    hurryRoland(3);
    // With 3 ms a pixel he leaves room 0 for room 1 and comes back; his controller and both rooms'
    // units lists must agree at each step.
    Phone.waitFor("Roland in the other room", () -> roland.controller == rooms[1]);
    assertFalse(rooms[0].units.contains(roland));
    assertTrue(rooms[1].units.contains(roland));
    Phone.waitFor("Roland back", () -> roland.controller == rooms[0]);
    assertFalse(rooms[1].units.contains(roland));
    Phone.exit();

    // Option item 5 selects hard: Roland walks at 70 instead of 100, and his route is not drawn.
    startWithOption(5);
    assertEquals("hard is faster", 70, GameData.walkers[0].speed);
    assertEquals("no route on hard", 0, pixels(ROUTE));
    Phone.exit();
  }

  /**
   * Puts a marker on Roland's way down from his start and lets him walk onto it.
   */
  static int springTrap(GameData gd, int kind, int expectedAction) throws Exception
  {
    PathSprite roland = GameData.walkers[0];
    int index;
    synchronized (gd)
    {
      // Adds a marker at 200,130 on his way down, under the game lock; the index lets the caller
      // check its slot afterwards.
      index = room().addObstacle(kind, 200, 130);
    }
    int count = gd.count;
    // Resetting at 20 ms a pixel restarts him from his start so that he walks onto the marker.
    hurryRoland(20);
    Phone.waitFor("Roland on the marker", () -> roland.active);
    assertEquals(expectedAction, roland.actionType);
    assertEquals("a bonus", count + 1, gd.count);
    Phone.waitFor("the action's end", () -> !roland.active);
    // A kind of -1 marks the removed marker's slot.
    assertEquals("the marker goes", -1, room().spriteKinds[index]);
    return index;
  }

  @Test
  public void rolandSlipsFlickersAndTrips() throws Exception
  {
    GameData gd = startStage(null);
    // A higher goal keeps the four trap bonuses from ending the stage.
    gd.goal = 10;
    fex().direction = PathSprite.DIR_UP;
    // Kinds 0 and 2 give action 0, kind 1 action 1, kind 3 action 2.
    springTrap(gd, 0, 0);
    springTrap(gd, 1, 1);
    springTrap(gd, 2, 0);
    Sprite corner = new Sprite(Image.createImage(8, 8));
    // An 8 by 8 sprite at 0,0 overlaps no marker, so findHitIndex gives -1.
    assertEquals("no marker in the room's corner", -1, room().findHitIndex(corner));
    GameActor line = GameData.actors[101];
    springTrap(gd, 3, 2);
    assertEquals("06", line.typeCode);
    assertTrue("the marker shows after the line", room().actors.contains(line));
    assertTrue(GameData.activeActors.contains(line));
    // The line stays more than 9 seconds; setting nextTime to 0 ends it at once.
    assertTrue(line.nextTime > System.currentTimeMillis() + 9000);
    line.nextTime = 0;
    Phone.waitFor("the marker's end", () -> !room().actors.contains(line));
    Phone.exit();
  }

  @Test
  public void aSummonerSetsAMarkerUntilItExpires() throws Exception
  {
    startStage("678912");
    GameActor summoner = GameData.actors[1];
    fireAt(48, 118);
    fireAt(132, 100);
    int index = room().lastIndex;
    assertEquals(1, room().spriteKinds[index]);
    assertEquals(132, room().spriteXs[index]);
    assertTrue(GameData.activeActors.contains(summoner));
    summoner.nextTime = 0;
    Phone.waitFor("the marker's removal", () -> room().spriteKinds[index] == -1);
    Phone.exit();
  }

  @Test
  public void caughtLosesTheStageAndKeepsTheResult() throws Exception
  {
    GameData gd = startStage(null);
    // Zeroed records make the loss counted here read 1 below.
    gd.records[0] = new int[6];
    fireAt(48, 118);
    fireAt(182, 100);
    PathSprite roland = GameData.walkers[0];
    hurryRoland(20);
    Phone.waitFor("Roland below every actor", () -> roland.getRefPixelY() == 170);
    assertTrue(pixels(ZZZ) > 0);
    // Putting Fex on Roland's spot loses the stage: game state 12, and his warning sprite replaces
    // the Zzz.
    placeFex(roland.getRefPixelX(), roland.getRefPixelY(), PathSprite.DIR_DOWN);
    assertEquals(12, GameData.gameState);
    assertSame(roland.warningSprite, roland.getDisplaySprite());
    assertEquals("the warning instead of his Zzz", 0, pixels(ZZZ));
    Phone.waitFor("the menu", () -> Phone.current() instanceof GameScreen);
    assertEquals("no Resume", 0, Phone.menu().menu);
    assertEquals(1, gd.records[0][0]);
    Phone.choose(1);
    Phone.waitFor("play", () -> Phone.current() instanceof GameData && !gd.isPaused());
    assertEquals(0, GameData.recordIndex);
    Phone.hold(Phone.RIGHT, 400);
    assertTrue("Fex walks", fex().getRefPixelX() > 45);
    assertTrue("the clock runs", gd.playTime > 0);
    Phone.exit();
    // The record written on loss is still there after a fresh start.
    Phone.start("");
    assertEquals("kept after a restart", 1, Phone.menu().gameData.records[0][0]);
    Phone.exit();
  }

  @Test
  public void theGoalLeadsOnAndTheLastStageWins() throws Exception
  {
    GameData gd = startStage(null);
    // These four actions meet stage 0's goal: stage 1 opens behind Press any key and the record
    // becomes 2.
    fireAt(48, 118);
    fireAt(182, 100);
    fireAt(108, 165);
    fireAt(120, 96);
    assertEquals("the next stage", 1, GameData.recordIndex);
    assertEquals("behind Press any key", 1, gd.prompt);
    assertEquals(2, gd.records[0][0]);
    Phone.exit();

    gd = startStage("678912");
    // Presetting count to 1 lets a single use meet the goal of the last stage, which wins: screen
    // mode 1 and no Resume.
    gd.count = 1;
    fireAt(48, 118);
    fireAt(132, 100);
    Phone.waitFor("the menu", () -> Phone.current() instanceof GameScreen);
    assertEquals(1, GameData.screenMode);
    assertEquals("won: no Resume", 0, Phone.menu().menu);
    Phone.exit();
  }

  @Test
  public void anInterruptionPausesPlay() throws Exception
  {
    GameData gd = startStage(null);
    PathSprite roland = GameData.walkers[0];
    Phone.waitFor("Roland walking", () -> roland.getRefPixelY() > 92);
    // Suspends and resumes the MIDlet as the host would; play comes back behind the Paused prompt
    // with Roland not moved.
    MIDletBridge.getMIDletAccess().pauseApp();
    int y = roland.getRefPixelY();
    Phone.pause(2000);
    MIDletBridge.getMIDletAccess().startApp();
    Phone.pause(300);
    assertSame(gd, Phone.current());
    assertEquals("behind the Paused prompt", 2, gd.prompt);
    assertEquals(y, roland.getRefPixelY());
    Phone.press(Phone.RIGHT);
    assertTrue("Roland goes on from where he was", Math.abs(roland.getRefPixelY() - y) < 8);
    Phone.exit();
  }

  @Test
  public void soundEffectsPauseTheMusic() throws Exception
  {
    GameData gd = startStage(null);
    MainMidlet m = (MainMidlet)MIDletBridge.getCurrentMIDlet();
    fireAt(48, 118);
    fireAt(182, 100);
    // While an effect plays the music is not in STARTED; it starts again afterwards, and
    // musicResumeTime returns to Long.MAX_VALUE.
    assertNotNull(gd.effects.player);
    assertNotEquals(Player.STARTED, m.player.getState());
    Phone.waitFor("the music again", () -> m.player.getState() == Player.STARTED);
    assertEquals(Long.MAX_VALUE, gd.musicResumeTime);
    Phone.exit();

    // Option item 19 turns effects off, so the same scoring plays none.
    startWithOption(19);
    fireAt(48, 118);
    fireAt(182, 100);
    assertEquals(1, play().count);
    assertNull("no effect when they are off", play().effects.player);
    Phone.exit();
  }
}
