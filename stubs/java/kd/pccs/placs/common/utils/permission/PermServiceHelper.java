package kd.pccs.placs.common.utils.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Stand-in for the other application's permission utility: the orgs (with their sub-orgs) on which a
 * user was granted an operation of a form ({@code perm_userperm}).
 */
public class PermServiceHelper {

    public static List<Long> getAllPermOrgsByOperate(String viewType, String userId, String appId, String formId, String permItem) {
        QFilter[] filters = {new QFilter("user", "=", Long.valueOf(userId)), new QFilter("entity", "=", formId),
            new QFilter("permitem", "=", permItem)};
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : BusinessDataServiceHelper.load("perm_userperm", "org", filters)) {
            orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(grant.getLong("org"), true));
        }
        return new ArrayList<>(orgs);
    }
}
