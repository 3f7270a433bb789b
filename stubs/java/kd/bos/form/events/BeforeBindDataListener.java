package kd.bos.form.events;

/** Stand-in for the platform's listener told before a control binds its data. */
public interface BeforeBindDataListener {

    void beforeBindData(BeforeBindDataEvent e);
}
