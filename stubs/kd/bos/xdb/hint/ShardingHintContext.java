// Stand-in for the host platform: a sharding hint for the SQL that follows; there is one database here, so it does nothing.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
        return new ShardingHintContext();
    }

    public void set() {
    }

    @Override
    public void close() {
    }

    public static class ShardingHintCondition {

        /**
         * The column, filter type and value are ignored and nothing is kept, unlike the platform's
         * condition, which carries them into the hint.
         */
        public ShardingHintCondition(String column, FilterType type, Object value) {
        }
    }
}
