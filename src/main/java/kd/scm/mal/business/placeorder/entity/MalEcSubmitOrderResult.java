/*
 * Holds what submitEcOrder returns: the platform's parent order id, the raw order map that
 * saveEcSplitOrder later reads children from, and one sku result per submitted row.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 电商下单结果：父订单号、平台返回的订单数据（含子订单）及各商品结果
 */
public class MalEcSubmitOrderResult {
    private String ecOrderId;
    private Map<String, Object> ecOrder;
    /**
     * The list is created here and exposed only through its getter, so callers add to it in place.
     */
    private List<MalEcSubmitOrderResultSku> malEcSubmitOrderResultSkuList = new ArrayList<>();

    public String getEcOrderId() {
        return ecOrderId;
    }

    public void setEcOrderId(String ecOrderId) {
        this.ecOrderId = ecOrderId;
    }

    public Map<String, Object> getEcOrder() {
        return ecOrder;
    }

    public void setEcOrder(Map<String, Object> ecOrder) {
        this.ecOrder = ecOrder;
    }

    public List<MalEcSubmitOrderResultSku> getMalEcSubmitOrderResultSkuList() {
        return malEcSubmitOrderResultSkuList;
    }
}
