/**
 * Holds the text slots each Strings_ subclass fills; MainMidlet instantiates one by class name.
 */
public class StringTable
{
  public String[] codeTable = { "773301", "423341", "556112", "678912" };
  public String[] codeTableExtended = { "773301", "423341", "556112", "678912", "773301" };
  public String[] lines = { "" };
  public String title = "";
  public String subtitle = "";
  public String footer = "";
}
