import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MainMidlet as the host does, in MicroEmulator without a window, on the
 * phone stand-in, and sends it the phone's key codes.
 */
public class Phone
{
  public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT2 = -22;

  static
  {
    // The record store lives in files under user.home (target/home), new for each test class.
    delete(new File(System.getProperty("user.home"), ".microemulator"));
  }

  static void delete(File file)
  {
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      delete(files[i]);
    file.delete();
  }

  /**
   * Starts the game with the project's JAD plus the given "Name: value" lines, and waits for the
   * menu. A "Name:" line with no value leaves that property out.
   */
  public static MainMidlet start(String extra) throws Exception
  {
    MainMidlet m = launch(extra);
    waitForMenu();
    return m;
  }

  public static void waitForMenu()
  {
    waitFor("the menu", () -> current() instanceof GameScreen && GameData.gameState == 2);
  }

  /**
   * Starts the game as start does, and returns while it loads.
   */
  public static MainMidlet launch(String extra) throws Exception
  {
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    String[] lines = new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8").split("\n");
    for (int i = 0; i < lines.length; i++)
      if (extra.indexOf(lines[i].substring(0, lines[i].indexOf(':') + 1)) == -1)
        out.write(lines[i] + "\n");
    out.write(extra.replaceAll("(?m)^[^:\n]*:\n", ""));
    out.close();
    GameData.gameState = 0;
    Headless.main(new String[] { "--rms", "file", "--device", "stubs/device.xml", "--appclassloader", "system",
      "--propertiesjad", jad.getPath(), "MainMidlet" });
    return (MainMidlet)MIDletBridge.getCurrentMIDlet();
  }

  public static Displayable current()
  {
    return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  public static GameScreen menu()
  {
    return (GameScreen)current();
  }

  public static int selectedItem()
  {
    GameScreen s = menu();
    return s.menus[s.menu][s.selection[s.menu]];
  }

  public static void down(int key)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    pause(100);
  }

  public static void up(int key)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    pause(200);
  }

  public static void press(int key)
  {
    down(key);
    up(key);
  }

  public static void hold(int key, long ms)
  {
    down(key);
    pause(ms);
    up(key);
  }

  /**
   * Moves down the shown menu to the item and selects it.
   */
  public static void choose(int item)
  {
    for (int i = 0; i < 10 && selectedItem() != item; i++)
      press(DOWN);
    if (selectedItem() != item)
      throw new AssertionError("item " + item + " not in menu " + menu().menu);
    press(SELECT);
  }

  public static void typeCode(String digits)
  {
    for (int i = 0; i < digits.length(); i++)
      press(digits.charAt(i));
  }

  public static void pause(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
    }
  }

  public interface Check
  {
    boolean ok();
  }

  public static void waitFor(String what, Check check)
  {
    long end = System.currentTimeMillis() + 20000;
    while (!check.ok())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      pause(20);
    }
  }

  /**
   * Leaves the game as the player does: back to the main menu, then the finish logo and a key.
   */
  public static void exit()
  {
    if (current() instanceof GameData)
      press(SOFT2);
    while (menu().menu >= 2)
      press(SOFT2);
    press(SOFT2);
    press(SELECT);
    waitFor("the exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
  }

  /**
   * Records the strings drawn.
   */
  public static class Text extends Graphics
  {
    public Vector strings = new Vector();

    public void drawString(String s, int x, int y, int anchor)
    {
      strings.addElement(s);
    }

    public void drawImage(Image img, int x, int y, int anchor)
    {
    }

    public void drawRegion(Image src, int xs, int ys, int w, int h, int transform, int x, int y, int anchor)
    {
    }

    public void setColor(int rgb)
    {
    }

    public void setFont(javax.microedition.lcdui.Font font)
    {
    }
  }
}
