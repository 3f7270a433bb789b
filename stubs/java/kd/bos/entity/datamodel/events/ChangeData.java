package kd.bos.entity.datamodel.events;

/** Stand-in for the platform's change of one value: the row and the new value. */
public class ChangeData {

    private final int rowIndex;
    private final Object newValue;
    private Object oldValue;

    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }

    public ChangeData(int rowIndex, Object newValue, Object oldValue) {
        this(rowIndex, newValue);
        this.oldValue = oldValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
