/*
 * Turns the rows of any entity that pass one filter into combo box options, one option per row.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildCommonFilterList {

    public static List<ComboItem> buildComboItem(String entity, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        // Rows are ordered by id. Each option's id and value are the row's key as text, and its
        // caption is the row's name.
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id,name", new QFilter[] {filter}, "id")) {
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(obj.getPkValue()));
            item.setValue(String.valueOf(obj.getPkValue()));
            item.setCaption(new LocaleString(obj.getString("name")));
            items.add(item);
        }
        return items;
    }
}
