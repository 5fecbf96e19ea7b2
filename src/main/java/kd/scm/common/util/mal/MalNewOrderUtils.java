/*
 * Finds, loads and saves the mall's local copies of platform orders, choosing the entity and field
 * names by platform. JD and JDPRO share one entity with JD-specific field names, Suning uses "sn",
 * and every other code is appended to the prefix. saveLocalOrder writes the parent id in a way
 * that getOrderId later relies on to find the parent order.
 */
package kd.scm.common.util.mal;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BizTypeEnum;

/**
 * The mall's local copies of platform orders: pbd_jdorder (JD, JDPRO; order id "number", parent
 * "jdorderid") and pbd_order_&lt;platform&gt; (order id "orderid", parent "porderid").
 */
public class MalNewOrderUtils {

    public static String getPlatformId(String platform) {
        if (isJd(platform)) {
            return "pbd_jdorder";
        }
        // Example "cg" gives pbd_order_cg; only Suning's entity name differs from its platform
        // code.
        return EcPlatformEnum.ECPLATFORM_SUNING.getVal().equals(platform) ? "pbd_order_sn" : "pbd_order_" + platform;
    }

    /** The parent order id of the local order with pk orderPk (its own id when it is a parent), null without one. */
    public static String getOrderId(String platform, String orderPk) {
        boolean jd = isJd(platform);
        DynamicObject order = loadOrder(platform, orderPk);
        if (order == null) {
            return null;
        }
        String parentId = order.getString(jd ? "jdorderid" : "porderid");
        // A blank parent field means the order is itself the parent, so its own id is returned.
        return StringUtils.isBlank(parentId) ? order.getString(jd ? "number" : "orderid") : parentId;
    }

    /** The order id of the local order with pk orderPk. */
    public static String getSubOrderId(String platform, String orderPk) {
        return loadOrder(platform, orderPk).getString(isJd(platform) ? "number" : "orderid");
    }

    /** True for the goods business type: standard purchase (bd_biztype number BizTypeEnum.PUR_STANDARD). */
    public static boolean checkIsGoodsBizType(DynamicObject bizType) {
        return bizType != null && BizTypeEnum.PUR_STANDARD.getVal().equals(bizType.getString("number"));
    }

    private static DynamicObject loadOrder(String platform, String orderPk) {
        // orderPk must be a decimal long string, since Long.valueOf parses it before loading from
        // the platform's entity.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(orderPk), getPlatformId(platform));
    }

    /** Creates or refreshes the local copy of a platform order from its detail (orderId, parentOrderId, states). */
    public static DynamicObject saveLocalOrder(String platform, Map<String, Object> detail) {
        boolean jd = isJd(platform);
        String entity = getPlatformId(platform);
        String idField = jd ? "number" : "orderid";
        DynamicObject[] old = BusinessDataServiceHelper.load(entity, idField,
                new QFilter(idField, "=", detail.get("orderId")).toArray());
        // The first record with that order id is reused; only a new record gets the id and
        // createtime, so a refresh keeps the original creation time.
        DynamicObject order = old.length > 0 ? old[0] : BusinessDataServiceHelper.newDynamicObject(entity);
        if (old.length == 0) {
            order.set(idField, detail.get("orderId"));
            order.set("createtime", TimeServiceHelper.now());
        }
        // A parent's own id is its parent order id outside JD (pbd_order_* porderid).
        Object parentId = detail.get("parentOrderId");
        // Outside JD a blank parent is replaced by the order's own id, e.g. orderId "A1" with
        // parentOrderId "" stores porderid "A1"; JD stores the parent as given.
        order.set(jd ? "jdorderid" : "porderid", jd || StringUtils.isNotBlank(parentId) ? parentId : detail.get("orderId"));
        order.set(jd ? "jdorderstate" : "orderstate", detail.get("orderState"));
        order.set(jd ? "jdstate" : "state", detail.get("state"));
        // Only the non-JD entities carry submitstate.
        if (!jd) {
            order.set("submitstate", detail.get("submitState"));
        }
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    public static boolean isJd(String platform) {
        // Both JD codes map to pbd_jdorder and its JD-specific field names.
        return EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform)
                || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform);
    }
}
