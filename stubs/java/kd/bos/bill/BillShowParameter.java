package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's bill show parameter: a form parameter with the bill's pk. */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
