// Stand-in for the host platform: a scope for DataSets; nothing is held here, so closing does nothing.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
