package com.lanmezo.universal.api;

import java.util.Locale;

/**
 * The backend's environments. A deeplink names one by its host, or a custom-scheme link by its
 * path; anything else is PROD. The setting universal.url (a system property), when set, is the
 * base URL of every environment.
 */
public enum Environment {
    PROD("api.universal.example"),
    PPR("ppr.universal.example"),
    QUALIF("qualif.universal.example");

    private final String host;

    Environment(String host) {
        this.host = host;
    }

    /**
     * For example "qualif.universal.example" and "/qualif" give QUALIF; null or an unknown value
     * gives PROD.
     */
    public static Environment with(String hostOrPath) {
        if (hostOrPath != null) {
            final String value = hostOrPath.replace("/", "").toLowerCase(Locale.ROOT);
            for (Environment environment : values()) {
                if (value.equals(environment.host) || value.equals(environment.name().toLowerCase(Locale.ROOT))) {
                    return environment;
                }
            }
        }
        return PROD;
    }

    public String baseUrl() {
        return System.getProperty("universal.url", "https://" + host + "/");
    }
}
