/*
 * Stand-in for the event listener of the SAP query component uab; its events are those of iob.
 */
package XcoreXsapX10X5296;

public interface fi extends iob
{
}
