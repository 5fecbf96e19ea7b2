/*
 * Stops fetching statement data for records whose admitted e-commerce platform is the self-built
 * one unless the system parameter that unifies the e-commerce and self-built statement entry is
 * on.
 */
package kd.scm.mal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.malcore.util.MalSysParamUtil;

public class MalFetchStatementDataValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            // Only self-built platform records are checked; records for any other platform pass
            // regardless of the parameter.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dyn.getString("ecadmit.platform"))) {
                if (!MalSysParamUtil.enableUnifiedStatement()) {
                    String msg = ResManager.loadKDString("系统参数电商对账和自建对账入口统一未开启。", "MalFetchStatementDataValidator_0", "scm-mal-opplugin", new Object[0]);
                    addMessage(dataEntity, msg);
                }
            }
        }
    }

}
