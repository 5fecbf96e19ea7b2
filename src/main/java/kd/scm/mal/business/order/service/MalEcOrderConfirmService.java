/*
 * Confirms a platform order, updates a mall order from a parent order's children and confirms
 * receipt; MalBusinessFactory hands it out for "STANDARD" or any platform but "self".
 */
package kd.scm.mal.business.order.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.mal.business.order.entity.MalEcOrderConfirmResult;

/**
 * 电商订单确认服务：确认下单、按子订单更新商城订单、确认收货
 */
public interface MalEcOrderConfirmService {

    MalEcOrderConfirmResult confirmEcOrder(String ecOrderId, String platform);

    void updateMalOrderByChildOrder(String parentOrderId, DynamicObject malOrder);

    MalEcOrderConfirmResult confirmReceived(List<Object> malOrderPks);
}
