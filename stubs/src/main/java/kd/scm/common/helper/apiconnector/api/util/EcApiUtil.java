// Stand-in for the e-commerce platforms' servers: platform-specific connector calls, answered by the
// stand-in platform (EcpServer) from its records in the store.
package kd.scm.common.helper.apiconnector.api.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.ecapi.EcpServer;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public class EcApiUtil {

    /** {success, result: the child order's detail} or {success: false, resultMessage}. */
    public static Map<String, Object> JdChildOrder(String childOrderId, String source) {
        DynamicObject o = EcpServer.order(source, childOrderId);
        Map<String, Object> res = new HashMap<>();
        res.put("success", o != null);
        res.put("result", o == null ? null : EcpServer.detail(o));
        res.put("resultMessage", o == null ? "订单" + childOrderId + "不存在" : "");
        return res;
    }

    /** Order id -> orderstate for the Suning order and its children. */
    public static Map<String, String> getSnOrderStatusMap(String parentOrderId) {
        return EcpServer.states(EcPlatformEnum.ECPLATFORM_SUNING.getVal(), parentOrderId, "orderstate");
    }

    /** The XY order's detail (state, orderState, submitState); empty when unknown. */
    public static Map<String, Object> getXyOrderDetail(String parentOrderId) {
        DynamicObject o = EcpServer.order(EcPlatformEnum.ECPLATFORM_XY.getVal(), parentOrderId);
        return o == null ? new HashMap<>() : EcpServer.detail(o);
    }

    /** Order id -> orderstate for the CG orders and their children. */
    public static Map<String, String> batchGetCgOrderStatusMap(Set<String> parentOrderIds) {
        Map<String, String> res = new HashMap<>();
        parentOrderIds.forEach(id -> res.putAll(EcpServer.states(EcPlatformEnum.ECPLATFORM_CG.getVal(), id, "orderstate")));
        return res;
    }
}
