package kd.bos.list;

import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IPageCache;

/** Stand-in for the platform's list cache: what a list keeps with its page, here its last filter parameter. */
public class ListCache {

    private static final Map<IPageCache, ListFilterParameter> FILTERS = new WeakHashMap<>();

    private final IPageCache pageCache;

    public ListCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public ListFilterParameter getListViewFilterParameter() {
        synchronized (FILTERS) {
            return FILTERS.computeIfAbsent(pageCache, cache -> new ListFilterParameter());
        }
    }

    public void setListViewFilterParameter(ListFilterParameter parameter) {
        synchronized (FILTERS) {
            FILTERS.put(pageCache, parameter);
        }
    }
}
