package kd.bos.base;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

/** Stand-in for the platform's base-data show parameter: a bill parameter with the status it opens in. */
public class BaseShowParameter extends BillShowParameter {

    public void setBillStatus(BillOperationStatus status) {
        setStatus(OperationStatus.valueOf(status.name()));
    }
}
