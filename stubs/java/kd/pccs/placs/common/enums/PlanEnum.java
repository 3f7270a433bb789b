package kd.pccs.placs.common.enums;

/** Stand-in for the other application's plan status: stored value. */
public enum PlanEnum {
    CREATEING("CREATEING"),
    CHECKING("CHECKING"),
    PUBLISHED("PUBLISHED"),
    HISTORY("HISTORY");

    private final String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
