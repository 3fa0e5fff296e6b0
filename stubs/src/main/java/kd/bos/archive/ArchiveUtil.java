// Stand-in for the host platform: marks generated native SQL so that the dialect translator passes it on unchanged.
package kd.bos.archive;

public class ArchiveUtil {

    public static String wrapSQL(String sql, boolean nativeSql, boolean ddl) {
        return "/*dialect*/" + sql;
    }
}
