/*
 * Updates mall orders of non-self-operated platforms when an order is confirmed, by handing each
 * order to a confirm service chosen by its platform. onPreparePropertys declares the header and
 * entry fields that service will read, so they are loaded before the transaction hook runs. The
 * hook does nothing unless the confirm-order setting returned by MalOrderUtil is exactly "1".
 */
package kd.scm.mal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;

/**
 * 商城确认订单后，按电商子单更新非自营平台的商城订单
 *
 */
public class MalOrderEcConfirmUpdateEcOrderOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(MalOrderEcConfirmUpdateEcOrderOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("jdorderid");
        e.getFieldKeys().add("jdorderstatus");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("orderstatus");
        e.getFieldKeys().add("entryentity.order");
        e.getFieldKeys().add("entryentity.jdorder");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("sumtaxamount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        log.info("MalOrderEcConfirmUpdateEcOrderOp.begin");
        String confirmOrder = MalOrderUtil.confirmOrder();
        // Any other value, including null, skips the whole batch; comparing from the literal side
        // means a null setting does not throw.
        if(!"1".equals(confirmOrder)){// 仅当参数值为1时更新
            return;
        }
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dyo : dynamicObjects) {
            String platform = dyo.getString("platform");
            // Self-operated orders are left alone, and a platform with no service (the factory
            // returns null) is skipped, so the rest of the batch still proceeds.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                MalEcOrderConfirmService malEcOrderConfirmService = MalBusinessFactory.serviceOf(MalEcOrderConfirmService.class, platform);
                if (malEcOrderConfirmService != null) {
                    malEcOrderConfirmService.updateMalOrderByChildOrder(dyo.getString("jdorderid"), dyo);
                }
            }
        }
    }
}
