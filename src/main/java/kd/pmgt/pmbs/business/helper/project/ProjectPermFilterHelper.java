package kd.pmgt.pmbs.business.helper.project;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListView;
import kd.bos.metadata.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/** How a form's rows are tied to the org that grants permission on them. */
public class ProjectPermFilterHelper {

    public static String getOrgKey(String formId) {
        return FormMetadata.get(formId).getDataEntityType().getBaseDataTarget("org") != null ? "org" : "project.pmascreateorg";
    }

    public static String getOrgFilterKey(String formId) {
        return getOrgKey(formId) + ".id";
    }

    /** Whether project team members see their projects whatever their org grants (param {@code teamperm}). */
    public static boolean getTeamPermSysParam() {
        DynamicObject[] params = BusinessDataServiceHelper.load("pmbs_sysparam", "value",
                new QFilter[] {new QFilter("number", "=", "teamperm")});
        return params.length > 0 && params[0].getBoolean("value");
    }

    public static Map<String, Set<Long>> getHasPermOrgMap(IListView listView, String orgKey, String orgFilterKey) {
        Set<Long> orgs = new LinkedHashSet<>();
        // Rows tied to their project's org are granted through the project's view permission.
        String entityId = orgKey.startsWith("project.") ? "bd_project" : listView.getBillFormId();
        QFilter[] filters = {new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId())),
            new QFilter("entity", "=", entityId), new QFilter("permitem", "=", "view")};
        for (DynamicObject grant : BusinessDataServiceHelper.load("perm_userperm", "org", filters)) {
            orgs.addAll(OrgServiceHelper.getAllSubordinateOrgs(grant.getLong("org"), true));
        }
        Map<String, Set<Long>> map = new HashMap<>();
        map.put(orgFilterKey, orgs);
        return map;
    }
}
