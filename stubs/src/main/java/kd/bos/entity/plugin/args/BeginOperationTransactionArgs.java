// Stand-in for the host platform (kd.bos): the data entities as the operation's transaction begins.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends EndOperationTransactionArgs {
    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    /** An exception cancels the operation here; the flag changes nothing. */
    public void setCancelOperation(boolean cancelOperation) {
    }
}
