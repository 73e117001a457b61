package com.elderex.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification built from a rule payload; fields start with a generic title, text and map icon.
 */
public class ElderexNotification implements Parcelable {
    private String title = "ELDEREX";
    private String shortText = "New notification";
    private int icon = android.R.drawable.ic_dialog_map;
    private JSONObject payload;
    private String webPageUrl;
    private String passbookUrl;
    private String serverUrl;
    private String deepLinkUrl;
    private String bigIconUrl;


    public ElderexNotification() {

    }


    /**
     * Constructs a notification from a received payload.
     *
     * @param aPayload    The payload containing the entire message.
     * @param aWebPageUrl The url of the web page attached to the notification.
     */
    public ElderexNotification(JSONObject aPayload, String aWebPageUrl, String aPassbookUrl, String aServerUrl, String aDeepLinkUrl, Context aContext) {
        // Passes "ELDEREX" as the title, which the full constructor swaps for the app label when a
        // context is given.
        this("ELDEREX", aPayload, android.R.drawable.ic_dialog_map, aWebPageUrl, aPassbookUrl, aServerUrl, aDeepLinkUrl, aContext);
    }


    public ElderexNotification(String aTitle, JSONObject aPayload, int anIcon, String aWebPageUrl, String aPassbookUrl, String aServerUrl, String aDeepLinkUrl) {
        this(aTitle, aPayload, anIcon, aWebPageUrl, aPassbookUrl, aServerUrl, aDeepLinkUrl, null);
    }

    public ElderexNotification(String aTitle, JSONObject aPayload, int anIcon, String aWebPageUrl, String aPassbookUrl, String aServerUrl, String aDeepLinkUrl, Context aContext) {
        // Without a usable title the application label is used, when a context is available
        if (aTitle == null || "ELDEREX".equals(aTitle) || aTitle.isEmpty()) {
            if (aContext != null) {
                // The application label: its resource, else its plain text, else the package name.
                title = aContext.getApplicationInfo().loadLabel(aContext.getPackageManager()).toString();
            } else {
                // With no context the original title is kept, even if null or empty.
                title = aTitle;
            }
        } else {
            title = aTitle;
        }

        payload = aPayload;
        // Missing "alertBody" gives null, replacing the default text; aPayload must not be null.
        shortText = aPayload.optString("alertBody", null);
        // An icon of 0 falls back to the map icon.
        if (anIcon == 0) {
            icon = android.R.drawable.ic_dialog_map;
        } else {
            icon = anIcon;
        }
        webPageUrl = aWebPageUrl;
        passbookUrl = aPassbookUrl;
        serverUrl = aServerUrl;
        deepLinkUrl = aDeepLinkUrl;
        // Missing "bigIconUrl" leaves it null.
        bigIconUrl = aPayload.optString("bigIconUrl", null);
    }

    public String title() {
        return title;
    }

    public String shortText() {
        return shortText;
    }

    public int icon() {
        return icon;
    }

    public JSONObject payload() {

        return payload;
    }

    public String webPageUrl() {
        return webPageUrl;
    }

    public String passbookUrl() {
        return passbookUrl;
    }

    public String deepLinkUrl() {
        return deepLinkUrl;
    }

    public String serverUrl() {
        return serverUrl;
    }

    public String bigIconUrl() {
        return bigIconUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public void setPassbookUrl(String passbookUrl) {
        this.passbookUrl = passbookUrl;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public void setBigIconUrl(String bigIconUrl) {
        this.bigIconUrl = bigIconUrl;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor field by field.
        dest.writeString(title);
        dest.writeString(shortText);
        dest.writeInt(icon);
        dest.writeString(webPageUrl);
        dest.writeString(passbookUrl);
        dest.writeString(serverUrl);
        dest.writeString(deepLinkUrl);
        dest.writeString(bigIconUrl);
        // The payload goes last as JSON text, or null when there is none.
        dest.writeString(payload == null ? null : payload.toString());
    }

    protected ElderexNotification(Parcel in) {
        title = in.readString();
        shortText = in.readString();
        icon = in.readInt();
        webPageUrl = in.readString();
        passbookUrl = in.readString();
        serverUrl = in.readString();
        deepLinkUrl = in.readString();
        bigIconUrl = in.readString();
        String payloadString = in.readString();
        try {
            // Without a payload, or on a JSON parse failure, payload stays null and the other
            // fields are kept.
            if (payloadString != null)
                payload = new JSONObject(payloadString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static final Creator<ElderexNotification> CREATOR = new Creator<ElderexNotification>() {
        @Override
        public ElderexNotification createFromParcel(Parcel in) {
            return new ElderexNotification(in);
        }

        @Override
        public ElderexNotification[] newArray(int size) {
            return new ElderexNotification[size];
        }
    };
}
