/*
 * Represents a pincode issued for a usecase. It is built from a Pincode resource and serialized
 * with Moshi. The constructor flattens the resource's attributes and relationship ids into fields.
 * resent and deleted start false and change only through applyState, which takes state from
 * another Code only when correspondsTo matches it. canBeResent reads those flags to decide whether
 * the code may be sent again.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Code {

    public enum Media {
        @Json(name = "sms") SMS,
        @Json(name = "email") EMAIL,
        @Json(name = "url") URL,
    }

    @Json(name = "resent")
    boolean resent;

    @Json(name = "deleted")
    boolean deleted;

    @Json(name = "value")
    final String value;

    @Json(name = "mpi")
    final String mpi;

    @Json(name = "reference")
    final String reference;

    @Json(name = "recipient")
    final String recipient;

    @Json(name = "url")
    final String url;

    @Json(name = "media")
    Media media;

    @Json(name = "usecase")
    final String usecaseId;

    @Json(name = "caseReportId")
    String caseReportId;

    /**
     * attributes.media must not be null, because switching on a null enum throws a
     * NullPointerException. A media constant outside these three cases leaves media null. The
     * usecase and case-report ids are null when their relationship unwraps to nothing.
     */
    public Code(Pincode pincode) {
        this.value = pincode.id;
        Pincode.Attributes attributes = pincode.attributes;
        this.mpi = attributes.mpi;
        this.reference = attributes.reference;
        this.recipient = attributes.recipient;
        this.url = attributes.url;
        switch (attributes.media) {
            case SMS:
                this.media = Media.SMS;
                break;
            case EMAIL:
                this.media = Media.EMAIL;
                break;
            case URL:
                this.media = Media.URL;
                break;
        }
        JsonApi.Linkage usecase=JsonApi.Wrapper.unwrap(pincode.relationships.usecase);
        this.usecaseId= (usecase!=null) ? usecase.id() : null;
        JsonApi.Linkage report=JsonApi.Wrapper.unwrap(pincode.relationships.caseReport);
        this.caseReportId= (report!=null) ? report.id() : null;
    }

    /**
     * Only SMS and email codes that have not been resent qualify. URL codes and codes with no
     * media return false.
     */
    public boolean canBeResent() {
        if (this.media == null) {
            return false;
        }
        switch (this.media) {
            case SMS:
            case EMAIL:
                return !isResent();
            default:
                return false;
        }
    }

    public String caseReportId() {
        return caseReportId;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so two codes that both lack a usecase match on
     * value alone. Example: value A with usecase u1 matches A/u1 but not A/u2.
     */
    boolean correspondsTo(Code code) {
        if (code == null) {
            return false;
        }
        return TextUtils.equals(code.value(), value()) && TextUtils.equals(code.usecaseId(), usecaseId());
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isResent() {
        return resent;
    }

    public Media media() {
        return media;
    }

    public String mpi() {
        return mpi;
    }

    public String recipient() {
        return recipient;
    }

    public String reference() {
        return reference;
    }

    public String url() {
        return url;
    }

    public String usecaseId() {
        return usecaseId;
    }

    public String value() {
        return value;
    }

    /**
     * Copies only the two state flags; every other field stays as built.
     */
    void applyState(Code code) {
        if (code != null && correspondsTo(code)) {
            this.resent = code.resent;
            this.deleted = code.deleted;
        }
    }
}
