package kd.bos.org.model;

/** Stand-in for the platform's enable state of base data: the stored value. */
public enum EnableEnum {

    Enable("1"),
    Disable("0");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
