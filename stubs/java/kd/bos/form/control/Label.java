package kd.bos.form.control;

/** Stand-in for the platform's label control: a control a user may click. */
public class Label extends Control {
}
