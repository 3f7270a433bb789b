/*
 * getPermOrgs reads the user's grants for an entity and permission item and expands each granted
 * org to its sub-orgs. The public methods either return those orgs or use them to query bd_project
 * by its creating org, pmascreateorg.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * The projects and orgs a user may work on, from the permissions granted to the user
 * ({@code perm_userperm}: user, org, entity, permission item; a grant on an org covers its sub-orgs).
 */
public class ProjectPermissionHelper {

    private static final String PROJECT = "bd_project";

    public static DynamicObject[] getPermProjectByStatus(List<Long> orgIds, boolean checkedOnly, String entityId,
            String permItem, Object other) {
        // Uses the current request's user, not a parameter.
        Set<Long> orgs = getPermOrgs(RequestContext.get().getUserId(), entityId, permItem);
        // Keeps only the orgs that are both granted and asked for; a null list empties the set.
        orgs.retainAll(orgIds == null ? Collections.emptyList() : orgIds);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("pmascreateorg", "in", orgs));
        // Status C is the checked status; without this filter, projects of any status are
        // returned.
        if (checkedOnly) {
            filters.add(new QFilter("status", "=", StatusEnum.CHECKED.getValue()));
        }
        return BusinessDataServiceHelper.load(PROJECT, "id,name,pmascreateorg", filters.toArray(new QFilter[0]));
    }

    /**
     * Each project becomes its own one-entry map of id to name, one map per project in load order.
     */
    public static List<Map<Long, String>> getProjectByProperMission(String userId) {
        List<Map<Long, String>> projects = new ArrayList<>();
        QFilter orgFilter = new QFilter("pmascreateorg", "in", getOrgListByProperMission(userId));
        for (DynamicObject project : BusinessDataServiceHelper.load(PROJECT, "id,name", new QFilter[] {orgFilter})) {
            Map<Long, String> map = new HashMap<>();
            map.put(project.getLong("id"), project.getString("name"));
            projects.add(map);
        }
        return projects;
    }

    /**
     * These are the orgs where the user holds view permission on bd_project.
     */
    public static Set<Long> getOrgListByProperMission(String userId) {
        return getPermOrgs(userId, PROJECT, "view");
    }

    public static List<Long> getAllPermOrgsByPermItem(String viewType, String userId, String appId, String entityId,
            String permItemId) {
        return new ArrayList<>(getPermOrgs(userId, entityId, permItemId));
    }

    /**
     * userId must be numeric text, because Long.valueOf throws NumberFormatException otherwise.
     */
    static Set<Long> getPermOrgs(String userId, String entityId, String permItem) {
        QFilter[] filters = {new QFilter("user", "=", Long.valueOf(userId)), new QFilter("entity", "=", entityId),
            new QFilter("permitem", "=", permItem)};
        // A set is used, so orgs reached through several grants appear once in first-seen order,
        // for example when a parent and its child are both granted.
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : BusinessDataServiceHelper.load("perm_userperm", "org", filters)) {
            orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(grant.getLong("org"), true));
        }
        return orgs;
    }

    /** The org structure pattern set for the org in a parameter ({@code pmbs_sysparam}), or null. */
    public static String getPatternIdByParam(long orgId, String paramKey) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("pmbs_sysparam", "value",
                new QFilter[] {new QFilter("number", "=", paramKey)});
        // A missing parameter row gives null.
        return param == null ? null : param.getString("value");
    }

    /** The given orgs and all their sub-orgs in the org structure of the pattern. */
    public static List<Long> getAllSubOrgUnitsByPattern(String pattern, List<Long> orgIds, String viewNumber) {
        // The orgs of every input are merged without duplicates, in input order.
        Set<Long> orgs = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(orgId, true));
        }
        return new ArrayList<>(orgs);
    }
}
