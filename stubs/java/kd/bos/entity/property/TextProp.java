package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's text property: its name and maximum length. */
public class TextProp implements IDataEntityProperty {

    private final String name;
    private final int maxLenth;

    public TextProp(String name, int maxLenth) {
        this.name = name;
        this.maxLenth = maxLenth;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
