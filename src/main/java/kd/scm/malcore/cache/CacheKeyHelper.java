/*
 * Builds cache keys of the form tenantId_userId_key from the current request context, so each user
 * in each tenant gets separate entries.
 */
package kd.scm.malcore.cache;

import kd.bos.context.RequestContext;

public class CacheKeyHelper {

    /** @return the key scoped to the current tenant and user */
    public static String keyForGlobalSession(String key) {
        RequestContext context = RequestContext.get();
        return context.getTenantId() + "_" + context.getCurrUserId() + "_" + key;
    }
}
