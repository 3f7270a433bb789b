package kd.pccs.placs.common.enums;

/** Stand-in for the other application's plan type, the {@code plantype} of a major type: stored value. */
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
