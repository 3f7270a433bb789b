package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the platform's result-set handler: turns a query's rows into the caller's value. */
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
