/*
 * Inherits all behaviour from GetTableColumnsOperation under this package, adding no members.
 */
package belvomex.sapadoops;

import sapcore.GetTableColumnsOperation;

public class GetTableColumns extends GetTableColumnsOperation {

}
