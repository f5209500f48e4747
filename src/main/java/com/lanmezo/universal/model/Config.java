/*
 * Holds the settings for a session as a fluent builder in which each setter stores one value and
 * returns the same instance so calls can be chained. Several getters resolve their value at read
 * time instead of returning the field. When the role is HOST and Universal.agent() yields an
 * agent, appId, environment, hap, reportChatContent and deadPartyTimeout come from that agent.
 * caseReportId prefers a stored GuestReady and reference prefers a stored Code. Changing the role,
 * agent, guestReady or code later therefore changes what these getters return.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;

/**
 * Universal configuration object.
 */
public class Config {
    /**
     * Fallback that deadPartyTimeout() returns when the resolved value is zero or negative; the
     * setter names its unit as seconds.
     */
    private static final int DEFAULT_DEAD_PARTY_TIMEOUT = 60;

    private boolean ignoreConsent;

    private long acdMask;

    private long acdValue;

    private String calleeId;

    private String hash;

    private String pin;

    private String referrer;

    private String suffix;

    private String uid;

    private String caseReportId;

    private String reference;

    /**
     * Starts as GUEST, so the agent overrides below stay inactive until role(HOST) is set.
     */
    private Session.Role role = Session.Role.GUEST;

    private String appId;

    /**
     * Used only when no host agent supplies an environment.
     */
    private Environment environment = Environment.PROD;

    private boolean reportChatContent;

    private String hap;

    private String mpi;

    /**
     * Zero until set; deadPartyTimeout() treats zero or less as unset and substitutes the default.
     */
    private int deadPartyTimeout;

    private GuestReady guestReady;

    private Code code;

    private Integer invitation;

    /**
     * Yields an agent only for HOST; for GUEST or ATTENDEE, or when Universal.agent() holds null,
     * each caller falls back to its own field.
     */
    private Agent agentIfRoleIsHost() {
        return this.role == Session.Role.HOST ? Universal.agent().get() : null;
    }

    public long acdMask() {
        return acdMask;
    }

    public long acdValue() {
        return acdValue;
    }

    public String appId() {
        Agent agent = this.agentIfRoleIsHost();
        return agent != null ? agent.appId() : appId;
    }

    public String calleeId() {
        return calleeId;
    }

    public String caseReportId() {
        // A stored GuestReady takes precedence, so the directly set caseReportId is read only
        // while guestReady is null.
        GuestReady guestReady = this.guestReady();
        return guestReady != null ? guestReady.caseReportId() : this.caseReportId;
    }

    public Code code() {
        return code;
    }

    /**
     * This value is consulted only when the role isn't HOST or no agent exists, and values of zero
     * or less read back as the default.
     */
    public Config deadPartyTimeout(int seconds) {
        this.deadPartyTimeout = seconds;
        return this;
    }

    public Environment environment() {
        Agent agent = this.agentIfRoleIsHost();
        return agent != null ? agent.environment() : this.environment;
    }

    public GuestReady guestReady() {
        return guestReady;
    }

    public String hap() {
        Agent agent = this.agentIfRoleIsHost();
        return agent != null ? agent.hap() : hap;
    }

    public String hash() {
        return hash;
    }

    public boolean ignoreConsent() {
        return ignoreConsent;
    }

    public Integer invitation() {
        return invitation;
    }

    public String mpi() {
        return mpi;
    }

    public String pin() {
        return pin;
    }

    public String reference() {
        // Same precedence as caseReportId: a stored Code's reference wins over the one set
        // directly.
        Code code = this.code();
        return code != null ? code.reference() : this.reference;
    }

    public String referrer() {
        return referrer;
    }

    public boolean reportChatContent() {
        Agent agent = this.agentIfRoleIsHost();
        // For a host with an agent, the agent's chatTranscript flag decides and the local field is
        // ignored.
        return agent != null ? agent.chatTranscript() : this.reportChatContent;
    }

    public Session.Role role() {
        return role;
    }

    public String suffix() {
        return suffix;
    }

    public String uid() {
        return uid;
    }

    public Config acdMask(long acdMask) {
        this.acdMask = acdMask;
        return this;
    }

    public Config acdValue(long acdValue) {
        this.acdValue = acdValue;
        return this;
    }

    public Config calleeId(String calleeId) {
        this.calleeId = calleeId;
        return this;
    }

    public Config code(Code code) {
        this.code = code;
        return this;
    }

    public int deadPartyTimeout() {
        Agent agent = this.agentIfRoleIsHost();
        // Example: a host whose agent reports 0 gets 0, which becomes 60; a guest configured with
        // deadPartyTimeout(30) gets 30; -5 from either source also becomes 60.
        int delay = agent != null ? agent.deadPartyTimeout() : this.deadPartyTimeout;
        return delay > 0 ? delay : DEFAULT_DEAD_PARTY_TIMEOUT;
    }

    public Config guestReady(GuestReady guestReady) {
        this.guestReady = guestReady;
        return this;
    }

    public Config hash(String hash) {
        this.hash = hash;
        return this;
    }

    public Config ignoreConsent(boolean ignoreConsent) {
        this.ignoreConsent = ignoreConsent;
        return this;
    }

    public Config invitation(Integer invitation) {
        this.invitation = invitation;
        return this;
    }

    public Config mpi(String mpi) {
        this.mpi = mpi;
        return this;
    }

    public Config pin(String pin) {
        this.pin = pin;
        return this;
    }

    public Config referrer(String referrer) {
        this.referrer = referrer;
        return this;
    }

    public Config role(Session.Role role) {
        this.role = role;
        return this;
    }

    public Config suffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public Config uid(String uid) {
        this.uid = uid;
        return this;
    }

    public Config caseReportId(String caseReportId) {
        this.caseReportId = caseReportId;
        return this;
    }

    public Config reference(String reference) {
        this.reference = reference;
        return this;
    }

    public Config appId(String appId) {
        this.appId = appId;
        return this;
    }

    public Config environment(Environment environment) {
        this.environment = environment;
        return this;
    }

    public Config hap(String hap) {
        this.hap = hap;
        return this;
    }

    public Config reportChatContent(boolean reportChatContent) {
        this.reportChatContent = reportChatContent;
        return this;
    }
}
