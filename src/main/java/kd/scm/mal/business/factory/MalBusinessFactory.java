/*
 * Creates the mall's business service objects on request. Unkeyed services are picked by interface
 * alone; keyed ones also need a matching key, an e-commerce platform code, "STANDARD" or "ZJ".
 * Every call builds a new instance, so no state is shared between callers, and an unmatched
 * request yields null unless getServiceThrowable is used.
 */
package kd.scm.mal.business.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.business.order.service.MalEcOrderCancelService;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;
import kd.scm.mal.business.order.service.impl.MalEcOrderCancelServiceImpl;
import kd.scm.mal.business.order.service.impl.MalEcOrderConfirmServiceImpl;
import kd.scm.mal.business.placeorder.service.MalEcSubmitOrderService;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.service.impl.MalEcSubmitOrderServiceImpl;
import kd.scm.mal.business.placeorder.service.impl.MalPlaceOrderServiceImpl;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.receipt.service.impl.MalReceiptServiceImpl;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.business.search.service.impl.MalSearchServiceImpl;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.service.impl.MalShopCartServiceImpl;
import kd.scm.mal.business.statement.service.MalStatementDataService;
import kd.scm.mal.business.statement.service.impl.MalStatementDataServiceImpl;

/**
 * Hands out the mall's business services; keyed services serve e-commerce platforms, "STANDARD" or "ZJ".
 */
public class MalBusinessFactory {
    /**
     * Key accepted by the confirm and statement services.
     */
    private static final String STANDARD = "STANDARD";

    /**
     * Compares the exact interface class; any other type gives type.cast(null), which is null.
     */
    public static <T> T serviceOf(Class<T> type) {
        Object service = null;
        if (type == MalEcOrderCancelService.class) {
            service = new MalEcOrderCancelServiceImpl();
        } else if (type == MalPlaceOrderService.class) {
            service = new MalPlaceOrderServiceImpl();
        } else if (type == MalReceiptService.class) {
            service = new MalReceiptServiceImpl();
        } else if (type == MalShopCartService.class) {
            service = new MalShopCartServiceImpl();
        } else if (type == MalSearchService.class) {
            service = new MalSearchServiceImpl();
        }
        return type.cast(service);
    }

    /**
     * @return the service serving the key, or null when none does
     */
    public static <T> T serviceOf(Class<T> type, String key) {
        Object service = null;
        // Confirm accepts "STANDARD" or any platform code but "self", e.g. "jd"; submit is built
        // with the key itself, so "jd" gives a JD-bound instance.
        if (type == MalEcOrderConfirmService.class && (STANDARD.equals(key) || isEcPlatform(key))) {
            service = new MalEcOrderConfirmServiceImpl();
        } else if (type == MalEcSubmitOrderService.class && isEcPlatform(key)) {
            service = new MalEcSubmitOrderServiceImpl(key);
        } else if (type == MalStatementDataService.class && (STANDARD.equals(key) || "ZJ".equals(key))) {
            service = new MalStatementDataServiceImpl();
        }
        return type.cast(service);
    }

    /**
     * Throws a business exception naming the interface's simple name and the key instead of
     * returning null.
     */
    public static <T> T getServiceThrowable(Class<T> type, String key) {
        T service = serviceOf(type, key);
        if (service == null) {
            throw new KDBizException(ResManager.loadKDString("未找到{0}的服务：{1}。", "MalBusinessFactory_0",
                    "scm-mal-business", type.getSimpleName(), key));
        }
        return service;
    }

    /**
     * A null or unknown key and "self" all return false.
     */
    private static boolean isEcPlatform(String key) {
        EcPlatformEnum platform = EcPlatformEnum.fromVal(key);
        return platform != null && platform != EcPlatformEnum.ECPLATFORM_SELF;
    }
}
