package kd.pccs.placs.business.utils.task;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.IFormView;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.user.UserServiceHelper;

/** Stand-in for the other application's co-worker utility. */
public class MultiCooperationPersonUtils {

    /** Sets {@code multicooperationdept} (of the header, or of a row) to the first department of each co-worker. */
    public static void writeCodeptsByCoPersons(DynamicObjectCollection coPersons, IDataModel model, int rowIndex) {
        List<Long> depts = new ArrayList<>();
        for (DynamicObject coPerson : coPersons == null ? new ArrayList<DynamicObject>() : coPersons) {
            List<Long> userDepts = UserServiceHelper.getUserDepartment(coPerson.getLong("fbasedataid_id"), false);
            if (!userDepts.isEmpty() && !depts.contains(userDepts.get(0))) {
                depts.add(userDepts.get(0));
            }
        }
        model.setValue("multicooperationdept", depts, rowIndex);
    }

    /** Writes the persons and departments chosen in the batch-modify form to the selected task rows. */
    public static void dealBatchModifyPersons(IFormView view, Map<String, Object> dataMap) {
        if (dataMap == null) {
            return;
        }
        int[] rows = view.<EntryGrid>getControl("taskentity").getSelectRows();
        for (int row : rows) {
            for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                if (entry.getValue() != null) {
                    view.getModel().setValue(entry.getKey(), entry.getValue(), row);
                }
            }
        }
        view.updateView("taskentity");
    }

    /** Refuses a responsible person who is also one of the co-workers. */
    public static void hostAndCoMustBeDiffer(DynamicObject host, DynamicObjectCollection coPersons) {
        if (host == null || coPersons == null) {
            return;
        }
        for (DynamicObject coPerson : coPersons) {
            if (String.valueOf(host.getPkValue()).equals(String.valueOf(coPerson.getLong("fbasedataid_id")))) {
                throw new KDBizException(ResManager.loadKDString("负责人与协办人不能为同一人。", "MultiCooperationPersonUtils_0", "pmgt-pmpt-formplugin"));
            }
        }
    }

    /** Copies the referenced objects of a multi-base-data field of one object into a field of another. */
    public static void importMultiCooPersonOrDepts(DynamicObject target, String targetField, DynamicObject source, String sourceField) {
        DynamicObjectCollection targetRows = target.getDynamicObjectCollection(targetField);
        DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(sourceField);
        if (targetRows == null || sourceRows == null) {
            return;
        }
        targetRows.clear();
        for (DynamicObject sourceRow : sourceRows) {
            targetRows.addNew().set("fbasedataid", sourceRow.get("fbasedataid"));
        }
    }
}
