/*
 * Stand-in for the driver's result item: an item with the name it was pushed under and a live
 * record of its attributes.
 */
package sapcore;

import belvomex.sap.RSBItem;

public class ResultItem extends RSBItem
{
  private String name;

  public ResultItem(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public Record getRecord()
  {
    return new Record(this);
  }
}
