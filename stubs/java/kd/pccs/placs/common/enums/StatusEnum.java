package kd.pccs.placs.common.enums;

/** Stand-in for the other application's bill statuses. */
public enum StatusEnum {

    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
