// Stand-in for the host platform: per-query hints of the ORM (join type per property path).
package kd.bos.orm;

import java.util.function.Function;

public class ORMHint {
    public enum JoinHint {
        DEFAULT, INNER
    }

    private Function<String, JoinHint> joinHinter;

    public void setJoinHinter(Function<String, JoinHint> joinHinter) {
        this.joinHinter = joinHinter;
    }

    public Function<String, JoinHint> getJoinHinter() {
        return joinHinter;
    }
}
