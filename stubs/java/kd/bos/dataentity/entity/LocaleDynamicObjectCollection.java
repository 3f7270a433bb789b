package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's multi-language value as a change hands it on: one row a locale,
 * holding {@code localeid} and the field's text in that locale.
 */
public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(String fieldName, ILocaleString text) {
        super(new DynamicObjectType(fieldName));
        for (Map.Entry<String, String> locale : text.entrySet()) {
            DynamicObject row = addNew();
            row.set("localeid", locale.getKey());
            row.set(fieldName, locale.getValue());
        }
    }

    public IDataEntityProperty getLocaleIdProperty() {
        return () -> "localeid";
    }

    /** The value of the given property for the current locale (zh_CN). */
    public Object getCurrentLocaleValue(IDataEntityProperty property) {
        return "localeid".equals(property.getName()) ? "zh_CN" : new LocaleString().getLocaleValue();
    }
}
