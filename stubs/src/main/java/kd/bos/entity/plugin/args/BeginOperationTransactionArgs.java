// Stand-in for the host platform (kd.bos): the data entities as the operation's transaction begins.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs extends EndOperationTransactionArgs {
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
        super(dataEntities);
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }
}
