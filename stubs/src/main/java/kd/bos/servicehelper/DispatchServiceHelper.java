// Stand-in for the host platform (kd.bos): calls to other applications' services, handed to the
// replacement registered in services.properties under cloud/app/service.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = Metadata.service(cloudId + "/" + appId + "/" + serviceName);
        if (className == null) {
            throw new KDBizException("service not found: " + cloudId + "/" + appId + "/" + serviceName);
        }
        Object service = Metadata.newInstance(className);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return (T) m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.toString());
                }
            }
        }
        throw new KDBizException("method not found: " + serviceName + "." + methodName);
    }
}
