// Stand-in for the host platform (kd.bos): a database transaction; the in-memory store has none.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    /**
     * Ends no transaction, unlike the platform, where close commits or rolls back.
     */
    @Override
    public void close() {
    }
}
