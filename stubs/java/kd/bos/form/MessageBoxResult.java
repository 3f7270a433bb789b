package kd.bos.form;

/** Stand-in for the platform's answers to a confirm. */
public enum MessageBoxResult {
    Yes, No, Cancel
}
