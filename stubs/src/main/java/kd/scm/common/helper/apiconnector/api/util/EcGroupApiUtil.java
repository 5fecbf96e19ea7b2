// Stand-in for the e-commerce platforms' servers: the connector's calls by platform, answered by the
// stand-in platform (EcpServer) from its records in the store.
package kd.scm.common.helper.apiconnector.api.util;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.scm.common.ecapi.EcpServer;

public class EcGroupApiUtil {

    /** platform -> parent order id; answers platform -> cancelled. */
    public static Map<String, Boolean> cancelEcOrder(Map<String, String> request) {
        Map<String, Boolean> res = new HashMap<>();
        request.forEach((platform, orderId) -> res.put(platform, cancel(platform, orderId).containsKey(true)));
        return res;
    }

    /** platform -> parent order id; answers platform -> {true: order id} or {false: reason}. */
    public static Map<String, Object> cancelEcOrderWithMsg(Map<String, String> request) {
        Map<String, Object> res = new HashMap<>();
        request.forEach((platform, orderId) -> res.put(platform, cancel(platform, orderId)));
        return res;
    }

    private static Map<Boolean, Object> cancel(String platform, String orderId) {
        Map<Boolean, Object> r = new HashMap<>();
        try {
            EcpServer.cancel(platform, orderId);
            r.put(true, orderId);
        } catch (KDBizException e) {
            r.put(false, e.getMessage());
        }
        return r;
    }

    /** platform -> the order's detail {orderId, parentOrderId, orderState, submitState, state, skus}, or an exception. */
    public static Map<String, Object> getEcOrderDetail(String orderId, String platform) {
        DynamicObject o = EcpServer.order(platform, orderId);
        Map<String, Object> res = new HashMap<>();
        res.put(platform, o == null ? new KDBizException("订单" + orderId + "不存在") : EcpServer.detail(o));
        return res;
    }

    /** platform -> {order id -> state} for the order and its children. */
    public static Map<String, Object> getEcOrderStatusMap(String orderId, String platform) {
        Map<String, Object> res = new HashMap<>();
        res.put(platform, EcpServer.states(platform, orderId, "state"));
        return res;
    }

    /** Per known sku: price, taxPrice, taxRate, stock, onShelf. */
    public static Map<String, Map<String, Object>> getGoodsInfo(String platform, Collection<String> skus) {
        Map<String, Map<String, Object>> res = new HashMap<>();
        EcpServer.goods(platform, skus).forEach((sku, g) -> {
            Map<String, Object> m = new HashMap<>();
            m.put("price", g.getBigDecimal("price"));
            m.put("taxPrice", g.getBigDecimal("taxprice"));
            m.put("taxRate", g.getBigDecimal("taxrate"));
            m.put("stock", g.getBigDecimal("stock"));
            m.put("onShelf", !"0".equals(g.getString("shelfstatus")));
            res.put(sku, m);
        });
        return res;
    }

    /**
     * Places an order: order {address, skus: [{sku, qty}]}. Answers the parent's detail plus children
     * (their details) and skus [{sku, price, taxPrice, taxRate, orderId}]; refusals throw.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> submitOrder(String platform, Map<String, Object> order) {
        return EcpServer.submit(platform, (String) order.get("address"), (List<Map<String, Object>>) order.get("skus"));
    }

    /** Confirms (places for real) the order and its children; refusals throw. */
    public static void confirmOrder(String platform, String orderId) {
        EcpServer.confirm(platform, orderId);
    }

    /** Details of the child orders of a parent (empty when not split). */
    public static List<Map<String, Object>> getChildOrders(String platform, String parentOrderId) {
        return EcpServer.childDetails(platform, parentOrderId);
    }

    /** Confirms the receipt of a confirmed order; refusals throw. */
    public static void confirmReceived(String platform, String orderId) {
        EcpServer.received(platform, orderId);
    }

    /** Applies for an after-sale service; answers {number, orderId, sku, qty, step, cancelStatus}; refusals throw. */
    public static Map<String, Object> submitAfterSale(String platform, String orderId, String sku, BigDecimal qty, String returnType) {
        return EcpServer.submitAfterSale(platform, orderId, sku, qty, returnType);
    }

    /** The service {number, orderId, sku, qty, step, cancelStatus}, or null. */
    public static Map<String, Object> getAfterSale(String platform, String serviceNumber) {
        return EcpServer.getAfterSale(platform, serviceNumber);
    }

    public static boolean cancelAfterSale(String platform, String serviceNumber) {
        return EcpServer.cancelAfterSale(platform, serviceNumber);
    }

    /**
     * Statements of the orders (ids of the orders or their parents; null = all) created in [start, end)
     * (null = any time): [{orderId, parentOrderId, createTime, items: [{sku, qty, taxPrice, amount}]}].
     */
    public static List<Map<String, Object>> getStatements(String platform, Collection<String> orderIds, Date start, Date end) {
        return EcpServer.statements(platform, orderIds, start, end);
    }

    /** The invoice {state, result} of an invoicing mark, or null. */
    public static Map<String, Object> getInvoice(String platform, String markId) {
        return EcpServer.invoice(platform, markId);
    }
}
