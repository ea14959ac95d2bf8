/*
 * Models a stationary PathSprite that begins idle at a given position, never shows the warning
 * image, and holds at most one GameActor at a time. tryOccupy claims the slot only when it is
 * empty. release frees it only for the same actor instance, while clearOccupant frees it
 * unconditionally. A null actor makes both tryOccupy and release throw.
 */
import javax.microedition.lcdui.Image;

public class SlotSprite
  extends PathSprite
{
  static final int DELAY_MS = 200;
  static final int TIMEOUT_MS = 200;
  public GameActor occupant = null;

  int capacity = 1;
  
  public SlotSprite(Image image, int frameWidth, int frameHeight, int x, int y, int collisionX, int collisionY, int collisionWidth, int collisionHeight)
    throws IllegalArgumentException, NullPointerException
  {
    super(image, frameWidth, frameHeight, collisionX, collisionY, collisionWidth, collisionHeight);
    
    setRefPixelPosition(x, y);
    startX = x;
    startY = y;
    idle = true;
    
    noWarning = true;
  }
  
  public boolean tryOccupy(GameActor actor) throws NullPointerException
  {
    if (actor == null) {
      throw new NullPointerException();
    }
    if (occupant == null) {
      occupant = actor;
      return true;
    }
    return false;
  }
  
  public boolean release(GameActor actor) throws NullPointerException, RuntimeException
  {
    if (actor == null) {
      throw new NullPointerException();
    }
    if (occupant == actor) {
      occupant = null;
      return true;
    }
    return false;
  }
  
  public void clearOccupant()
  {
    occupant = null;
  }
}
