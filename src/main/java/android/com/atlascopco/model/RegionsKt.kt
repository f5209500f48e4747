package android.com.atlascopco.model

/**
 * Stands in for both code and region when either is null.
 */
const val DEFAULT_REGION = "us"

const val DEFAULT_LANGUAGE = "en"

/**
 * Returned by contact_url when it is null or empty.
 */
const val DEFAULT_URL = "https://www.vendor.example/en-uk/UK-Customer-Centre"

/**
 * The social networks a region lists are the entries the social screen shows.
 */
typealias SocialNetworkData = android.com.atlascopco.adapter.SocialAdapter.Social
