// Stand-in for the host platform: a transaction scope; statements commit as they run here, so closing does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
