// Stand-in for the e-commerce platforms' servers: the one stand-in platform behind every connector
// call. It keeps the platform side in the store (no network) and answers from these records:
//   ecp_goods {platform, sku, price:n, taxprice:n, taxrate:n (percent), stock:n, saleareas (comma list of
//     bd_admindivision ids; blank = everywhere), shelfstatus ("0" = off shelf), warehouse (orders split by it)}
//   ecp_order {platform, orderid, porderid (blank on a parent), orderstate ("1" valid; cancelled "0",
//     Suning "5"), submitstate ("0"; "1" confirmed), state ("0" new, "1" received; XFS cancelled "90"),
//     address, createtime:d, entryentity [{sku, qty:n, price:n, taxprice:n, taxrate:n}]}
//   ecp_afterservice {platform, number, orderid, sku, qty:n, returntype, step, cancelstatus ("1" cancellable)}
//   ecp_address {code, name, parent (parent code; blank on a province)}
//   ecp_token {platform, orgid, token, expiretime:d}
//   ecp_invoice {platform, markid, state, result}
// Statements are the platform's bills of its confirmed, valid orders without children (qty less the
// finished after-sale services).
package kd.scm.common.ecapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

public final class EcpServer {
    private static final String STEP_APPLY = "申请", STEP_DONE = "完成", STEP_CANCEL = "取消";
    private static final String SUNING = EcPlatformEnum.ECPLATFORM_SUNING.getVal();

    private EcpServer() {
    }

    private static DynamicObject[] load(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", filter.toArray());
    }

    private static void save(List<DynamicObject> objs) {
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    private static String newId() {
        return String.valueOf(DBServiceHelper.genGlobalLongId());
    }

    /** The order (any platform when platform is null), or null. */
    public static DynamicObject order(String platform, String orderId) {
        QFilter f = new QFilter("orderid", "=", orderId);
        if (platform != null) {
            f.and("platform", "=", platform);
        }
        DynamicObject[] orders = StringUtils.isBlank(orderId) ? new DynamicObject[0] : load("ecp_order", f);
        return orders.length == 0 ? null : orders[0];
    }

    private static List<DynamicObject> children(DynamicObject order) {
        return Arrays.asList(load("ecp_order", new QFilter("porderid", "=", order.getString("orderid"))
                .and("platform", "=", order.getString("platform"))));
    }

    public static Map<String, Object> detail(DynamicObject o) {
        Map<String, Object> d = new HashMap<>();
        d.put("orderId", o.getString("orderid"));
        d.put("parentOrderId", StringUtils.isBlank(o.getString("porderid")) ? "" : o.getString("porderid"));
        d.put("orderState", o.getString("orderstate"));
        d.put("submitState", o.getString("submitstate"));
        d.put("state", o.getString("state"));
        List<String> skus = new ArrayList<>();
        o.getDynamicObjectCollection("entryentity").forEach(row -> skus.add(row.getString("sku")));
        d.put("skus", skus);
        return d;
    }

    public static List<Map<String, Object>> childDetails(String platform, String parentOrderId) {
        List<Map<String, Object>> list = new ArrayList<>();
        DynamicObject parent = order(platform, parentOrderId);
        if (parent != null) {
            children(parent).forEach(c -> list.add(detail(c)));
        }
        return list;
    }

    /** Order id -> the given state field, for the order and its children. */
    public static Map<String, String> states(String platform, String orderId, String field) {
        Map<String, String> map = new HashMap<>();
        DynamicObject o = order(platform, orderId);
        if (o != null) {
            map.put(orderId, o.getString(field));
            children(o).forEach(c -> map.put(c.getString("orderid"), c.getString(field)));
        }
        return map;
    }

    /** The cancelled order state: "5" on Suning, "0" elsewhere. */
    private static String cancelledState(DynamicObject o) {
        return SUNING.equals(o.getString("platform")) ? "5" : "0";
    }

    private static boolean isCancelled(DynamicObject o) {
        return cancelledState(o).equals(o.getString("orderstate"));
    }

    private static void markCancelled(DynamicObject o) {
        String platform = o.getString("platform");
        o.set("orderstate", cancelledState(o));
        if (EcPlatformEnum.ECPLATFORM_XFS.getVal().equals(platform)) {
            o.set("state", "90");
        }
    }

    /** The order and its valid children; refused when the order is unknown or cancelled. */
    private static List<DynamicObject> live(String platform, String orderId) {
        DynamicObject o = order(platform, orderId);
        if (o == null || isCancelled(o)) {
            throw new KDBizException("订单" + orderId + (o == null ? "不存在" : "已取消"));
        }
        List<DynamicObject> all = new ArrayList<>();
        all.add(o);
        children(o).stream().filter(c -> !isCancelled(c)).forEach(all::add);
        return all;
    }

    /** Cancels the order and its children; a parent whose children are all cancelled is cancelled too. */
    public static void cancel(String platform, String orderId) {
        List<DynamicObject> all = live(platform, orderId);
        all.forEach(EcpServer::markCancelled);
        DynamicObject parent = order(all.get(0).getString("platform"), all.get(0).getString("porderid"));
        if (parent != null && children(parent).stream()
                .allMatch(c -> isCancelled(c) || orderId.equals(c.getString("orderid")))) {
            markCancelled(parent);
            all.add(parent);
        }
        save(all);
    }

    public static void confirm(String platform, String orderId) {
        List<DynamicObject> all = live(platform, orderId);
        all.forEach(o -> o.set("submitstate", "1"));
        save(all);
    }

    public static void received(String platform, String orderId) {
        List<DynamicObject> all = live(platform, orderId);
        if (!"1".equals(all.get(0).getString("submitstate"))) {
            throw new KDBizException("订单" + orderId + "未确认");
        }
        all.forEach(o -> o.set("state", "1"));
        save(all);
    }

    public static Map<String, DynamicObject> goods(String platform, Collection<String> skus) {
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject g : load("ecp_goods", new QFilter("platform", "=", platform).and("sku", "in", skus))) {
            map.put(g.getString("sku"), g);
        }
        return map;
    }

