// Stand-in for the host platform: whether this is a production environment (system property bal.productEnv, default false).
package kd.bos.metadata.devportal;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return Boolean.getBoolean("bal.productEnv");
    }
}
