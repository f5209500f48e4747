/*
 * Builds, serializes and reads back the description of a saved picture: capture time, call
 * timecode, session reference, case report id, origin, location, a storage target, an image format
 * and a path name expanded from a template. Both create and createUhd first raise a picture
 * counter kept in the call's parameter extras. They then fill the template through
 * ReplacementUtils, resolving placeholders against the call, session and origin, so ${number} sees
 * a count that includes the picture being described. Instances round-trip through toJson and
 * fromJson, and only cloudGroup and number can be changed afterwards, through their setters.
 */
package com.lanmezo.universal.media;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.ReplacementUtils;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Call;

public class Metadata {

    /**
     * Values fixed when the metadata is built; each JSON key equals the field name.
     */
    final   @Json(name = "usecaseId")       int          usecaseId;
    final   @Json(name = "timestamp")       long         timestamp;
    final   @Json(name = "timecode")        long         timecode;
    final   @Json(name = "reference")       String       reference;
    final   @Json(name = "caseReportId")    String       caseReportId;
    final   @Json(name = "origin")          Origin       origin;
    final   @Json(name = "lat")             double       lat;
    final   @Json(name = "lng")             double       lng;
    final   @Json(name = "pathName")        String       pathName;
    /**
     * Kept private so reads go through storage() and extension(), which replace null with the
     * enum's DEFAULT.
     */
    private final @Json(name = "storage")   Storage      storage;
    private final @Json(name = "extension") Extension    extension;
            /**
             * Not final: environment, localGroup and filename are set only by the UHD constructor
             * and stay null otherwise, while cloudGroup and number are set later through
             * setCloudGroup and setNumber, with number at 0 until then.
             */
            @Json(name = "environment")     String       environment;
            @Json(name = "localGroup")      String       localGroup;
            @Json(name = "cloudGroup")      String       cloudGroup;
            @Json(name = "filename")        String       filename;
            @Json(name = "number")          int          number;

    /**
     * Matches placeholders of the form ${key}, where key is lowercase letters and underscores;
     * group 1 is the key, so "${case_id}_${number}" yields case_id and number.
     */
    private final static Pattern REPLACEMENT_PATTERN = Pattern.compile("\\$\\{([a-z_]+)\\}");
    // ----------------------------------------------------------------------------

    private static int getPictureCount(Call call) {
        // The counter lives in the call's extras under saved_picture_count, so every Metadata
        // built for the same call shares it; it reads as 0 when absent.
        return call.parameters().extras().getInt("saved_picture_count", 0);
    }

    static Metadata fromJson(String json) {
        // Parses through the app's Moshi helper; the parse tasks treat a null result as an
        // unreadable metadata file.
        return Moshi.fromJson(Metadata.class, json);
    }

    private static void increasePictureCount(Call call) {
        // The new value is the stored count plus one, so 2 becomes 3; both create methods call
        // this before building the path name.
        call.parameters().extras().putInt("saved_picture_count", getPictureCount(call) + 1);
    }

    private static Extension parseExtension(Usecase.SavePicture save) {
        // A null type falls back to Extension.DEFAULT (PNG), as does any type other than JPG and
        // PNG.
        Usecase.SavePicture.Type type = save.type();
        if (type == null)
            return Extension.DEFAULT;

        switch (type) {
            case JPG:
                return Extension.JPG;
            case PNG:
                return Extension.PNG;
            default:
                return Extension.DEFAULT;
        }
    }

    private static Storage parseStorage(Usecase.SavePicture save) {
        // LOCAL and CLOUD map one to one; any other media value gives Storage.DEFAULT, which is
        // LOCAL.
        Usecase.SavePicture.Media media = save.media();
        switch (media) {
            case LOCAL:
                return Storage.LOCAL;
            case CLOUD:
                return Storage.CLOUD;
            default:
                return Storage.DEFAULT;
        }
    }

