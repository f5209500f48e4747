/*
 * Loads a BuildConfig class by reflection and reads its static fields by name. The first
 * constructor looks the class up directly from a package name. The second tries the application's
 * own package first. If that fails, it reads a fallback package name from manifest meta-data keyed
 * by the caller's package, and logs guidance when neither works. If no class is found, find
 * returns null or the given default.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Finds BuildConfig field values without requiring to have access to the package class directly.
 */
public class BuildConfigFinder {

    /**
     * Null whenever lookup failed; both find methods check for this before reflecting.
     */
    private final Class<?> clazz;

    private static Class<?> findClass(String packageName) throws ClassNotFoundException {
        return Class.forName(packageName + ".BuildConfig");
    }

    public BuildConfigFinder(String packageName) {
        Class<?> buildConfigClass = null;
        try {
            buildConfigClass = findClass(packageName);
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        clazz = buildConfigClass;
    }

    /**
     * For a caller class in com.lanmezo.universal.util, the meta-data key is
     * com.lanmezo.universal.util.context, and its value must be the package that holds
     * BuildConfig.
     */
    public BuildConfigFinder(Context context, Class<?> callerClass) {
        final String packageName = context.getPackageName();

        Class<?> buildConfigClass = null;
        try {
            buildConfigClass = findClass(packageName);
        }
        catch (ClassNotFoundException classNotFoundException) {
            final PackageManager packageManager = context.getPackageManager();
            try {
                final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                final Bundle bundle = appInfo.metaData;
                final Package callerClassPackage = callerClass.getPackage();
                // If the caller's package is null, neither a fallback lookup nor a log happens,
                // and clazz stays null.
                if (callerClassPackage != null) {
                    final String expectedMetaDataKey = callerClassPackage.getName() + ".context";
                    if (bundle != null && bundle.containsKey(expectedMetaDataKey)) {
                        final String fallbackPackageName = bundle.getString(expectedMetaDataKey);
                        try {
                            buildConfigClass = findClass(fallbackPackageName);
                        }
                        catch (ClassNotFoundException fallbackClassNotFoundException) {
                            Log.e(callerClass.getSimpleName(), "Unable to find fallback " + fallbackPackageName + ".BuildConfig class.\n" +
                                    "This file might have been removed during the build. Add this rule to your Proguard config:\n" +
                                    "-keep class " + fallbackPackageName + ".BuildConfig { *; }", fallbackClassNotFoundException);
                        }
                    }
                    else {
                        Log.e(callerClass.getSimpleName(), "Unable to find " + packageName + ".BuildConfig class.\n" +
                                "This file might have been removed during the build. Add this rule to your Proguard config:\n" +
                                "-keep class " + packageName + ".BuildConfig { *; }\n" +
                                "Or the PackageName might be different from the applicationId. " +
                                "Add this meta-data to your AndroidManifest file:\n" +
                                "<meta-data android:name=\"" + expectedMetaDataKey + "\" android:value=\"ORIGINAL-PACKAGE-NAME-HERE\" />");
                    }
                }
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                nameNotFoundException.printStackTrace();
            }
        }
        clazz = buildConfigClass;
    }

    /**
     * getDeclaredField finds only fields declared on BuildConfig itself, and get(null) reads them
     * as static fields. Any failure, such as a missing field, returns null, which looks the same
     * as a field whose value is null.
     */
    public Object find(String fieldName) {
        if (clazz == null) return null;
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            return field.get(null);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the default only when the class or field cannot be read. A field that exists but
     * holds null still returns null.
     */
    public Object find(String fieldName, Object defaultValue) {
        if (clazz == null) return defaultValue;
        try {
            final Field field = clazz.getDeclaredField(fieldName);
            return field.get(null);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }
}
