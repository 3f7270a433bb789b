package kd.bos.form.control;

/** Stand-in for the platform's state of an entry grid as the client last sent it: its selected rows. */
public class EntryState {

    private final int[] selectedRows;

    public EntryState(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public int[] getSelectedRows() {
        return selectedRows.clone();
    }
}
