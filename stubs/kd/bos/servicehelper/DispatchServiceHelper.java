// Stand-in for the host platform: calls another app's service; each service the project calls has a small replacement in kd.bos.standin.service (a class per service, a static method per method).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    /**
     * cloud and app are not used: the service is found by its class name alone, and the first
     * public method with that name and argument count is called, without checking argument types.
     * The platform routes the call to the named cloud and app.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName("kd.bos.standin.service." + service);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == params.length) {
                    return m.invoke(null, params);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException e) {
            throw new KDException(new ErrorCode("bos.service", "Service %s.%s is not available: %s"), service, method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
        throw new KDException(new ErrorCode("bos.service", "Service %s has no method %s"), service, method);
    }
}
