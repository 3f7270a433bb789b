package kd.bos.orm.query;

/** Stand-in for the platform's compare types of a query filter. */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
