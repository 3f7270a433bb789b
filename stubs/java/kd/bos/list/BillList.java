package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

/** Stand-in for the platform's bill list control: the rows a list shows and the row in focus. */
public class BillList extends Control {

    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The host's part: a user puts the focus on a row. */
    public void focusRow(int rowIndex) {
        focusRowPkId = rows.get(rowIndex).getPkValue();
    }
}
