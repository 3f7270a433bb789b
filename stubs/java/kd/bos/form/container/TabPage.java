package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Stand-in for the platform's tab page: a page of a tab, with its title. */
public class TabPage extends Control {

    private LocaleString text;

    public void setText(LocaleString text) {
        this.text = text;
    }

    public LocaleString getText() {
        return text;
    }
}
