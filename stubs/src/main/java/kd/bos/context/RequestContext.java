// Stand-in for the host platform (kd.bos): the current user, org and tenant, from the data
// file's "context".
package kd.bos.context;

import kd.bos.host.Store;
import kd.bos.host.Values;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    private Object value(String key) {
        return Store.context().get(key);
    }

    public long getCurrUserId() {
        return Values.toDecimal(value("userId")).longValue();
    }

    public long getOrgId() {
        return Values.toDecimal(value("orgId")).longValue();
    }

    public String getTenantId() {
        return (String) value("tenantId");
    }

    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }
}
