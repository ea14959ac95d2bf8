/*
 * Starts with Model: 0, checks the 128x116 screen, and that the shorter options menu has hard as
 * item 5 and returns to menu 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SmallScreenTest
{
  @Test
  public void model0Gives128x116WithTheCompactOptions() throws Exception
  {
    Phone.start("Model: 0\n");
    assertEquals(128, MainMidlet.screenWidth);
    assertEquals(116, MainMidlet.screenHeight);
    Phone.choose(2);
    assertEquals("the compact options end on hard", 5, Phone.selectedItem());
    Phone.press(Phone.SOFT2);
    assertEquals(0, Phone.menu().menu);
    Phone.exit();
  }
}
