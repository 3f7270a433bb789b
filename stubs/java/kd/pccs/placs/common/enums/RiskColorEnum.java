package kd.pccs.placs.common.enums;

/** Stand-in for the other application's task risk colours. */
public enum RiskColorEnum {

    NOCOLOR("nocolor"),
    YELLOW("yellow"),
    RED("red");

    private final String value;

    RiskColorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
