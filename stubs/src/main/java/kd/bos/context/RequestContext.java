// Stand-in for the host platform: the per-thread request context (tenant, account, user, trace id).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String tenantId;
    private final String accountId;
    private final long currUserId;
    private final String traceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);

    private RequestContext(String tenantId, String accountId, long currUserId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
    }

    // Every thread has a context in the stand-in, so get() never returns null.
    public static RequestContext get() {
        return getOrCreate();
    }

    // A new context takes its ids from the system properties bal.tenant, bal.account and bal.user.
    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext(System.getProperty("bal.tenant", "tenant"),
                    System.getProperty("bal.account", "account"), Long.getLong("bal.user", 1L));
            CURRENT.set(ctx);
        }
        return ctx;
    }

    // Stand-in extra: installs a context on this thread (null clears it); used by the thread wrappers and the host.
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    // Stand-in extra: the thread's context without creating one.
    public static RequestContext peek() {
        return CURRENT.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
