/*
 * Gathers OS, hardware and app identification into a nested object tree and serialises it to JSON
 * with Moshi, using the @Json names as keys. OS and hardware values are read from Build as the
 * fields initialise; the app name, version and package name come from the Context at construction.
 * The JSON has top-level keys os, hardware and app; os.version and app.version each nest a name
 * and code pair.
 */
package com.lanmezo.universal.internal.helpers;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.model.Moshi;
import com.squareup.moshi.Json;

import net.midanex.sdk.util.Utils;

public final class DeviceInfo {

    @Json(name = "os")
    private final OsInfo os = new OsInfo();

    @Json(name = "hardware")
    private final HardwareInfo hardware = new HardwareInfo();

    @Json(name = "app")
    private final AppInfo app;

    public DeviceInfo(Context context) {
        app = new AppInfo(context);
    }

    /**
     * Delegates to the project's Moshi helper with DeviceInfo.class, so the private nested classes
     * are serialised through their annotated fields.
     */
    public String toJson() {
        return Moshi.toJson(DeviceInfo.class, this);
    }

    private static class HardwareInfo {

        @Json(name = "manufacturer")
        private final String manufacturer = Build.MANUFACTURER;

        @Json(name = "brand")
        private final String brand = Build.BRAND;

        @Json(name = "model")
        private final String model = Build.MODEL;
    }

    private static class OsInfo {

        /**
         * Fixed platform label; the sibling version object carries the release string and SDK
         * level.
         */
        @Json(name = "name")
        private final String name = "android";

        @Json(name = "version")
        private final OsVersion version = new OsVersion();

        private static class OsVersion {

            @Json(name = "name")
            private final String name = Build.VERSION.RELEASE;

            @Json(name = "code")
            private final int code = Build.VERSION.SDK_INT;
        }
    }

    private static class AppInfo {

        @Json(name = "name")
        private final String name;

        @Json(name = "version")
        private final AppVersion version;

        @Json(name = "packagename")
        private final String packageName;

        /**
         * All values are read once here; an existing instance keeps them even if the app is later
         * updated.
         */
        private AppInfo(Context context) {
            this.name = Utils.appName(context);
            this.version = new AppVersion(context);
            this.packageName = context.getPackageName();
        }

        private static class AppVersion {

            @Json(name = "name")
            private final String name;

            @Json(name = "code")
            private final int code;

            private AppVersion(Context context) {
                this.name = Utils.appVersionName(context);
                this.code = Utils.appVersionCode(context);
            }
        }
    }
}
