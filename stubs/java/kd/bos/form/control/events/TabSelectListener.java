package kd.bos.form.control.events;

/** Stand-in for the platform's tab select listener. */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
