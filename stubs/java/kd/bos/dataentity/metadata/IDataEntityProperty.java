package kd.bos.dataentity.metadata;

/** Stand-in for the platform's entity property. */
public interface IDataEntityProperty {

    String getName();

    /** Sets this property's value on an object of the type. */
    default void setValueFast(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
    }
}