    private static boolean saleable(DynamicObject goods, String adminDivisionId) {
        String areas = goods.getString("saleareas");
        return StringUtils.isBlank(areas) || ("," + areas.replace(" ", "") + ",").contains("," + adminDivisionId + ",");
    }

    /**
     * Places an order of skus [{sku, qty}] at the platform's own prices. Suning splits one child per
     * sku, the others one child per warehouse when the goods come from more than one.
     */
    public static Map<String, Object> submit(String platform, String address, List<Map<String, Object>> skus) {
        List<String> skuIds = new ArrayList<>();
        skus.forEach(s -> skuIds.add((String) s.get("sku")));
        Map<String, DynamicObject> goods = goods(platform, skuIds);
        DynamicObject parent = newOrder(platform, "", address);
        Map<String, DynamicObject> groups = new LinkedHashMap<>();
        Map<String, DynamicObject> skuOrder = new HashMap<>();
        for (Map<String, Object> s : skus) {
            String sku = (String) s.get("sku");
            BigDecimal qty = (BigDecimal) s.get("qty");
            DynamicObject g = goods.get(sku);
            if (g == null || "0".equals(g.getString("shelfstatus"))) {
                throw new KDBizException("商品" + sku + "不存在或已下架");
            }
            if (!saleable(g, address)) {
                throw new KDBizException("商品" + sku + "在该地区不可售");
            }
            if (g.getBigDecimal("stock").compareTo(qty) < 0) {
                throw new KDBizException("商品" + sku + "库存不足");
            }
            addRow(parent, g, qty);
            String key = SUNING.equals(platform) ? sku : g.getString("warehouse");
            DynamicObject child = groups.computeIfAbsent(key, k -> newOrder(platform, parent.getString("orderid"), address));
            addRow(child, g, qty);
            skuOrder.put(sku, child);
        }
        boolean split = groups.size() > 1 || SUNING.equals(platform);
        List<DynamicObject> all = new ArrayList<>();
        all.add(parent);
        Map<String, Object> answer = detail(parent);
        List<Map<String, Object>> childList = new ArrayList<>();
        if (split) {
            all.addAll(groups.values());
            groups.values().forEach(c -> childList.add(detail(c)));
        }
        save(all);
        answer.put("children", childList);
        List<Map<String, Object>> skuList = new ArrayList<>();
        for (String sku : skuIds) {
            DynamicObject g = goods.get(sku);
            Map<String, Object> m = new HashMap<>();
            m.put("sku", sku);
            m.put("price", g.getBigDecimal("price"));
            m.put("taxPrice", g.getBigDecimal("taxprice"));
            m.put("taxRate", g.getBigDecimal("taxrate"));
            m.put("orderId", (split ? skuOrder.get(sku) : parent).getString("orderid"));
            skuList.add(m);
        }
        answer.put("skus", skuList);
        return answer;
    }

