package kd.bos.dataentity.entity;

/** Stand-in for the platform's state of a data entity: whether it was read from (or written to) the database. */
public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
