package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's control filter: the values a user chose in a filter column. */
public class ControlFilter {

    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<?> value) {
        this.fieldName = fieldName;
        this.value = new ArrayList<>(value);
    }

    public String getFieldName() {
        return fieldName;
    }

    @SuppressWarnings("rawtypes")
    public List getValue() {
        return value;
    }
}
