/*
 * Wraps three platform-order calls for mall orders: confirming a placed platform order, pointing a
 * mall order's rows at the child orders the platform split it into, and confirming receipt for a
 * batch of mall orders. The two confirmation methods turn a KDBizException from EcGroupApiUtil
 * into a MalEcOrderConfirmResult instead of throwing, so callers read success and errorMsg.
 * updateMalOrderByChildOrder lets failures propagate and saves the mall order itself. No state is
 * kept between calls.
 */
package kd.scm.mal.business.order.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.order.entity.MalEcOrderConfirmResult;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;

/**
 * 电商订单确认：向电商平台确认下单、按电商子订单更新商城订单、确认收货
 */
public class MalEcOrderConfirmServiceImpl implements MalEcOrderConfirmService {

    @Override
    public MalEcOrderConfirmResult confirmEcOrder(String ecOrderId, String platform) {
        // setSuccess(true) is reached only when confirmOrder returns without throwing. On a
        // KDBizException only the message is set, and any other exception propagates.
        MalEcOrderConfirmResult result = new MalEcOrderConfirmResult();
        try {
            EcGroupApiUtil.confirmOrder(platform, ecOrderId);
            result.setSuccess(true);
        } catch (KDBizException e) {
            result.setErrorMsg(e.getMessage());
        }
        return result;
    }

    /**
     * Refreshes the local parent and child platform orders and points each mall order row at the
     * child order holding its goods.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void updateMalOrderByChildOrder(String parentOrderId, DynamicObject malOrder) {
        String platform = malOrder.getString("platform");
        // The detail response is keyed by platform. The parent is saved only when that entry is a
        // Map, so a missing or differently shaped entry is skipped without error.
        Object parent = EcGroupApiUtil.getEcOrderDetail(parentOrderId, platform).get(platform);
        if (parent instanceof Map) {
            MalNewOrderUtils.saveLocalOrder(platform, (Map<String, Object>) parent);
        }
        List<Map<String, Object>> children = EcGroupApiUtil.getChildOrders(platform, parentOrderId);
        // With no children, the mall order's rows are left as they are and the mall order is not
        // saved.
        if (children.isEmpty()) {
            return;
        }
        // Maps each sku number to the pk of the saved child holding it. If two children list the
        // same sku, the later child wins.
        Map<String, Object> skuToChildPk = new HashMap<>();
        for (Map<String, Object> child : children) {
            // Each child is saved before its skus are read, so every pk in the map belongs to a
            // stored child order.
            Object pk = MalNewOrderUtils.saveLocalOrder(platform, child).getPkValue();
            ((List<String>) child.get("skus")).forEach(sku -> skuToChildPk.put(sku, pk));
        }
        // Rows are matched on goods.number. For example, a row with number A1 and a child listing
        // skus [A1, B2] gets that child's pk in order, while rows with no match keep their
        // previous order value.
        for (DynamicObject row : malOrder.getDynamicObjectCollection("entryentity")) {
            Object pk = skuToChildPk.get(row.getString("goods.number"));
            if (pk != null) {
                row.set("order", pk);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{malOrder});
    }

    /** Confirms the receipt of the platform orders; the platforms' refusals are collected in errorMsg. */
    @Override
    public MalEcOrderConfirmResult confirmReceived(List<Object> malOrderPks) {
        // Collects one line per refused order: billno, a full-width colon, then the platform's
        // message.
        StringBuilder errors = new StringBuilder();
        // Pks that match no mal_order record never enter the loop. An empty pk list yields success
        // with an empty message.
        for (DynamicObject malOrder : BusinessDataServiceHelper.load("mal_order", "billno,platform,jdorderid",
                new QFilter("id", "in", malOrderPks).toArray())) {
            String platform = malOrder.getString("platform");
            // Self-platform orders have no platform order to confirm, so they are skipped and
            // count as success.
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                try {
                    EcGroupApiUtil.confirmReceived(platform, malOrder.getString("jdorderid"));
                } catch (KDBizException e) {
                    errors.append(malOrder.getString("billno")).append('：').append(e.getMessage()).append(System.lineSeparator());
                }
            }
        }
        MalEcOrderConfirmResult result = new MalEcOrderConfirmResult();
        // Success is true only if no platform call threw. trim drops the trailing line separator.
        result.setSuccess(errors.length() == 0);
        result.setErrorMsg(errors.toString().trim());
        return result;
    }
}
