package kd.pccs.placs.common.enums;

/** Stand-in for the other application's yes/no enum, with the values it stores. */
public enum DefaultEnum {

    YES("1"),
    NO("0");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
