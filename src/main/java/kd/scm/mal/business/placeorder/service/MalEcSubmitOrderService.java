/*
 * Lists the steps of placing a mall order on a platform, run in order: build the request from the
 * mall order, submit it, then save the parent and child orders from the submission result.
 */
package kd.scm.mal.business.placeorder.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.business.placeorder.entity.MalEcSubmitOrderResult;
import kd.scm.mal.business.placeorder.entity.MalSaveEcOrderResult;

/**
 * 向电商平台提交商城订单，并保存电商父子订单
 */
public interface MalEcSubmitOrderService {

    Map<String, Object> prepareSubmitOrderParam(DynamicObject malOrder);

    MalEcSubmitOrderResult submitEcOrder(Map<String, Object> param);

    /**
     * Needs the result of submitEcOrder, since it reads the children from the raw platform order.
     */
    MalSaveEcOrderResult saveEcSplitOrder(MalEcSubmitOrderResult result);

    /** The field of the local platform order holding the order status. */
    String getOrderStatusFieldKey();
}
