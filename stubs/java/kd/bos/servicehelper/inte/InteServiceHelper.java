package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/** Stand-in for the platform's internationalisation service: a user's date format, from the user's stored setting. */
public class InteServiceHelper {

    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    public static String getDateFormat(long userId) {
        DynamicObject user = EntityStore.load("bos_user", userId);
        Object format = user == null ? null : user.get("dateformat");
        return format == null || format.toString().trim().isEmpty() ? DEFAULT_DATE_FORMAT : format.toString();
    }
}
