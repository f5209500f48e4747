package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.ApiCallback;

/**
 * Results of UniversalAr.upload: exactly one of the two calls follows it.
 */
public interface ArPictureUploadCallback {

    void onUploadPictureError(Error error);

    void onUploadPictureSuccess(Success result);

    class Error extends ApiCallback<Object> {
        Error() {
        }
    }

    class Success extends ApiCallback<Object> {
        final ArPictureUpload upload;

        Success(Holder<?> holder, ArPictureUpload upload) {
            super(holder);
            this.upload = upload;
        }
    }
}
