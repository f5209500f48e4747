/*
 * Implements the AR bridge by delegating to an implementation named in the app's manifest
 * meta-data, which is loaded lazily by reflection, shared by all instances, and replaced by the
 * no-op bridge when it can't be created. It also uploads AR pictures: for a session with a case
 * report id, it posts the wrapped resource with a bearer token derived from the session config and
 * reports the outcome through the callback.
 */
package com.lanmezo.universal.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanmezo.universal.api.ApiCallback;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.model.Session;

import java.lang.reflect.Constructor;

import net.midanex.sdk.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UniversalAr implements ArBridge
{
  private static final Logger logger = Logger.get("UniversalAr");

  /**
   * Static and volatile, so the double-checked lookup in bridge() runs once per process and other
   * threads see the finished instance.
   */
  private static volatile ArBridge bridge;

  private final Context context;

  public UniversalAr(Context context) {
    this.context = context;
  }

  private ArBridge bridge() {
    if (bridge == null) {
      // Locks on the interface class; the second null check stops a thread that waited on the lock
      // from loading the bridge again.
      synchronized (ArBridge.class) {
        if (bridge == null) {
          bridge = findBridge(context);
        }
      }
    }
    return bridge;
  }

  private static ArBridge findBridge(Context context) {
    logger.d("Searching meta-data for [%s]", ArBridge.META_DATA_KEY);
    final Context ctx = context.getApplicationContext();
    try {
      final ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(
          ctx.getPackageName(), PackageManager.GET_META_DATA); // app meta-data
      // metaData is null when the app declares no meta-data; the resulting exception reaches the
      // catch below and yields NOOP.
      final String bridgeClassName = appInfo.metaData.getString(ArBridge.META_DATA_KEY);
      if (!TextUtils.isEmpty(bridgeClassName)) {
        final Class<?> clazz = Class.forName(bridgeClassName);
        // The named class needs a public constructor taking a Context, and it receives the
        // application context rather than the caller's.
        final Constructor constructor = clazz.getConstructor(Context.class); // Constructor taking a Context
        final Object instance = constructor.newInstance(ctx);
        // A class that is created but doesn't implement ArBridge falls through to NOOP without a
        // log line.
        if (instance instanceof ArBridge) {
          logger.d("Found: %s", instance);
          return (ArBridge) instance;
        }
      }
      else {
        logger.d("[%s] is not defined.", ArBridge.META_DATA_KEY);
      }
    }
    catch (Exception e) {
      logger.w("%s creation error", ArBridge.META_DATA_KEY, e.getMessage());
    }
    // bridge() caches this result, so a failed lookup isn't retried.
    return ArBridge.NOOP;
  }

  @Override
  public void checkArCoreAvailability() {
    bridge().checkArCoreAvailability();
  }

  @Override
  public Class<? extends Activity> getActivityClass() {
    return bridge().getActivityClass();
  }

  @Override
  public ArCoreState getArCoreState() {
    return bridge().getArCoreState();
  }

  @Override
  public boolean isArCoreUnsupported() {
    return bridge().isArCoreUnsupported();
  }

  @Override
  public void startActivity(Activity callingActivity) {
    bridge().startActivity(callingActivity);
  }

  public void upload(Session session, ArPictureUpload upload, final ArPictureUploadCallback callback) {
    // Without a case report id, the error is reported synchronously and no request is sent.
    if (session.caseReportId() == null) {
      callback.onUploadPictureError(new ArPictureUploadCallback.Error());
    }
    else {
      final ArApi uploadApi = Apis.get(ArApi.class, session.environment());
      final Headers.Authorization.Bearer bearer = Headers.Authorization.Bearer.with(session.config().hash());
      uploadApi.upload(bearer, JsonApi.wrap(upload)).enqueue(new Callback<JsonApi.Wrapper<ArPictureUpload>>() {
        @Override
        public void onFailure(Call<JsonApi.Wrapper<ArPictureUpload>> call, Throwable caught) {
          logger.e(caught);
          callback.onUploadPictureError(new ArPictureUploadCallback.Error());
        }

        @Override
        public void onResponse(Call<JsonApi.Wrapper<ArPictureUpload>> call, Response<JsonApi.Wrapper<ArPictureUpload>> response) {
          if (response.isSuccessful()) {
            final JsonApi.Wrapper<ArPictureUpload> body = response.body();
            // A successful status with an empty body, or one that unwraps to nothing, is still
            // reported as an error.
            final ArPictureUpload upload = body != null ? body.unwrap() : null;
            if (upload == null) {
              callback.onUploadPictureError(new ArPictureUploadCallback.Error());
            }
            else {
              // The success result carries the call and response along with the resource the
              // server returned.
              callback.onUploadPictureSuccess(new ArPictureUploadCallback.Success(ApiCallback.Holder.hold(call, response), upload));
            }
          }
          else {
            callback.onUploadPictureError(new ArPictureUploadCallback.Error());
          }
        }
      });
    }
  }
}
