package com.lanmezo.universal.api;

/**
 * Values of the backend's authorization headers. Retrofit writes a header parameter with
 * toString().
 */
public final class Headers {

    public static final class Authorization {

        /** An agent's (or a guest hash's) token: "Bearer <token>". */
        public static final class Bearer {
            private final String token;

            private Bearer(String token) {
                this.token = token;
            }

            public static Bearer with(String token) {
                return new Bearer(token);
            }

            @Override
            public String toString() {
                return "Bearer " + token;
            }
        }

        /** A guest's call hash, standing for the reference it opens: "Token reference=<hash>". */
        public static final class TokenReference {
            private final String hash;

            private TokenReference(String hash) {
                this.hash = hash;
            }

            public static TokenReference with(String hash) {
                return new TokenReference(hash);
            }

            @Override
            public String toString() {
                return "Token reference=" + hash;
            }
        }

        /** A service's API key: "ApiKey <key>". */
        public static final class ApiKey {
            private final String key;

            private ApiKey(String key) {
                this.key = key;
            }

            public static ApiKey with(String key) {
                return new ApiKey(key);
            }

            @Override
            public String toString() {
                return "ApiKey " + key;
            }
        }

        private Authorization() {}
    }

    private Headers() {}
}
