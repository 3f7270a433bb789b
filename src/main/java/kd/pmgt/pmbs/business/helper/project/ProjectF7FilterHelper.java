package kd.pmgt.pmbs.business.helper.project;

import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class ProjectF7FilterHelper {

    /** The projects that may be picked: audited and enabled. */
    public static QFilter getProjectQFilter() {
        QFilter filter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        filter.and(new QFilter("enable", "=", "1"));
        return filter;
    }
}
