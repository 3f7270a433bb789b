package kd.bos.db;

/** Stand-in for the platform's database route: every route leads to the one H2 database. */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
