// Stand-in for the host platform: node liveness; only this JVM's node is known to be alive.
package kd.bos.monitor.service;

import kd.bos.instance.Instance;

public class LivingServiceUtils {
    public static boolean isInstanceAlive(String instanceId) {
        return Instance.getInstanceId().equals(instanceId);
    }
}
