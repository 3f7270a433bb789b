package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the platform's field editor: whether a save requires its field. */
public class FieldEdit extends Control {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
