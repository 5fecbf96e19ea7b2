package kd.scm.mal.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * @Description 对账规则反审核插件
 *
 */
public final class MalStatementRuleUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 属性集合
     * @param e 操作插件属性集合
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // All fields are loaded because the whole entities are handed to the disable operation.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());

    }

    /**
     * 事务之前执行此方法，反审核时同时禁用对账规则
     * @param e 操作提交事件类
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Unaudit also disables the same rules by running the mal_statement_rule "disable"
        // operation before this transaction. That operation deletes the auto-fetch job and plan; its
        // failure fails the unaudit.
        final OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", Boolean.toString(true));
        option.setVariableValue("isStrict", Boolean.toString(false));
        CommonUtil.check(OperationServiceHelper.executeOperate("disable" , "mal_statement_rule"
                , e.getDataEntities(), option));
    }

}
