package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAgent's request of the same name: exactly one of the two calls follows it.
 */
public interface StartRecordingCallback {

    void onStartRecordingError(Error error);

    void onStartRecordingSuccess(Success result);

    class Error extends ApiCallback<Object> {
        final Recording recording;

        Error(Recording recording) {
            this.recording = recording;
        }

        Error(Holder<?> holder, Recording recording) {
            super(holder);
            this.recording = recording;
        }
    }

    class Success extends ApiCallback<Object> {
        final Recording recording;

        Success(Holder<?> holder, Recording recording) {
            super(holder);
            this.recording = recording;
        }
    }
}