    /**
     * Returns a callback that ReplacementUtils calls for each placeholder match. It resolves the
     * key at that moment, so date, time and timestamp reflect the time of expansion, and number
     * reads the counter that create has already raised.
     */
    private static ReplacementUtils.Replacement createReplacementFactory(final Call call, final Session session, final Origin origin) {
        return new ReplacementUtils.Replacement() {
            @Override
            public String replace(Matcher matcher) {
                String group = matcher.group(1);
                // Unknown keys fall through to the final return null, as do keys whose value
                // cannot be found.
                switch (group) {
                    case "number"      : return String.valueOf(getPictureCount(call));
                    case "reference"   : return session.reference();
                    // Both formats use Locale.US so digits stay ASCII; time renders as hours, a
                    // literal h, minutes and seconds, e.g. 09h05:30.
                    case "date"        : return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    case "time"        : return new SimpleDateFormat("HH'h'mm:ss", Locale.US).format(new Date());
                    // The active call duration in milliseconds becomes whole seconds padded to six
                    // digits: 75000 ms gives 75 s, written 000075.
                    case "time_code"   : return String.format(Locale.ROOT, "%06d", TimeUnit.MILLISECONDS.toSeconds(call.activeDuration()));
                    // Unix time in whole seconds, not the milliseconds stored in the timestamp
                    // field.
                    case "timestamp"   : return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                    case "agent_login" : {
                        // Only a host session exposes the agent login; a guest role and a missing
                        // agent both resolve to null.
                        if (session.config().role() != Session.Role.HOST)
                            return null;

                        Agent agent = Universal.agent().get();
                        if (agent != null)
                            return agent.login();

                        return null;
                    }
                    case "usecase_name"   : return session.usecase.name();
                    case "case_id"        : return session.caseReportId();
                    case "type"           : {
                        // Shared-content origins (photo, URL, picture) map to share, and the
                        // capture origins, including UNKNOWN, map to video.
                        switch (origin) {
                            case PHOTO:
                            case URL:
                            case PICTURE:
                                return "share";
                            case CAMERA:
                            case UHD:
                            case VIDEO:
                            case UNKNOWN:
                                return "video";
                            default:
                                return null;
                        }
                    }
                }

                return null;
            }
        };
    }

    private static String parsePathName(Usecase.SavePicture save, Call call, Session session, Origin origin) {
        // An empty or null template yields a null path name rather than an empty one.
        if (TextUtils.isEmpty(save.name))
            return null;

        return ReplacementUtils.replace(save.name, REPLACEMENT_PATTERN, createReplacementFactory(call, session, origin));
    }

    public static Metadata create(Call call, Session session, String caseReportId, Origin origin, Usecase usecase, Usecase.SavePicture save, double lat, double lng) {
        // The counter goes up before the path name is built, so ${number} in the template resolves
        // to this picture's position, e.g. 1 for the first save in a call.
        increasePictureCount(call);

        long timestamp = System.currentTimeMillis();
        // The timecode is the raw active duration in milliseconds; only the ${time_code}
        // placeholder converts it to seconds.
        long timecode  = call.activeDuration();

        String reference = session.config.reference();
        String pathName  = parsePathName(save, call, session, origin);

        Storage storage = parseStorage(save);
        Extension extension = parseExtension(save);
        // Uses the short constructor, so environment, localGroup, filename and cloudGroup stay
        // null and number stays 0.
        return new Metadata(usecase.idInt(), timestamp, timecode, reference, caseReportId, origin, lat, lng, pathName, storage, extension);
    }

    /**
     * UHD variant. It keeps filename, environment and localGroup, and always uses JPG.
     */
    public static Metadata createUhd(
            Call call,
            String filename,
            Session session,
            String caseReportId,
            Origin origin,
            Usecase usecase,
            Usecase.SavePicture save,
            String environment,
            String localGroup,
            double lat,
            double lng
    ) {
        increasePictureCount(call);

        long timestamp = System.currentTimeMillis();
        long timecode  = call.activeDuration();

        // Unlike create, the reference here comes from the session config's hash rather than its
        // reference.
        String reference = session.config.hash();
        String pathName  = parsePathName(save, call, session, origin);

        Storage storage = parseStorage(save);
        // The extension is fixed to JPG; save.type() is not consulted.
        Extension extension = Extension.JPG;

        return new Metadata(usecase.idInt(), filename, timestamp, timecode, reference, caseReportId, origin, lat, lng, pathName, environment, localGroup, storage, extension);
    }

