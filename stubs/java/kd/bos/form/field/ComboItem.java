/*
 * A mutable holder of an id, a value and a caption, each null until set.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's combo item: a value and its caption. */
public class ComboItem {

    private String id;
    private String value;
    private LocaleString caption;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
