package kd.bos.form.field;

/** Stand-in for the platform's multi-base-data field control: a base-data field of several objects. */
public class MulBasedataEdit extends BasedataEdit {
}