    // ----------------------------------------------------------------------------

    public String     caseReportId() {
        return caseReportId;
    }

    public String     cloudGroup() {
        return cloudGroup;
    }

    public String     environment() {
        return environment;
    }

    // Falls back to the default when the field is missing.
    public Extension  extension() {
        return null == extension ? Extension.DEFAULT : extension;
    }

    public String     filename() {
        return filename;
    }

    public double     latitude() {
        return lat;
    }

    public String     localGroup() {
        return localGroup;
    }

    public double     longitude() {
        return lng;
    }

    public int        number() {
        return number;
    }

    public Origin     origin() {
        return origin;
    }

    public String     pathName() {
        return pathName;
    }

    public String     reference() {
        return reference;
    }

    public void       setCloudGroup(String cloudGroup) {
        this.cloudGroup = cloudGroup;
    }

    public void       setNumber(int number) {
        this.number = number;
    }

    // Falls back to the default when the field is missing.
    public Storage    storage() {
        return null == storage ? Storage.DEFAULT : storage;
    }

    public long       timecode() {
        return timecode;
    }

    public long       timestamp() {
        return timestamp;
    }

    String       toJson() {
        return Moshi.toJson(Metadata.class, this);
    }

    public int        usecaseId() {
        return usecaseId;
    }

    // ----------------------------------------------------------------------------

    private Metadata(
            int usecaseId,
            long timestamp,
            long timecode,
            String reference,
            String caseReportId,
            Origin origin,
            double lat,
            double lng,
            String pathName,
            Storage storage,
            Extension extension
    ) {
        /* default -------------------------------------- */
        this.usecaseId      = usecaseId;
        this.timestamp      = timestamp;
        this.timecode       = timecode;
        this.reference      = reference;
        this.caseReportId   = caseReportId;
        this.origin         = origin;
        this.lat            = lat;
        this.lng            = lng;
        this.pathName       = pathName;
        /* platform ------------------------------------- */
        this.storage        = storage;
        this.extension      = extension;
    }

    private Metadata(
            int usecaseId,
            String filename,
            long timestamp,
            long timecode,
            String reference,
            String caseReportId,
            Origin origin,
            double lat,
            double lng,
            String pathName,
            String environment,
            String localGroup,
            Storage storage,
            Extension extension
    ) {
        /* default -------------------------------------- */
        this.usecaseId      = usecaseId;
        this.timestamp      = timestamp;
        this.timecode       = timecode;
        this.reference      = reference;
        this.caseReportId   = caseReportId;
        this.origin         = origin;
        this.lat            = lat;
        this.lng            = lng;
        this.pathName       = pathName;
        /* platform ------------------------------------- */
        this.environment    = environment;
        this.localGroup     = localGroup;
        this.storage        = storage;
        this.extension      = extension;
        this.filename       = filename;
    }

    // ----------------------------------------------------------------------------

    public enum Storage {
        @Json(name = "CLOUD") CLOUD,
        @Json(name = "LOCAL") LOCAL;
        /**
         * Not an enum constant, so it is never serialized; parseStorage and storage() use it, and
         * it points at LOCAL.
         */
        static Storage DEFAULT = LOCAL;
    }

    public enum Extension {
        @Json(name = "PNG") PNG,
        @Json(name = "JPG") JPG;
        /**
         * Not an enum constant, so it is never serialized; parseExtension and extension() use it,
         * and it points at PNG.
         */
        static Extension DEFAULT = PNG;
    }

    public enum Origin {
        @Json(name = "UNKNOWN") UNKNOWN,
        @Json(name = "CAMERA")  CAMERA,
        @Json(name = "PHOTO")   PHOTO,
        @Json(name = "VIDEO")   VIDEO,
        @Json(name = "PICTURE") PICTURE,
        @Json(name = "URL")     URL,
        @Json(name = "UHD")     UHD
    }
}
