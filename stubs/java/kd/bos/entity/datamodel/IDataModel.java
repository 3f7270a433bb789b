package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the platform's data model, as the plug-ins see it. */
public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int start, int end);

    int getEntryRowCount(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    void beginInit();

    void endInit();

    void deleteEntryRows(String entryKey, int[] rows);

    int insertEntryRow(String entryKey, int parentRow);
}
