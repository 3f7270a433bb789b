package kd.pmgt.pmbs.common.enums;

/**
 * 是否: stored value of a yes/no field such as {@code achievementnode} or {@code islatest}.
 */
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
