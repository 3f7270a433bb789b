package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/** Stand-in for the platform's common filter column: caption, choices, default and whether it is an entity field. */
public class CommonFilterColumn extends FilterColumn {

    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private String defaultValue;
    private boolean mustInput;
    private boolean entityField = true;
    private boolean multi;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
