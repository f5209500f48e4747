/*
 * Moshi model of the invitation API response. It holds an invitation record that points to a
 * conference id, plus arrays of conferences and members. The accessors find the invited conference
 * by that id and derive expiry, mpi, case report id and the host's login from it. The
 * "conferenceInvitation" object must be present, since its fields are read without a null check.
 */
package com.lanmezo.universal.guest;

import android.text.TextUtils;

import com.squareup.moshi.Json;

/**
 * All these objects are mapped straight, as most as possible, onto the invitation API response.
 */
public class Invitation {
    @Json(name = "members")
    private Invitation.Member[] members;

    public String caseReportId() {
        final Conference conference = conference();
        if (conference == null) return null;
        return conference.caseReportId;
    }

    /**
     * Linear search by id. Returns null when the conferences array is missing or empty, or when no
     * entry has the invitation's conference id.
     */
    public Conference conference() {
        final int id = data.conferenceId;
        if (conferences == null || conferences.length == 0) return null;

        for (Invitation.Conference conference : conferences) {
            if (conference.id == id) return conference;
        }

        return null;
    }

    @Json(name = "conferences")
    private Invitation.Conference[] conferences;

    @Json(name = "conferenceInvitation")
    private Invitation.Data data;

    /**
     * An invitation whose conference cannot be found counts as expired. Otherwise any non-empty
     * "expired" string marks it expired.
     */
    public boolean isExpired() {
        final Conference conference = conference();
        return conference == null || !TextUtils.isEmpty(conference.expired);
    }

    public String mpi() {
        final Conference conference = conference();
        if (conference == null) return null;
        return conference.mpi;
    }

    public String suffix() {
        return data.suffix;
    }

    /**
     * Returns the login of the member whose id equals the conference's host id. Returns null when
     * the conference or the matching member is not found. The members array must be present.
     */
    public String uid() {
        final Conference conference = conference();
        if (conference == null) return null;
        final int hostId = conference.hostId;

        for (Invitation.Member member : members) {
            if (member.id == hostId) return member.login;
        }

        return null;
    }

    private static class Data {

        @Json(name = "conference")
        int conferenceId;

        @Json(name = "suffix")
        String suffix;

        @Json(name = "id")
        int id;
    }

    private static class Member {

        @Json(name = "login")
        String login;

        @Json(name = "id")
        int id;
    }

    public static class Conference {
        @Json(name = "expired")
        String expired;

        @Json(name = "case_id")
        String caseReportId;

        @Json(name = "mpi")
        String mpi;

        @Json(name = "host")
        int hostId;

        @Json(name = "id")
        int id;
    }
}
