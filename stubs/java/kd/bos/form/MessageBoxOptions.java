package kd.bos.form;

/** Stand-in for the platform's buttons of a confirm. */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
