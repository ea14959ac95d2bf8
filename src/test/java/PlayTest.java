import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The play jobs, each from a fresh start of MainMidlet in the host, driven by its key codes. Where
 * a test must wait for Roland it speeds him up, and it moves Fex beside what he is to reach.
 */
public class PlayTest
{
  static GameData play()
  {
    return (GameData)Phone.current();
  }

  static Level room()
  {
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
      Phone.choose(6);
      Phone.typeCode(code);
      Phone.choose(7);
      Phone.choose(0);
      Phone.press(Phone.RIGHT);
    }
    else
    {
      Phone.choose(1);
    }
    Phone.waitFor("play", () -> Phone.current() instanceof GameData && !play().isPaused());
    return play();
  }

  static void placeFex(int x, int y, int direction)
  {
    synchronized (play())
    {
      GameData.currentWalker.setRefPixelPosition(x, y);
      GameData.currentWalker.direction = direction;
    }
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
      GameData.walkers[0].reset();
    }
  }

  @Test
  public void startResumeAndTheSoftKey() throws Exception
  {
    GameData gd = startStage(null);
    assertEquals(3, GameData.gameState);
    assertEquals("Start begins stage 0", 0, GameData.recordIndex);
    Phone.hold(Phone.DOWN, 300);
    int y = GameData.currentWalker.getRefPixelY();
    Phone.press(Phone.SOFT2);
    assertEquals("the soft key goes to the menu with Resume", 1, Phone.menu().menu);
    Phone.choose(0);
    assertSame(gd, Phone.current());
    assertEquals("behind the Paused prompt", 2, gd.prompt);
    Phone.pause(300);
    assertEquals(y, GameData.currentWalker.getRefPixelY());
    Phone.press(Phone.RIGHT);
    assertFalse(gd.isPaused());
    Phone.exit();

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
    Phone.choose(0);
    assertEquals(1, play().prompt);
    assertEquals(3, GameData.recordIndex);
    Phone.press(Phone.UP);
    assertFalse(play().isPaused());
    Phone.exit();
  }

  /**
   * Holds the key until Fex stands at the value, then a while longer: he must stay there.
   */
  static void walkTo(int key, boolean xAxis, int value)
  {
    Phone.down(key);
    Phone.waitFor("Fex at " + value, () -> value == (xAxis ? GameData.currentWalker.getRefPixelX() : GameData.currentWalker.getRefPixelY()));
    Phone.pause(1500);
    Phone.up(key);
    assertEquals(value, xAxis ? GameData.currentWalker.getRefPixelX() : GameData.currentWalker.getRefPixelY());
  }

  @Test
  public void fexWalksAndIsStopped() throws Exception
  {
    startStage(null);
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
}
