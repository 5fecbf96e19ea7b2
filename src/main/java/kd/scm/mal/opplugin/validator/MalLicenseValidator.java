/*
 * Checks the mall licence once for the whole batch through the bos license service, passing the
 * app code "mal" and the primary keys of all orders. On any result other than a pass of true,
 * every order gets the same error, which carries the service's message.
 */
package kd.scm.mal.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 商城授权校验器：向许可服务检查商城应用的授权，未通过时每张订单都不允许下单
 */
public class MalLicenseValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Object> billPks = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billPks.add(dataEntity.getDataEntity().getPkValue());
        }
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("bos", "license", "ILicenseService",
                "checkLicense", new Object[]{"mal", billPks});
        // Only Boolean.TRUE passes. A missing or non-boolean pass value fails every order.
        if (Boolean.TRUE.equals(result.get("pass"))) {
            return;
        }
        String msg = ResManager.loadKDString("商城应用未通过授权检查：{0}", "MalLicenseValidator_0", "scm-mal-opplugin", result.get("message"));
        // The error goes on every order because the result covers the whole batch, not one order.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            addErrorMessage(dataEntity, msg);
        }
    }
}
