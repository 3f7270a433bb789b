package kd.bos.org.model;

/** Stand-in for the platform's data status of base data: the stored value. */
public enum StatusEnum {

    Temp("A"),
    UnChecked("B"),
    Checked("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
