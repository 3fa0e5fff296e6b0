/*
 * Writes balance-module messages to the log and, through saveWarn and saveError, also persists a
 * row to the bal_error_log entity in a separate transaction. parseMsg flattens a throwable into
 * its message, class name and stack lines, capped at a character count; the persisted and
 * traceId-tagged messages rely on it. isUniqueError and isDeadLockError classify SQL failures by
 * matching text in the SQLException message. Failures while saving a log entry are caught and only
 * logged.
 */
package kd.bos.bal.common;

import java.sql.SQLException;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

/**
 * 需要记录异常时，请调用BalLogUtil
 */
public class BalLogUtil {

    private final static Log LOG = LogFactory.getLog(BalLogUtil.class);
    /**
     * Prefix prepended by warn, info and saveWarn; the error methods write their message without
     * it.
     */
    private final static String VER = "BalLog_2603: ";

    public static void warn(String msg, Object... msgParams) {
        LOG.warn(VER + msg, msgParams);
    }

    public static void info(String msg, Object... msgParams) {
        LOG.info(VER + msg, msgParams);
    }

    public static void error(String msg, Throwable e) {
        LOG.error(msg, e);
    }

    public static String buildMsg(String classInfo, String param, String tips) {
        return "classInfo=" + classInfo + ", param=" + param + ", " + tips;
    }

    public static String buildMsgWithTraceId(String classInfo, String param, String tips,
                                             Throwable throwable) {
        // The trace id comes from the current trace context; the throwable detail, capped at 500
        // characters, is appended directly after tips with no separator.
        String msg =
                "traceId=" + TraceIdUtil.getCurrentTraceIdString() + ", " + buildMsg(classInfo,
                        param, tips);
        if (throwable != null) {
            msg += parseMsg(throwable, 500);
        }
        return msg;
    }

    public static void error(String classInfo, String param, String tips, Throwable e) {
        String msg = buildMsg(classInfo, param, tips);
        LOG.error(msg, e);
    }

    /**
     * Each call creates a new row with a fresh global id; a null tips is stored as an empty
     * string.
     */
    private static void saveLog2DB(String classInfo, String param, String tips, String msg) {
        DynamicObject error = BusinessDataServiceHelper.newDynamicObject("bal_error_log");
        error.set("id", DB.genGlobalLongId());
        error.set("classinfo", classInfo);
        error.set("params_tag", param);
        error.set("tips", tips == null ? "" : tips);
        error.set("traceid", TraceIdUtil.getCurrentTraceIdString());
        error.set("errormsg_tag", msg);
        long createrId = RequestContext.getOrCreate().getCurrUserId();
        // A current user id of 0 is stored as 1, so creater is never 0.
        error.set("creater", createrId == 0 ? 1 : createrId);
        error.set("createtime", new Date());
        // requiresNew gives the log row its own transaction, so it commits independently of
        // whatever transaction the caller is in.
        try (TXHandle tx = TX.requiresNew("BalLogManager.error")) {
            SaveServiceHelper.save(new DynamicObject[]{error});
        }
    }

    public static void saveWarn(String classInfo, String param, String tips, String warnMsg) {
        try {
            // The warn: marker ends up in both the log line and the stored tips; any exception,
            // including from the database save, is caught and logged rather than propagated.
            tips = "warn:" + tips;
            LOG.warn(VER + buildMsg(classInfo, param, tips) + ", msg = " + warnMsg);
            saveLog2DB(classInfo, param, tips, warnMsg);
        } catch (Throwable e) {
            LOG.error("BalLog save log error:", e);
        }
    }

    public static void saveError(String classInfo, String param, String tips, Throwable e) {
        try {
            error(classInfo, param, tips, e);
            // The stored message is capped at 1600 characters, larger than the 500 used by
            // buildMsgWithTraceId.
            saveLog2DB(classInfo, param, tips, parseMsg(e, 1600));
        } catch (Throwable x) {
            LOG.error("BalLog save log error:", x);
        }
    }

    public static String parseMsg(Throwable throwable, int size) {
        StringBuilder msgStr = new StringBuilder();
        try {
            // Only one level is unwrapped: a wrapper is replaced by its direct cause, and deeper
            // causes are ignored.
            throwable = throwable.getCause() == null ? throwable : throwable.getCause();
            msgStr.append(throwable.getMessage());
            msgStr.append("\r\n").append(throwable.getClass().getName());
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            int len = stackTrace.length;
            for (int i = 0; i < len; i++) {
                // The length is checked before each append, so the builder can overrun size by one
                // stack line before the next check cuts it back. Example: size 500, message and
                // class name take 480; the first frame brings it to 560, the next pass truncates
                // to 500 and returns. The check after the loop trims the last append.
                if (setLength(msgStr, size)) {
                    return msgStr.toString();
                }
                msgStr.append("\r\n").append(" at ").append(stackTrace[i]);
            }
            setLength(msgStr, size);
        } catch (Throwable e) {
            msgStr.append("BalLog parseMsg error");
            LOG.error("BalLog parseMsg log error:", e);
        }
        return msgStr.toString();
    }

    /**
     * Truncates and returns true only when over the limit; a builder exactly at size stays
     * untouched and returns false.
     */
    private static boolean setLength(StringBuilder msgStr, int size) {
        if (msgStr.length() > size) {
            msgStr.setLength(size);
            return true;
        }
        return false;
    }

    /**
     * Inspects the direct cause, or e itself when it has none, and returns a message only for a
     * SQLException; otherwise null, which makes both classifiers return false.
     */
    private static String getSqlErrorMsg(Throwable e) {
        Throwable cause = e.getCause();
        cause = cause == null ? e : cause;
        return cause instanceof SQLException ? cause.getMessage() : null;
    }

    public static boolean isUniqueError(Throwable e) {
        String msg = getSqlErrorMsg(e);
        // Matches unique-key violation wording from several databases, including the Oracle error
        // code.
        return msg != null && (msg.contains("Duplicate entry") || msg.contains("ORA-00001") || msg.contains("unique constraint") || msg.contains("唯一"));
    }

    public static boolean isDeadLockError(Throwable e) {
        String msg = getSqlErrorMsg(e);
        // Both capitalisations are listed because contains is case-sensitive.
        return msg != null && (msg.contains("Deadlock") || msg.contains("ORA-00060") || msg.contains("deadlock") || msg.contains("死锁"));
    }
}
