/*
 * Blocks cancelling after-sales requests that are already cancelled or finished. The check reads
 * the cfmstatus field, which preparePropertys adds to the fields loaded for validation so that
 * validate can read it.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.ReturnStatusEnum;

/**
 * 售后申请取消校验器：已取消（E）或已完成的售后申请不能取消
 */
public class MalReqCancelValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // cfmstatus is added to the base set of fields so that it is loaded along with them.
        Set<String> set = super.preparePropertys();
        set.add("cfmstatus");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String status = dataEntity.getDataEntity().getString("cfmstatus");
            // The cancelled status is the literal "E", and the finished status comes from
            // ReturnStatusEnum. Any other status, including an empty one, passes.
            if ("E".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("售后申请已取消，不能重复取消。", "MalReqCancelValidator_0", "scm-mal-opplugin", new Object[0]));
            } else if (ReturnStatusEnum.FINISH.getVal().equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("售后申请已完成，不能取消。", "MalReqCancelValidator_1", "scm-mal-opplugin", new Object[0]));
            }
        }
    }
}
