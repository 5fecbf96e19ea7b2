/*
 * Declares the invoice type, note, supplier ID and entry collection fields to load when an order
 * request is saved; the transaction hook only calls the base class and changes no data.
 */
package kd.scm.mal.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 保存订单要求单时加载所需字段
 */
public class MalOrderRequestSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("invoicetype");
        e.getFieldKeys().add("note");
        e.getFieldKeys().add("supplier_id");
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
