package kd.bos.form;

/** Stand-in for the platform's ways of showing a form. */
public enum ShowType {
    Modal(0), MainNewTabPage(1), NonModal(2), InContainer(3);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
