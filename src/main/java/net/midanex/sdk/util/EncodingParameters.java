/*
 * Immutable encoder settings for video and audio, built through fluent builders obtained from
 * video() and audio(). Each builder keeps mutable fields that build() copies into a new instance
 * with final fields, so one builder can produce several objects, and later builder changes do not
 * affect objects already built. Video carries a VP8 CPU usage value, a thread count and a noise
 * sensitivity flag; Audio carries an Opus complexity and bitrate.
 */
package net.midanex.sdk.util;

public final class EncodingParameters {

    private EncodingParameters() {

    }

    public static Audio.Builder audio() {
        return new Audio.Builder();
    }

    public static Video.Builder video() {
        return new Video.Builder();
    }

    /**
     * Unlike Audio, Video has a public constructor, so it can also be created without the builder
     * and its defaults.
     */
    public static final class Video {

        private final int vp8CpuUsage;
        private final int threads;
        private final boolean noiseSensitivity;

        public Video(int vp8CpuUsage, int threads, boolean noiseSensitivity) {
            this.vp8CpuUsage = vp8CpuUsage;
            this.threads = threads;
            this.noiseSensitivity = noiseSensitivity;
        }

        public boolean noiseSensitivity() {
            return noiseSensitivity;
        }

        public int threads() {
            return threads;
        }

        @Override
        public String toString() {
            return "Video{" +
                    "vp8CpuUsage=" + vp8CpuUsage +
                    ", threads=" + threads +
                    ", noiseSensitivity=" + noiseSensitivity +
                    '}';
        }

        public int vp8CpuUsage() {
            return vp8CpuUsage;
        }

        public static final class Builder {

            /**
             * Defaults used when a setter is not called: VP8 CPU usage -4, thread count 0 and
             * noise sensitivity off; they pass unchanged into the built Video.
             */
            private int vp8CpuUsage = -4;
            private int threads = 0;
            private boolean noiseSensitivity = false;

            public Video build() {
                return new Video(vp8CpuUsage, threads, noiseSensitivity);
            }

            public Builder noiseSensitivity(boolean noiseSensitivity) {
                this.noiseSensitivity = noiseSensitivity;
                return this;
            }

            public Builder threads(int threads) {
                this.threads = threads;
                return this;
            }

            public Builder vp8CpuUsage(int vp8CpuUsage) {
                this.vp8CpuUsage = vp8CpuUsage;
                return this;
            }
        }
    }

    public static final class Audio {

        private final int opusComplexity;
        private final int opusBitrate;

        public int opusBitrate() {
            return opusBitrate;
        }

        public int opusComplexity() {
            return opusComplexity;
        }

        @Override
        public String toString() {
            return "Audio{" +
                    "opusComplexity=" + opusComplexity +
                    ", opusBitrate=" + opusBitrate +
                    '}';
        }

        /**
         * Private, so Audio instances come only from Audio.Builder.
         */
        private Audio(int opusComplexity, int opusBitrate) {
            this.opusComplexity = opusComplexity;
            this.opusBitrate = opusBitrate;
        }

        public static final class Builder {

            /**
             * No defaults are set here, so an unset bitrate or complexity builds as 0.
             */
            private int opusBitrate;
            private int opusComplexity;

            public Audio build() {
                return new Audio(opusComplexity, opusBitrate);
            }

            public Builder opusBitrate(int opusBitrate) {
                this.opusBitrate = opusBitrate;
                return this;
            }

            public Builder opusComplexity(int opusComplexity) {
                this.opusComplexity = opusComplexity;
                return this;
            }
        }
    }
}
