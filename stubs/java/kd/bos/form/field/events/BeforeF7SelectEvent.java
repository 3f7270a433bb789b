package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's event before a base-data selector opens: its field, row and list parameter. */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final String sourceMethod;
    private boolean cancel;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeF7SelectEvent(Object source, String fieldName, int row, FormShowParameter formShowParameter, String sourceMethod) {
        super(source);
        this.fieldName = fieldName;
        this.row = row;
        this.formShowParameter = formShowParameter;
        this.sourceMethod = sourceMethod;
    }

    /**
     * The property here carries only the field's name, while the platform's event gives the
     * field's full property metadata.
     */
    public IDataEntityProperty getProperty() {
        return () -> fieldName;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
