/*
 * Thin wrappers over MalNewOrderUtils and the data store for placing orders: a platform parent
 * order id lookup, loading a local platform order, and collecting a material's service attribute
 * ids.
 */
package kd.scm.mal.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 商城下单相关工具
 */
public class MalPlaceOrderUtils {

    /** The platform's parent order id of the local platform order with pk orderPkId. */
    public static String getOrderId(String platform, String orderPkId) {
        return MalNewOrderUtils.getOrderId(platform, orderPkId);
    }

    /** The local platform order with pk ecOrderPk, or null. */
    public static DynamicObject getOrderDyn(String ecOrderPk, String platform) {
        // The entity number to load from comes from MalNewOrderUtils.getPlatformId for the
        // platform.
        return BusinessDataServiceHelper.loadSingle(ecOrderPk, MalNewOrderUtils.getPlatformId(platform));
    }

    /** Ids of the material's service attributes (bd_material.serviceattribute). */
    public static Set<Long> getServiceAttrIdSetByMaterial(DynamicObject material) {
        Set<Long> ids = new HashSet<>();
        DynamicObject attr = material.getDynamicObject("serviceattribute");
        // The set holds at most one id and is empty when the attribute is unset.
        if (attr != null) {
            ids.add(attr.getLong("id"));
        }
        return ids;
    }
}
