package kd.pccs.placs.common.enums;

/** Stand-in for the other application's reporter types: who made a progress report. */
public enum PersonTypeEnum {

    RESPONSIBLEPERSON("1"),
    COOPERATIONPERSON("2"),
    SHARER("3");

    private final String value;

    PersonTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
