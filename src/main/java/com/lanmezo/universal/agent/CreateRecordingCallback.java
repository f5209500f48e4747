package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface CreateRecordingCallback {

    void onCreateRecordingError(Error error);

    void onCreateRecordingSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }

        Error(Holder<?> holder) {
            super(holder);
        }
    }

    class Success extends ApiCallback<Object> {
        final Recording recording;

        Success(Holder<?> holder, Recording recording) {
            super(holder);
            this.recording = recording;
        }

        public Recording recording() {
            return recording;
        }
    }
}
