/*
 * Stand-in for the script engine's operation interface: an op declares its inputs and outputs in
 * info() and runs in exec().
 */
package belvomex.sap;

public interface RSBOperation
{
  public String info();

  public void exec(RSBContext context) throws RSBException;
}
