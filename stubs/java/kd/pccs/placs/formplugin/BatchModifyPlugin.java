package kd.pccs.placs.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the other application's batch-modify form of plan tasks: operation {@code confirm}
 * returns the persons and departments chosen (by id, a list for the multi ones) and closes.
 */
public class BatchModifyPlugin extends AbstractFormPlugin {

    private static final String[] FIELDS = {"assigner", "responsibleperson", "responsibledept", "multicooperationperson", "multicooperationdept"};

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"confirm".equals(e.getOperateKey())) {
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        for (String field : FIELDS) {
            Object value = getModel().getValue(field);
            if (value instanceof DynamicObject) {
                dataMap.put(field, ((DynamicObject) value).getPkValue());
            } else if (value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(row -> ids.add(row.getDynamicObject("fbasedataid").getPkValue()));
                dataMap.put(field, ids);
            }
        }
        getView().returnDataToParent(dataMap);
        getView().close();
    }
}
