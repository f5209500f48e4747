package android.com.atlascopco.activity

/**
 * Permission request codes. SplashActivity requests camera and microphone together under the
 * camera code.
 */
val PERMISSIONS_REQUEST_CAMERA: Int = 1231
val PERMISSIONS_REQUEST_MIC: Int = 13532
