/*
 * Each test starts MainMidlet through the Phone helper, drives it by key codes, and checks the
 * shown menu, the selected item, the statics of GameData and the music player. Menu numbers are
 * asserted as the game defines them; for example, options are menu 2 and the code box is menu 3.
 * Most tests end with Phone.exit, so the next one starts fresh. The record store is only wiped
 * once per test class, which lets optionsAreKeptAfterARestart see its own saved settings.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The menu jobs, each from a fresh start of MainMidlet in the host.
 */
public class MenuTest
{
  @Test
  public void startShowsTheMainMenuWithMusic() throws Exception
  {
    MainMidlet m = Phone.launch("");
    // launch returns while loading, so the loader thread is captured before the second startApp.
    Thread loader = m.gameThread;
    MIDletBridge.getMIDletAccess().startApp();
    assertSame("a resume while it loads starts no second game", loader, m.gameThread);
    Phone.waitForMenu();
    assertEquals("en", MainMidlet.language);
    assertTrue(MainMidlet.strings instanceof Strings_en);
    assertEquals(176, MainMidlet.screenWidth);
    assertEquals(0, Phone.menu().menu);
    // The main menu opens with item 1 selected.
    assertEquals(1, Phone.selectedItem());
    assertNotNull(m.player);
    assertEquals(Player.STARTED, m.player.getState());
    Phone.exit();
  }

  @Test
  public void localePicksTheStringTable() throws Exception
  {
    // Each row gives a locale, a region and the expected language. es-MX with region NA expects
    // "esc", and an unknown locale falls back to "en".
    String[][] cases = { { "de-DE", "US", "de" }, { "es-ES", "US", "es" }, { "es-MX", "NA", "esc" }, { "fr", "US", "fr" },
      { "it-IT", "US", "it" }, { "pt-BR", "US", "pt" }, { "xx-YY", "US", "en" } };
    for (int i = 0; i < cases.length; i++)
    {
      Phone.start("Testlocale: " + cases[i][0] + "\nRegion: " + cases[i][1] + "\n");
      assertEquals(cases[i][2], MainMidlet.language);
      assertEquals("Strings_" + cases[i][2], MainMidlet.strings.getClass().getName());
      assertTrue(MainMidlet.strings.footer.length() > 0);
      Phone.exit();
    }
    // An empty "Region:" line drops that property from the JAD.
    Phone.start("Testlocale: zh-CN\nRegion:\nModel: x\n");
    assertEquals("no Region and a bad Model fall back to English", "en", MainMidlet.language);
    Phone.exit();
  }

