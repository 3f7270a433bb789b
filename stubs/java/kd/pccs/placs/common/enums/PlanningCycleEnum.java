package kd.pccs.placs.common.enums;

/** Stand-in for the other application's planning cycle: stored value. */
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

    public static PlanningCycleEnum getEnumByValue(Object value) {
        for (PlanningCycleEnum item : values()) {
            if (item.value.equals(value == null ? null : value.toString())) {
                return item;
            }
        }
        return null;
    }
}
