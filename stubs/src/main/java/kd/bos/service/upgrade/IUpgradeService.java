// Stand-in for the host platform: hook that the upgrade runner calls after a version's SQL scripts ran.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
