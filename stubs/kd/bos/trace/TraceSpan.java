// Stand-in for the host platform: a tracing span; nothing is traced here.
package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
