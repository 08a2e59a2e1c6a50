/*
 * Inherits all behaviour from GetDataOperation under this package, adding no members.
 */
package belvomex.sapadoops;

import sapcore.GetDataOperation;

public class GetData extends GetDataOperation {

}
