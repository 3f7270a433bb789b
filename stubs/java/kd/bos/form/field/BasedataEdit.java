package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

/** Stand-in for the platform's base-data field control: the listeners told before its selector opens. */
public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> viewDetailListeners = new ArrayList<>();
    private QFilter qFilter;

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        viewDetailListeners.add(listener);
    }

    /** The host's part: a user asks for the detail of the value; false when a listener cancelled it. */
    public boolean fireBeforeF7ViewDetail(Object pkId) {
        BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(this, pkId);
        for (BeforeF7ViewDetailListener listener : viewDetailListeners) {
            listener.beforeF7ViewDetail(event);
        }
        return !event.isCancel();
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The host's part: the listeners a selector of this field raises {@code beforeF7Select} on. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

}
