// Stand-in for the host platform: the trace id of the current request (carried with the request context).
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {
    public static String getCurrentTraceIdString() {
        return RequestContext.getOrCreate().getTraceId();
    }
}
