import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound effects, /s/<index>.mid, each EFFECT_MS long. Playing one stops the music
 * until it ends; the loop that runs starts the music again once musicResumeTime has passed.
 */
public class SoundEffects
{
  public static final int USE = 0;
  public static final int TRAP = 1;
  public static final int CAUGHT = 2;
  static final long EFFECT_MS = 1000L;

  private MainMidlet main;
  private GameData gameData;
  Player player;

  public SoundEffects(MainMidlet mainMid, GameData gd)
  {
    main = mainMid;
    gameData = gd;
  }

  public void play(int index)
  {
    if (GameData.sfxMuted)
      return;

    reset();
    main.stopMusic(false);
    try
    {
      player = Manager.createPlayer(getClass().getResourceAsStream("/s/" + index + ".mid"), "audio/midi");
      player.start();
    }
    catch (Exception e)
    {
    }
    gameData.musicResumeTime = System.currentTimeMillis() + EFFECT_MS;
  }

  /**
   * Stops the effect that is playing, if any.
   */
  public void reset()
  {
    if (player != null)
    {
      player.close();
      player = null;
    }
  }
}
