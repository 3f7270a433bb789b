/*
 * Answers with a set of bd_project ids built from two queries: creating-org projects first, then
 * team projects, with no duplicates.
 */
package kd.pmgt.pmbs.business.helper.project;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectTeamPermissionHelper {

    /**
     * The projects passing the filter that were created by one of the orgs, and, with team permission on,
     * those where the user is a member of the project team.
     */
    public static Set<Long> loadHasPermProjects(QFilter projectFilter, boolean isTeamPerm, Boolean withOrgs, long userId,
            List<Long> orgs, String appId, String formId) {
        // Insertion order is kept, and a project found by both routes appears once.
        Set<Long> projects = new LinkedHashSet<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(projectFilter);
        // A null withOrgs counts as false, and then the org list is ignored, so any project
        // passing the filter is kept.
        if (Boolean.TRUE.equals(withOrgs)) {
            filters.add(new QFilter("pmascreateorg", "in", orgs));
        }
        for (DynamicObject project : BusinessDataServiceHelper.load("bd_project", "id", filters.toArray(new QFilter[0]))) {
            projects.add(project.getLong("id"));
        }
        if (isTeamPerm) {
            for (DynamicObject member : BusinessDataServiceHelper.load("pmas_nowteam", "project",
                    new QFilter[] {new QFilter("member", "=", userId)})) {
                DynamicObject project = member.getDynamicObject("project");
                // Each team project is reloaded with the caller's filter, one query per
                // membership, so team rights never add a project the filter excludes. A member row
                // without a project is skipped.
                if (project != null && BusinessDataServiceHelper.load("bd_project", "id",
                        new QFilter[] {projectFilter, new QFilter("id", "=", project.getPkValue())}).length > 0) {
                    projects.add(project.getLong("id"));
                }
            }
        }
        return projects;
    }
}
