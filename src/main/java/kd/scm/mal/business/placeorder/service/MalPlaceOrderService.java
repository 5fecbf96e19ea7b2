/*
 * Declares the two steps before ordering: checking goods against a chosen option, and pricing
 * items into per-supplier groups whose totals give the order sum.
 */
package kd.scm.mal.business.placeorder.service;

import java.util.List;

import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;

public interface MalPlaceOrderService {

    /** Checks the goods can be ordered; the result lists one message per problem. */
    MalPlaceOrderValidateResult validateGoods(List<MalPlaceOrderValidateParam> params, MalPlaceOrderValidateOption option);

    /** Prices the items and groups them by supplier. */
    MalPlaceOrderVo toPlaceOrder(MalToPlaceOrderParam param);
}
