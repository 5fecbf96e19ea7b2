/*
 * Serves only IMalCompareService, with a new MalCompareServiceImpl on every call. Any other type
 * gets null.
 */
package kd.scm.mal.domain.service;

import kd.scm.mal.domain.service.impl.MalCompareServiceImpl;

/**
 * Hands out the mall's domain services.
 */
public class DomainServiceFactory {

    public static <T> T serviceOf(Class<T> type) {
        return type.cast(type == IMalCompareService.class ? new MalCompareServiceImpl() : null);
    }
}
