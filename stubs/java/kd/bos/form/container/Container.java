package kd.bos.form.container;

import kd.bos.form.control.Control;

/** Stand-in for the platform's container (a field set): it can be collapsed or expanded. */
public class Container extends Control {

    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public boolean isCollapse() {
        return collapse;
    }
}
