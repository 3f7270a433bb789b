package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Stand-in for the platform's SQL builder: SQL text with its parameters, {@code ?} for each. */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String column, List<?> values) {
        List<?> items = values == null ? Collections.emptyList() : values;
        if (items.isEmpty()) {
            sql.append(" 1 = 0 ");
            return this;
        }
        sql.append(' ').append(column).append(" IN (").append(String.join(",", Collections.nCopies(items.size(), "?"))).append(") ");
        params.addAll(items);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
