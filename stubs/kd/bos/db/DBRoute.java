// Stand-in for the host platform: names a database route; every route reaches the one H2 database here.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
