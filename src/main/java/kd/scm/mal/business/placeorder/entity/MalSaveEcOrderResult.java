/*
 * Holds the local parent order saved from a platform submission and the saved child orders, looked
 * up by goods id.
 */
package kd.scm.mal.business.placeorder.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 保存的本地电商父订单，及按商品id拆出的子订单
 */
public class MalSaveEcOrderResult {
    private DynamicObject parentEcOrder;
    /**
     * Keys are goods ids as text, such as "1001". Several goods in one child map to the same
     * DynamicObject.
     */
    private Map<String, DynamicObject> splitKeyAndChildEcOrder = new HashMap<>();

    public DynamicObject getParentEcOrder() {
        return parentEcOrder;
    }

    public void setParentEcOrder(DynamicObject parentEcOrder) {
        this.parentEcOrder = parentEcOrder;
    }

    public Map<String, DynamicObject> getSplitKeyAndChildEcOrder() {
        return splitKeyAndChildEcOrder;
    }
}
