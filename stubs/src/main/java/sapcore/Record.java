/*
 * Stand-in for the driver's record: a live view of an item's attributes.
 */
package sapcore;

import belvomex.sap.RSBItem;

public class Record
{
  private RSBItem item;

  public Record(RSBItem item)
  {
    this.item = item;
  }

  public String getValue(String name)
  {
    return item.getAttr(name);
  }

  /**
   * A copy of all the attributes, which later changes to the item leave as they are.
   */
  public RSBItem getValues()
  {
    RSBItem values = new RSBItem();
    CoreUtils.copyAttributes(item, values, true);
    return values;
  }

  public void setValues(RSBItem values)
  {
    item.clearAttrs("*");
    CoreUtils.copyAttributes(values, item, true);
  }
}
