/**
 * A point of a walker's route. With linkLevel -1 the walker turns at (x, y) in levelIndex;
 * otherwise it arrives at (x, y) in levelIndex and goes on from (linkX, linkY) in linkLevel.
 */
public class Waypoint
{
  public int levelIndex;
  public int x;
  public int y;
  public int linkLevel;
  public int linkX;
  public int linkY;

  public Waypoint(int levelIndex, int x, int y, int linkLevel, int linkX, int linkY)
  {
    this.levelIndex = levelIndex;
    this.x = x;
    this.y = y;
    this.linkLevel = linkLevel;
    this.linkX = linkX;
    this.linkY = linkY;
  }
}
