// Stand-in for the platform: the thread's local transaction. The host's DBSql writes commit one by one, so
// begin/commit/rollback only mark whether the thread is inside a transaction; nothing is rolled back.
package com.evvalio.bpms.commons.database;

public class LocalTxManager {
    private static final LocalTxManager INSTANCE = new LocalTxManager();
    private final ThreadLocal<Boolean> inTx = ThreadLocal.withInitial(() -> false);

    public static LocalTxManager getInstance() {
        return INSTANCE;
    }

    public void begin() {
        inTx.set(true);
    }

    public void commit() {
        inTx.set(false);
    }

    public void rollback() {
        inTx.set(false);
    }

    public boolean inTransaction() {
        return inTx.get();
    }
}
