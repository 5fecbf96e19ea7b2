/*
 * Checks that each statement row can go on to statement invoicing. A row whose check result is
 * WITH_DIFF gets a message worded for self-operated or other platforms. Any other row gets a
 * message when its check status is "C" and it already has a purchase invoice number. Messages go
 * through addMessage, not addErrorMessage.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.statement.enums.MalCheckResultEnum;

public class MalStatementDataConfirmValidator extends AbstractValidator {

    /**
     * Loads the fields that validate reads; billno is added to the set too.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("checkresult");
        set.add("billno");
        set.add("purinvoiceno");
        set.add("checkstatus");
        set.add("platform");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            // Only the WITH_DIFF result blocks here; any other result, including an empty one,
            // falls to the invoice check.
            if (MalCheckResultEnum.WITH_DIFF.getVal().equals(dyn.getString("checkresult"))) {
                String msg = "";
                // Self-operated rows are judged alone. For other platforms, the message refers to
                // all check results under the e-commerce sub-order.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dyn.getString("platform"))) {
                    msg = ResManager.loadKDString("对账结果为无差异时，才能生成对账开票。",
                        "MalStatementDataConfirmValidator_2", "scm-mal-opplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("仅当该电商子订单下所有对账结果为无差异时，才能生成对账开票。",
                        "MalStatementDataConfirmValidator_0", "scm-mal-opplugin", new Object[0]);
                }
                addMessage(dataEntity, msg);
            } else if ("C".equals(dyn.getString("checkstatus"))
                && StringUtils.isNotBlank(dyn.getString("purinvoiceno"))) {
                // Reached only when the result is not WITH_DIFF, and it needs both status "C" and
                // a non-blank invoice number.
                String msg = ResManager.loadKDString("已生成开票单，不支持此操作。",
                    "MalStatementDataConfirmValidator_1", "scm-mal-opplugin", new Object[0]);
                addMessage(dataEntity, msg);
            }

        }
    }
}
