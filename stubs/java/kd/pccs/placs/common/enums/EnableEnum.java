package kd.pccs.placs.common.enums;

/** Stand-in for the other application's enable flag, with its stored values. */
public enum EnableEnum {

    ENABLE("1"),
    DISABLE("0");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
