// Stand-in for the host platform: loggers on java.util.logging; level from system property bal.log.level (default WARNING).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        logger.setLevel(Level.parse(System.getProperty("bal.log.level", "WARNING")));
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                log(logger, Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log(logger, Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.logp(Level.SEVERE, logger.getName(), null, msg, t);
            }
        };
    }

    // Each {} takes the next argument; a Throwable left over at the end is logged as the cause.
    private static void log(Logger logger, Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int argIdx = 0;
        int from = 0;
        int at;
        while ((at = msg.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
            sb.append(msg, from, at).append(args[argIdx++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        Throwable t = null;
        if (args != null && argIdx < args.length && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        logger.logp(level, logger.getName(), null, sb.toString(), t);
    }
}
