/*
 * Names each screen; MainActivity uses each name as fragment tag and back-stack entry.
 */
package android.com.atlascopco.activity

enum class FRAGMENTS {
    HOME,
    SERVICE,
    NEWS,
    CONTACT,
    SOCIAL,
    ABOUT,
    SETTINGS,
    SIGNiN,
    QR_HISTORY,
    ABOUT_TERM,
    INSTRUCTIONS,
    OTHER,
    PROFILE
}
