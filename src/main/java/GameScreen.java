/*
 * A GameCanvas that draws the menus over the game's main view. Each row of menus lists indices
 * into items, menu picks the row on screen, and selection holds the focused position for each row.
 * A select key press records the current row and lets the focused item react. Its release runs
 * activate, which switches rows or changes settings. Other releases move the focus between active
 * items. Soft keys 21 and 22 either start the exit splash from the first two rows or return to the
 * main menu. All drawing goes to the canvas buffer and is flushed by super.paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
{
  private MainMidlet main;

  public GameData gameData;

  int difficulty = 1;

  MenuItem[] items;

  /**
   * activate switches on these item indices, not on positions, so reordering a row changes only
   * layout and focus.
   */
  int[][] menus = {
    {
      1, 14, 6, 13, 2
    }
    , {
      0, 1, 14, 13, 2
    }
    , {
      17, 16, 19, 18, 3, 4, 5, 7
    }
    , {
      9, 8, 7
    }
    , {
      10, 7
    }
    , {
      11, 7
    }
    , {
      12, 7
    }
    , { 15 }
  };

  // options menu without the back item, used on short screens
  int[] compactOptions = {
    17, 16, 19, 18, 3, 4, 5
  };

  /**
   * One focus position per row of menus, kept across switches until resetSelection.
   */
  int[] selection = new int[menus.length];

  int menu = 0;

  /**
   * paint exits the game once the clock passes this; Long.MAX_VALUE means no exit is pending.
   */
  long exitTime = Long.MAX_VALUE;

  Class clss;

  MenuItem currentItem;

  boolean isShowingSplash = false;

  /**
   * The row shown when a select key went down. Its release acts only on that row, so a row that
   * the press opened (the T9 box's result) stays.
   */
  int pressedMenu = -1;

  public GameScreen(MainMidlet mainMid, GameData gm)
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased.
    super(false);
    setFullScreenMode(true);
    main = mainMid;
    gameData = gm;
    difficulty = GameData.difficulty;

    // Short screens drop the back item from the options row; the compact array is not needed after
    // this swap.
    if (MainMidlet.sceneHeight < 130)
      menus[2] = compactOptions;

    compactOptions = null;

    try
    {
      System.gc();

      // Every slot from 0 to 19 is filled below, and refreshChecks calls handleSelect on all of
      // them.
      items = new MenuItem[20];
      items[0] = new MenuItem("/m/" + MainMidlet.language + "/r" + ".png");
      items[1] = new MenuItem("/m/" + MainMidlet.language + "/s" + ".png");
      items[2] = new MenuItem("/m/" + MainMidlet.language + "/o" + ".png");

      items[3] = new MenuItem(false, "/m/" + MainMidlet.language + "/n" + ".png");
      items[4] = new MenuItem(false, "/m/" + MainMidlet.language + "/i" + ".png");
      items[5] = new MenuItem(false, "/m/" + MainMidlet.language + "/x" + ".png");
      items[6] = new MenuItem("/m/" + "c" + ".png");
      items[7] = new MenuItem("/m/" + MainMidlet.language + "/b" + ".png");
      // The extra offset is skipped only for the default model with a Chinese or Thai language.
      if ((!MainMidlet.isChinese && !MainMidlet.isThai) || MainMidlet.model != MainMidlet.MODEL_DEFAULT)
      {
        items[7].extraOffset += 3;
      }
      items[13] = new MenuItem("/m/" + MainMidlet.language + "/h" + ".png");
      items[14] = new MenuItem("/m/" + MainMidlet.language + "/t" + ".png");

      items[8] = new MenuItem(70, this);
      items[9] = new MenuItem("/m/" + MainMidlet.language + "/e" + ".png", false);
      items[10] = new MenuItem("/m/" + MainMidlet.language + "/a" + ".png", false);
      items[11] = new MenuItem("/m/" + MainMidlet.language + "/j" + ".png", false);
      items[12] = new MenuItem(gameData, "/m/" + "hi" + ".png");

      items[15] = new MenuItem(MainMidlet.sceneHeight > 130, this);

      items[16] = new MenuItem(!GameData.musicOff, "/m/" + MainMidlet.language + "/m" + ".png");

      items[17] = new MenuItem("/m/" + MainMidlet.language + "/hs" + ".png", false);
      items[18] = new MenuItem("/m/" + MainMidlet.language + "/d" + ".png", false);
      if ((!MainMidlet.isChinese && !MainMidlet.isThai) || MainMidlet.model != MainMidlet.MODEL_DEFAULT)
      {
        items[18].extraOffset += 3;
      }
      else
      {
        items[17].offsetY -= 3;
        items[18].offsetY -= 3;
      }

      items[19] = new MenuItem(false, "/m/" + MainMidlet.language + "/so" + ".png");

      this.menu = 0;
      this.resetSelection();
      this.refreshChecks();
    }
    catch (Exception e2)
    {
      System.out.println("XIMC: " + e2.toString());
    }

    System.gc();
  }

  /**
   * Options and the three single-entry rows start on their last position, row 3 on its second, the
   * rest on their first.
   */
  public void resetSelection()
  {
    selection[0] = 0;
    selection[1] = 0;
    selection[2] = menus[2].length - 1;
    selection[3] = 1;
    selection[4] = menus[4].length - 1;
    selection[5] = menus[5].length - 1;
    selection[6] = menus[6].length - 1;
    selection[7] = 0;
  }

  public void paint(Graphics graphics)
  {
    // This draws into the GameCanvas off-screen buffer, not the passed graphics, and nothing shows
    // until super.paint copies the buffer into the passed graphics.
    Graphics g = getGraphics();
    g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);

    if (isShowingSplash)
    {
      if (gameData.finishLogo == null)
      {
        try
        {
          // Small screens, 130 pixels wide or less, load the "s" variant.
          gameData.finishLogo = Image.createImage("/i/k" + (MainMidlet.screenWidth > 130 ? "" : "s") + ".png");
        }
        catch (Exception e)
        {
          System.out.println("Exception loading finish logo: " + e.toString());
        }
      }

      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.sceneHeight);
      g.drawImage(gameData.finishLogo, MainMidlet.halfWidth, MainMidlet.sceneHeight / 2 
        , Graphics.HCENTER | Graphics.VCENTER);
      // The exit is checked only while painting, so the splash stays until a repaint after
      // exitTime or a key press.
      if (System.currentTimeMillis() > exitTime)
        MainMidlet.exitGame();
      super.paint(graphics);
      return;
    }

    gameData.mainView.paint(g);
    // Items of type 3 are left out of the centering total but still advance y below; example:
    // sceneHeight 160 and total 100 start the first item at y 30.
    int n = 0;
    for (int i = 0; i < menus[menu].length; i++)
    {
      currentItem = items[menus[menu][i]];
      if (currentItem.type != 3)
        n += currentItem.getTotalHeight();
    }

    int y = (MainMidlet.sceneHeight - n) / 2;
    for (int i = 0; i < menus[menu].length; i++)
    {
      currentItem = items[menus[menu][i]];
      currentItem.setPosition((MainMidlet.screenWidth - currentItem.getWidth()) / 2, y);
      // Inactive items never draw focused, even when selection points at them.
      if ((i != selection[menu]) || (!currentItem.active))
      {
        currentItem.paint(g);
      }
      else
      {
        currentItem.paintFocus(g);
      }

      y += currentItem.getTotalHeight();
    }

    // Model 2 anchors the cursor image bottom-left, the others bottom-right, matching which of keys
    // 21 and 22 each model honours.
    if (MainMidlet.model == MainMidlet.MODEL_THIRD)
    {
      g.drawImage(GameData.cursorImage, 5, MainMidlet.screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    }
    else
    {
      g.drawImage(GameData.cursorImage, MainMidlet.screenWidth - 5, MainMidlet.screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }
    super.paint(graphics);
  }

  public void keyReleased(int key)
  {
    key = Math.abs(key);
    if ((key == 10) || (key == 14) || (key == 20))
    {
      if (menu == pressedMenu)
        activate(key);
    }
    else
    {
      // Type 5 items consume the key themselves instead of moving the focus.
      if (items[menus[menu][selection[menu]]].type == 5)
      {
        items[menus[menu][selection[menu]]].handleKey(key);
      }
      else
      {
        if (key == 1)
        {
          // update runs on the item losing focus before the index moves; the loop then skips
          // inactive items, wrapping from the first row position to the last.
          items[menus[menu][selection[menu]]].update();
          selection[menu] -= 1;
          if (selection[menu] < 0)
            selection[menu] = (menus[menu].length - 1);
          while (!items[menus[menu][selection[menu]]].active)
          {
            selection[menu] -= 1;
            if (selection[menu] < 0)
              selection[menu] = (menus[menu].length - 1);
          }
        }
        else
        {
          if (key == 6)
          {
            items[menus[menu][selection[menu]]].update();
            // Example: a row of 5 with focus at 4 wraps to (4 + 1) % 5 = 0.
            selection[menu] = ((selection[menu] + 1) % menus[menu].length);
            while (!items[menus[menu][selection[menu]]].active)
              selection[menu] = ((selection[menu] + 1) % menus[menu].length);
          }
        }

      }

    }

    // Check marks are rebuilt from the stored settings after every release.
    refreshChecks();
    repaint();
  }

  public void keyPressed(int key)
  {
    key = Math.abs(key);

    // During the splash any key exits at once rather than waiting for exitTime.
    if (isShowingSplash)
    {
      MainMidlet.exitGame();
      return;
    }

    if ((key == 10) || (key == 14) || (key == 20))
    {
      pressedMenu = menu;
      // The item shows its pressed state until resetMenu releases it.
      items[menus[menu][selection[menu]]].handleSelect(true);
    }
    else
    {
      if (key == 22)
      {
        if (MainMidlet.model == MainMidlet.MODEL_THIRD)
          return;

      }
      else if ((key == 21) && (MainMidlet.model != MainMidlet.MODEL_THIRD))
        return;

      // Rows 0 and 1 start a 2000 ms splash before exit; deeper rows go back to the main menu.
      if ((key == 22) || (key == 21))
      {
        if (menu < 2)
        {
          isShowingSplash = true;
          exitTime = (System.currentTimeMillis() + 2000);
        }
        else
        {
          this.resetMenu(menu);
          this.showMainMenu();
        }

      }

    }

    // Type 2 items also receive every pressed key, select keys included.
    if (items[menus[menu][selection[menu]]].type == 2)
      items[menus[menu][selection[menu]]].handleKey(key);

    repaint();
  }

  /**
   * Entries 12 and 15 do nothing when selected.
   */
  public void activate(int key)
  {
    switch (menus[menu][selection[menu]])
    {
    case 12: 
      break;
    case 15: 
      break;
    case 0: 
      resetMenu(menu);
      main.showGameScreen();
      break;
    case 1: 
      resetMenu(menu);
      main.startNewGame(0, GameData.difficulty);
      break;
    case 2: 
      resetMenu(menu);
      menu = 2;
      break;
    case 6: 
      resetMenu(menu);
      menu = 3;
      break;
    case 7: 
      resetMenu(menu);
      showMainMenu();
      break;
    case 13: 
      resetMenu(menu);
      menu = 6;
      break;
    case 14: 
      // Clears MenuItem.textIndex before the text entry row opens.
      MenuItem.textIndex = -1;
      resetMenu(menu);
      menu = 7;
      break;
    case 3: 
      // Each difficulty entry acts only on a change; setting gameState to 5 makes showMainMenu
      // pick row 0.
      if (GameData.difficulty != 0)
      {
        GameData.difficulty = 0;
        gameData.saveSettings();
        GameData.gameState = 5;
      }
      break;
    case 4: 
      if (GameData.difficulty != 1)
      {
        GameData.difficulty = 1;
        gameData.saveSettings();
        GameData.gameState = 5;
      }
      break;
    case 5: 
      if (GameData.difficulty != 2)
      {
        GameData.difficulty = 2;
        gameData.saveSettings();
        GameData.gameState = 5;
      }
      break;
    case 16: 
      // Only the start or stop call is made here; musicOff is read again by refreshChecks after
      // the release.
      if (GameData.musicOff)
        main.startMusic(true);
      else
        main.stopMusic(true);
      break;
    case 19: 
      GameData.sfxMuted = !GameData.sfxMuted;
      gameData.saveSettings();
      break;
    }
  }

  public void refreshChecks()
  {
    // Clears every mark first, then sets the music, sound and difficulty marks from GameData.
    for (int i = 0; i < items.length; i++)
      items[i].handleSelect(false);
    items[16].handleSelect(!GameData.musicOff);
    items[19].handleSelect(!GameData.sfxMuted);

    switch (GameData.difficulty)
    {
    case 0: 
      items[3].handleSelect(true);
      items[4].handleSelect(false);
      items[5].handleSelect(false);
      break;
    case 1: 
      items[3].handleSelect(false);
      items[4].handleSelect(true);
      items[5].handleSelect(false);
      break;
    case 2: 
      items[3].handleSelect(false);
      items[4].handleSelect(false);
      items[5].handleSelect(true);
      break;
    }
  }

  /**
   * Releases each item of the given row so no pressed look carries over, then waits 100 ms through
   * GameData.delay.
   */
  public void resetMenu(int option)
  {
    for (int i = 0; i < menus[option].length; i++)
      items[menus[option][i]].release();

    GameData.delay(100L);
  }

  public void showMainMenu()
  {
    // Row 0 is chosen when screenMode is 1 or gameState is 5, 9 or below 3, otherwise row 1.
    // Every row's selection is reset too.
    if ((GameData.screenMode == 1) || (GameData.gameState == 5) || (GameData.gameState == 9) || 
      (GameData.gameState < 3))
      menu = 0;
    else
      menu = 1;

    resetSelection();
  }
}
