/*
 * Base class for stored objects, holding the row id assigned after insert and the key column's
 * name.
 */
package com.quarofen.core.sqlite.schema.object;

public class SQLiteObject
{
    private int _objectId;

    public int getObjectId()
    {
        return _objectId;
    }

    public void setObjectId(int objectId)
    {
        _objectId = objectId;
    }

    public String getUniqueIdentifierProperty()
    {
        return "objectId";
    }
}
