package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

/** Stand-in for the platform's filter container init event: the list's common filter columns. */
public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
