// Stand-in for the host platform: the developer (ISV) of this environment, from system property bal.isv (default
// "dev"; an empty value means none is set).
package kd.bos.isv;

import kd.bos.entity.ISVInfo;

public class ISVService {
    public static ISVInfo getISVInfo() {
        String id = System.getProperty("bal.isv", "dev").trim();
        return new ISVInfo(id.isEmpty() ? null : id);
    }
}
