// Stand-in for the host platform: calls the plug-ins registered for an extension interface through java.util.ServiceLoader (META-INF/services), in order.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultPlugin, Class<T> type) {
        ServiceLoader.load(type).forEach(plugins::add);
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
    }

    /**
     * extPointId and filter are ignored in this stub, which finds plug-ins only through
     * ServiceLoader; the platform picks them by that extension point and filter.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointId, Object filter) {
        return new PluginProxy<>(defaultPlugin, type);
    }

    /** The result of each plug-in, in order; empty when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
