package kd.pmgt.pmbs.common.enums;

/**
 * 编制周期: stored value of a plan's {@code planningcycle}.
 */
public enum PlanningCycleEnum {
    YEAR("YEAR"),
    HALFYEAR("HALFYEAR"),
    QUART("QUART"),
    MONTH("MONTH"),
    WEEK("WEEK");

    private final String value;

    PlanningCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
