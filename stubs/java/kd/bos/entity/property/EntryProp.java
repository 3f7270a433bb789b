package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the platform's entry property: the entry's key. */
public class EntryProp implements IDataEntityProperty {

    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
