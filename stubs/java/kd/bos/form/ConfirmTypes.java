package kd.bos.form;

/** Stand-in for the platform's kinds of confirm. */
public enum ConfirmTypes {
    Default, Save, Delete, Fail
}
