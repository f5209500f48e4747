/*
 * Holds a usecase's live configuration, either mapped from JSON by Moshi through the
 * Json-annotated fields or assembled by from() out of a Reference, which also copies connection
 * settings into the given Config. Most per-call settings live in the nested Attributes object,
 * whose guest, agent and multiparty attendee blocks share the User base type. Public accessors
 * read those blocks, choosing a User by the role that Config reports. Call bars are stored as
 * role-tagged lists of positioned buttons; buttons() sorts one by position, turns it into
 * CallButton values and caches the array per role. MultipleFormatsMultipartyAdapter lets the
 * multiparty key be read as either a boolean or an object.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.api.FallbackEnumField;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.Transient;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.dto.Reference;
import com.lanmezo.universal.internal.model.PropositionTemplate;
import com.lanmezo.universal.internal.model.SavePictureSettings;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.model.Config;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Live configuration for this current usecase
 */
public class Usecase implements JsonApi.Included {

  /**
   * Returned by type() whatever the type field holds.
   */
  public static final String TYPE = "usecases";

  @Json(name = "attributes")
  Attributes attributes;

  /**
   * Kept as a string; idInt() gives the numeric form.
   */
  @Json(name = "id")
  final String id;

  @Json(name = "type")
  private final String type;

  /**
   * Passed to toArray in buttons(); since it has length zero, an empty bar returns this shared
   * array and any other bar gets a new array sized to fit.
   */
  private static CallButton[] EMPTY_BAR = new CallButton[0];

  /**
   * Cache filled by buttons(), one array per role; entries are never removed, so later changes to
   * attributes do not show in arrays already cached.
   */
  @Transient
  private Map<Bar.Role, CallButton[]> bars;

  public PropositionTemplate propositionTemplate;

  /**
   * Key-value pairs searched by findCustomization(); may be null.
   */
  public List<Reference.Customization> customizations;

  public Reference.Product product;
  public Reference.LocationSetting location;
  public Reference.LanguageSetting language;

  Usecase(String id) {
    bars = new HashMap<Bar.Role, CallButton[]>();
    type = TYPE;
    this.id = id;
  }

  /**
   * Converts an ordered array of call buttons into a Bar for the given role, giving each entry its
   * key and its position. A null array gives a bar with null buttons, which parseBar reads as
   * empty.
   */
  private static Bar createBar(CallButton[] buttons, Bar.Role role) {
    Bar bar = new Bar();
    bar.role = role;
    if (buttons == null) {
      return bar;
    }
    bar.buttons = new Bar.Button[buttons.length];
    int index = 0;
    // positions are 1-based
    while (index < bar.buttons.length) {
      // Arguments are evaluated left to right, so the key is read at the old index before ++index
      // raises it: three buttons get positions 1, 2 and 3, in array order.
      bar.buttons[index] = new Bar.Button(buttons[index].key, ++index);
    }
    return bar;
  }

  /**
   * Returns the value of the first customization whose key equals the given key; null for an empty
   * key, a null list or no match.
   */
  private String findCustomization(String key) {
    if (TextUtils.isEmpty(key) || customizations == null)
      return null;
    for (Reference.Customization customization : customizations) {
      if (key.equals(customization.key))
        return customization.value;
    }
    return null;
  }

  public static class Agent extends User {

    /**
     * Built lazily by chat() rather than read from the chat key, which for agents holds only a
     * boolean.
     */
    @Transient
    @Json(name = "_chat")
    private Chat chat;

    @Json(name = "guest-take-picture-menu")
    boolean guestTakePictureMenu;

    @Json(name = "guest-video-while-take-picture")
    boolean guestVideoWhileTakePicture;

    /**
     * Returns null while chatAsBoolean is false; otherwise creates, on the first call, a Chat with
     * quickbar on and a message overlay timeout of 10, and returns that same object on later
     * calls.
     */
    @Override
    public Chat chat() {
      if (!chatAsBoolean)
        return null;
      if (chat == null) {
        chat = new Chat();
        chat.quickbar = true;
        chat.messageOverlayTimeout = 10;
      }
      return chat;
    }

    /**
     * Also decides, in buttons(), whether the local bar begins with a messages button.
     */
    @Json(name = "chat")
    boolean chatAsBoolean;

