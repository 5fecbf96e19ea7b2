/*
 * Cancels several platform orders in one call and returns the batch totals together with a result
 * per order.
 */
package kd.scm.mal.business.order.service;

import java.util.List;

import kd.scm.mal.business.order.entity.MalCancelEcOrdersAllResult;
import kd.scm.mal.business.order.entity.MalEcOrderCancelParam;

/**
 * 电商订单取消服务
 */
public interface MalEcOrderCancelService {

    MalCancelEcOrdersAllResult cancelEcOrders(List<MalEcOrderCancelParam> params);
}
