package kd.bos.form.control;

/** Stand-in for the platform's label control: the text it shows. */
public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
