package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's set-filter event: the filters a list is about to query with. */
public class SetFilterEvent {

    private final List<QFilter> qFilters;
    private QFilter mainOrgQFilter;

    public SetFilterEvent(List<QFilter> qFilters, QFilter mainOrgQFilter) {
        this.qFilters = qFilters;
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