    @Json(name = "pickup-mode")
    PickupMode pickupMode;

  }

  public static class Attendee extends User {

    /**
     * Attendees never get chat settings.
     */
    @Override
    public Chat chat() {
      return null;
    }
  }

  public static class Survey {

    @FallbackEnumField("NONE")
    @Json(name = "mode")
    Mode mode;

    @Json(name = "button-label")
    String button;

    @Json(name = "popup-label")
    String title;

    @Json(name = "url")
    String url;

    public String button() {
      return button;
    }

    public Mode mode() {
      return mode;
    }

    public String title() {
      return title;
    }

    public String url() {
      return url;
    }

    public enum Mode {
      @Json(name = "manual")
      MANUAL, @Json(name = "auto")
      AUTO, @Json(name = "none")
      NONE;
    }

    /**
     * Converts the older survey model: immediate becomes AUTO and anything else MANUAL, and the
     * raw value becomes the url; null in gives null out.
     */
    @Deprecated
    public static Survey backport(com.lanmezo.universal.internal.model.Survey survey) {
      if (survey == null)
        return null;
      Survey ret = new Survey();
      ret.mode = survey.immediate ? Mode.AUTO : Mode.MANUAL;
      ret.button = survey.button;
      ret.title = survey.title;
      ret.url = survey.raw;
      return ret;
    }
  }

  public static enum DefaultMedia {

    @Json(name = "code")
    CODE,
    @Json(name = "sms")
    SMS,
    @Json(name = "email")
    EMAIL,
    @Json(name = "url")
    URL
  }

  public static class Bar {

    @Json(name = "role")
    public Role role;

    @Json(name = "buttons")
    public Button[] buttons;

    /**
     * One entry of a bar: a button role key and its place in the bar.
     */
    public static class Button implements Comparable<Button> {

      @Json(name = "position")
      public final int position;

      @Json(name = "role")
      public final String role;

      /**
       * Position 0, which sorts before every button built with the 1-based positions of createBar.
       */
      public Button(String role) {
        this.role = role;
        position = 0;
      }

      public Button(String role, int position) {
        this.role = role;
        this.position = position;
      }

      /**
       * Orders by position alone, so two buttons at the same position compare equal whatever their
       * roles.
       */
      @Override
      public int compareTo(Button button) {
        return intCompare(position, button.position);
      }

      /**
       * Compares explicitly instead of subtracting, so values far apart cannot overflow int and
       * flip the sign.
       */
      private static int intCompare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
      }
    }

    public enum Role {

      @Json(name = "guest")
      GUEST,

      @Json(name = "mobile")
      MOBILE,

      @Json(name = "local")
      LOCAL,

      @Json(name = "remote")
      REMOTE,

