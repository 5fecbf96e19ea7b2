/*
 * Talks to a single platform, fixed at construction, through EcGroupApiUtil and MalNewOrderUtils.
 * prepareSubmitOrderParam turns mall order rows into a sku request. submitEcOrder sends it and
 * pairs each requested sku with the platform's reply. saveEcSplitOrder stores the parent and each
 * child and links goods ids to their child. The sku number (goods.number) joins request to reply,
 * and the reply's orderId joins each sku to its saved child.
 */
package kd.scm.mal.business.placeorder.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResult;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResultSku;
import kd.scm.mal.business.placeorder.entity.MalSaveEcOrderResult;
import kd.scm.mal.business.placeorder.service.MalEcSubmitOrderService;

/**
 * 向一个电商平台下单，并把电商父子订单保存为本地电商订单（京东 pbd_jdorder，其他 pbd_order_*）
 */
public class MalEcSubmitOrderServiceImpl implements MalEcSubmitOrderService {
    private final String platform;

    public MalEcSubmitOrderServiceImpl(String platform) {
        this.platform = platform;
    }

    /** {address: receiving admin division id, skus: [{goodsId, sku, qty}]}. */
    @Override
    public Map<String, Object> prepareSubmitOrderParam(DynamicObject malOrder) {
        List<Map<String, Object>> skus = new ArrayList<>();
        for (DynamicObject row : malOrder.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> sku = new HashMap<>();
            // The reply is not matched on goodsId. It is carried along so submitEcOrder can put it
            // on the result.
            sku.put("goodsId", row.getLong("goods_id"));
            sku.put("sku", row.getString("goods.number"));
            sku.put("qty", row.getBigDecimal("qty"));
            skus.add(sku);
        }
        Map<String, Object> param = new HashMap<>();
        // The address is sent as the receipt.address text.
        param.put("address", malOrder.getString("receipt.address"));
        param.put("skus", skus);
        return param;
    }

    @Override
    @SuppressWarnings("unchecked")
    public MalEcSubmitOrderResult submitEcOrder(Map<String, Object> param) {
        Map<String, Object> ecOrder = EcGroupApiUtil.submitOrder(platform, param);
        Map<Object, Map<String, Object>> ecSkus = new HashMap<>();
        ((List<Map<String, Object>>) ecOrder.get("skus")).forEach(s -> ecSkus.put(s.get("sku"), s));
        MalEcSubmitOrderResult result = new MalEcSubmitOrderResult();
        result.setEcOrderId((String) ecOrder.get("orderId"));
        result.setEcOrder(ecOrder);
        // Walks the request rather than the reply, so the result has one entry per requested row.
        // A row whose sku is absent from the reply gets a null ecSku and throws a
        // NullPointerException on the next line.
        for (Map<String, Object> sku : (List<Map<String, Object>>) param.get("skus")) {
            Map<String, Object> ecSku = ecSkus.get(sku.get("sku"));
            result.getMalEcSubmitOrderResultSkuList().add(new MalEcSubmitOrderResultSku((Long) sku.get("goodsId"),
                    (BigDecimal) ecSku.get("taxPrice"), (BigDecimal) ecSku.get("taxRate"), (String) ecSku.get("orderId")));
        }
        return result;
    }

    /** Saves the parent and child orders; children are keyed by the goods id they hold. */
    @Override
    @SuppressWarnings("unchecked")
    public MalSaveEcOrderResult saveEcSplitOrder(MalEcSubmitOrderResult result) {
        MalSaveEcOrderResult saved = new MalSaveEcOrderResult();
        // The parent is saved before any child.
        saved.setParentEcOrder(MalNewOrderUtils.saveLocalOrder(platform, result.getEcOrder()));
        Map<String, DynamicObject> children = new HashMap<>();
        // Children are keyed by their platform order id, so each sku result's ecOrderId can find
        // its saved child.
        for (Map<String, Object> child : (List<Map<String, Object>>) result.getEcOrder().get("children")) {
            children.put((String) child.get("orderId"), MalNewOrderUtils.saveLocalOrder(platform, child));
        }
        // For example, goods 1001 replied with orderId C1, with C1 among the children, gives key
        // "1001" → saved C1. A goods whose orderId names no child, such as the parent, is left
        // out.
        for (MalEcSubmitOrderResultSku sku : result.getMalEcSubmitOrderResultSkuList()) {
            DynamicObject child = children.get(sku.getEcOrderId());
            if (child != null) {
                saved.getSplitKeyAndChildEcOrder().put(String.valueOf(sku.getGoodsId()), child);
            }
        }
        return saved;
    }

    @Override
    public String getOrderStatusFieldKey() {
        // Platforms for which isJd is true keep their status in jdorderstate; all others use
        // orderstate.
        return MalNewOrderUtils.isJd(platform) ? "jdorderstate" : "orderstate";
    }
}
