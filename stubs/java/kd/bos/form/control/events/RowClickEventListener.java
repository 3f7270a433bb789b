package kd.bos.form.control.events;

/** Stand-in for the platform's grid row click listener. */
public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);
}
