// Stand-in for the host platform: a transaction scope; statements commit as they run here, so closing does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /** Statements have already committed here, so a marked rollback undoes nothing. */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
