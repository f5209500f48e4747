/*
 * Moshi reads the whole document into these fields through parse, which then turns the usecase's
 * consent block into a Consent. Callers read the nested settings classes directly, and read the
 * ACD mask and value through their accessors. Numeric fields absent from the body keep their Java
 * default (0 or false), except for the user settings set to -1 and the boxed OCR values, which
 * stay null.
 */
package com.lanmezo.universal.internal.dto;

import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.model.PropositionTemplate;
import com.lanmezo.universal.internal.model.SavePictureSettings;
import com.lanmezo.universal.internal.model.Survey;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.List;

/**
 * The reference that a guest's call hash opens: the usecase's settings for the call, the service's
 * settings and the product, place and language the call is about.
 */
public class Reference {

    public static class Product {
        @Json(name = "id")
        public int id;
    }

    public static class LocationSetting {
        @Json(name = "id")
        public int id;
    }

    public static class LanguageSetting {
        @Json(name = "id")
        public int id;
    }

    public static class Customization {
        @Json(name = "key")
        public String key;

        @Json(name = "value")
        public String value;
    }

    public static class ConfigSettings {
        @Json(name = "app-id")
        public String appId;

        @Json(name = "hap")
        public String hap;

        @Json(name = "report-chat-content")
        public boolean reportChatContent;

        @Json(name = "dead-party-timeout")
        public int deadPartyTimeout;
    }

    /** Camera, pointer and muted are 1 (on), 0 (off) or absent (-1: the default). */
    public static class UserSettings {
        @Json(name = "video-profile")
        public String videoProfile;

        @Json(name = "video-capture")
        public String videoCapture;

        @Json(name = "camera")
        public int camera = -1;

        @Json(name = "pointer")
        public int pointer = -1;

        @Json(name = "muted")
        public int muted = -1;

        @Json(name = "survey")
        public Survey survey;

        @Json(name = "buttons")
        public String[] buttons;
    }

    /**
     * The guest block adds keys that only guests have to the shared user settings; camera, pointer
     * and muted keep their -1 default here too.
     */
    public static class GuestSettings extends UserSettings {
        @Json(name = "message-overlay-timeout")
        public int messageOverlayTimeout;

        @Json(name = "quickbar")
        public boolean quickbar;

        @Json(name = "allow-usb-camera")
        public boolean allowUsbCamera;

        @Json(name = "uhd-max-mpixels")
        public int uhdMaxMpixels;
    }

    /**
     * guestVideoWhileTakePicture follows the same 1, 0 or -1 rule as camera.
     */
    public static class AgentSettings extends UserSettings {
        @Json(name = "guest-video-while-take-picture")
        public int guestVideoWhileTakePicture = -1;

        @Json(name = "local-buttons")
        public String[] localButtons;

        @Json(name = "remote-buttons")
        public String[] remoteButtons;
    }

    /**
     * Package-private: parse copies these fields into UsecaseSettings.consent, so callers get a
     * Consent rather than this block.
     */
    public static class ConsentSettings {
        @Json(name = "id")
        int id;

        @Json(name = "title")
        String title;

        @Json(name = "message")
        String message;

        @Json(name = "terms-label")
        String termsLabel;

        @Json(name = "terms-url")
        String termsUrl;

        @Json(name = "accept-label")
        String positiveButton;

        @Json(name = "decline-label")
        String negativeButton;
    }

    public static class UsecaseSettings {

        /**
         * Both flags read false when the recording block lacks them.
         */
        public static class RecordingSettings {
            @Json(name = "autostart")
            public boolean autoStart;

            @Json(name = "audio-only")
            public boolean audioOnly;
        }

        @Json(name = "id")
        public int id;

        @Json(name = "mobile")
        public boolean mobile;

        /** 0: ACD, 1: direct, 2: code. */
        @Json(name = "call-distribution")
        public int callDistribution;

        @Json(name = "proposition-template")
        public PropositionTemplate propositionTemplate;

        @Json(name = "recording")
        public RecordingSettings recording;

        /**
         * Boxed, so an absent ratio stays null rather than 0.
         */
        @Json(name = "ocr-collimator-ratio")
        public Float ocrCollimatorRatio;

        @Json(name = "ocr-safe-area")
        public Float ocrSafeArea;

        @Json(name = "save-picture")
        public SavePictureSettings savePicture;

        /**
         * Null when the usecase has no consent block, and consent then stays null as well.
         */
        @Json(name = "consent")
        ConsentSettings consentSettings;

        /** Made from consentSettings by parse. */
        public transient Consent consent;

        @Json(name = "guest")
        public GuestSettings guest;

        @Json(name = "agent")
        public AgentSettings agent;

        @Json(name = "attendee")
        public UserSettings attendee;
    }

    @Json(name = "hash")
    public String hash;

    /**
     * Read through acdMask() and acdValue(); both are 0 when absent from the body.
     */
    @Json(name = "acd-mask")
    long acdMask;

    @Json(name = "acd-value")
    long acdValue;

    @Json(name = "config")
    public ConfigSettings configSettings;

    /**
     * Product, location and language carry only an id each; any of them is null when it is missing
     * from the body.
     */
    @Json(name = "product")
    public Product product;

    @Json(name = "location")
    public LocationSetting location;

    @Json(name = "language")
    public LanguageSetting language;

    /**
     * Null, not empty, when the body has no customizations.
     */
    @Json(name = "customizations")
    public List<Customization> customizations;

    @Json(name = "usecase")
    public UsecaseSettings usecaseSettings;

    public long acdMask() {
        return acdMask;
    }

    public long acdValue() {
        return acdValue;
    }

    /**
     * Reads the body fetched from the url. A body that is not a reference, or one without usecase
     * settings, throws IOException naming the url.
     */
    public static Reference parse(String url, String body) throws IOException {
        final Reference reference;
        try {
            // A Moshi with only its built-in adapters is built for each parse; fromJson gives null
            // for a body that is the JSON null.
            reference = new Moshi.Builder().build().adapter(Reference.class).fromJson(body);
        } catch (JsonDataException | IOException e) {
            // A syntax error and a value of the wrong type both become one IOException, which
            // keeps the cause.
            throw new IOException("Malformed reference from " + url, e);
        }
        // A null document, or one lacking "usecase", is refused, so callers can read
        // usecaseSettings without a check.
        if (reference == null || reference.usecaseSettings == null) {
            throw new IOException("No usecase in the reference from " + url);
        }
        // The consent field is transient, so Moshi leaves it alone and only this step sets it;
        // e.g. a consent block with id 3 yields a Consent built with id 3 and that block's title,
        // message and labels.
        final ConsentSettings consentSettings = reference.usecaseSettings.consentSettings;
        if (consentSettings != null) {
            reference.usecaseSettings.consent = new Consent.Builder(consentSettings.id)
                    .title(consentSettings.title)
                    .message(consentSettings.message)
                    .termsLabel(consentSettings.termsLabel)
                    .termsUrl(consentSettings.termsUrl)
                    .positiveButton(consentSettings.positiveButton)
                    .negativeButton(consentSettings.negativeButton)
                    .build();
        }
        return reference;
    }
}
