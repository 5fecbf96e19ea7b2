/*
 * After the delete transaction, cancels the matching order on its external platform for each
 * deleted mall order. Self-operated orders are skipped. An order is also skipped when the "ismsg"
 * option is set and the order's id appears in the JSON list held in the "malOrderIds" option. The
 * platform's answer is only logged; a failed cancellation raises no error for the operation.
 */
package kd.scm.mal.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.mal.common.util.MalPlaceOrderUtils;

/**
 *
 * 订单删除操作插件
 */
public class MalOrderDeleteOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalOrderDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the fields to load; cancelEcOrder reads platform, id and the primary key behind
        // ecorderid.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("cfmstatus");
        fieldKeys.add("jdorderstatus");
        fieldKeys.add("jdorderid");
        fieldKeys.add("platform");
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add("auditdate");
        fieldKeys.add("entryentity.erpbillnumber");
        fieldKeys.add("entryentity.erpbillstatus");
        fieldKeys.add("entryentity.erplogstatus");
        fieldKeys.add("entryentity.goods");
        fieldKeys.add("entryentity.order");
        fieldKeys.add("asyncstatus");
        fieldKeys.add("entryentity.erpsourceentryid");
        fieldKeys.add("entryentity.qty");
        fieldKeys.add("entryentity.entrystatus");
        fieldKeys.add("ecorderid");
        fieldKeys.add("orderstatus");
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Orders are cancelled one at a time, with one platform call per deleted order.
        for (DynamicObject malOrderDyn : e.getDataEntities()) {
            String platform = malOrderDyn.getString("platform");
            //取消电商订单
            cancelEcOrder(malOrderDyn, platform);
        }

    }
    /**
     * 取消电商订单
     * @param malOrderDyn  商城订单
     * @param platform  平台
     */
    private void cancelEcOrder(DynamicObject malOrderDyn, String platform) {
        //是否为通过消息列表关闭的订单,true 时不执行取消逻辑
        boolean isMsgCancel = false;
        // 通过消息列表‘关闭订单’的订单,不执行取消操作,无需通知平台
        if (getOption().containsVariable("ismsg") && getOption().containsVariable("malOrderIds")) {
            // The option holds a JSON array of ids. Both sides are compared as strings, so a list
            // such as [123,"456"] matches orders whose id is "123" or "456".
            String malOrderIdsStr = getOption().getVariableValue("malOrderIds");
            List<Object> malOrderIds = SerializationUtils.fromJsonString(malOrderIdsStr, List.class);
            for (Object malOrderId : malOrderIds) {
                if (String.valueOf(malOrderId).equals(malOrderDyn.getString("id"))) {
                    isMsgCancel = true;
                    break;
                }
            }
        }
        //自营订单和通过消息列表拦截的商城订单不通知分平台
        if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform) && !isMsgCancel) {
            // The primary key of the referenced e-commerce order is turned into the platform's
            // parent order id before the call.
            String orderPkId = malOrderDyn.get("ecorderid_id").toString();
            String parentOrderId = MalPlaceOrderUtils.getOrderId(platform, orderPkId);
            Map<String, String> request = new HashMap<>();
            // The request is keyed by platform code, and the reply is read back with the same key.
            request.put(platform, parentOrderId);
            Map<String, Boolean> data = EcGroupApiUtil.cancelEcOrder(request);
            // An empty reply or a false result for this platform is only logged as a warning; the
            // order stays deleted.
            if (null == data || !data.get(platform)) {
                log.warn("cancelOrder fail, parentOrderId:" + parentOrderId);
            } else {
                log.info(EcPlatformEnum.fromVal(platform).getName() + "取消订单 " + parentOrderId + "成功！");
            }
        }
    }

}
