package kd.pccs.placs.business.utils.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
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
}
