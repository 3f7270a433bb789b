package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Stand-in for the platform's text field editor: whether the field must be filled in. */
public class TextEdit extends Control {

    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
