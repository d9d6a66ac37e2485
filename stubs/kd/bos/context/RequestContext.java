// Stand-in for the host platform: the context of the current request: the tenant and account the host runs under (system properties kd.tenant.code, kd.account.id) and a trace id per thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<String> TRACE_IDS = ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    /**
     * This builds a new object on every call. The platform instead returns the context bound to
     * the current thread.
     */
    public static RequestContext get() {
        return new RequestContext();
    }

    public String getTenantCode() {
        return System.getProperty("kd.tenant.code");
    }

    public String getAccountId() {
        return System.getProperty("kd.account.id");
    }

    public String getTraceId() {
        return TRACE_IDS.get();
    }
}
