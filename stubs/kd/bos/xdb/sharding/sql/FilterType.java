// Stand-in for the host platform: how a sharding hint condition matches.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
