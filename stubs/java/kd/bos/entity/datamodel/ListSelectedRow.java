package kd.bos.entity.datamodel;

/** Stand-in for the platform's row picked in a list: its primary key. */
public class ListSelectedRow {

    private final Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    /** A row of a list over an entry: the bill's pk, the entry row's pk and the row's place in the list. */
    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, int rowKey) {
        this(primaryKeyValue);
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.rowKey = rowKey;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
