// Stand-in for the host platform: callback run after the transaction it was registered on ends.
package kd.bos.db.tx;

public interface CommitListener {

    void onCommitted();

    void onRollbacked();
}
