// Stand-in for the host platform: thread-bound transactions, one JDBC connection per transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TX {

    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

    static final class State {
        Connection conn;
        boolean rollbackOnly;
        final List<CommitListener> listeners = new ArrayList<>();
    }

    public static TXHandle required() {
        State cur = CURRENT.get();
        return cur != null ? new TXHandle(cur, cur, false) : requiresNew();
    }

    public static TXHandle requiresNew() {
        return begin(new State());
    }

    public static TXHandle requiresNew(String tag) {
        return requiresNew();
    }

    public static TXHandle notSupported(String tag) {
        return begin(null);
    }

    private static TXHandle begin(State state) {
        TXHandle handle = new TXHandle(state, CURRENT.get(), true);
        CURRENT.set(state);
        return handle;
    }

    static void restore(State suspended) {
        CURRENT.set(suspended);
    }

    public static void addCommitListener(CommitListener listener) {
        State cur = CURRENT.get();
        if (cur == null) {
            throw new IllegalStateException("addCommitListener needs an active transaction");
        }
        cur.listeners.add(listener);
    }

    /**
     * Connection of the thread's current transaction, opened by the opener on first use; null when
     * no transaction is active (the caller then works in auto-commit mode).
     */
    public static Connection currentConnection(Callable<Connection> opener) throws Exception {
        State cur = CURRENT.get();
        if (cur != null && cur.conn == null) {
            cur.conn = opener.call();
            cur.conn.setAutoCommit(false);
        }
        return cur == null ? null : cur.conn;
    }
}
