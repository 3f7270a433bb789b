package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's user service: a user's departments are the rows of its {@code entryentity}. */
public class UserServiceHelper {

    /** The user's departments; with {@code inChargeOnly} only those the user is in charge of. */
    public static List<Long> getUserDepartment(long userId, boolean inChargeOnly) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = EntityStore.load("bos_user", userId);
        if (user == null || user.getDynamicObjectCollection("entryentity") == null) {
            return depts;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            if (row.getDynamicObject("dpt") != null && (!inChargeOnly || row.getBoolean("isincharge"))) {
                depts.add((Long) row.getDynamicObject("dpt").getPkValue());
            }
        }
        return depts;
    }
}
