/*
 * Inherits all behaviour from GetTablesOperation under this package, adding no members.
 */
package belvomex.sapadoops;

import sapcore.GetTablesOperation;

public class GetTables extends GetTablesOperation {

}
