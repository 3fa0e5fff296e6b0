// Stand-in for the host platform: ends a transaction scope (commit or rollback) and resumes the outer one.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {

    private final TX.State state;
    private final TX.State suspended;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.State state, TX.State suspended, boolean owner) {
        this.state = state;
        this.suspended = suspended;
        this.owner = owner;
    }

    public void markRollback() {
        if (state != null) {
            state.rollbackOnly = true;
        }
    }

    public TXHandle setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        }
        return this;
    }

    @Override
    public void close() {
        if (closed || !owner) {
            closed = true;
            return;
        }
        closed = true;
        boolean committed = false;
        try {
            Connection conn = state == null ? null : state.conn;
            if (conn != null) {
                try {
                    if (state.rollbackOnly) {
                        conn.rollback();
                    } else {
                        conn.commit();
                        committed = true;
                    }
                } finally {
                    conn.close();
                }
            } else {
                committed = state != null && !state.rollbackOnly;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            TX.restore(suspended);
            if (state != null) {
                for (CommitListener listener : state.listeners) {
                    if (committed) {
                        listener.onCommitted();
                    } else {
                        listener.onRollbacked();
                    }
                }
            }
        }
    }
}
