/*
 * Defines the operations for checking AR support and launching an AR screen, plus a fallback
 * implementation that reports AR as unsupported and logs a warning instead of acting.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;

import net.midanex.sdk.util.Logger;

public interface ArBridge
{
  /**
   * Application meta-data key whose value UniversalAr reads as the class name of the real bridge.
   */
  String META_DATA_KEY = "com.lanmezo.universal.ar.ArBridge";

  void checkArCoreAvailability();

  Class<? extends Activity> getActivityClass();

  ArCoreState getArCoreState();

  boolean isArCoreUnsupported();

  void startActivity(Activity callingActivity);

  /**
   * Fallback: getActivityClass returns null, so callers must check it before launching, and
   * getArCoreState returns UNSUPPORTED without logging.
   */
  ArBridge NOOP = new ArBridge() {
    private final Logger logger = Logger.get("ArBridgeNoop");

    @Override
    public void checkArCoreAvailability() {
      logger.w("checkArCoreAvailability()");
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
      logger.w("getActivityClass()");
      return null;
    }

    @Override
    public ArCoreState getArCoreState() {
      return ArCoreState.UNSUPPORTED;
    }

    @Override
    public boolean isArCoreUnsupported() {
      logger.w("isArCoreUnsupported()");
      return true;
    }

    @Override
    public void startActivity(Activity callingActivity) {
      logger.w("startActivity()");
    }
  };
}