    private static DynamicObject newOrder(String platform, String parentId, String address) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("ecp_order");
        o.set("platform", platform);
        o.set("orderid", newId());
        o.set("porderid", parentId);
        o.set("orderstate", "1");
        o.set("submitstate", "0");
        o.set("state", "0");
        o.set("address", address);
        o.set("createtime", TimeServiceHelper.now());
        return o;
    }

    private static void addRow(DynamicObject order, DynamicObject goods, BigDecimal qty) {
        DynamicObject row = order.getDynamicObjectCollection("entryentity").addNew();
        row.set("sku", goods.getString("sku"));
        row.set("qty", qty);
        row.set("price", goods.getBigDecimal("price"));
        row.set("taxprice", goods.getBigDecimal("taxprice"));
        row.set("taxrate", goods.getBigDecimal("taxrate"));
    }

    private static BigDecimal serviceQty(String orderId, String sku, QFilter stepFilter) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject s : load("ecp_afterservice", new QFilter("orderid", "=", orderId).and("sku", "=", sku).and(stepFilter))) {
            sum = sum.add(s.getBigDecimal("qty"));
        }
        return sum;
    }

    /** Statements of the given orders (or their children), or of those created in [start, end). */
    public static List<Map<String, Object>> statements(String platform, Collection<String> orderIds, Date start, Date end) {
        QFilter f = new QFilter("platform", "=", platform).and("submitstate", "=", "1");
        if (orderIds != null) {
            f.and(new QFilter("orderid", "in", orderIds).or("porderid", "in", orderIds));
        }
        if (start != null) {
            f.and("createtime", ">=", start).and("createtime", "<", end);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject o : load("ecp_order", f)) {
            if (isCancelled(o) || !children(o).isEmpty()) {
                continue;
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject row : o.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = row.getBigDecimal("qty").subtract(serviceQty(o.getString("orderid"), row.getString("sku"),
                        new QFilter("step", "=", STEP_DONE)));
                Map<String, Object> item = new HashMap<>();
                item.put("sku", row.getString("sku"));
                item.put("qty", qty);
                item.put("taxPrice", row.getBigDecimal("taxprice"));
                item.put("amount", qty.multiply(row.getBigDecimal("taxprice")));
                items.add(item);
            }
            Map<String, Object> s = detail(o);
            s.put("createTime", o.getDate("createtime"));
            s.put("items", items);
            list.add(s);
        }
        return list;
    }

    /** Applies for an after-sale service on the order row (the child holding the sku when split). */
    public static Map<String, Object> submitAfterSale(String platform, String orderId, String sku, BigDecimal qty, String returnType) {
        DynamicObject target = null;
        BigDecimal ordered = BigDecimal.ZERO;
        for (DynamicObject o : live(platform, orderId)) {
            for (DynamicObject row : o.getDynamicObjectCollection("entryentity")) {
                if (sku.equals(row.getString("sku"))) {
                    target = o;
                    ordered = row.getBigDecimal("qty");
                }
            }
        }
        if (target == null) {
            throw new KDBizException("订单" + orderId + "中没有商品" + sku);
        }
        if (serviceQty(target.getString("orderid"), sku, new QFilter("step", "!=", STEP_CANCEL)).add(qty).compareTo(ordered) > 0) {
            throw new KDBizException("商品" + sku + "可申请售后的数量不足");
        }
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("ecp_afterservice");
        s.set("platform", platform);
        s.set("number", newId());
        s.set("orderid", target.getString("orderid"));
        s.set("sku", sku);
        s.set("qty", qty);
        s.set("returntype", returnType);
        s.set("step", STEP_APPLY);
        s.set("cancelstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{s});
        return service(s);
    }

    private static DynamicObject afterService(String platform, String number) {
        DynamicObject[] s = load("ecp_afterservice", new QFilter("platform", "=", platform).and("number", "=", number));
        return s.length == 0 ? null : s[0];
    }

    private static Map<String, Object> service(DynamicObject s) {
        Map<String, Object> m = new HashMap<>();
        m.put("number", s.getString("number"));
        m.put("orderId", s.getString("orderid"));
        m.put("sku", s.getString("sku"));
        m.put("qty", s.getBigDecimal("qty"));
        m.put("step", s.getString("step"));
        m.put("cancelStatus", s.getString("cancelstatus"));
        return m;
    }

    public static Map<String, Object> getAfterSale(String platform, String number) {
        DynamicObject s = afterService(platform, number);
        return s == null ? null : service(s);
    }

    /** False when the service is unknown, not cancellable or already finished or cancelled. */
    public static boolean cancelAfterSale(String platform, String number) {
        DynamicObject s = afterService(platform, number);
        if (s == null || !"1".equals(s.getString("cancelstatus")) || STEP_DONE.equals(s.getString("step"))
                || STEP_CANCEL.equals(s.getString("step"))) {
            return false;
        }
        s.set("step", STEP_CANCEL);
        s.set("cancelstatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{s});
        return true;
    }

    /** Matches the "_"-separated names level by level (province, city, county, town); others are skipped. */
    public static String addressCodes(String fullAddress) {
        List<String> codes = new ArrayList<>();
        String parent = "";
        for (String part : fullAddress.split("_")) {
            for (DynamicObject a : load("ecp_address", new QFilter("name", "=", part.trim()))) {
                String p = a.getString("parent");
                if (codes.size() < 4 && parent.equals(p == null ? "" : p)) {
                    parent = a.getString("code");
                    codes.add(parent);
                    break;
                }
            }
        }
        if (codes.size() < 3) {
            throw new KDBizException("地址无法匹配：" + fullAddress);
        }
        return "{\"provinceId\":\"" + codes.get(0) + "\",\"cityId\":\"" + codes.get(1) + "\",\"countyId\":\""
                + codes.get(2) + "\",\"townId\":" + (codes.size() > 3 ? "\"" + codes.get(3) + "\"" : "null") + "}";
    }

    /** The org's valid token; a new one (valid one day) is issued when it has none. */
    public static String token(String platform, String orgId) {
        Date now = TimeServiceHelper.now();
        for (DynamicObject t : load("ecp_token", new QFilter("platform", "=", platform).and("orgid", "=", orgId))) {
            if (unexpired(t, now)) {
                return t.getString("token");
            }
        }
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("ecp_token");
        t.set("platform", platform);
        t.set("orgid", orgId);
        t.set("token", UUID.randomUUID().toString().replace("-", ""));
        t.set("expiretime", new Date(now.getTime() + 24L * 3600 * 1000));
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t.getString("token");
    }

    private static boolean unexpired(DynamicObject t, Date now) {
        return t.getDate("expiretime") == null || t.getDate("expiretime").after(now);
    }

    public static boolean validToken(String token) {
        Date now = TimeServiceHelper.now();
        return Arrays.stream(load("ecp_token", new QFilter("token", "=", token))).anyMatch(t -> unexpired(t, now));
    }

    public static Map<String, Object> invoice(String platform, String markId) {
        DynamicObject[] inv = load("ecp_invoice", new QFilter("platform", "=", platform).and("markid", "=", markId));
        if (inv.length == 0) {
            return null;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("state", inv[0].getString("state"));
        m.put("result", inv[0].getString("result"));
        return m;
    }
}
