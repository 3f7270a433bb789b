package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/** Stand-in for the platform's tab container: its pages are selected by key. */
public class Tab extends Control {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Shows a page; as on the platform's client, showing it raises the select event. */
    public void activeTab(String tabKey) {
        select(tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The host's part: the page shown when the form opens (the first of its pages). */
    public void setDefaultTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The host's part: a user's selection of a page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener listener : tabSelectListeners) {
            listener.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
