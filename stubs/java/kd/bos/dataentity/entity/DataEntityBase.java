package kd.bos.dataentity.entity;

/** Stand-in for the platform's data entity base: an object with a primary key. */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
