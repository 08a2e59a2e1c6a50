/*
 * Stand-in for the event listener of the SAP ABAP component tob; its events are those of iob.
 */
package XcoreXsapX10X5296;

public interface dxa extends iob
{
}
