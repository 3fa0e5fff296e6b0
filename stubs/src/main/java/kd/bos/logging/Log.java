// Stand-in for the host platform: logger interface with {} placeholders.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Throwable t);
}
