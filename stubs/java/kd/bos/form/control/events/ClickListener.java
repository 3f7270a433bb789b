package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's click listener. */
public interface ClickListener {

    void click(EventObject evt);
}
