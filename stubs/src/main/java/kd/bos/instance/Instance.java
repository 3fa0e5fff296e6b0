// Stand-in for the host platform: identity of this node (one id per JVM).
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
    private static final String INSTANCE_ID = "node-" + ManagementFactory.getRuntimeMXBean().getName().replace('@', '-')
            + "-" + System.currentTimeMillis();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    public static String getClusterName() {
        return System.getProperty("bal.cluster", "local");
    }

    public static String getAppName() {
        return System.getProperty("bal.appName", "bal");
    }
}
