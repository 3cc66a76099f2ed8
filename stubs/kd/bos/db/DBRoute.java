/*
 * Stand-in for the host platform's DBRoute: the named database routes.
 */
package kd.bos.db;

public enum DBRoute {
    basedata;

    public String getRouteKey() {
        return name();
    }
}
