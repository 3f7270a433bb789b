package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;

public class ProjectF7FilterHelper {

    /** The projects that may be picked: audited and enabled. */
    public static QFilter getProjectQFilter() {
        QFilter filter = new QFilter("status", "=", StatusEnum.CHECKED.getValue());
        filter.and(new QFilter("enable", "=", EnableEnum.ENABLE.getValue()));
        return filter;
    }

    /** The ids of the projects that may be picked, of all the orgs the user has permission on. */
    public static Set<Long> getProjectF7QFilterByAllPermOrgList(IFormView view) {
        Set<Long> orgs = ProjectPermissionHelper.getOrgListByProperMission(RequestContext.get().getUserId());
        return getProjectF7QFilterByOrgList(view, new ArrayList<>(orgs));
    }

    /** The ids of the projects of these orgs that may be picked. */
    public static Set<Long> getProjectF7QFilterByOrgList(IFormView view, List<Long> orgList) {
        QFilter filter = getProjectQFilter().and(new QFilter("pmascreateorg", "in", orgList));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject project : BusinessDataServiceHelper.load("bd_project", "id", new QFilter[] {filter})) {
            ids.add(project.getLong("id"));
        }
        return ids;
    }
}
