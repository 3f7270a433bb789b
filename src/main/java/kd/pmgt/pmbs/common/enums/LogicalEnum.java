package kd.pmgt.pmbs.common.enums;

/** The logic between a task and its predecessor: stored value. */
public enum LogicalEnum {

    START_START("SS"),
    FINISH_START("FS"),
    START_FINISH("SF"),
    FINISH_FINISH("FF");

    private final String value;

    LogicalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
