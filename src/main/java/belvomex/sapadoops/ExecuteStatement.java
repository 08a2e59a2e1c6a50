/*
 * Inherits all behaviour from ExecuteStatementOperation under this package, adding no members.
 */
package belvomex.sapadoops;

import sapcore.ExecuteStatementOperation;

public class ExecuteStatement extends ExecuteStatementOperation {

}
