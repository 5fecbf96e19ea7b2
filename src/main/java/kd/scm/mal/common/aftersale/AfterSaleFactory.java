/*
 * Returns null for a blank or self source, so callers must check the result before use; any other
 * source gets a new service bound to that platform.
 */
package kd.scm.mal.common.aftersale;

import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 按订单来源取售后服务；自营订单没有电商售后
 */
public class AfterSaleFactory {

    public static IAfterSaleService getAfterSaleServiceBySource(String source) {
        return StringUtils.isBlank(source) || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source) ? null
                : new EcAfterSaleServiceImpl(source);
    }
}
