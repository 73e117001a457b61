package com.elderex.sdk.area;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table containing information about Namespace as character sequence prefix.
 */
@DatabaseTable(tableName = "Namespace")
public class Namespace {
    /**
     * One namespace row per area key; saving again with the same key overwrites the prefix.
     */
    @DatabaseField(columnName = "id", canBeNull = false, id = true)
    protected String mId = "";

    @DatabaseField(columnName = "namespace", canBeNull = false)
    protected String mValue = "";

    /**
     * No-args constructor required by ormlite
     */
    public Namespace() {

    }

    /**
     * Constructs an instance of the namespace table
     *
     * @param areaKey area key used as the row id
     * @param namespace String prefix for area
     */
    public Namespace(String areaKey, String namespace) {
        // Null for either argument violates the not-null columns when the row is saved.
        mId = areaKey;
        mValue = namespace;
    }
}
