/*
 * Holds the local record of a registered agent, which Moshi serializes under the names in the Json
 * annotations. create seeds it with the registration value as token and with the environment.
 * update(Identity) then copies profile, consent and recording data from an identity response, and
 * update(includes) takes the app id, call path and timeouts from the first included Provider. Both
 * update methods return this, so calls can be chained.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.squareup.moshi.Json;

import java.util.Date;

public class Agent {

    /**
     * Only token and env are set here; every other field keeps its default until an update method
     * runs.
     */
    static Agent create(Registration registration, Environment env) {
        final Agent agent = new Agent();
        agent.env = env;
        agent.token = registration.value();
        return agent;
    }

    /**
     * hap is rtccEnv and hapPath joined by CallUtils.joinPaths.
     */
    private void update(Provider provider) {
        final Provider.Attributes attributes = provider.attributes;
        this.appId = attributes.appId;
        this.hap = CallUtils.joinPaths(attributes.rtccEnv, attributes.hapPath);
        this.chatTranscript=attributes.chatTranscript;
        this.deadPartyTimeout=attributes.deadpartyTimeout;
    }

    /**
     * Overwrites every profile field, writing null wherever the response omits a value.
     * Boolean.TRUE.equals turns a missing requireConsent or recording into false.
     */
    Agent update(Identity identity) {
        final Identity.Attributes attributes = identity.attributes;
        this.login = attributes.login;
        this.name = attributes.displayName;
        this.language = attributes.language;
        this.email = attributes.email;
        this.phone = attributes.phoneNumber;
        this.fcmToken = attributes.fcmToken;
        this.registrationDate = attributes.registeredAt;
        this.lastConnectionDate = attributes.connectedAt;
        this.requireConsent = Boolean.TRUE.equals(attributes.requireConsent);
        this.recording = Boolean.TRUE.equals(attributes.recording);
        return this;
    }

    /**
     * A null array leaves the agent unchanged. Entries that are not a Provider are skipped, and
     * only the first Provider is applied.
     */
    Agent update(JsonApi.Included[] includes) {
        if (includes == null) {
            return this;
        }
        for (JsonApi.Included include : includes) {
            if (include instanceof Provider) {
                update((Provider) include);
                break;
            }
        }
        return this;
    }

    /**
     * Treats null as false, as update(Identity) does.
     */
    void requireConsent(Boolean requireConsent) {
        this.requireConsent = Boolean.TRUE.equals(requireConsent);
    }

    @Json(name = "token")
    private String token;

    public String token() {
        return token;
    }

    @Json(name = "env")
    private Environment env;

    /**
     * Falls back to PROD when no environment was set, for example on a record created with a null
     * env.
     */
    public Environment environment() {
        return (this.env != null) ? this.env : Environment.PROD;
    }

    @Json(name = "registration")
    private Date registrationDate;

    public Date registrationDate() {
        return registrationDate;
    }

    @Json(name = "connection")
    private Date lastConnectionDate;

    public Date lastConnectionDate() {
        return lastConnectionDate;
    }

    @Json(name = "login")
    private String login;

    public String login() {
        return login;
    }

    @Json(name = "name")
    private String name;

    public String name() {
        return name;
    }

    @Json(name = "language")
    private String language;

    public String language() {
        return language;
    }

    /**
     * chatTranscript and deadPartyTimeout keep these defaults until update(includes) finds a
     * Provider.
     */
    @Json(name = "chatTranscript")
    private boolean chatTranscript=false;

    public boolean chatTranscript() {
        return chatTranscript;
    }

    @Json(name = "deadPartyTimeout")
    private int deadPartyTimeout=0;

    public int deadPartyTimeout() {
        return deadPartyTimeout;
    }

    @Json(name = "recording")
    private boolean recording;

    public boolean recording() {
        return recording;
    }

    @Json(name = "email")
    private String email;

    public String email() {
        return email;
    }

    @Json(name = "phone")
    private String phone;

    public String phone() {
        return phone;
    }

    @Json(name = "fcmToken")
    private String fcmToken;

    /**
     * Replaces the token taken from the identity; the next update(Identity) overwrites it again.
     */
    public void fcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String fcmToken() {
        return fcmToken;
    }

    @Json(name = "appId")
    private String appId;

    public String appId() {
        return appId;
    }

    @Json(name = "hap")
    private String hap;

    public String hap() {
        return hap;
    }

    @Json(name = "requireConsent")
    private boolean requireConsent;

    public boolean requireConsent() {
        return requireConsent;
    }

}
