package kd.bos.form.field;

/** Stand-in for the platform's multi-select base-data field control. */
public class MulBasedataEdit extends BasedataEdit {
}
