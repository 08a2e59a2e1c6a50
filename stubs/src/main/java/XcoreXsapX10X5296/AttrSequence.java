/*
 * Stand-in for the host's attribute sequence: which value of an attribute is asked for.
 */
package XcoreXsapX10X5296;

public class AttrSequence
{
  public final int index;

  public AttrSequence(int index)
  {
    this.index = index;
  }
}
