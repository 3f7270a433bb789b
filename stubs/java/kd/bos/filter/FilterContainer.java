package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.control.Control;
import kd.bos.list.ListFilterParameter;

/**
 * Stand-in for the platform's filter container of a list: item 0 holds the common filter columns,
 * item 1 the scheme's filter grid; the context keeps the values a user chose, by field.
 */
public class FilterContainer extends Control {

    private final List<Control> items = new ArrayList<>();
    private final FilterContext context = new FilterContext();

    public FilterContainer() {
        items.add(new FilterGridView());
        items.add(new FilterGridView());
    }

    public List<Control> getItems() {
        return items;
    }

    public FilterContext getContext() {
        return context;
    }

    /** Stand-in for the filter container's context. */
    public static class FilterContext {

        private final Map<String, ControlFilter> controlFilters = new LinkedHashMap<>();
        private final ListFilterParameter clientQueryFilterParameter = new ListFilterParameter();
        private final ListFilterParameter fastQueryFilterParameter = new ListFilterParameter();

        public Map<String, ControlFilter> getControlFiltersMap() {
            return controlFilters;
        }

        /** The filters of the values chosen in the container's columns. */
        public ListFilterParameter getClientQueryFilterParameter() {
            return clientQueryFilterParameter;
        }

        /** The filters of the fast search box. */
        public ListFilterParameter getFastQueryFilterParameter() {
            return fastQueryFilterParameter;
        }
    }
}
