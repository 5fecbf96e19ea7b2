// Stand-in for the host platform (kd.bos): platform services by type.
package kd.bos.service;

import kd.bos.host.Metadata;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) Metadata.newInstance(type.getName());
    }
}
