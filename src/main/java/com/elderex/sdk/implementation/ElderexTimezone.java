/*
 * Holds a time zone's name, title, offsets and daylight-saving flag so it can be passed between
 * Android components as a Parcelable. The JSON constructor serializes the object back to text,
 * maps it onto the Timezone DTO through Gson, and copies each field. The parcel constructor and
 * writeToParcel use one fixed field order.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.dto.Timezone;
import com.elderex.sdk.obfuscated.ConversionException;
import com.elderex.sdk.obfuscated.GsonHolder;

import org.json.JSONObject;

public class ElderexTimezone implements Parcelable {
    String zone;
    private String title;
    private int offset;
    private int utcOffset;
    private boolean dst;

    public ElderexTimezone(){}

    /**
     * The JSON is turned back into text so Gson can map it; utc_offset in the DTO becomes
     * utcOffset here.
     */
    public ElderexTimezone(JSONObject dataJSon){
        try {
            GsonHolder gsonHolder = new GsonHolder();
            String dataStr = dataJSon.toString();
            Timezone timezone = gsonHolder.gson.fromJson(dataStr, Timezone.class);
            this.zone = timezone.zone;
            this.title = timezone.title;
            this.offset = timezone.offset;
            this.utcOffset = timezone.utc_offset;
            this.dst = timezone.dst;
        } catch (ConversionException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads in the order writeToParcel writes; dst is stored as a single byte where any non-zero
     * value means true.
     */
    protected ElderexTimezone(Parcel in) {
        zone = in.readString();
        title = in.readString();
        offset = in.readInt();
        utcOffset = in.readInt();
        dst = in.readByte() != 0;
    }

    public static final Creator<ElderexTimezone> CREATOR = new Creator<ElderexTimezone>() {
        @Override
        public ElderexTimezone createFromParcel(Parcel in) {
            return new ElderexTimezone(in);
        }

        @Override
        public ElderexTimezone[] newArray(int size) {
            return new ElderexTimezone[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(zone);
        dest.writeString(title);
        dest.writeInt(offset);
        dest.writeInt(utcOffset);
        // Writes dst as 1 or 0 because this code passes booleans through the parcel as bytes.
        dest.writeByte((byte) (dst ? 1 : 0));
    }
}
