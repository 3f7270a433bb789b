/*
 * For each key, scans every stored entity; a key submitted anywhere maps to one empty status.
 */
package kd.bos.servicehelper.workflow;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * Stand-in for the platform's workflow service: a stored bill whose {@code billstatus} is "submitted"
 * (B) is in approval.
 */
public class WorkflowServiceHelper {

    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> statuses = new HashMap<>();
        for (String key : businessKeys) {
            for (String entity : EntityStore.entities()) {
                List<DynamicObject> bills = EntityStore.query(entity, new QFilter[] {new QFilter("id", "=", Long.valueOf(key)),
                    new QFilter("billstatus", "=", "B")}, null);
                if (!bills.isEmpty()) {
                    statuses.put(key, Collections.singletonList(new BizProcessStatus()));
                }
            }
        }
        return statuses;
    }
}
