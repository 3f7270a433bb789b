package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's grid row click event: the grid and the clicked row. */
public class RowClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
