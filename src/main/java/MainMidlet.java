/*
 * Boots the game and drives it from one background thread. The constructor reads the Region,
 * Testlocale and Model app properties and the device locale, then sets the screen sizes and locale
 * flags and loads a StringTable subclass by class name. The first startApp starts run(), which
 * builds GameData, loads resources, switches the display to GameScreen and then loops: sleep,
 * update, repaint, and restart music when due. The loop waits on the language string's monitor
 * while updating is false: pauseApp, showGameScreen and startNewGame clear the flag, while
 * startApp, restartGame and resetGame set it and notify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable
{

    private static MainMidlet instance;

    /**
     * Starts as MODEL_ALT. Only MODEL_DEFAULT changes the screen size or sets isSpecialLocale.
     */
    public static int model = 1;

    public static final int MODEL_DEFAULT = 0;
    public static final int MODEL_ALT = 1;
    public static final int MODEL_THIRD = 2;

    /**
     * These sizes are kept for every model except MODEL_DEFAULT, which switches to 128x116 with a
     * 116 scene height.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 195;
    public static int sceneHeight = 204;

    /**
     * Computed once in the constructor, after the model has fixed the screen size.
     */
    public static int halfWidth;
    public static int halfHeight;

    private static GameData gameData = null;
    private static GameScreen gameScreen = null;
    
    boolean started = false;
    
    public static String language;
    public static StringTable strings;
    public static String region;
    public static String country;

    public static boolean isChinese = false;
    public static boolean isThai = false;
    public static boolean isSpecialLocale = false;

    public Player player;

    /**
     * Any exception in this body is swallowed, and fields assigned before it keep their values.
     */
    public MainMidlet() {
        instance = this;
        try {
            region = getAppProperty("Region");
            
            // A non-empty Testlocale takes priority over the device locale, and "en" is the last
            // fallback.
            String locale = getAppProperty("Testlocale");
            if (locale == null || locale.equals(""))
                locale = System.getProperty("microedition.locale");
            if (locale == null)
                locale = "en";
            
            // Only the first "-" splits the locale. For example, "pt-BR" gives language "pt" and
            // country "BR", and "en" gives language "en" and country "".
            int separatorIndex = locale.indexOf("-");
            if (separatorIndex == -1) {
               language = locale;
               country = "";
            } else {
               language = locale.substring(0,separatorIndex);
               country = locale.substring(separatorIndex+1);
            }
            
            String modelProp = getAppProperty("Model");
            if(modelProp != null) {
                // A non-numeric Model keeps the default model.
                try { model = Integer.parseInt(modelProp); } catch (NumberFormatException ex) {}
                
                switch(model) {
                    case MODEL_DEFAULT:
                        screenWidth = 128;
                        screenHeight = 116;
                        sceneHeight = 116;
                        break;
                }                
            }
            
            // With MODEL_DEFAULT this gives 64 and 58. Otherwise it gives 88 and 97, because 195/2
            // truncates.
            halfWidth = screenWidth/2;
            halfHeight = screenHeight/2;
            
            // Chinese becomes "zns" when Region is "ZH" and "znc" otherwise. Spanish becomes "esc"
            // only when Region is "NA". Putting the literal first keeps a null Region from
            // throwing.
            if (language.equals("zh")) {
                isChinese = true;
                if ("ZH".equals(region)) {
                    language = "zns";
                } else {
                    language = "znc";
                }
            } else if (language.equals("es")) {
                if ("NA".equals(region)) {
                    language = "esc";
                }
            } else if (language.equals("th")) {
                isThai = true;
                
                // Thai, Russian and Indonesian set isSpecialLocale only on the MODEL_DEFAULT
                // model.
                switch(model) {
                    case MODEL_DEFAULT:
                        isSpecialLocale = true;
                        break;
                }
            } else if (language.equals("ru")) {
                
                switch(model) {
                    case MODEL_DEFAULT:
                        isSpecialLocale = true;
                        break;
                }
            } else if (language.equals("id")) {
                
                switch(model) {
                    case MODEL_DEFAULT:
                        isSpecialLocale = true;
                        break;
                }
            }

            // The class name is built from the final language code. For example, language "es"
            // with Region "NA" loads Strings_esc. On any failure the code falls back to English
            // and clears the Chinese and Thai flags, but isSpecialLocale keeps its value.
            try {
                strings = (StringTable)Class.forName("Strings_" + language).newInstance();
            } catch (Exception ex) {
                language = "en";
                strings = new Strings_en();
                
                isChinese = false;
                isThai = false;
            }
        } catch (Exception e) {}
    }

    /**
     * Milliseconds slept before each update, so the loop runs at most about 20 updates a second.
     */
    long frameTime = 50;

    boolean running = true;
    // true while the update loop runs; when false the loop waits on the language lock
    boolean updating = false;

    Thread gameThread;

    public void run() {
        // GameData is created first because startMusic reads its musicResumeTime. It stays on
        // screen as the canvas while resources load.
        gameData = new GameData(this);
        Display.getDisplay(this).setCurrent(gameData);

        startMusic(false);
        gameData.prepare();
        gameData.loadResources();
        gameData.loadData();
        gameScreen = new GameScreen(this, gameData);
        // Setting updating to true lets the loop below start at once, before the canvas is first
        // shown.
        updating = true;
        gameData.finishLoading();
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.repaint();

        started = true;
        
        while(running) {
            if(updating) {

                try {
                    Thread.sleep(frameTime);
                } catch (InterruptedException e) {
                }

                // The timestamp is taken after the sleep, and the same value drives both the
                // update and the music check.
                long time = System.currentTimeMillis();
                gameData.update(time);
                gameScreen.repaint(0, 0, screenWidth, screenHeight);

                // musicResumeTime works as a one-shot timer. It is reset to Long.MAX_VALUE before
                // calling startMusic, because startMusic returns early for any other value.
                if (time > gameData.musicResumeTime) {
                    gameData.musicResumeTime = Long.MAX_VALUE;
                    startMusic(false);
                } 

            } else {
                try {
                    // The language string is the monitor. startApp, restartGame and resetGame set
                    // updating and notify it to restart the loop.
                    synchronized(language) { if (!updating && running) language.wait(); }
                } catch (InterruptedException e) {}
            }
        }
    }

  /**
   * The first call starts the game thread. Later calls come after a pauseApp and, once loading is
   * done, resume the state that was showing.
   */
  public void startApp() {
    // gameThread is null only before the first start, or after destroyApp clears it.
    if (gameThread == null) {
        gameThread = new Thread(this);
        gameThread.start();
    } else if (started) {
        // While started is false, loading is still under way, so a resume before then does
        // nothing.
        GameData.delay(50);

        // In these states the resume goes back to the menu and wakes the run loop. In any other
        // state GameData is shown again and resumed, and the loop stays parked.
        if ((GameData.screenMode == 1) || (GameData.gameState == 5) || (GameData.gameState == 9) || (GameData.gameState < 3)) {

            synchronized(language) {
                if (!updating) {
                    updating = true;
                    language.notifyAll();
                    Thread.yield();
                }
            }

            gameScreen.showMainMenu();

            startMusic(false);

            Display.getDisplay(this).setCurrent(gameScreen);

        } else {       
            Display.getDisplay(this).setCurrent(gameData);
            startMusic(false);
            gameData.resume();
        }
    }
  }

  public void pauseApp() {
    // Pausing GameData and stopping music comes before parking the loop, so no update runs with
    // music torn down.
    gameData.pause();
    stopMusic(false);
    // With updating false, the run loop blocks on the language lock until something sets the flag
    // and notifies it.
    updating = false;

    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    // The level is unloaded and cleaned up before running is cleared, while gameData is still
    // non-null.
    gameData.unloadLevel();
    gameData.cleanup();
    // The run loop sees this when it next checks its condition; a waiting loop is woken for it.
    running = false;
    synchronized(language) { language.notifyAll(); }
    gameThread = null;
    gameData = null;
    gameScreen = null;
  }

  public void restartGame() {
    // Effects are reset and there is a 100 ms delay before GameScreen takes the display and the
    // run loop is woken. GameData itself is left paused behind the menu.
    gameData.effects.reset();
    GameData.delay(100);

    Display.getDisplay(this).setCurrent(gameScreen);
        
    synchronized(language) {
       if (!updating) {
            updating = true;
            language.notifyAll();
            Thread.yield();
        }
    }

    gameData.pause();
    gameScreen.showMainMenu();
    
    gameScreen.resetSelection();
  }
    
  public void resetGame() {
        // State 2 is set before the level is unloaded. The loop is then woken and GameScreen is
        // shown at menu 0.
        GameData.gameState = 2;
    
        gameData.unloadLevel();
        
        synchronized(language) {
            if (!updating) {
                updating = true;
                language.notifyAll();
                Thread.yield();
            }
        }
        
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.menu = 0;
        
        // The static level images, tiles, objects, walker sprites and cache are dropped so they
        // can be collected before another level loads.
        GameData.levelBackground = null;
        GameData.levelForeground = null;
        GameData.levelTiles = null;
        GameData.levelObjects = null;
        GameData.walkers[0].warningSprite = null;
        GameData.walkers[0].alternateSprite = null;
        gameData.effects.reset();
        GameData.levelCache = null;
        GameData.delay(50);
  }

  public void showGameScreen() {
    // Parks the run loop while the GameData canvas runs the game directly.
    updating = false;

    Display.getDisplay(this).setCurrent(gameData);
    gameData.resume();
  }

  public void startNewGame(int level, int difficulty) {
    // Memory is collected before the new level is selected, and the run loop is parked while
    // GameData takes over.
    System.gc();
    updating = false;

    // Start passes the stage of its new game, 0, first.
    gameData.selectLevel(level);
    // State 5 is set after the level is chosen. Only a paused GameData is resumed before the pause
    // flag is cleared.
    GameData.gameState = 5;
    if (gameData.isPaused()) {
        gameData.resume();
    }
    gameData.setPaused(false);
    Display.getDisplay(this).setCurrent(gameData);
  }  

  public static void exitGame() {
    // Tears down through destroyApp, tells the platform the MIDlet is gone, and drops the static
    // reference.
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }  
  
  /**
   * When change is true, the setting is recorded as on and saved. Playback itself is skipped while
   * a music resume time is pending.
   */
  public void startMusic(boolean change) {
    if (change) {
        GameData.musicOff = false;
        gameData.saveSettings();
    }
    
    if (gameData.musicResumeTime != Long.MAX_VALUE)
        return;

    if (GameData.musicOff == false) {
        try {
            // A missing or closed player is rebuilt from the bundled /m.mid resource. An existing
            // one is simply started again.
            if (player == null || player.getState() == Player.CLOSED) {
                player = null;

                GameData.delay(20);

                player = Manager.createPlayer(getClass().getResourceAsStream("/m.mid"), "audio/midi");
                // An Integer.MAX_VALUE loop count keeps the tune repeating for as long as the game
                // runs.
                player.setLoopCount(Integer.MAX_VALUE);
            }

            player.start();
        } catch (Exception ex)  { }    
    }
  }

  /**
   * When change is true, the music-off setting is recorded and saved. The player is left alone
   * while a resume time is pending.
   */
  public void stopMusic(boolean change) {
    if (change) {
        GameData.musicOff = true;
        gameData.saveSettings();
    }
    
    if (gameData.musicResumeTime != Long.MAX_VALUE)
        return;
    
    try {
        if (player != null) {
            // deallocate moves a prefetched or started player back to REALIZED. The loop yields
            // until the state drops to REALIZED or below.
            player.deallocate();
            System.gc();

            while (player.getState() > Player.REALIZED)
                Thread.yield();
        }
    } catch (Exception ex) { }
  }
}
