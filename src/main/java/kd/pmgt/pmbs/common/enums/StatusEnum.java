/*
 * Bill status stored as one letter: A for temporary save, B unchecked, C checked (audited).
 */
package kd.pmgt.pmbs.common.enums;

public enum StatusEnum {

    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
