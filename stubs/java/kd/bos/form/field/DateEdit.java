package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

/** Stand-in for the platform's date field control: the range a user may pick from. */
public class DateEdit extends Control {

    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