      @Json(name = "attendee")
      ATTENDEE
    }
  }

  public static enum ActiveSpeaker {

    @Json(name = "host")
    HOST,
    @Json(name = "guest")
    GUEST,
    ;
  }

  public static class Multiparty {

    /**
     * Null when the multiparty key came as a boolean, so user() then gives attendees no settings.
     */
    @Json(name = "attendee")
    Attendee attendee;
  }

  public static enum DefaultMode {
    @Json(name = "code")
    CODE,
    @Json(name = "appointment")
    APPOINTMENT
  }

  public static enum CallDistribution {

    @Json(name = "direct")
    DIRECT,
    @Json(name = "code")
    CODE,
    @Json(name = "acd")
    ACD
  }

  public static class Guest extends User {

    @Override
    public Chat chat() {
      return chat;
    }

    /**
     * Unlike the agent's chat, read straight from the chat object in JSON or set by from().
     */
    @Json(name = "chat")
    Chat chat;

    public int uhdMaxMpixels;

    /**
     * Defaults to true; from() overwrites it with the reference's value, and isUsbCameraAllowed()
     * reads it for guests.
     */
    @Transient
    boolean allowUsbCamera = true;

  }

  /**
   * Holds the settings mapped from the attributes key; most accessors on Usecase read through this
   * object, so it must be set before they are called.
   */
  static class Attributes {

    @Json(name = "name")
    String name;

    @Json(name = "send-sms")
    boolean sendSms;

    @Json(name = "send-email")
    boolean sendEmail;

    @Json(name = "show-url")
    boolean showUrl;

    @Json(name = "send-pincode")
    boolean sendPincode;

    @Json(name = "pincode-deleted-auto")
    boolean pincodeDeletedAuto;

    @Json(name = "is-default")
    boolean isDefault;

    /**
     * The MultipartyBoolean qualifier pairs this field with MultipleFormatsMultipartyAdapter,
     * where a boolean value yields null.
     */
    @MultipartyBoolean
    @Json(name = "multiparty")
    Multiparty multiparty;

    @Json(name = "appointment")
    boolean appointment;

    @Json(name = "reference-required")
    boolean referenceRequired;

    @Json(name = "call-distribution")
    CallDistribution callDistribution;

    @Json(name = "mode-default")
    DefaultMode defaultMode;

    @Json(name = "media-default")
    DefaultMedia defaultMedia;

    @FallbackEnumField("")
    @Json(name = "active-speaker")
    ActiveSpeaker activeSpeaker;

    @Json(name = "hash-value")
    String hashValue;

    /**
     * Role-tagged button lists; parseBars() uses only the first one per role.
     */
    @Json(name = "bars")
    Bar[] bars;

    @Json(name = "guest")
    Guest guest;

    @Json(name = "agent")
    Agent agent;

    @Json(name = "sms-country-default")
    String smsCountryDefault;

    @Json(name = "mobile")
    boolean mobile;

    @Json(name = "recording")
    Recording recording;

    /**
     * Boxed so an absent value stays null rather than 0.
     */
    @Json(name = "ocr-collimator-ratio")
    Float ocrCollimatorRatio;

    @Json(name = "ocr-safe-area")
    Float ocrSafeArea;

    @Json(name = "save-picture")
    SavePicture savePicture;
  }

  public static class Chat {

    @Json(name = "message-overlay-timeout")
    int messageOverlayTimeout;

    @Json(name = "quickbar")
    boolean quickbar;

    public int messageOverlayTimeout() {
      return messageOverlayTimeout;
    }

    public boolean quickbar() {
      return quickbar;
    }
  }

  public enum VideoProfile {

    @Json(name = "md")
    MD,
    @Json(name = "sd")
    SD;

    /**
     * Maps the older string ids md and sd to constants; any other string gives null. The switch
     * needs a non-null id, which from() checks before calling.
     */
    @Deprecated
    public static VideoProfile backport(String profileId) {
      switch (profileId) {
        case "md":
          return MD;
        case "sd":
          return SD;
        default:
          return null;
      }
    }
  }

  public enum VideoCapture {
    @Json(name = "front")
    FRONT,
    @Json(name = "rear")
    REAR;

    /**
     * Maps the older strings front and rear to constants; any other string gives null. As with
     * VideoProfile, from() checks for null before calling.
     */
    @Deprecated
    public static VideoCapture backport(String value) {
      switch (value) {
        case "front":
          return FRONT;
        case "rear":
          return REAR;
        default:
          return null;
      }
    }
  }

  public static abstract class User {

    @Json(name = "video-profile")
    @FallbackEnumField("")
    public VideoProfile videoProfile;

    @Json(name = "video-capture")
    @FallbackEnumField("")
    public VideoCapture videoCapture;

    @Json(name = "survey")
    Survey survey;

    @Json(name = "camera")
    public boolean camera;

    @Json(name = "muted")
    public boolean muted;

    /**
     * Not public; read through videoOutPointer().
     */
    @Json(name = "pointer")
    boolean pointer;

    @Transient
    public Consent consent;

    public Survey survey() {
      return survey;
    }

    /**
     * Chat configuration
     */
    public abstract Chat chat();
  }

  /**
   * Qualifier that marks the multiparty field for the adapter below.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @JsonQualifier
  @interface MultipartyBoolean {

  }

  public static final class MultipleFormatsMultipartyAdapter {

    @FromJson
    @MultipartyBoolean
    Multiparty fromJson(JsonReader reader, JsonAdapter<Multiparty> next) throws IOException {
      // "multiparty" may arrive as a boolean or as an object. The boolean form is consumed and
      // yields no multiparty settings, and an object goes to the regular adapter.
      JsonReader.Token token = reader.peek();
      if (token == JsonReader.Token.BOOLEAN) {
        reader.nextBoolean();
        return null;
      } else
        return next.fromJson(reader);
    }

    /**
     * Writing always goes through the regular object adapter; the boolean form is only accepted on
     * reading.
     */
    @ToJson
    void toJson(JsonWriter writer, @MultipartyBoolean Multiparty multiparty, JsonAdapter<Multiparty> next) throws IOException {
      next.toJson(writer, multiparty);
    }
  }

  public static class Recording {

    @Json(name = "name")
    final String name;

    @Json(name = "autostart")
    final boolean autoStart;

    @Json(name = "media")
    final Media media;

    private Recording(String name, boolean autoStart, Media media) {
      this.name = name;
      this.autoStart = autoStart;
      this.media = media;
    }

    public boolean autoStart() {
      return autoStart;
    }

    public Media media() {
      return media;
    }

    public enum Media {

      @Json(name = "audio")
      AUDIO,
      @Json(name = "audio_video")
      AUDIO_AND_VIDEO
    }

    /**
     * Converts older recording settings: the name is empty, and audioOnly picks AUDIO, otherwise
     * AUDIO_AND_VIDEO; null in gives null out.
     */
    public static Recording backport(Reference.UsecaseSettings.RecordingSettings value) {
      if (value == null)
        return null;
      return new Recording("", value.autoStart, value.audioOnly ? Media.AUDIO : Media.AUDIO_AND_VIDEO);
    }
  }

  public static class SavePicture {

    @FallbackEnumField("")
    @Json(name = "type")
    public Type type;

    @Json(name = "mode")
    public Mode mode;

    @Json(name = "media")
    public Media media;

    @Json(name = "name")
    public String name;

    /**
     * Converts older save-picture settings, always with mode AUTO; media or format values other
     * than the listed cases leave media or type null.
     */
    static SavePicture backport(SavePictureSettings savePicture) {
      if (savePicture == null)
        return null;
      SavePicture ret = new SavePicture();
      ret.mode = Mode.AUTO;
      switch (savePicture.media) {
        case LOCAL:
          ret.media = Media.LOCAL;
          break;
        case CLOUD:
          ret.media = Media.CLOUD;
          break;
      }
      switch (savePicture.format) {
        case PNG:
          ret.type = Type.PNG;
          break;
        case JPG:
          ret.type = Type.JPG;
          break;
      }
      return ret;
    }

    public Media media() {
      return media;
    }

    public Type type() {
      return type;
    }

    enum Mode {

      @Json(name = "auto")
      AUTO,
      @Json(name = "preview")
      PREVIEW
    }

    public enum Media {

      @Json(name = "cloud")
      CLOUD,
      @Json(name = "local")
      LOCAL
    }

    public enum Type {

      @Json(name = "png")
      PNG,
      @Json(name = "jpg")
      JPG
    }
  }


  /**
   * Sorts buttons by position and maps each role key through CallButton.parse, keeping the sorted
   * order.
   */
  private List<CallButton> parseBar(Bar bar) {
    // A bar without buttons gives an empty list.
    List<Bar.Button> buttons = bar.buttons != null ? Arrays.asList(bar.buttons) : Collections.<Bar.Button>emptyList();
    // Arrays.asList is backed by the array, so this also reorders bar.buttons itself; the sort is
    // stable, so equal positions keep their order.
    Collections.sort(buttons);
    List<CallButton> ret = new ArrayList<CallButton>(buttons.size());
    for (Bar.Button button : buttons) {
      ret.add(CallButton.parse(button.role));
    }
    return ret;
  }

  /**
   * Returns the buttons of the first non-null bar whose role matches, or an empty list when there
   * are no bars or none matches; later bars with the same role are ignored.
   */
  private List<CallButton> parseBars(Bar.Role role) {
    Bar[] bars = bars();
    if (bars == null || bars.length == 0) {
      return Collections.emptyList();
    } else {
      for (Bar bar : bars) {
        if (bar == null || bar.role != role) {
          continue;
        }
        return parseBar(bar);
      }
      return Collections.emptyList();
    }
  }

  public ActiveSpeaker activeSpeaker() {
    return attributes.activeSpeaker;
  }

  public Agent agent() {
    return attributes.agent;
  }

  public Bar[] bars() {
    return attributes.bars;
  }

  /**
   * Returns the cached array for the role, building it on the first request. Example: a local bar
   * holding keys at positions 2 and 1, with agent chat on, gives MESSAGES, then the button at
   * position 1, then the one at position 2.
   */
  public CallButton[] buttons(Bar.Role role) {
    // Creates the cache when the field is still null, so the cache works however the object was
    // built.
    if (bars == null) {
      bars = new HashMap<Bar.Role, CallButton[]>();
    }
    if (bars.containsKey(role)) {
      return bars.get(role);
    } else {
      // Copied into an ArrayList because parseBars may return an immutable empty list, and the
      // local bar may need an insert.
      List<CallButton> bar = new ArrayList<CallButton>(parseBars(role));
      if (role == Bar.Role.LOCAL) {
        // Reads agent settings, so building the local bar requires attributes.agent to be set.
        if (attributes.agent.chatAsBoolean) {
          bar.add(0, CallButton.MESSAGES);
        }
      }
      CallButton[] buttons = bar.toArray(EMPTY_BAR);
      bars.put(role, buttons);
      return buttons;
    }
  }

  public CallDistribution callDistribution() {
    return attributes.callDistribution;
  }

  /**
   * Maps only SMS, EMAIL and URL to Code.Media; CODE and an absent value give null.
   */
  public Code.Media defaultMedia() {
    if (attributes.defaultMedia == null)
      return null;
    switch (attributes.defaultMedia) {
      case SMS:
        return Code.Media.SMS;
      case EMAIL:
        return Code.Media.EMAIL;
      case URL:
        return Code.Media.URL;
      default:
        return null;
    }
  }

  public Guest guest() {
    return attributes.guest;
  }

  public String hash() {
    return attributes.hashValue;
  }

  @Override
  public String id() {
    return id;
  }

  /**
   * Parses the string id; for example 42 gives 42, while a non-numeric or null id gives -1 instead
   * of throwing.
   */
  public int idInt() {
    try {
      return Integer.valueOf(id());
    } catch (Exception ignore) {
    }
    return -1;
  }

  /**
   * Answers from the send-sms, send-email and show-url flags; any other media is never allowed.
   */
  public boolean isAllowed(Code.Media media) {
    switch (media) {
      case SMS:
        return attributes.sendSms;
      case EMAIL:
        return attributes.sendEmail;
      case URL:
        return attributes.showUrl;
      default:
        return false;
    }
  }

  public boolean isMobile() {
    return attributes.mobile;
  }

  public boolean isReferenceRequired() {
    return attributes.referenceRequired;
  }

  /**
   * Only guests are checked against allowUsbCamera; every other role is allowed.
   */
  public boolean isUsbCameraAllowed(Config config) {
    switch (config.role()) {
      case GUEST:
        return attributes.guest.allowUsbCamera;
      default:
        return true;
    }
  }

  public String name() {
    return attributes.name;
  }

  public Float ocrRatio() {
    return attributes.ocrCollimatorRatio;
  }

  public Float ocrSafeArea() {
    return attributes.ocrSafeArea;
  }

  /**
   * Looks up the attendee_acd_external customization; null when it is absent.
   */
  public String partner() {
    return findCustomization("attendee_acd_external");
  }

  public boolean pincodeAutoDelete() {
    return attributes.pincodeDeletedAuto;
  }

  public Recording recording() {
    return attributes.recording;
  }

  public SavePicture savePicture() {
    return attributes.savePicture;
  }

  /**
   * Picks the settings block for the role Config reports: the guest block, the agent block for a
   * host, or the attendee from the multiparty block, which may be null; other roles get null.
   */
  public User user(Config config) {
    switch (config.role()) {
      case GUEST:
        return attributes.guest;
      case HOST:
        return attributes.agent;
      case ATTENDEE:
        return (attributes.multiparty != null) ? attributes.multiparty.attendee : null;
      default:
        return null;
    }
  }

  public boolean videoOutPointer(Config config) {
    // A role without user settings has no pointer.
    User user = user(config);
    return user != null && user.pointer;
  }

  /**
   * Guests and attendees both follow the agent's guestVideoWhileTakePicture setting; a host always
   * gets false, and any other role gets true.
   */
  public boolean videoOutWhilePicture(Config config) {
    switch (config.role()) {
      case GUEST:
      case ATTENDEE:
        return attributes.agent.guestVideoWhileTakePicture;
      case HOST:
        return false;
      default:
        return true;
    }
  }

  @Override
  public String type() {
    return TYPE;
  }

  /**
   * Usecase creation is bringing here live configuration model of the same usecase.
   */
  public static Usecase from(Reference reference, Config config) {
    // Builds the usecase from the older Reference model and also writes ACD values and, when
    // present, app settings into config. A null reference or null usecase settings ends in a
    // NullPointerException, since throw null throws one.
    if (reference == null || reference.usecaseSettings == null)
      throw null;
    Attributes attributes = new Attributes();
    Usecase usecase = new Usecase(String.valueOf(reference.usecaseSettings.id));
    usecase.attributes = attributes;

    attributes.hashValue = reference.hash;
    // ACD mask and value are always written, while the app settings below are copied only when
    // configSettings is present.
    config.acdMask(reference.acdMask());
    config.acdValue(reference.acdValue());
    if (reference.configSettings != null) {
      config.appId(reference.configSettings.appId);
      config.hap(reference.configSettings.hap);
      config.reportChatContent(reference.configSettings.reportChatContent);
      config.deadPartyTimeout(reference.configSettings.deadPartyTimeout);
    }
    usecase.product = reference.product;
    usecase.location = reference.location;
    usecase.language = reference.language;
    attributes.mobile = reference.usecaseSettings.mobile;
    usecase.propositionTemplate = reference.usecaseSettings.propositionTemplate;

    attributes.recording = Recording.backport(reference.usecaseSettings.recording);
    attributes.ocrCollimatorRatio = reference.usecaseSettings.ocrCollimatorRatio;
    attributes.ocrSafeArea = reference.usecaseSettings.ocrSafeArea;
    if (reference.usecaseSettings.savePicture != null) {
      attributes.savePicture = SavePicture.backport(reference.usecaseSettings.savePicture);
    }

    // 0 means ACD, 2 means CODE, and 1 or any other non-zero value reaches DIRECT through the
    // default label; for example 5 gives DIRECT.
    if (reference.usecaseSettings.callDistribution != 0) {
      switch (reference.usecaseSettings.callDistribution) {
        default:
        case 1:
          attributes.callDistribution = CallDistribution.DIRECT;
          break;
        case 2:
          attributes.callDistribution = CallDistribution.CODE;
          break;
      }
    } else {
      attributes.callDistribution = CallDistribution.ACD;
    }

    // Guest settings are always created, so reference.usecaseSettings.guest, and the agent
    // settings below, must be non-null.
    attributes.guest = new Guest();
    if (reference.usecaseSettings.consent != null) {
      attributes.guest.consent = reference.usecaseSettings.consent;
    }
    if (reference.usecaseSettings.guest.videoProfile != null) {
      attributes.guest.videoProfile = VideoProfile.backport(reference.usecaseSettings.guest.videoProfile);
    }
    if (reference.usecaseSettings.guest.videoCapture != null) {
      attributes.guest.videoCapture = VideoCapture.backport(reference.usecaseSettings.guest.videoCapture);
    }
    // The older model stores flags as ints: 0 sets false, 1 sets true, and any other value leaves
    // the field at its default false. The same rule holds for every int flag below.
    if (reference.usecaseSettings.guest.camera == 0) {
      attributes.guest.camera = false;
    } else if (reference.usecaseSettings.guest.camera == 1) {
      attributes.guest.camera = true;
    }
    if (reference.usecaseSettings.guest.pointer == 0) {
      attributes.guest.pointer = false;
    } else if (reference.usecaseSettings.guest.pointer == 1) {
      attributes.guest.pointer = true;
    }
    if (reference.usecaseSettings.guest.muted == 0) {
      attributes.guest.muted = false;
    } else if (reference.usecaseSettings.guest.muted == 1) {
      attributes.guest.muted = true;
    }
    // Guest chat is always built from the guest settings, so guest().chat() is never null on a
    // usecase built here.
    attributes.guest.chat = new Usecase.Chat();
    attributes.guest.chat.messageOverlayTimeout = reference.usecaseSettings.guest.messageOverlayTimeout;
    attributes.guest.chat.quickbar = reference.usecaseSettings.guest.quickbar;
    attributes.guest.allowUsbCamera = reference.usecaseSettings.guest.allowUsbCamera;
    attributes.guest.uhdMaxMpixels = reference.usecaseSettings.guest.uhdMaxMpixels;
    if (reference.usecaseSettings.guest.survey != null) {
      attributes.guest.survey = Usecase.Survey.backport(reference.usecaseSettings.guest.survey);
    }

    // chatAsBoolean is not set here, so an agent built this way returns no chat and the local bar
    // gets no leading messages button.
    attributes.agent = new Usecase.Agent();
    if (reference.usecaseSettings.agent.videoProfile != null) {
      attributes.agent.videoProfile = VideoProfile.backport(reference.usecaseSettings.agent.videoProfile);
    }
    if (reference.usecaseSettings.agent.videoCapture != null) {
      attributes.agent.videoCapture = VideoCapture.backport(reference.usecaseSettings.agent.videoCapture);
    }
    if (reference.usecaseSettings.agent.camera == 0) {
      attributes.agent.camera = false;
    } else if (reference.usecaseSettings.agent.camera == 1) {
      attributes.agent.camera = true;
    }
    if (reference.usecaseSettings.agent.pointer == 0) {
      attributes.agent.pointer = false;
    } else if (reference.usecaseSettings.agent.pointer == 1) {
      attributes.agent.pointer = true;
    }
    if (reference.usecaseSettings.agent.muted == 0) {
      attributes.agent.muted = false;
    } else if (reference.usecaseSettings.agent.muted == 1) {
      attributes.agent.muted = true;
    }
    if (reference.usecaseSettings.agent.guestVideoWhileTakePicture == 0) {
      attributes.agent.guestVideoWhileTakePicture = false;
    } else if (reference.usecaseSettings.agent.guestVideoWhileTakePicture == 1) {
      attributes.agent.guestVideoWhileTakePicture = true;
    }
    if (reference.usecaseSettings.agent.survey != null) {
      attributes.agent.survey = Usecase.Survey.backport(reference.usecaseSettings.agent.survey);
    }

    // Multiparty exists only with attendee settings; otherwise user() returns null for attendees.
    // The attendee pointer is not copied and stays false.
    if (reference.usecaseSettings.attendee != null) {
      attributes.multiparty = new Usecase.Multiparty();
      attributes.multiparty.attendee = new Usecase.Attendee();
      if (reference.usecaseSettings.attendee.videoProfile != null) {
        attributes.multiparty.attendee.videoProfile = VideoProfile.backport(reference.usecaseSettings.attendee.videoProfile);
      }
      if (reference.usecaseSettings.attendee.videoCapture != null) {
        attributes.multiparty.attendee.videoCapture = VideoCapture.backport(reference.usecaseSettings.attendee.videoCapture);
      }
      if (reference.usecaseSettings.attendee.camera == 0) {
        attributes.multiparty.attendee.camera = false;
      } else if (reference.usecaseSettings.attendee.camera == 1) {
        attributes.multiparty.attendee.camera = true;
      }
      if (reference.usecaseSettings.attendee.muted == 0) {
        attributes.multiparty.attendee.muted = false;
      } else if (reference.usecaseSettings.attendee.muted == 1) {
        attributes.multiparty.attendee.muted = true;
      }
    }

    // Each bar keeps the order of its source array, since createBar numbers buttons from 1 in that
    // order.
    CallButton[] localButtons = CallButton.valuesOf(reference.usecaseSettings.agent.localButtons);
    CallButton[] remoteButtons = CallButton.valuesOf(reference.usecaseSettings.agent.remoteButtons);
    CallButton[] mobileButtons = CallButton.valuesOf(reference.usecaseSettings.guest.buttons);
    // Without attendee settings the attendee bar gets null buttons, so buttons() yields an empty
    // array for it.
    CallButton[] attendeeButtons = (reference.usecaseSettings.attendee != null) ? CallButton.valuesOf(reference.usecaseSettings.attendee.buttons) : null;

    // Bars are listed local, remote, mobile, attendee; parseBars finds each by role, so this order
    // does not affect lookup.
    attributes.bars = new Bar[]{
      createBar(localButtons, Bar.Role.LOCAL),
      createBar(remoteButtons, Bar.Role.REMOTE),
      createBar(mobileButtons, Bar.Role.MOBILE),
      createBar(attendeeButtons, Bar.Role.ATTENDEE),
    };

    usecase.customizations = reference.customizations;

    return usecase;
  }

}
