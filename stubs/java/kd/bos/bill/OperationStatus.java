package kd.bos.bill;

/** Stand-in for the platform's form status. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
