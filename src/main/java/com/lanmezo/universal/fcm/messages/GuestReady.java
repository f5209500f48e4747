package com.lanmezo.universal.fcm.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.moshi.Json;

/**
 * Payload of a "guest-ready" push message. It is Parcelable so it can be carried in a Bundle or
 * Intent.
 */
public class GuestReady implements Parcelable {
    public static final String KEY = "guest-ready";

    @Json(name = "pincode")
    private String pincode;

    @Json(name = "usecase")
    private int usecaseId;

    @Json(name = "guest-uid")
    private String guestUid;

    @Json(name = "rtcc-token")
    private String rtccToken;

    @Json(name = "case-report-id")
    private String caseReportId;

    public GuestReady() {
    }

    public String caseReportId() {
        return caseReportId;
    }

    /**
     * Ensures this message relates to an agent-provided pincode and its associated usecase identifier.
     *
     * @param code possibly {@code null} provided agent code
     * @return {@code true} when this ready message relates to the provided pincode, {@code false} otherwise
     */
    public boolean correspondsTo(com.lanmezo.universal.agent.Code code) {
        // This message's pincode must be set, while a null code.value() simply yields false. The
        // usecase is compared as a decimal string: 42 matches "42" but not "042".
        return code != null
                && pincode.equals(code.value())
                && String.valueOf(usecaseId).equals(code.usecaseId());
    }

    public String guestUid() {
        return guestUid;
    }

    public String pincode() {
        return pincode;
    }

    public String rtccToken() {
        return rtccToken;
    }

    public int usecaseId() {
        return usecaseId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the same order the Parcel constructor reads them.
        dest.writeString(pincode);
        dest.writeInt(usecaseId);
        dest.writeString(guestUid);
        dest.writeString(rtccToken);
        dest.writeString(caseReportId);
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected GuestReady(Parcel in) {
        pincode = in.readString();
        usecaseId = in.readInt();
        guestUid = in.readString();
        rtccToken = in.readString();
        caseReportId = in.readString();
    }

    public static final Creator<GuestReady> CREATOR = new Creator<GuestReady>() {
        @Override
        public GuestReady createFromParcel(Parcel in) {
            return new GuestReady(in);
        }

        @Override
        public GuestReady[] newArray(int size) {
            return new GuestReady[size];
        }
    };

    /**
     * Ensures the provided message matches the same pincode and same usecase identifier.
     *
     * @param msg other message to match with this one
     * @return {@code true} when both messages relate to the same pincode and usecase identifier, {@code  false} otherwise
     */
    public boolean correspondsTo(GuestReady msg) {
        // Only pincode and usecase are compared, not the guest uid or the tokens. This message's
        // pincode must be non-null.
        return msg != null && pincode.equals(msg.pincode) && usecaseId == msg.usecaseId;
    }
}
