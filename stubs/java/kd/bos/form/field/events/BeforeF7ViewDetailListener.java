package kd.bos.form.field.events;

/** Stand-in for the platform's listener told before a base-data field shows the detail of its value. */
public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
