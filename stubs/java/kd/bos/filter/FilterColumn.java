package kd.bos.filter;

import kd.bos.form.control.Control;

/** Stand-in for the platform's filter column of a list: the field it filters. */
public class FilterColumn extends Control {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