  @Test
  public void menuMovesWrapsSkipsAndGoesBack() throws Exception
  {
    Phone.start("");
    Phone.press(Phone.UP);
    assertEquals("up wraps to the last item", 2, Phone.selectedItem());
    Phone.press(Phone.DOWN);
    assertEquals("down wraps to the first item", 1, Phone.selectedItem());
    Phone.press(Phone.UP);
    // The key is held down without release to show that nothing acts until it comes up.
    Phone.down(Phone.SELECT);
    assertEquals("select acts on release", 0, Phone.menu().menu);
    Phone.up(Phone.SELECT);
    assertEquals(2, Phone.menu().menu);
    assertEquals("options start on back", 7, Phone.selectedItem());
    Phone.press(Phone.DOWN);
    assertEquals("the title above music is skipped", 16, Phone.selectedItem());
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    assertEquals("the difficulty title is skipped", 3, Phone.selectedItem());
    // Sent as -21 like the other key codes. Only MODEL_THIRD treats 21 as the restart key.
    Phone.press(-21);
    assertEquals("soft key 21 does nothing on model 1", 2, Phone.menu().menu);
    Phone.press(Phone.SOFT2);
    assertEquals(0, Phone.menu().menu);
    // SOFT2 on the main menu shows the splash. The game then leaves on its own.
    Phone.press(Phone.SOFT2);
    assertTrue(Phone.menu().isShowingSplash);
    Phone.waitFor("the exit after 2 s", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet));
  }

  @Test
  public void optionsAreKeptAfterARestart() throws Exception
  {
    MainMidlet m = Phone.start("");
    Phone.choose(2);
    Phone.choose(16);
    assertTrue(GameData.musicOff);
    assertFalse(Phone.menu().items[16].selected);
    assertNotEquals(Player.STARTED, m.player.getState());
    Phone.choose(19);
    assertTrue(GameData.sfxMuted);
    assertFalse(Phone.menu().items[19].selected);
    Phone.choose(5);
    assertEquals(2, GameData.difficulty);
    assertFalse(Phone.menu().items[3].selected || Phone.menu().items[4].selected);
    assertTrue(Phone.menu().items[5].selected);
    Phone.exit();

    // The second start reads record 1 saved by the first, in the file store kept for this class.
    MainMidlet again = Phone.start("");
    assertTrue(GameData.musicOff);
    assertTrue(GameData.sfxMuted);
    assertEquals(2, GameData.difficulty);
    assertTrue("no music plays when saved off", again.player == null || again.player.getState() != Player.STARTED);
    Phone.choose(2);
    assertTrue(Phone.menu().items[5].selected);
    Phone.choose(16);
    assertFalse(GameData.musicOff);
    assertTrue(Phone.menu().items[16].selected);
    // The key is handled on the event thread, which may still be building the player.
    Phone.waitFor("the music", () -> again.player != null && again.player.getState() == Player.STARTED);
    Phone.exit();
  }

  @Test
  public void difficultyChangeDropsResume() throws Exception
  {
    Phone.start("");
    Phone.choose(6);
    // The typed code is one the game accepts, so menu 1 with Resume follows.
    Phone.typeCode("423341");
    Phone.press(Phone.SOFT2);
    assertEquals("a coded stage offers Resume", 1, Phone.menu().menu);
    Phone.choose(2);
    Phone.choose(3);
    assertEquals(0, GameData.difficulty);
    Phone.press(Phone.SOFT2);
    assertEquals(0, Phone.menu().menu);
    Phone.exit();
  }

  @Test
  public void levelCodeBox() throws Exception
  {
    Phone.start("");
    Phone.choose(6);
    assertEquals(3, Phone.menu().menu);
    Phone.typeCode("123");
    Phone.press(Phone.SELECT);
    assertEquals("a wrong code on select", 5, Phone.menu().menu);

    Phone.choose(7);
    Phone.choose(6);
    Phone.typeCode("1234567");
    // A seventh digit is rejected at once, without a select.
    assertEquals("a seventh digit", 5, Phone.menu().menu);

    Phone.choose(7);
    Phone.choose(6);
    Phone.typeCode("12");
    Phone.press(Phone.DOWN);
    assertEquals("leaving the box with digits typed", 5, Phone.menu().menu);
    // A wrong code builds no stage, so gameState stays at 2.
    assertEquals(2, GameData.gameState);

    Phone.choose(7);
    Phone.choose(6);
    Phone.typeCode("5561");
    assertEquals("5561", MenuItem.t9Input.entered);
    Phone.press(Phone.LEFT);
    assertEquals("key 2 deletes the last digit", "556", MenuItem.t9Input.entered);
    // "556" plus "112" gives an accepted code, which builds stage 2 and moves to menu 4.
    Phone.typeCode("112");
    assertEquals("the code is accepted", 4, Phone.menu().menu);
    assertEquals(3, GameData.gameState);
    assertEquals(2, GameData.recordIndex);
    Phone.exit();
  }

  @Test
  public void highScoresShowTheStagesRecords() throws Exception
  {
    Phone.start("");
    GameData.recordIndex = 1;
    Phone.menu().gameData.records[1] = new int[] { 7, 125, 4, 59, 0, 0 };
    Phone.choose(13);
    assertEquals(6, Phone.menu().menu);
    Phone.Text text = new Phone.Text();
    // Text records only drawn strings, so the expected list shows each count and its time as m:ss,
    // for example 125 as 2:05.
    Phone.menu().items[12].paint(text);
    assertEquals("[7, 2:05, 4, 0:59, 0, 0:00]", text.strings.toString());
    Phone.exit();
  }

  @Test
  public void storyPagesForwardBackAndReturns() throws Exception
  {
    Phone.start("");
    Phone.choose(14);
    assertEquals(7, Phone.menu().menu);
    Phone.waitFor("the first page", () -> page() == 1);
    String first = firstLine();
    assertTrue(MainMidlet.strings.lines[0].startsWith(first));
    Phone.press(Phone.RIGHT);
    Phone.waitFor("the second page", () -> page() == 2);
    Phone.press(Phone.UP);
    Phone.waitFor("the first page again", () -> page() == 1);
    assertEquals(first, firstLine());
    // The page turns by itself after 5 s, well inside waitFor's 20 s limit.
    Phone.waitFor("the page turning by itself after 5 s", () -> page() == 2);
    // At most 20 presses, so a story that never ends fails the assertion rather than hanging.
    for (int i = 0; i < 20 && Phone.menu().menu == 7; i++)
      Phone.press(Phone.RIGHT);
    assertEquals("after the last page", 0, Phone.menu().menu);
    Phone.exit();
  }

  static int page()
  {
    return ((Integer)field("pageIndex")).intValue();
  }

  static String firstLine()
  {
    return ((String[])field("textLines"))[0];
  }

  /**
   * Reads private static fields of MenuItem by reflection. Any failure is rethrown unchecked, so
   * the calling test fails.
   */
  static Object field(String name)
  {
    try
    {
      java.lang.reflect.Field f = MenuItem.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void interruptionBringsBackTheMenuAndMusic() throws Exception
  {
    MainMidlet m = Phone.start("");
    // pauseApp stops the music. startApp must bring back GameScreen on the main menu with the
    // music playing.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertNotEquals(Player.STARTED, m.player.getState());
    MIDletBridge.getMIDletAccess().startApp();
    Phone.pause(300);
    assertTrue(Phone.current() instanceof GameScreen);
    assertEquals(0, Phone.menu().menu);
    assertEquals(Player.STARTED, m.player.getState());
    Phone.press(Phone.DOWN);
    assertEquals("the menu still answers keys", 14, Phone.selectedItem());
    Phone.exit();
  }
}
