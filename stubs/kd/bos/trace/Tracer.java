// Stand-in for the host platform: opens tracing spans that do nothing.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        // The span returned here is a lambda whose close does nothing, so nothing is recorded,
        // unlike the platform's tracer, whose spans are recorded for tracing.
        return () -> { };
    }
}
