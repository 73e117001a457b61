package com.elderex.sdk.area;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Table containing high-level info about one particular Area.
 * Contains info about area center coordinates and radius.
 */
@DatabaseTable(tableName = "Metadata")
public class Metadata {
    /**
     * The area key is the primary key, so saving another Metadata with the same key replaces this
     * row rather than adding one.
     */
    @DatabaseField(columnName = "id", canBeNull = false, id = true)
    protected String mId;

    /**
     * Stored through DataType.DATE; a null value is refused by the column constraint when the row
     * is written.
     */
    @DatabaseField(columnName = "validUntilDatetime", canBeNull = false, dataType = DataType.DATE)
    protected Date mValidUntilDatetime;

    @DatabaseField(columnName = "centerLatitude", canBeNull = false)
    protected double mCenterLatitude;

    @DatabaseField(columnName = "centerLongitude", canBeNull = false)
    protected double mCenterLongitude;
    
    /**
     * Stored as given; the setter accepts any value, including zero or negative.
     */
    @DatabaseField(columnName = "radius", canBeNull = false)
    protected double mRadius;

    /**
     * No-args constructor required by ormlite
     */
    public Metadata() {

    }

    /**
     * Constructs an instance of the metadata table
     *
     * @param key area key used as the row id
     */
    public Metadata(String key) {
        // Only the id is set; the date column must be filled before saving because it cannot be
        // null.
        mId = key;
    }

    /**
     * Getter for mValidUntilDatetime field of area metadata.
     *
     * @return The valid until date field
     */
    public final Date getValidUntilDatetime() {
        return mValidUntilDatetime;
    }

    /**
     * Setter for mValidUntilDatetime field of area metadata.
     *
     * @param value The new value of valid until date field
     */
    public final void setValidUntilDatetime(Date value) {
        mValidUntilDatetime = value;
    }

    /**
     * Getter for mCenterLatitude field of area metadata.
     *
     * @return The value of center latitude field
     */
    public final double getCenterLatitude() {
        return mCenterLatitude;
    }

    /**
     * Setter for mCenterLatitude field of area metadata.
     *
     * @param value The new value of center latitude field
     */
    public final void setCenterLatitude(double value) {
        mCenterLatitude = value;
    }

    /**
     * Getter for mCenterLongitude field of area metadata.
     *
     * @return The value of center longitude field
     */
    public final double getCenterLongitude() {
        return mCenterLongitude;
    }

    /**
     * Setter for mCenterLongitude field of area metadata.
     *
     * @param value The new value of center longitude field
     */
    public final void setCenterLongitude(double value) {
        mCenterLongitude = value;
    }

    /**
     * Getter for mRadius field of area metadata.
     *
     * @return The value of radius field
     */
    public final double getRadius() {
        return mRadius;
    }

    /**
     * Setter for mRadius field of area metadata.
     *
     * @param value The new value of radius field
     */
    public final void setRadius(double value) {
        mRadius = value;
    }

    /**
     * @return String representation of current class instance
     */
    @Override
    public String toString() {
        // Coordinates print with nine decimals and the radius with three, e.g. radius 12.5 prints
        // as 12.500.
        return String.format("(%s (id \"%s\") (validUntilDatetime %s) (centerLatitude %.9f) (centerLongitude %.9f) (radius %.3f))", getClass().getName(), mId, mValidUntilDatetime, mCenterLatitude, mCenterLongitude, mRadius);
    }
}
