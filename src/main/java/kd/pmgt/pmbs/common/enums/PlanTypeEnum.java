package kd.pmgt.pmbs.common.enums;

/** The type of a plan, the {@code plantype} of a major type or plan type: stored value. */
public enum PlanTypeEnum {
    MAINPLAN("MAINPLAN"),
    MAJORPLAN("MAJORPLAN"),
    DEPTPLAN("DEPTPLAN"),
    DEPTFENJIEPLAN("DEPTFENJIEPLAN"),
    PRIVATEPLAN("PRIVATEPLAN");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
