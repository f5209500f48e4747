/*
 * Holds constants shared across the app: the account type and token type names, the asset folder
 * and HTML wrapper strings for showing styled content, the analytics screen names and click event
 * keys, the wtf_disable_login flag, and two service URLs.
 */
package android.com.atlascopco;

public interface Config {
    String ADD_ACCOUNT = "addAccount";
    String TOKEN_TYPE = "full";
    String ACCOUNT_TYPE = "Atlas Copco";
    String FOLDER_ASSETS = "file:///android_asset/";
    /**
     * Opens an HTML page that links styles.css from the same asset folder as FOLDER_ASSETS, so
     * markup appended after it picks up those styles.
     */
    String BASE_HTML_W_CSS = "<HTML><HEAD><LINK href=\"file:///android_asset/styles.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>";
    String BASE_HTML_END = "\"</body></HTML>\"";

    String FA_SCREEN_HOME = "Home";
    String FA_SCREEN_LIGHT_THE_POWER_APP = "Light the power app";
    String FA_SCREEN_LIGHT_THE_POWER_GENERATOR = "Light the power - generator";
    String FA_SCREEN_LIGHT_THE_POWER_LIGHT_TOWER = "Light the power - light tower";
    String FA_SCREEN_MY_SCANNED_MACHINES = "My scanned machines";
    String FA_SCREEN_SCAN_YOUR_QR_CODE = "Scan your QR code";

    String FA_CLICK_EVENT = "click_event";
    String FA_CLICK_EVENT_ID = "click_event_id";


    boolean wtf_disable_login = true;

    /**
     * The query ends with an open parameter, so callers append its value directly.
     */
    String PORTAL_URL = "http://portal.example/portal?sn=";
    String COUNTRY_URL = "https://api.test.example/regionsWithLanguage";

    String FA_SCREEN_SETTING = "Settings";
    String FA_SCREEN_SOCIAL_MEDIA = "Social Media";
    String FA_SCREEN_ABOUT = "About";
    String FA_SCREEN_CONTACT_US = "Contact us";
    String FA_SCREEN_TERMS_OF_USE = "Terms of use";
    String FA_SCREEN_DISCOVER_OUR_PRODUCTS = "Discover our products";
    String FA_SCREEN_ASK_FOR_A_QUOTE = "Ask for a quote";
    String FA_SCREEN_SERVICE = "Service";
    String FA_SCREEN_SERVICE_HOME = "Service home";
}
