package kd.bos.bill;

/** Stand-in for the platform's bill status a bill form opens in. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
