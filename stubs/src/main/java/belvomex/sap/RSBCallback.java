/*
 * Stand-in for the script engine's callback: receives each item that a called op pushes.
 */
package belvomex.sap;

public interface RSBCallback
{
  public void fireItem(RSBItem item) throws RSBException;
}
