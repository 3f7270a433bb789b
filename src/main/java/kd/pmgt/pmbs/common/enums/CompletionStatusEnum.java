/*
 * Two completion states, on time or overdue, each stored as a string equal to its constant's name.
 */
package kd.pmgt.pmbs.common.enums;

public enum CompletionStatusEnum {

    ONTIMECOMPLETE("ONTIMECOMPLETE"),
    OVERDUECOMPLETE("OVERDUECOMPLETE");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
