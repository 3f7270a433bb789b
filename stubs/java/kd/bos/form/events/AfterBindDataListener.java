package kd.bos.form.events;

/** Stand-in for the platform's listener told after a control bound its data. */
public interface AfterBindDataListener {

    void afterBindData(AfterBindDataEvent e);
}
