// Stand-in for the host platform: the platform's services by interface, created by class name through TypesContainer.
package kd.bos.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {

    private static final Map<Class<?>, String> SERVICES = Collections.singletonMap(ICodeRuleService.class,
            "kd.bos.coderule.service.CodeRuleServiceImp");

    /** The service of that interface, or null when the platform has none. */
    public static <T> T getService(Class<T> type) {
        String impl = SERVICES.get(type);
        return impl == null ? null : type.cast(TypesContainer.createInstance(impl));
    }
}
